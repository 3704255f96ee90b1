package es.belratix.menu.geoip;

import es.belratix.menu.Compat;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_642;

/**
 * Per-server-row overlays on the server list: a colored ping label and a country flag with a
 * tooltip. The {@link RowExtrasLayout} hit-map is rebuilt fresh each frame, and flags are plain
 * resource sprites.
 */
public final class RowExtras {

    /** Translation keys. */
    public static final String PING_KEY = "espectral.server.ping";

    public static final String COUNTRY_KEY_PREFIX = "espectral.country.";
    public static final String ATTRIBUTION_KEY = "espectral.geoip.attribution";
    public static final String ATTRIBUTION_URL_KEY = "espectral.geoip.attribution.url";

    public static final String ATTRIBUTION_URL = "https://db-ip.com";

    /** Flag sprite size. */
    public static final int FLAG_W = 16;

    public static final int FLAG_H = 11;

    /** Height of the flag slot. */
    public static final int SLOT_H = FLAG_H;

    /** Spacing between flag and ping, and between ping and the status area. */
    private static final int GAP = 3;

    private static final int PING_GAP = 4;

    /** Width of the server icon band on the left; never drawn into. */
    private static final int ICON_BAND = 32;

    private static final int GREEN = 0xFF55FF55;
    private static final int YELLOW = 0xFFFFFF55;
    private static final int RED = 0xFFFF5555;

    /** Regions that have no flag sprite. */
    private static final Set<String> NO_FLAG = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "AQ", "BL", "BQ", "CW", "GG", "IM", "JE", "MF", "SS", "SX", "XK")));

    /** Server address string -> country code ("" memoizes an absent record). */
    private static final ConcurrentHashMap<String, String> COUNTRY = new ConcurrentHashMap<String, String>();

    private static final int COUNTRY_CACHE_MAX = 2048;

    private RowExtras() {}

    /**
     * Draws ping (+ flag) right-aligned to the left of the row's status area at {@code contentY}.
     * Records each drawn part into {@code layout} (reset here) for the hit test, and shows the
     * country tooltip while the flag is hovered. Nothing is drawn into the icon band.
     */
    public static void render(Object gfx, class_327 font, RowExtrasLayout layout, class_642 data,
            int contentX, int contentY, int contentRight, int mouseX, int mouseY) {
        if (gfx == null || font == null || layout == null || data == null) {
            return;
        }
        layout.reset();
        boolean incompatible = data.field_3756 != class_155.method_16673().getProtocolVersion();
        int statusWidth = incompatible ? Compat.serverVersionWidth(font, data)
                : Compat.serverStatusWidth(font, data);
        // e.g. contentRight 300 and statusWidth 20 give statusX 260 and pingRight 256.
        int statusX = contentRight - 15 - statusWidth - 5;
        int pingRight = statusX - PING_GAP;

        long ping = pingMillis(data);
        int anchorLeft = pingRight;
        if (ping >= 0L) {
            class_2561 label = Compat.translatable(PING_KEY, ping);
            int w = Compat.textWidth(font, label);
            int pingLeft = pingRight - w;
            // The label is skipped when it would reach into the icon band. The flag then anchors
            // on pingRight instead.
            if (pingLeft > contentX + ICON_BAND) {
                Compat.uiText(gfx, font, label, pingLeft, contentY + 1, pingColor(ping), true);
                layout.place(RowExtrasLayout.PING, pingLeft, contentY, w, 9);
                anchorLeft = pingLeft;
            }
        }

        // Only rows with a known ping look up a country, so unpinged rows never start the database
        // load.
        String country = ping >= 0L ? countryFor(data) : null;
        if (country != null) {
            class_2960 sprite = flagSprite(country);
            int flagX = anchorLeft - GAP - FLAG_W;
            if (sprite != null && flagX > contentX + ICON_BAND) {
                Compat.uiSprite(gfx, sprite, flagX, contentY - 1, FLAG_W, FLAG_H, ~0);
                layout.place(RowExtrasLayout.FLAG, flagX, contentY - 1, FLAG_W, FLAG_H);
            }
        }

        // This runs after the flag's place call, so a flag skipped this frame cannot show the
        // tooltip.
        if (country != null && layout.hit(mouseX, mouseY) == RowExtrasLayout.FLAG) {
            Compat.uiTooltip(gfx, font, flagTooltip(country), mouseX, mouseY);
        }
    }

    /** Ping in milliseconds once the server has been pinged, otherwise {@code -1}. */
    private static long pingMillis(class_642 data) {
        if (data.field_3754 && data.field_3758 >= 0L) {
            return data.field_3758;
        }
        return -1L;
    }

    /** Below 80 ms green, below 150 ms yellow, else (and for unknown ping) red. */
    public static int pingColor(long ping) {
        if (ping < 0L) {
            return RED;
        }
        // e.g. 79 ms is green, 80 and 149 are yellow, 150 is red.
        return ping < 80L ? GREEN : (ping < 150L ? YELLOW : RED);
    }

    /** Flag sprite for a two-letter code; {@code null} when there is none. */
    public static class_2960 flagSprite(String country) {
        if (country == null || country.length() != 2) {
            return null;
        }
        // The NO_FLAG check ignores case. The sprite path uses the lowercase code.
        String upper = country.toUpperCase(Locale.ROOT);
        if (NO_FLAG.contains(upper)) {
            return null;
        }
        return Compat.id("espectral-menu", "flags/" + country.toLowerCase(Locale.ROOT));
    }

    private static class_2561 flagTooltip(String country) {
        return Compat.append(
                Compat.append(
                        Compat.append(
                                Compat.append(Compat.translatable(COUNTRY_KEY_PREFIX + country.toLowerCase(Locale.ROOT), country),
                                        Compat.literal("\n")),
                                Compat.styled(Compat.translatable(ATTRIBUTION_KEY), class_124.field_1063)),
                        Compat.literal("\n")),
                Compat.styled(Compat.literal(ATTRIBUTION_URL), class_124.field_1063));
    }

    /**
     * Country code for a row, or {@code null} for any absence. Starts the database load on first use,
     * looks up the address recorded in {@link ServerAddresses} and memoizes the result per server
     * address string.
     */
    public static String countryFor(class_642 data) {
        if (data == null || data.method_2994()) {
            return null;
        }
        // Cheap on every call: a loader is only spawned while the state is IDLE.
        GeoIp.start();
        // Nothing is cached before the table is ready, so rows seen during loading are looked up
        // again later.
        if (!GeoIp.ready()) {
            return null;
        }
        String serverIp = data.field_3761;
        if (serverIp == null || serverIp.isEmpty()) {
            return null;
        }
        String cached = COUNTRY.get(serverIp);
        if (cached != null) {
            return cached.isEmpty() ? null : cached;
        }
        InetAddress address = ServerAddresses.forServerIp(serverIp);
        if (address == null) {
            return null; // not cached: the address may not have been recorded yet
        }
        String country = GeoIp.country(address);
        // Clearing everything bounds memory. Entries are recomputed on their next use.
        if (COUNTRY.size() > COUNTRY_CACHE_MAX) {
            COUNTRY.clear();
        }
        // ConcurrentHashMap rejects null values, hence "" for no country.
        COUNTRY.put(serverIp, country == null ? "" : country);
        return country;
    }
}
