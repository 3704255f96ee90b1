/*
 * Builds and runs a paged music screen with two tabs, Library and Playlists, where the Playlists
 * tab turns into an in-place playlist editor while selectedPlaylist is set. func_73866_w_ rebuilds
 * every button from the screen state (tab, selectedPlaylist, pendingAddTrack, page). Clicks and
 * keys change that state through dispatch and then call it again, so the button list is
 * regenerated rather than patched. Row buttons carry ids offset from fixed bases by their slot on
 * the page, and rowKeys maps each slot back to a track or playlist id. func_73876_c refreshes
 * labels, and it rebuilds when the library's scanning flag differs from the one recorded at the
 * last rebuild.
 */
package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Lang;
import es.belratix.menu.media.MediaPaths;
import es.belratix.menu.media.MediaPlayer;
import es.belratix.menu.media.MediaToast;
import es.belratix.menu.media.MediaTrack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/**
 * Music library in the standard Espectral layout: a track library with per-row '+' to add
 * to a playlist, and a playlists manager where a playlist is ordered and editable in place
 * (rename / reorder with up-down / remove / delete).
 * In pick mode (arrived from the library's '+') choosing a playlist files the track into it.
 *
 * <p>Audio is added by dropping files into the music folder shown on the Library tab.
 */
public class SuiteMediaScreen extends GuiScreen {

    /**
     * Height of the control rows; list rows step by FIELD_H + 4, so each row takes 22 px.
     */
    private static final int FIELD_H = 18;
    private static final int TRANSPORT_H = FIELD_H;
    private static final int TABS_Y = 30;
    private static final int NOW_Y = 47;
    private static final int TRANSPORT_Y = 58;
    private static final int CONTROLS_Y = 80;
    private static final int LIST_TOP = 102;
    private static final int SIDE_W = 40;
    private static final int VOLUME_W = 20;
    private static final int PAGER_W = 40;
    private static final int RENAME_W = 56;
    private static final int DETAIL_BUTTON_W = 18;
    /**
     * Caps pageSize and sets the width of each row-id block; the row bases below are 100 apart, so
     * slot ids from different blocks never collide while pageSize stays at or under this, which
     * paginate enforces.
     */
    private static final int ROW_SLOTS = 100;
    /**
     * Five percent per click of the volume buttons, on the player's 0 to 1 scale.
     */
    private static final float VOLUME_STEP = 0.05f;

    /**
     * Fixed button ids stay below ID_ROW, so inSlot never claims them before the switch in
     * dispatch.
     */
    private static final int TAB_LIBRARY = 1;
    private static final int TAB_PLAYLISTS = 2;
    private static final int PREV_TRACK = 3;
    private static final int PLAY = 4;
    private static final int NEXT_TRACK = 5;
    private static final int REPEAT = 6;
    private static final int SHUFFLE = 7;
    private static final int DUCK = 8;
    private static final int REFRESH = 9;
    private static final int PAGE_PREV = 10;
    private static final int PAGE_NEXT = 11;
    private static final int OPEN_FOLDER = 12;
    private static final int BACK = 13;
    private static final int VOLUME_DOWN = 14;
    private static final int VOLUME_UP = 15;
    private static final int RENAME = 16;
    private static final int DETAIL_PLAY = 17;
    private static final int DELETE = 18;
    private static final int NEW_PLAYLIST = 19;
    /**
     * Bases for per-row buttons: the id is base + slot on the current page, e.g. the down button
     * in slot 2 is 302.
     */
    private static final int ID_ROW = 100;
    private static final int ID_UP = 200;
    private static final int ID_DOWN = 300;
    private static final int ID_REMOVE = 400;
    private static final int ID_ADD = 500;

    private enum Tab { LIBRARY, PLAYLISTS }

    private final GuiScreen parent;
    private final MediaPlayer player = MediaPlayer.get();
    /** Row ids for the currently rendered page: track id on Library/detail, playlist id on Playlists. */
    private final List<String> rowKeys = new ArrayList<String>();
    private Tab tab = Tab.LIBRARY;
    /** Non-null = the playlist detail view is open for this playlist id. */
    private String selectedPlaylist;
    /** Non-null = pick mode: files this library track into the playlist on click. */
    private String pendingAddTrack;
    /**
     * Text of the rename box, kept here because nameBox is recreated on each rebuild; openPlaylist
     * seeds it with the playlist's current name.
     */
    private String draftName = "";
    /**
     * Zero-based page index; paginate clamps it into range on every rebuild.
     */
    private int page;
    private int pageSize = 1;
    /**
     * Total page count for the current view, never below 1, so an empty list still has one page.
     */
    private int lastPages = 1;
    /**
     * Layout values computed in func_73866_w_ and reused by the painting code.
     */
    private int innerX;
    private int innerW;
    private int pagerY;
    private int creditsY;
    private int volumeLeft;
    private int volumeRight;
    /**
     * Scanning flag seen at the last rebuild; func_73876_c compares against it to detect a scan
     * starting or ending.
     */
    private boolean wasScanning;
    /**
     * Only non-null while the playlist editor is built; other code checks for null before touching
     * it.
     */
    private GuiTextField nameBox;
    private SuiteButton playButton;
    private SuiteButton repeatButton;
    private SuiteButton shuffleButton;
    private SuiteButton duckButton;
    private SuiteButton refreshButton;

    public SuiteMediaScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void func_73866_w_() {
        // Turned back off in func_146281_b.
        Keyboard.enableRepeatEvents(true);
        // Everything is rebuilt from scratch, and rowKeys must be cleared with the buttons because
        // slots are renumbered from 0 on each build.
        this.field_146292_n.clear();
        this.rowKeys.clear();
        // Reset so a view that does not create these leaves no stale reference for syncLabels, the
        // key handler or painting to use.
        this.nameBox = null;
        this.refreshButton = null;
        this.innerX = SuiteTheme.panelX(this.field_146294_l) + 8;
        this.innerW = SuiteTheme.panelWidth(this.field_146294_l) - 16;
        int footerY = SuiteTheme.footerY(this.field_146295_m);
        this.pagerY = footerY - 4 - 20;
        this.creditsY = this.pagerY - 10;
        // The selected playlist is looked up again; if it no longer exists the editor is dropped
        // and the playlist list is shown instead.
        MediaPlayer.Playlist pl = this.selectedPlaylist == null ? null
                : this.player.playlistById(this.selectedPlaylist);
        if (pl == null) {
            this.selectedPlaylist = null;
        }
        // Transport and tabs come first because every view shows them.
        initTransport();
        initTabs();
        if (this.tab == Tab.LIBRARY) {
            initLibrary(footerY);
        } else if (pl == null) {
            initPlaylists(footerY);
        } else {
            initDetail(pl, footerY);
        }
        // The transport buttons are created with empty labels, so syncLabels must run after they
        // exist.
        syncLabels();
        // Recorded after the build so func_73876_c only rebuilds on a later change.
        this.wasScanning = this.player.library().isScanning();
    }

    /** Transport row: '|<' | play/pause | '>|', then shuffle / loop / duck, then volume. */
    private void initTransport() {
        int gap = 4;
        this.field_146292_n.add(new SuiteButton(PREV_TRACK, this.innerX, TRANSPORT_Y, SIDE_W,
                TRANSPORT_H, "|<"));
        this.playButton = new SuiteButton(PLAY, this.innerX + SIDE_W + gap, TRANSPORT_Y,
                this.innerW - 2 * (SIDE_W + gap), TRANSPORT_H, "");
        this.field_146292_n.add(this.playButton);
        this.field_146292_n.add(new SuiteButton(NEXT_TRACK,
                this.innerX + this.innerW - SIDE_W, TRANSPORT_Y, SIDE_W, TRANSPORT_H, ">|"));
        // Shuffle, repeat and duck share the width left after reserving 150 px, with a 36 px
        // floor; e.g. innerW 300 gives ctl 50 and step 54, so the volume '-' button starts at
        // innerX + 162.
        int ctl = Math.max(36, (this.innerW - 150) / 3);
        int step = ctl + gap;
        this.shuffleButton = new SuiteButton(SHUFFLE, this.innerX, CONTROLS_Y, ctl, FIELD_H, "");
        this.repeatButton = new SuiteButton(REPEAT, this.innerX + step, CONTROLS_Y, ctl, FIELD_H, "");
        this.repeatButton.tooltip = Lang.tr("espectral.media.repeat");
        this.duckButton = new SuiteButton(DUCK, this.innerX + 2 * step, CONTROLS_Y, ctl, FIELD_H, "");
        this.duckButton.tooltip = Lang.tr("espectral.media.duck");
        this.field_146292_n.add(this.shuffleButton);
        this.field_146292_n.add(this.repeatButton);
        this.field_146292_n.add(this.duckButton);
        int volDownX = this.innerX + 3 * step;
        SuiteButton down = new SuiteButton(VOLUME_DOWN, volDownX, CONTROLS_Y, VOLUME_W, FIELD_H, "-");
        down.tooltip = Lang.tr("espectral.media.volume");
        SuiteButton up = new SuiteButton(VOLUME_UP, this.innerX + this.innerW - VOLUME_W,
                CONTROLS_Y, VOLUME_W, FIELD_H, "+");
        up.tooltip = Lang.tr("espectral.media.volume");
        this.field_146292_n.add(down);
        this.field_146292_n.add(up);
        // The volume label is centered between the '-' and '+' buttons, inside these two bounds.
        this.volumeLeft = volDownX + VOLUME_W + gap;
        this.volumeRight = this.innerX + this.innerW - VOLUME_W - gap;
    }

    /** Two tab buttons; the active one carries the accent selection. */
    private void initTabs() {
        // The second tab takes whatever width remains, so odd widths still fill exactly: innerW
        // 301 gives 148 and 149.
        int half = (this.innerW - 4) / 2;
        SuiteButton library = new SuiteButton(TAB_LIBRARY, this.innerX, TABS_Y, half, 14,
                Lang.tr("espectral.media.tab.library"));
        library.selected = this.tab == Tab.LIBRARY;
        SuiteButton playlists = new SuiteButton(TAB_PLAYLISTS, this.innerX + half + 4, TABS_Y,
                this.innerW - half - 4, 14, Lang.tr("espectral.media.tab.playlists"));
        playlists.selected = this.tab == Tab.PLAYLISTS;
        this.field_146292_n.add(library);
        this.field_146292_n.add(playlists);
    }

    /** The full library: tap the row to queue the whole library and play it, '+' to add. */
    private void initLibrary(int footerY) {
        List<MediaTrack> all = this.player.library().tracks();
        // Pagination runs before start is computed so a page left out of range by a shrinking
        // library is clamped first.
        paginate(all.size(), LIST_TOP);
        int start = this.page * this.pageSize;
        int end = Math.min(all.size(), start + this.pageSize);
        // Rows leave room for the '+' button plus a 2 px gap.
        int rowW = this.innerW - (VOLUME_W + 2);
        int addX = this.innerX + this.innerW - VOLUME_W;
        for (int i = start; i < end; i++) {
            int slot = i - start;
            MediaTrack track = all.get(i);
            int y = LIST_TOP + slot * (FIELD_H + 4);
            // rowKeys index equals slot, matching the ID_ROW + slot and ID_ADD + slot ids given to
            // this row's buttons.
            this.rowKeys.add(track.id());
            SuiteButton row = new SuiteButton(ID_ROW + slot, this.innerX, y, rowW, 20,
                    fit(track.displayName(), rowW - 8));
            row.tooltip = track.id();
            this.field_146292_n.add(row);
            SuiteButton add = new SuiteButton(ID_ADD + slot, addX, y, VOLUME_W, 20, "+");
            add.tooltip = Lang.tr("espectral.media.addto");
            this.field_146292_n.add(add);
        }
        initPager();
        SuiteButton folder = addFooter(0, 3, footerY, OPEN_FOLDER,
                Lang.tr("espectral.media.openfolder"));
        // The tooltip ends with the absolute path of the music folder.
        folder.tooltip = Lang.tr("espectral.media.folder.hint") + "  "
                + MediaPaths.musicDir().toAbsolutePath();
        // Kept in a field so syncLabels can set it from whether the library is scanning.
        this.refreshButton = addFooter(1, 3, footerY, REFRESH, Lang.tr("espectral.media.refresh"));
        addFooter(2, 3, footerY, BACK, Lang.tr("espectral.suite.back"));
    }

    /** The playlist list. In pick mode tapping a row files the pending track into it. */
    private void initPlaylists(int footerY) {
        List<MediaPlayer.Playlist> all = this.player.playlists();
        paginate(all.size(), LIST_TOP);
        int start = this.page * this.pageSize;
        int end = Math.min(all.size(), start + this.pageSize);
        for (int i = start; i < end; i++) {
            int slot = i - start;
            MediaPlayer.Playlist pl = all.get(i);
            this.rowKeys.add(pl.id());
            // Each row shows the playlist name and its track count.
            String label = pl.name() + " - "
                    + Lang.tr("espectral.media.playlist.tracks", pl.tracks().size());
            this.field_146292_n.add(new SuiteButton(ID_ROW + slot, this.innerX,
                    LIST_TOP + slot * (FIELD_H + 4), this.innerW, 20, fit(label, this.innerW - 8)));
        }
        initPager();
        addFooter(0, 2, footerY, NEW_PLAYLIST, Lang.tr("espectral.media.new"));
        addFooter(1, 2, footerY, BACK, Lang.tr("espectral.suite.back"));
    }

    /** Editor: rename bar, ordered tracks with up/down/remove, and Play / Delete / Back. */
    private void initDetail(MediaPlayer.Playlist pl, int footerY) {
        int boxW = this.innerW - RENAME_W - 4;
        // The text box sits inside the bar painted at LIST_TOP in func_73863_a, 5 px below its
        // top, with the OK button to its right.
        this.nameBox = new GuiTextField(0, this.field_146289_q, this.innerX + 4, 107, boxW - 8, 10);
        this.nameBox.func_146185_a(false);
        this.nameBox.func_146203_f(40);
        // Seeded from draftName so typed text survives the rebuild that follows every button
        // click.
        this.nameBox.func_146180_a(this.draftName);
        this.nameBox.func_146195_b(true);
        SuiteButton rename = new SuiteButton(RENAME, this.innerX + this.innerW - RENAME_W,
                LIST_TOP, RENAME_W, FIELD_H, "OK");
        rename.tooltip = Lang.tr("espectral.media.rename");
        this.field_146292_n.add(rename);
        // Track rows start one control row below the rename bar.
        int rowsTop = LIST_TOP + FIELD_H + 4;
        List<String> ids = pl.tracks();
        paginate(ids.size(), rowsTop);
        int start = this.page * this.pageSize;
        int end = Math.min(ids.size(), start + this.pageSize);
        int rowW = this.innerW - RENAME_W;
        int bx = this.innerX + this.innerW - RENAME_W + 2;
        for (int i = start; i < end; i++) {
            int slot = i - start;
            String id = ids.get(i);
            int y = rowsTop + slot * (FIELD_H + 4);
            // A playlist entry whose id is not in the library still gets a row, labelled with the
            // raw id.
            MediaTrack track = this.player.library().byId(id);
            this.rowKeys.add(id);
            this.field_146292_n.add(new SuiteButton(ID_ROW + slot, this.innerX, y, rowW, 20,
                    fit(track == null ? id : track.displayName(), rowW - 8)));
            SuiteButton up = new SuiteButton(ID_UP + slot, bx, y, DETAIL_BUTTON_W, 20, "^");
            // Uses the absolute index i, not slot, so only the playlist's first track has up set
            // false and only its last has down set false, whatever page they fall on.
            up.field_146124_l = i > 0;
            up.tooltip = Lang.tr("espectral.media.up");
            SuiteButton down = new SuiteButton(ID_DOWN + slot, bx + DETAIL_BUTTON_W, y,
                    DETAIL_BUTTON_W, 20, "v");
            down.field_146124_l = i < ids.size() - 1;
            down.tooltip = Lang.tr("espectral.media.down");
            SuiteButton remove = new SuiteButton(ID_REMOVE + slot, bx + 2 * DETAIL_BUTTON_W, y,
                    DETAIL_BUTTON_W, 20, "x");
            remove.tooltip = Lang.tr("espectral.media.remove");
            this.field_146292_n.add(up);
            this.field_146292_n.add(down);
            this.field_146292_n.add(remove);
        }
        initPager();
        addFooter(0, 3, footerY, DETAIL_PLAY, Lang.tr("espectral.media.play"));
        SuiteButton delete = addFooter(1, 3, footerY, DELETE, Lang.tr("espectral.media.delete"));
        delete.tooltip = Lang.tr("espectral.media.delete.message", pl.name());
        addFooter(2, 3, footerY, BACK, Lang.tr("espectral.suite.back"));
    }

    /**
     * Sizes pages from the space between rowsTop and the credits line; e.g. creditsY 266 and
     * rowsTop 102 give (262 - 102) / 22 = 7 rows, and 15 items give (15 + 6) / 7 = 3 pages, while
     * 0 items still give 1 page.
     */
    private void paginate(int count, int rowsTop) {
        int rowsBottom = this.creditsY - 4;
        this.pageSize = Math.max(1, Math.min(ROW_SLOTS, (rowsBottom - rowsTop) / (FIELD_H + 4)));
        this.lastPages = Math.max(1, (count + this.pageSize - 1) / this.pageSize);
        // After a delete or removal shrinks the list, the page is pulled back to the last existing
        // page.
        this.page = Math.max(0, Math.min(this.page, this.lastPages - 1));
    }

    private void initPager() {
        // With a single page no pager buttons are added; the page label in func_73863_a uses the
        // same test.
        if (this.lastPages <= 1) {
            return;
        }
        SuiteButton prev = new SuiteButton(PAGE_PREV, this.innerX, this.pagerY, PAGER_W, 20,
                Lang.tr("espectral.suite.button.prev"));
        prev.field_146124_l = this.page > 0;
        SuiteButton next = new SuiteButton(PAGE_NEXT, this.innerX + this.innerW - PAGER_W,
                this.pagerY, PAGER_W, 20, Lang.tr("espectral.suite.button.next"));
        next.field_146124_l = this.page < this.lastPages - 1;
        this.field_146292_n.add(prev);
        this.field_146292_n.add(next);
    }

    private SuiteButton addFooter(int index, int count, int footerY, int id, String label) {
        // Splits innerW into count equal buttons with 4 px gaps; e.g. innerW 300 and count 3 give
        // width 97 at offsets 0, 101 and 202.
        int w = (this.innerW - (count - 1) * 4) / count;
        SuiteButton button = new SuiteButton(id, this.innerX + index * (w + 4), footerY, w, 20,
                label);
        this.field_146292_n.add(button);
        return button;
    }

    private void syncLabels() {
        // Shows the pause label only while the player is playing and not paused.
        boolean playing = this.player.isPlaying() && !this.player.isPaused();
        this.playButton.field_146126_j = Lang.tr(playing ? "espectral.media.pause" : "espectral.media.play");
        String repeat = this.player.repeat();
        // Repeat strings other than "one" and "all" fall back to the off label.
        String repeatKey = "one".equals(repeat) ? "espectral.media.repeat.one"
                : "all".equals(repeat) ? "espectral.media.repeat.all" : "espectral.media.repeat.off";
        this.repeatButton.field_146126_j = Lang.tr(repeatKey);
        this.shuffleButton.field_146126_j = Lang.tr(
                this.player.shuffle() ? "espectral.media.shuffle.on" : "espectral.media.shuffle");
        this.duckButton.field_146126_j = Lang.tr(
                this.player.duckMusic() ? "espectral.media.duck.on" : "espectral.media.duck.off");
        // Only the Library view creates this button, so it may be null here.
        if (this.refreshButton != null) {
            this.refreshButton.field_146124_l = !this.player.library().isScanning();
        }
    }

    @Override
    public void func_73876_c() {
        if (this.nameBox != null) {
            // Forwarded to the name box only when the editor view built one.
            this.nameBox.func_146178_a();
        }
        // A scan starting or ending triggers a full rebuild so the library rows and refresh button
        // follow the new list; the rebuild also updates wasScanning.
        if (this.wasScanning != this.player.library().isScanning()) {
            func_73866_w_();
        } else {
            syncLabels();
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (this.nameBox != null) {
            // The box's text is captured before dispatch because the rebuild that follows replaces
            // nameBox.
            this.draftName = this.nameBox.func_146179_b();
        }
        // Rebuilds only when dispatch reports a state change.
        if (dispatch(button.field_146127_k)) {
            func_73866_w_();
        }
    }

    /**
     * Row-block ids are tested before the fixed ids; the return value tells the caller whether to
     * rebuild, and it is false when nothing matched or when the screen was left.
     */
    private boolean dispatch(int id) {
        if (inSlot(id, ID_ROW)) {
            return rowClicked(id - ID_ROW);
        }
        if (inSlot(id, ID_UP)) {
            return moveTrack(id - ID_UP, -1);
        }
        if (inSlot(id, ID_DOWN)) {
            return moveTrack(id - ID_DOWN, 1);
        }
        if (inSlot(id, ID_REMOVE)) {
            return removeTrack(id - ID_REMOVE);
        }
        if (inSlot(id, ID_ADD)) {
            return addRow(id - ID_ADD);
        }
        switch (id) {
            case TAB_LIBRARY: return selectTab(Tab.LIBRARY);
            case TAB_PLAYLISTS: return selectTab(Tab.PLAYLISTS);
            case PREV_TRACK: this.player.previous(); return true;
            case PLAY: this.player.togglePlayPause(); return true;
            case NEXT_TRACK: this.player.next(); return true;
            case REPEAT: this.player.cycleRepeat(); return true;
            case SHUFFLE: this.player.toggleShuffle(); return true;
            case DUCK: this.player.setDuckMusic(!this.player.duckMusic()); return true;
            // The refresh callback is empty; the scan's start and end are picked up by
            // func_73876_c instead.
            case REFRESH: this.player.refreshLibrary(() -> { }); return true;
            case PAGE_PREV: this.page = Math.max(0, this.page - 1); return true;
            // Not bounded here; paginate clamps it on the rebuild that follows.
            case PAGE_NEXT: this.page++; return true;
            // Returns false, so opening the folder leaves the current buttons as they are.
            case OPEN_FOLDER: MediaPaths.openFolder(); return false;
            case BACK: return back();
            case VOLUME_DOWN: nudgeVolume(-VOLUME_STEP); return true;
            case VOLUME_UP: nudgeVolume(VOLUME_STEP); return true;
            case RENAME: renameSelected(); return true;
            case DETAIL_PLAY: playSelected(); return true;
            case DELETE: deleteSelected(); return true;
            case NEW_PLAYLIST: createPlaylist(); return true;
            default: return false;
        }
    }

    /**
     * Half-open range, e.g. base 200 accepts 200 to 299.
     */
    private static boolean inSlot(int id, int base) {
        return id >= base && id < base + ROW_SLOTS;
    }

    /** Row tap: plays a library track (loading the WHOLE library as the queue) or opens a playlist. */
    private boolean rowClicked(int slot) {
        // A slot with no entry in rowKeys is ignored.
        if (slot >= this.rowKeys.size()) {
            return false;
        }
        String key = this.rowKeys.get(slot);
        if (this.tab == Tab.LIBRARY) {
            MediaTrack track = this.player.library().byId(key);
            if (track == null) {
                return false;
            }
            // Every library track id is collected in library order and set as the queue under an
            // empty queue id, then the clicked track is started, so play goes on through the rest
            // of the library.
            List<String> ids = new ArrayList<String>();
            for (MediaTrack t : this.player.library().tracks()) {
                ids.add(t.id());
            }
            this.player.playQueue("", ids);
            this.player.playTrack(track);
            return true;
        }
        if (this.selectedPlaylist == null) {
            MediaPlayer.Playlist pl = this.player.playlistById(key);
            if (pl == null) {
                return false;
            }
            // Pick mode: the pending track is added to this playlist, pick mode ends and the view
            // returns to the first Library page.
            if (this.pendingAddTrack != null) {
                this.player.addToPlaylist(pl.id(), this.pendingAddTrack);
                this.pendingAddTrack = null;
                this.tab = Tab.LIBRARY;
                this.page = 0;
            } else {
                openPlaylist(pl);
            }
            return true;
        }
        // Playlist open: queue the playlist and start at this track.
        MediaPlayer.Playlist pl = this.player.playlistById(this.selectedPlaylist);
        MediaTrack track = this.player.library().byId(key);
        if (pl == null || track == null) {
            return false;
        }
        this.player.playQueue(pl.id(), pl.tracks());
        this.player.playTrack(track);
        return true;
    }

    private boolean selectTab(Tab next) {
        this.tab = next;
        this.selectedPlaylist = null;
        if (next == Tab.LIBRARY) {
            // Going back to Library cancels pick mode, while switching to Playlists keeps it;
            // either way the editor closes and paging restarts.
            this.pendingAddTrack = null;
        }
        this.page = 0;
        return true;
    }

    /** '+': file the library track into a playlist, picked on the Playlists tab. */
    private boolean addRow(int slot) {
        if (slot >= this.rowKeys.size()) {
            return false;
        }
        // Enters pick mode: the next playlist row tapped, or a new playlist, receives this track.
        this.pendingAddTrack = this.rowKeys.get(slot);
        this.tab = Tab.PLAYLISTS;
        this.selectedPlaylist = null;
        this.page = 0;
        return true;
    }

    private void openPlaylist(MediaPlayer.Playlist pl) {
        this.selectedPlaylist = pl.id();
        // The rename box starts from the playlist's current name.
        this.draftName = pl.name();
        this.page = 0;
    }

    /** Creates a playlist and opens it; in pick mode the pending track is filed into it. */
    private void createPlaylist() {
        // The default name is numbered one past the current playlist count, e.g. 3 existing
        // playlists give number 4.
        MediaPlayer.Playlist created = this.player.createPlaylist(Lang.tr("espectral.media.newlist",
                this.player.playlists().size() + 1));
        // When the player returns no playlist, the view and pick mode stay as they are.
        if (created == null) {
            return;
        }
        if (this.pendingAddTrack != null) {
            this.player.addToPlaylist(created.id(), this.pendingAddTrack);
            this.pendingAddTrack = null;
            this.tab = Tab.LIBRARY;
            this.page = 0;
        } else {
            openPlaylist(created);
        }
    }

    private boolean moveTrack(int slot, int delta) {
        if (this.selectedPlaylist == null || slot >= this.rowKeys.size()) {
            return false;
        }
        // Converts the slot into an index within the whole playlist: page 1, pageSize 7, slot 2
        // gives index 9.
        this.player.moveInPlaylist(this.selectedPlaylist, this.page * this.pageSize + slot, delta);
        return true;
    }

    private boolean removeTrack(int slot) {
        if (this.selectedPlaylist == null || slot >= this.rowKeys.size()) {
            return false;
        }
        // Removal goes by the track id held in rowKeys rather than by position.
        this.player.removeFromPlaylist(this.selectedPlaylist, this.rowKeys.get(slot));
        return true;
    }

    private void renameSelected() {
        if (this.selectedPlaylist == null || this.nameBox == null) {
            return;
        }
        // A name that is blank after trimming leaves the playlist name unchanged.
        String name = this.nameBox.func_146179_b().trim();
        if (!name.isEmpty()) {
            this.player.renamePlaylist(this.selectedPlaylist, name);
        }
        MediaPlayer.Playlist pl = this.player.playlistById(this.selectedPlaylist);
        // draftName is reset to the name the player now holds, or to empty if the playlist is
        // gone, so the rebuilt box shows the real result.
        this.draftName = pl == null ? "" : pl.name();
    }

    private void deleteSelected() {
        if (this.selectedPlaylist == null) {
            return;
        }
        this.player.deletePlaylist(this.selectedPlaylist);
        // Returns to the playlist list, from its first page.
        this.selectedPlaylist = null;
        this.page = 0;
    }

    /** Replaces the queue with the open playlist. */
    private void playSelected() {
        MediaPlayer.Playlist pl = this.selectedPlaylist == null ? null
                : this.player.playlistById(this.selectedPlaylist);
        if (pl != null) {
            // Unlike a row tap in the editor, only the queue is set; no specific track is started
            // here.
            this.player.playQueue(pl.id(), pl.tracks());
        }
    }

    /**
     * Unwinds one level per call: pick mode first, then the editor, then leaves the screen. It
     * returns false when leaving so callers do not rebuild a screen that has been replaced.
     */
    private boolean back() {
        if (this.pendingAddTrack != null) {
            this.pendingAddTrack = null;
            this.tab = Tab.LIBRARY;
            this.page = 0;
            return true;
        }
        if (this.selectedPlaylist != null) {
            this.selectedPlaylist = null;
            this.page = 0;
            return true;
        }
        close();
        return false;
    }

    private void close() {
        // Config is saved before control returns to the parent screen.
        ClientConfig.getInstance().save();
        this.field_146297_k.func_147108_a(this.parent);
    }

    private void nudgeVolume(float delta) {
        // Rounds to two decimals so repeated steps do not drift, e.g. 0.35 + 0.05 becomes 0.4; the
        // clamp then holds the result between 0 and 1, so '+' at 1.0 stays at 1.0.
        float v = Math.round((this.player.volume() + delta) * 100f) / 100f;
        this.player.setVolume(Math.max(0f, Math.min(1f, v)));
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        if (this.nameBox != null) {
            // The name box sees every click first, before the button-0 test and the button scan.
            this.nameBox.func_146192_a(mouseX, mouseY, mouseButton);
        }
        // Only button 0 can trigger screen buttons.
        if (mouseButton != 0) {
            return;
        }
        // Iterates a copy because func_146284_a may rebuild the button list mid-loop, and stops
        // after the first hit so one click fires one button.
        for (GuiButton button : new ArrayList<GuiButton>(this.field_146292_n)) {
            if (button.func_146116_c(this.field_146297_k, mouseX, mouseY)) {
                button.func_146113_a(this.field_146297_k.func_147118_V());
                func_146284_a(button);
                return;
            }
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Escape behaves like Back and rebuilds only when back() stayed on this screen.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            if (back()) {
                func_73866_w_();
            }
            return;
        }
        // Other keys reach the name box only when it exists and func_146206_l returns true for it.
        if (this.nameBox != null && this.nameBox.func_146206_l()) {
            // Enter or keypad Enter commits the rename, then rebuilds.
            if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
                renameSelected();
                func_73866_w_();
                return;
            }
            this.nameBox.func_146201_a(typedChar, keyCode);
            // Keeps draftName in step with each keystroke so a rebuild from any cause keeps the
            // typed text.
            this.draftName = this.nameBox.func_146179_b();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The backdrop is painted only when field_71441_e is null; the panel is painted in every
        // case.
        if (this.field_146297_k.field_71441_e == null) {
            MenuSkin.paintBackdrop(this.field_146294_l, this.field_146295_m);
        }
        SuitePainter.paintPanel(this.field_146294_l, this.field_146295_m);

        int headerY = 16;
        // In pick mode the title changes to the add-to prompt.
        String title = Lang.tr(this.pendingAddTrack != null ? "espectral.media.addto"
                : "espectral.media.title");
        Gfx.textGradient(title, this.innerX, headerY,
                SuiteTheme.accentGradientLeft(), SuiteTheme.accentGradientRight(), true);
        if (this.tab == Tab.LIBRARY) {
            // On the Library tab the track count is drawn right after the title text.
            Gfx.text("  " + this.player.library().tracks().size(),
                    this.innerX + this.field_146289_q.func_78256_a(title), headerY,
                    0xFF9AA0A8, false);
        }
        Gfx.text(fit(nowPlayingText(), this.innerW), this.innerX, NOW_Y, 0xFFE8E6E1, false);

        String volume = Lang.tr("espectral.media.volume") + ": "
                + Math.round(this.player.volume() * 100f) + "%";
        Gfx.textCentered(fit(volume, this.volumeRight - this.volumeLeft),
                (this.volumeLeft + this.volumeRight) / 2, CONTROLS_Y + 5, 0xFFE8E6E1, false);

        // Empty states: the Library tab shows either scanning or empty, and the editor shows an
        // empty-playlist note below the rename bar; the playlist list shows nothing.
        if (this.rowKeys.isEmpty()) {
            if (this.tab == Tab.LIBRARY) {
                String key = this.player.library().isScanning() ? "espectral.media.scanning"
                        : "espectral.media.empty";
                Gfx.text(Lang.tr(key), this.innerX + 4, LIST_TOP + 6, 0xFF9AA0A8, false);
            } else if (this.selectedPlaylist != null) {
                Gfx.text(Lang.tr("espectral.media.playlist.empty"), this.innerX + 4,
                        LIST_TOP + FIELD_H + 10, 0xFF9AA0A8, false);
            }
        }

        if (this.nameBox != null) {
            // Same bar width as in initDetail; the outline color depends on what func_146206_l
            // returns for the box.
            int boxW = this.innerW - RENAME_W - 4;
            Gfx.fill(this.innerX, LIST_TOP, this.innerX + boxW, LIST_TOP + FIELD_H, 0xA0000000);
            Gfx.outline(this.innerX, LIST_TOP, boxW, FIELD_H,
                    this.nameBox.func_146206_l() ? SuiteTheme.panelEdge() : SuiteTheme.accentHairline());
            this.nameBox.func_146194_f();
        }

        if (this.lastPages > 1) {
            Gfx.textCentered(Lang.tr("espectral.suite.page", this.page + 1, this.lastPages),
                    this.innerX + this.innerW / 2, this.pagerY + 6, 0xFF9AA0A8, false);
        }
        Gfx.textCentered(fit(Lang.tr("espectral.media.credits"), this.innerW),
                this.innerX + this.innerW / 2, this.creditsY, 0xFF9AA0A8, false);

        // Buttons are drawn after the custom text, and tooltips last so they sit on top of
        // everything.
        super.func_73863_a(mouseX, mouseY, partialTicks);
        SuiteButton.drawTooltips(this.field_146292_n, mouseX, mouseY,
                this.field_146294_l, this.field_146295_m);
    }

    /** Status line: the playing track with an elapsed / total clock. */
    private String nowPlayingText() {
        MediaTrack cur = this.player.current();
        if (cur == null) {
            return Lang.tr("espectral.media.nowplaying.none");
        }
        // A duration of zero or less shows "--:--" instead of a clock.
        String total = cur.durationMs() > 0L ? MediaToast.clock(cur.durationMs()) : "--:--";
        return Lang.tr("espectral.media.nowplaying") + ": " + cur.displayName() + "  ("
                + MediaToast.clock(this.player.elapsedMs()) + " / " + total + ")";
    }

    private String fit(String text, int width) {
        // Negative widths, which the row math can produce on very narrow screens, are clamped to
        // 0.
        return this.field_146289_q.func_78269_a(text, Math.max(0, width));
    }

    @Override
    public void func_146281_b() {
        // Pairs with the enableRepeatEvents(true) call made on each rebuild.
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public boolean func_73868_f() {
        return true;
    }
}
