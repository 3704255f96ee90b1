/*
 * Builds and updates a media-player screen with two tabs over the shared MediaPlayer: a paged
 * track library, and a set of playlists that can be browsed or opened in detail. The build step
 * lays out the fixed controls, which are the header, tab switch, now-playing line, transport,
 * volume and toggles. It then hands the row area to a library or playlist layout that creates a
 * fixed number of row buttons. refresh() fills those rows' labels and visibility from the player
 * for the current page, while handlers that change the layout itself rebuild all widgets. Tab,
 * page, selected playlist, the track waiting to be added and the draft name persist in fields
 * across rebuilds, and a scan callback sets a volatile flag that the periodic method turns into a
 * refresh.
 */
package es.belratix.menu.ui;

import es.belratix.menu.Compat;
import es.belratix.menu.media.MediaPaths;
import es.belratix.menu.media.MediaPlayer;
import es.belratix.menu.media.MediaToast;
import es.belratix.menu.media.MediaTrack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Media screen drawn in the shared suite look (Library tab: paged track rows
 * with a "+"-add per row, now-playing line, transport, volume and shuffle /
 * duck / refresh; Playlists tab: named lists with per-row reorder / remove,
 * and a pick mode started from a "+" button).
 */
public class SuiteMediaScreen extends BaseSuiteScreen implements SuiteSheet {
    /**
     * Row pitch in pixels; row buttons are ROW_H - 2 tall so neighbouring rows keep a 2-pixel gap,
     * and rows per page are the row area's height divided by this.
     */
    private static final int ROW_H = 18;
    private static final int BUTTON_H = 18;
    private static final int FIELD_H = 18;
    private static final int HEADER_H = 16;

    /** The two tabs of the screen. */
    private enum Tab { LIBRARY, PLAYLISTS }

    /**
     * Screen reopened on close through Compat.open; when it is null the superclass close runs
     * instead.
     */
    private final class_437 parent;
    private Tab tab = Tab.LIBRARY;
    /**
     * Zero-based page shared by both tabs; refresh() clamps it to 0..lastPages - 1 for the library
     * and the playlist list, and the detail layout clamps it against its own row count.
     */
    private int page;
    /**
     * Rows per page for the library and the playlist list, recomputed by each layout and never
     * below 1, so the ceiling divisions in refresh() cannot divide by zero.
     */
    private int pageSize = 4;
    /**
     * Page count from the last refresh(), at least 1; the next buttons cap page at lastPages - 1
     * with it.
     */
    private int lastPages = 1;
    private int nowPlayingW;

    /**
     * Index-aligned with addButtons and rowTracks: slot i in each refers to the same visible
     * library row.
     */
    private final List<class_4185> rowButtons = new ArrayList<>();
    private final List<class_4185> addButtons = new ArrayList<>();
    /**
     * Tracks on the current library page, refilled by refresh(); row handlers compare their slot
     * to its size, so a row without a track does nothing.
     */
    private final List<MediaTrack> rowTracks = new ArrayList<>();
    /**
     * One button per playlist in the list view, or one per track row in the detail view; refresh()
     * takes its size as the detail row count.
     */
    private final List<class_4185> playlistButtons = new ArrayList<>();
    /** Per-visible-row ▲ ▼ ✕ triples on the playlist detail view. */
    private final List<class_4185> rowControls = new ArrayList<>();
    /**
     * The playlist-list layout never assigns it, so in that view refresh() only hides it when it
     * is non-null.
     */
    private TextLabel emptyLabel;
    private TextLabel headerLabel;
    private TextLabel nowPlayingLabel;
    /**
     * Empty-list message of the playlist list view; set to null by the detail layout.
     */
    private TextLabel countLabel;
    /**
     * Reassigned by every layout; refresh() takes a null pagerPrev as having no pager and expects
     * pagerNext and pagerLabel to be set with it.
     */
    private class_4185 pagerPrev;
    private class_4185 pagerNext;
    private TextLabel pagerLabel;
    /**
     * When playlistById returns null for this id, the list view is laid out instead of the detail
     * view.
     */
    private String selectedPlaylist; // id being viewed, null = playlist list
    /**
     * While non-null the screen is in pick mode: a playlist row or New adds this track and returns
     * to the library, the header shows the add-to title, and Back cancels instead of closing.
     */
    private String pendingAddTrack;  // track id picked via a row "+"
    /**
     * Kept across rebuilds so moving or removing a track does not reset an unsaved rename; set to
     * the playlist's name when one is opened or created.
     */
    private String draftName;
    private class_342 nameBox;
    /** Set by the library refresh callback; drained on the client tick. */
    private volatile boolean refreshQueued;
    private class_4185 playButton;
    /**
     * Reset to null by each layout, so the periodic method sets the play label once, then again
     * only when the key changes.
     */
    private String playKeyShown;

    public SuiteMediaScreen(class_437 parent) {
        super(Compat.translatable("espectral.media.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        MediaPlayer player = MediaPlayer.get();
        player.reloadSettings();
        // Every widget list is emptied before anything is added; refresh() indexes these lists by
        // row, so stale entries would misalign rows and buttons.
        clearSuiteWidgets();
        rowButtons.clear();
        addButtons.clear();
        rowTracks.clear();
        playlistButtons.clear();
        rowControls.clear();
        playKeyShown = null;
        // Inner area is the panel minus an 8-pixel margin on each side.
        int innerX = SuiteTheme.panelX(this.field_22789) + 8;
        int innerW = SuiteTheme.panelWidth(this.field_22789) - 16;
        int y = 12;

        headerLabel = addLabel(innerX, y, innerW, HEADER_H, Compat.empty(), false);
        y += HEADER_H + 2;
        // Library / Playlists switch.
        int halfW = (innerW - 4) / 2;
        // Two half-width tabs with a 4-pixel gap: innerW 200 gives halfW 98, and the second tab
        // starts at innerX + 102.
        addSuiteWidget(Compat.button(innerX, y, halfW, 14,
                Compat.translatable("espectral.media.tab.library"), b -> {
                    // The Library tab also leaves pick mode.
                    pendingAddTrack = null;
                    tab = Tab.LIBRARY;
                    page = 0;
                    rebuildSuiteWidgets();
                }));
        // Switching to Playlists keeps pendingAddTrack, so pick mode survives, but clears the
        // selection so the list is shown.
        addSuiteWidget(Compat.button(innerX + halfW + 4, y, halfW, 14,
                Compat.translatable("espectral.media.tab.playlists"), b -> {
                    tab = Tab.PLAYLISTS;
                    selectedPlaylist = null;
                    page = 0;
                    rebuildSuiteWidgets();
                }));
        y += HEADER_H;

        int footerY = SuiteTheme.footerY(this.field_22790);
        // Rows end above the 20-pixel pager, which sits 4 pixels over the footer, with 2 more
        // pixels of gap: footerY 300 gives rowsBottom 274.
        int rowsBottom = footerY - 4 - 20 - 2;
        nowPlayingW = innerW;
        // Now-playing line (refreshed each tick).
        nowPlayingLabel = addLabel(innerX, y, innerW, 12, Compat.empty(), false);
        y += 12;

        // Transport: prev / play-pause / next / repeat.
        int ctlW = (innerW - 12) / 4;
        // Four transport buttons share innerW with three 4-pixel gaps: innerW 200 gives ctlW 47,
        // at offsets 0, 51, 102 and 153.
        addSuiteWidget(Compat.button(innerX, y, ctlW, BUTTON_H,
                Compat.translatable("espectral.media.prev"), b -> MediaPlayer.get().previous()));
        // Held in a field so the periodic method can swap its label between play and pause.
        playButton = addSuiteWidget(Compat.button(innerX + ctlW + 4, y, ctlW, BUTTON_H,
                Compat.translatable(playLabelKey()), b -> MediaPlayer.get().togglePlayPause()));
        addSuiteWidget(Compat.button(innerX + 2 * (ctlW + 4), y, ctlW, BUTTON_H,
                Compat.translatable("espectral.media.next"), b -> MediaPlayer.get().next()));
        // The label is a literal from repeatLabel(), reset right after cycleRepeat() so it shows
        // the new mode at once.
        addSuiteWidget(Compat.button(innerX + 3 * (ctlW + 4), y, ctlW, BUTTON_H,
                Compat.literal(repeatLabel()), b -> {
                    MediaPlayer.get().cycleRepeat();
                    Compat.setButtonLabel(b, Compat.literal(repeatLabel()));
                }));
        y += BUTTON_H + 2;
        // Volume slider.
        addSuiteWidget(Compat.slider(innerX, y, innerW, BUTTON_H, MediaPlayer.get().volume(),
                v -> Compat.append(Compat.translatable("espectral.media.volume"),
                        Compat.literal(": " + Math.round(v * 100) + "%")),
                v -> MediaPlayer.get().setVolume((float) v)));
        y += BUTTON_H + 2;

        // Three toggles share the width with two 4-pixel gaps; each handler changes the setting
        // and then reads it back for its label, so the label follows the player's actual value.
        int thirdW = (innerW - 8) / 3;
        addSuiteWidget(Compat.button(innerX, y, thirdW, BUTTON_H,
                Compat.translatable(MediaPlayer.get().shuffle()
                        ? "espectral.media.shuffle.on" : "espectral.media.shuffle"),
                b -> {
                    MediaPlayer.get().toggleShuffle();
                    Compat.setButtonLabel(b, Compat.translatable(MediaPlayer.get().shuffle()
                            ? "espectral.media.shuffle.on" : "espectral.media.shuffle"));
                }));
        addSuiteWidget(Compat.button(innerX + thirdW + 4, y, thirdW, BUTTON_H,
                Compat.translatable(MediaPlayer.get().duckMusic()
                        ? "espectral.media.duck.on" : "espectral.media.duck.off"),
                b -> {
                    MediaPlayer.get().setDuckMusic(!MediaPlayer.get().duckMusic());
                    Compat.setButtonLabel(b, Compat.translatable(MediaPlayer.get().duckMusic()
                            ? "espectral.media.duck.on" : "espectral.media.duck.off"));
                }));
        addSuiteWidget(Compat.button(innerX + 2 * (thirdW + 4), y, thirdW, BUTTON_H,
                Compat.translatable("espectral.media.refresh"), b -> {
                    // The callback only raises the volatile flag and leaves the refresh to the
                    // periodic method; the direct refresh() updates the view straight away.
                    MediaPlayer.get().refreshLibrary(() -> refreshQueued = true);
                    refresh();
                }));
        y += BUTTON_H + 2;

        int rowsTop = y;
        if (tab == Tab.LIBRARY) {
            initLibrary(innerX, innerW, rowsTop, rowsBottom, footerY);
        } else {
            initPlaylists(innerX, innerW, rowsTop, rowsBottom, footerY);
        }

        // An empty library that is not already scanning starts a scan each time the screen is laid
        // out.
        if (!MediaPlayer.get().library().isScanning()
                && MediaPlayer.get().library().tracks().isEmpty()) {
            MediaPlayer.get().refreshLibrary(() -> refreshQueued = true);
        }
        // After the scan has started, so an empty library reads as scanning.
        refresh();
    }

    /**
     * Creates pageSize fixed slots, each a track button plus a narrow "+", whose handlers read
     * rowTracks by slot at press time, so a page turn only needs refresh(). For example, rowsTop
     * 120 and rowsBottom 274 give 154 / 18 = 8 rows.
     */
    private void initLibrary(int innerX, int innerW, int rowsTop, int rowsBottom, int footerY) {
        pageSize = Math.max(1, (rowsBottom - rowsTop) / ROW_H);
        for (int i = 0; i < pageSize; i++) {
            final int slot = i;
            // Row button queues the whole library and plays this track. "+"
            // opens the playlist picker.
            class_4185 row = Compat.button(innerX, rowsTop + i * ROW_H,
                    innerW - ROW_H, ROW_H - 2, Compat.empty(), b -> {
                        if (slot < rowTracks.size()) {
                            // Queues every library id under an empty playlist id, then plays the
                            // pressed track; allIds() reads the library at press time.
                            MediaPlayer.get().playQueue("", allIds());
                            MediaPlayer.get().playTrack(rowTracks.get(slot));
                        }
                    });
            rowButtons.add(row);
            addSuiteWidget(row);

            // The "+" is a square ROW_H - 2 wide inside the right edge, beside a row button
            // shortened by ROW_H.
            class_4185 add = Compat.button(innerX + innerW - ROW_H + 2,
                    rowsTop + i * ROW_H, ROW_H - 2, ROW_H - 2, Compat.literal("+"), b -> {
                        if (slot < rowTracks.size()) {
                            // Enters pick mode and moves to the first page of the playlist list.
                            pendingAddTrack = rowTracks.get(slot).id();
                            tab = Tab.PLAYLISTS;
                            selectedPlaylist = null;
                            page = 0;
                            rebuildSuiteWidgets();
                        }
                    });
            setTooltip(add, Compat.translatable("espectral.media.addto"));
            addButtons.add(add);
            addSuiteWidget(add);
        }
        // Drawn over the first row; refresh() shows it only when the library has no tracks, which
        // is when every row is hidden.
        emptyLabel = addLabel(innerX, rowsTop + 2, innerW, 12, Compat.empty(), true);
        initPagerAndFooter(innerX, innerW, footerY, true);
    }

    /**
     * Lays out the playlist list when selectedPlaylist does not resolve, otherwise the detail view
     * of that playlist. List rows read playlists() and page at press time, like the library, while
     * detail rows capture a fixed track index, so any change of page or order there needs a full
     * rebuild.
     */
    private void initPlaylists(int innerX, int innerW, int rowsTop, int rowsBottom, int footerY) {
        pageSize = Math.max(1, (rowsBottom - rowsTop) / ROW_H);
        MediaPlayer.Playlist pl = MediaPlayer.get().playlistById(selectedPlaylist);
        if (pl == null) {
            for (int i = 0; i < pageSize; i++) {
                final int slot = i;
                class_4185 row = Compat.button(innerX, rowsTop + i * ROW_H,
                        innerW, ROW_H - 2, Compat.empty(), b -> {
                            List<MediaPlayer.Playlist> all = MediaPlayer.get().playlists();
                            // Index worked out at press time: page 2 with pageSize 8 and slot 3
                            // gives index 19.
                            int index = page * pageSize + slot;
                            if (index >= all.size()) {
                                return;
                            }
                            MediaPlayer.Playlist target = all.get(index);
                            // In pick mode a press adds the waiting track to this playlist and
                            // returns to the library; otherwise it opens the playlist.
                            if (pendingAddTrack != null) {
                                MediaPlayer.get().addToPlaylist(target.id(), pendingAddTrack);
                                pendingAddTrack = null;
                                tab = Tab.LIBRARY;
                                page = 0;
                                rebuildSuiteWidgets();
                            } else {
                                // Opening a playlist seeds draftName with its stored name,
                                // replacing any draft left from another playlist.
                                selectedPlaylist = target.id();
                                draftName = target.name();
                                page = 0;
                                rebuildSuiteWidgets();
                            }
                        });
                playlistButtons.add(row);
                addSuiteWidget(row);
            }
            countLabel = addLabel(innerX, rowsTop + 2, innerW, 12, Compat.empty(), true);
            initPagerAndFooter(innerX, innerW, footerY, false);
            return;
        }

        // Playlist detail: editable name + ✓, then tracks with ▲ ▼ ✕.
        nameBox = Compat.editBox(this.field_22793, innerX, rowsTop, innerW - 60, FIELD_H,
                Compat.translatable("espectral.media.rename"));
        // Names are capped at 40 characters; the cap is raised before the text is set, so a long
        // name is not cut to the box's default 32.
        nameBox.method_1880(40);
        // A null draft falls back to the stored name.
        nameBox.method_1852(draftName == null ? pl.name() : draftName);
        // Every edit is copied into draftName, which the ✓ button saves and rebuilds keep.
        nameBox.method_1863(value -> draftName = value);
        addSuiteWidget(nameBox);
        addSuiteWidget(Compat.button(innerX + innerW - 56, rowsTop, 56, FIELD_H, Compat.literal("✓"), b -> {
            MediaPlayer.get().renamePlaylist(pl.id(), draftName);
            rebuildSuiteWidgets();
        }));

        int tracksTop = rowsTop + FIELD_H + 2;
        // Detail rows start below the name box, so fewer fit than pageSize: tracksTop 140 and
        // rowsBottom 274 give 7 rows.
        int detailRows = Math.max(1, (rowsBottom - tracksTop) / ROW_H);
        // Back onto the last page when a removal emptied the one shown.
        page = Math.min(page, Math.max(0, (pl.tracks().size() - 1) / detailRows));
        for (int i = 0; i < detailRows; i++) {
            final int slot = i;
            // Fixed when the row is built, which is why page turns and edits in this view rebuild
            // instead of calling refresh().
            final int index = page * detailRows + slot;
            // A row queues the playlist and plays from its own track.
            class_4185 row = Compat.button(innerX, tracksTop + i * ROW_H,
                    innerW - 56, ROW_H - 2, Compat.empty(), b -> {
                        if (index < pl.tracks().size()) {
                            MediaPlayer.get().playQueue(pl.id(), pl.tracks());
                            // Queues the playlist under its own id, then plays this row's track;
                            // the result of byId is passed on unchanged, and refresh() marks ids
                            // it cannot resolve with ⚠.
                            MediaPlayer.get().playTrack(MediaPlayer.get().library().byId(pl.tracks().get(index)));
                        }
                    });
            playlistButtons.add(row);
            addSuiteWidget(row);
            // Three 18-pixel controls fill the rightmost 54 pixels, and the row button ends 2
            // pixels before them at innerW - 56.
            int bx = innerX + innerW - 54;
            rowControls.add(addSuiteWidget(Compat.button(bx, tracksTop + i * ROW_H, 18, ROW_H - 2,
                    Compat.literal("▲"), b -> {
                        // Moves this index by -1; the ▼ control moves it by +1.
                        MediaPlayer.get().moveInPlaylist(pl.id(), index, -1);
                        // A move replaces the playlist, so the rows, controls and Play are rebuilt
                        // on the new order.
                        rebuildSuiteWidgets();
                    })));
            rowControls.add(addSuiteWidget(Compat.button(bx + 18, tracksTop + i * ROW_H, 18,
                    ROW_H - 2, Compat.literal("▼"), b -> {
                        MediaPlayer.get().moveInPlaylist(pl.id(), index, 1);
                        rebuildSuiteWidgets();
                    })));
            rowControls.add(addSuiteWidget(Compat.button(bx + 36, tracksTop + i * ROW_H, 18,
                    ROW_H - 2, Compat.literal("✕"), b -> {
                        // Rows past the end of the list remove nothing; the rebuild then re-clamps
                        // page, so removing the only track on the last page steps back one page.
                        if (index < pl.tracks().size()) {
                            MediaPlayer.get().removeFromPlaylist(pl.id(), pl.tracks().get(index));
                        }
                        rebuildSuiteWidgets();
                    })));
        }
        emptyLabel = addLabel(innerX, tracksTop + 2, innerW, 12,
                Compat.translatable("espectral.media.playlist.empty"), true);
        // The detail view pages its tracks; a page turn rebuilds, since the rows hold fixed indexes.
        // The count label is nulled so refresh() does not touch one left from the list layout.
        int pagerY = footerY - 4 - 20;
        pagerPrev = addSuiteWidget(Compat.button(innerX, pagerY, 40, 20,
                Compat.translatable("espectral.suite.button.prev"), b -> {
                    page = Math.max(0, page - 1);
                    rebuildSuiteWidgets();
                }));
        pagerNext = addSuiteWidget(Compat.button(innerX + innerW - 40, pagerY, 40, 20,
                Compat.translatable("espectral.suite.button.next"), b -> {
                    // lastPages comes from the refresh() at the end of the previous layout,
                    // computed from the detail row count.
                    page = Math.min(lastPages - 1, page + 1);
                    rebuildSuiteWidgets();
                }));
        pagerLabel = addLabel(innerX + 44, pagerY, innerW - 88, 20, Compat.empty(), true);
        countLabel = null;

        // Three footer buttons with two 4-pixel gaps, like the toggle row.
        int bw = (innerW - 8) / 3;
        addSuiteWidget(Compat.button(innerX, footerY, bw, BUTTON_H,
                Compat.translatable("espectral.media.play"),
                b -> MediaPlayer.get().playQueue(pl.id(), pl.tracks())));
        addSuiteWidget(Compat.button(innerX + bw + 4, footerY, bw, BUTTON_H,
                Compat.translatable("espectral.suite.back"), b -> {
                    selectedPlaylist = null;
                    rebuildSuiteWidgets();
                }));
        class_4185 delete = Compat.button(innerX + 2 * (bw + 4), footerY, bw,
                BUTTON_H, Compat.translatable("espectral.media.delete"), b -> {
                    MediaPlayer.get().deletePlaylist(pl.id());
                    selectedPlaylist = null;
                    rebuildSuiteWidgets();
                });
        // The delete tooltip names the playlist through the message key.
        setTooltip(delete, Compat.translatable("espectral.media.delete.message", pl.name()));
        addSuiteWidget(delete);
    }

    /**
     * Leaves pick mode and returns to the library's first page; does nothing when no pick is
     * pending, so callers need not check.
     */
    private void cancelPick() {
        if (pendingAddTrack == null) {
            return;
        }
        pendingAddTrack = null;
        tab = Tab.LIBRARY;
        page = 0;
        rebuildSuiteWidgets();
    }

    /**
     * Adds the pager and footer shared by the library and the playlist list. Pager buttons only
     * change page and call refresh(), since these rows read their data at refresh or press time.
     * The first footer button opens the music folder in the library, or creates a playlist in the
     * list view.
     */
    private void initPagerAndFooter(int innerX, int innerW, int footerY, boolean library) {
        int pagerY = footerY - 4 - 20;
        int pagerW = 40;
        pagerPrev = addSuiteWidget(Compat.button(innerX, pagerY, pagerW, 20,
                Compat.translatable("espectral.suite.button.prev"), b -> {
                    page = Math.max(0, page - 1);
                    refresh();
                }));
        pagerNext = addSuiteWidget(Compat.button(innerX + innerW - pagerW, pagerY, pagerW, 20,
                Compat.translatable("espectral.suite.button.next"), b -> {
                    page = Math.min(lastPages - 1, page + 1);
                    refresh();
                }));
        pagerLabel = addLabel(innerX + pagerW + 4, pagerY, innerW - 2 * (pagerW + 4), 20, Compat.empty(), true);

        int bw = (innerW - 8) / 3;
        addSuiteWidget(Compat.button(innerX, footerY, bw, 18,
                Compat.translatable(library ? "espectral.media.openfolder" : "espectral.media.new"), b -> {
                    if (library) {
                        MediaPaths.openFolder();
                    } else {
                        // The new name is built from the newlist key with the current count plus
                        // one, so 3 existing lists give 4; a null result changes nothing but still
                        // rebuilds.
                        MediaPlayer.Playlist created = MediaPlayer.get().createPlaylist(
                                Compat.translatable("espectral.media.newlist",
                                        MediaPlayer.get().playlists().size() + 1).getString());
                        // In pick mode the new list receives the waiting track and the screen
                        // returns to the library; otherwise the new list opens in the detail view.
                        if (created != null && pendingAddTrack != null) {
                            MediaPlayer.get().addToPlaylist(created.id(), pendingAddTrack);
                            pendingAddTrack = null;
                            tab = Tab.LIBRARY;
                            page = 0;
                        } else if (created != null) {
                            selectedPlaylist = created.id();
                            draftName = created.name();
                        }
                        rebuildSuiteWidgets();
                    }
                }));
        addSuiteWidget(Compat.button(innerX + bw + 4, footerY, bw, 18,
                Compat.translatable("espectral.suite.back"), b -> {
                    // Back first leaves pick mode, and only outside pick mode does it close the
                    // screen.
                    if (pendingAddTrack != null) {
                        cancelPick();
                    } else {
                        this.method_25419();
                    }
                }));
        // Credits button: does nothing on press, only shows its tooltip.
        class_4185 credits = Compat.button(innerX + 2 * (bw + 4), footerY, bw, 18,
                Compat.translatable("espectral.media.credits.button"), b -> { });
        setTooltip(credits, Compat.translatable("espectral.media.credits"));
        addSuiteWidget(credits);
    }

    /**
     * Copies the library's track ids, in library order, into a new list built for the queue.
     */
    private List<String> allIds() {
        List<String> ids = new ArrayList<>();
        for (MediaTrack track : MediaPlayer.get().library().tracks()) {
            ids.add(track.id());
        }
        return ids;
    }

    /**
     * Maps the repeat mode string to a label: "all" and "one" have their own keys, and any other
     * value, null included, reads as off.
     */
    private static String repeatLabel() {
        String rep = MediaPlayer.get().repeat();
        if ("all".equals(rep)) {
            return Compat.translatable("espectral.media.repeat.all").getString();
        }
        if ("one".equals(rep)) {
            return Compat.translatable("espectral.media.repeat.one").getString();
        }
        return Compat.translatable("espectral.media.repeat.off").getString();
    }

    /**
     * Runs a queued refresh first, then rewrites the now-playing line on every call and the play
     * label only when its key differs from playKeyShown.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (refreshQueued) {
            // The flag is cleared before refresh(), so a callback that sets it again during the
            // refresh is not lost.
            refreshQueued = false;
            refresh();
        }
        if (nowPlayingLabel != null) {
            nowPlayingLabel.setMessage(nowPlayingLine());
        }
        String key = playLabelKey();
        if (playButton != null && !key.equals(playKeyShown)) {
            playKeyShown = key;
            Compat.setButtonLabel(playButton, Compat.translatable(key));
        }
    }

    /** The play button's duty flips with the player's real state. */
    private static String playLabelKey() {
        MediaPlayer player = MediaPlayer.get();
        return player.isPlaying() && !player.isPaused()
                ? "espectral.media.pause" : "espectral.media.play";
    }

    /** Now-playing strip, kept on one line: a title too wide for the panel
        trims to "..." with the clock pinned after it. */
    private class_2561 nowPlayingLine() {
        MediaPlayer player = MediaPlayer.get();
        MediaTrack track = player.current();
        if (track == null) {
            return Compat.translatable("espectral.media.nowplaying.none");
        }
        // Shows elapsed over total time, with "--:--" when the duration is 0 or negative.
        String clock = "  (" + MediaToast.clock(player.elapsedMs()) + " / "
                + (track.durationMs() > 0 ? MediaToast.clock(track.durationMs()) : "--:--") + ")";
        String head = Compat.translatable("espectral.media.nowplaying").getString() + ": ";
        String name = track.displayName();
        // Room is the pixel width left for the title after the label and clock: a panel of 200
        // with head 70 and clock 60 leaves 70.
        int room = nowPlayingW - this.field_22793.method_1727(head)
                - this.field_22793.method_1727(clock);
        if (this.field_22793.method_1727(name) > room) {
            // The cut leaves space for the three dots, and a negative room is raised to 0 before
            // cutting.
            name = Compat.substrByWidth(this.field_22793, name,
                    Math.max(0, room - this.field_22793.method_1727("..."))) + "...";
        }
        return Compat.literal(head + name + clock);
    }

    /**
     * Writes current player data into the existing widgets of the current layout without
     * recreating them: the header, the tab's rows and empty labels, the page count and then the
     * pager. Labels are set only on rows being shown, so hidden rows keep their old text.
     */
    private void refresh() {
        MediaPlayer player = MediaPlayer.get();
        if (headerLabel != null) {
            headerLabel.setMessage(pendingAddTrack == null
                    ? Compat.translatable("espectral.media.title")
                    : Compat.translatable("espectral.media.addto"));
        }
        if (tab == Tab.LIBRARY) {
            List<MediaTrack> tracks = player.library().tracks();
            // Ceiling division: 9 tracks with pageSize 4 give 3 pages, and 0 tracks still give 1.
            lastPages = Math.max(1, (tracks.size() + pageSize - 1) / pageSize);
            // Keeps page in range after the library shrinks.
            page = Math.min(Math.max(0, page), lastPages - 1);
            rowTracks.clear();
            // Takes at most pageSize tracks from page * pageSize on: page 2 with pageSize 4 shows
            // indexes 8 to 11.
            for (int i = page * pageSize; i < tracks.size() && rowTracks.size() < pageSize; i++) {
                rowTracks.add(tracks.get(i));
            }
            for (int i = 0; i < rowButtons.size(); i++) {
                class_4185 row = rowButtons.get(i);
                boolean visible = i < rowTracks.size();
                if (visible) {
                    MediaTrack track = rowTracks.get(i);
                    Compat.setButtonLabel(row, Compat.literal(track.displayName()));
                    // The tooltip shows the track's id next to its display name.
                    setTooltip(row, Compat.literal(track.id()));
                }
                row.field_22764 = visible;
                if (i < addButtons.size()) {
                    // The "+" button shares its row's visibility, so no add is offered for an
                    // empty slot.
                    addButtons.get(i).field_22764 = visible;
                }
            }
            emptyLabel.visible = tracks.isEmpty();
            emptyLabel.setMessage(Compat.translatable(player.library().isScanning()
                    ? "espectral.media.scanning" : "espectral.media.empty"));
        } else {
            MediaPlayer.Playlist pl = player.playlistById(selectedPlaylist);
            List<MediaPlayer.Playlist> all = player.playlists();
            if (pl == null) {
                lastPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
                page = Math.min(Math.max(0, page), lastPages - 1);
                for (int i = 0; i < playlistButtons.size(); i++) {
                    class_4185 row = playlistButtons.get(i);
                    int index = page * pageSize + i;
                    if (index < all.size()) {
                        MediaPlayer.Playlist entry = all.get(index);
                        Compat.setButtonLabel(row, Compat.append(Compat.literal(entry.name() + " - "),
                                Compat.translatable("espectral.media.playlist.tracks", entry.tracks().size())));
                        row.field_22764 = true;
                    } else {
                        row.field_22764 = false;
                    }
                }
                if (countLabel != null) {
                    countLabel.visible = all.isEmpty();
                    // Shown only when there are no playlists at all.
                    countLabel.setMessage(Compat.translatable("espectral.media.playlist.empty"));
                }
                if (emptyLabel != null) {
                    emptyLabel.visible = false;
                }
            } else {
                List<String> ids = pl.tracks();
                int rows = playlistButtons.size();
                // The row count is the number of detail row buttons; page is not clamped here
                // because the detail layout already clamped it.
                lastPages = Math.max(1, (ids.size() + rows - 1) / rows);
                for (int i = 0; i < rows; i++) {
                    class_4185 row = playlistButtons.get(i);
                    int index = page * rows + i;
                    boolean visible = index < ids.size();
                    if (visible) {
                        MediaTrack track = player.library().byId(ids.get(index));
                        // An id that byId cannot resolve is shown as the raw id followed by ⚠.
                        Compat.setButtonLabel(row, Compat.literal(track != null
                                ? track.displayName() : ids.get(index) + " ⚠"));
                    }
                    row.field_22764 = visible;
                    // Row i owns controls 3i to 3i+2, so row 2 uses 6, 7 and 8.
                    for (int control = i * 3; control < i * 3 + 3 && control < rowControls.size(); control++) {
                        rowControls.get(control).field_22764 = visible;
                    }
                }
                if (emptyLabel != null) {
                    emptyLabel.visible = ids.isEmpty();
                }
            }
        }
        // The pager is shown only when there is more than one page and a pager was laid out.
        boolean paged = lastPages > 1 && pagerPrev != null;
        if (pagerPrev != null) {
            pagerPrev.field_22764 = paged;
            pagerNext.field_22764 = paged;
            pagerLabel.visible = paged;
            if (paged) {
                pagerLabel.setMessage(Compat.translatable("espectral.suite.page", page + 1, lastPages));
            }
        }
    }

    @Override
    public void paintSheet(Object gfx, int width, int height, class_327 font) {
        SuitePainter.paintSheet(gfx, width, height);
        int innerX = SuiteTheme.panelX(width) + 8;
        int y = SuiteTheme.footerY(height) - 4 - 20 - 11;
        // The music folder path.
        String path = MediaPaths.musicDir().toString();
        Compat.uiText(gfx, font, Compat.literal(path), innerX, y, 0xFF9AA0A8, false);
    }

    @Override
    public void method_25419() {
        class_310 mc = class_310.method_1551();
        if (parent != null && mc != null) {
            Compat.open(mc, parent);
        } else {
            super.method_25419();
        }
    }
}
