package es.belratix.menu.serverlist;

import es.belratix.menu.Lang;
import es.belratix.menu.geoip.GeoIp;
import es.belratix.menu.ui.Gfx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;

/**
 * The right-side slots on a server row: a coloured "N ms" ping, then a country flag immediately to
 * its left, both anchored from the row's right edge.
 */
public final class RowExtras {

    public static final String PING_KEY = "espectral.server.ping";
    public static final String COUNTRY_KEY_PREFIX = "espectral.country.";

    public static final String ATTRIBUTION_KEY = "espectral.geoip.attribution";
    public static final String ATTRIBUTION_URL_KEY = "espectral.geoip.attribution.url";
    public static final String ATTRIBUTION_URL = "https://db-ip.com";

    public static final int FLAG_W = 16;
    public static final int FLAG_H = 11;
    public static final int SLOT_H = 11;
    public static final int GAP = 3;         // flag ↔ ping
    public static final int PING_GAP = 4;    // between the ping and the text on the row's right edge
    public static final int ICON_BAND = 32;

    public static final int PROTOCOL = 47;

    public static final int COLOR_GOOD = 0xFF55FF55;
    public static final int COLOR_WARN = 0xFFFFFF55;
    public static final int COLOR_BAD = 0xFFFF5555;

    /** Cached flag textures keyed by lower-case ISO code; misses remembered so probing happens once. */
    private static final ConcurrentHashMap<String, ResourceLocation> FLAGS =
            new ConcurrentHashMap<String, ResourceLocation>();
    private static final Set<String> MISSING_FLAGS = ConcurrentHashMap.newKeySet();

    private RowExtras() {
    }

    /**
     * Draws the ping (right-aligned) and the flag left of it, on this row's right edge, and fills
     * {@code out} with the rect of each drawn slot.
     *
     * @param ping           last measured latency in ms, or a negative value when not measured yet.
     * @param populationInfo text shown at the row's right edge whose width is kept clear, or {@code null}.
     * @return the country tooltip when the flag is hovered, else {@code null}.
     */
    public static String draw(RowExtrasLayout out, long ping, String populationInfo, String ip,
                       int rowX, int rowY, int rowW, int mouseX, int mouseY) {
        // Clears last frame's slots first, so a slot that is not drawn this frame cannot be
        // hit-tested.
        out.reset();
        String country = null;
        int countW = populationInfo == null ? 0 : Gfx.font().func_78256_a(populationInfo);
        // Worked example: rowX 0, rowW 270, countW 30 gives pingRight = 270 - 17 - 30 - PING_GAP =
        // 219.
        int pingRight = rowX + rowW - 17 - countW - PING_GAP;
        if (ping >= 0L) {
            String pingText = pingText(ping);
            int pingW = Gfx.font().func_78256_a(pingText);
            int px = pingRight - pingW;
            // When the ping is skipped, pingRight keeps its value and the flag takes the ping's
            // place.
            if (px > rowX + ICON_BAND) { // the button's icon band is ~32px; never pile up with it
                Gfx.text(pingText, px, rowY + 1, pingColor(ping), true);
                out.place(RowExtrasLayout.SLOT_PING, px, rowY, pingW, SLOT_H);
                pingRight = px;    // the flag sits left of the drawn ping
            }
        }

        if (ping >= 0L) {
            // Only look up the country of a server that answered a ping.
            country = GeoIp.getInstance().country(ip);
        }
        if (country != null) {
            ResourceLocation flag = flagTexture(country);
            // With pingRight 190 the flag spans x 171..186, leaving GAP pixels before the ping.
            int fx = pingRight - GAP - FLAG_W;
            if (flag != null && fx > rowX + ICON_BAND) {
                Gfx.sprite(flag, fx, rowY, FLAG_W, FLAG_H, 0xFFFFFFFF);
                out.place(RowExtrasLayout.SLOT_FLAG, fx, rowY, FLAG_W, SLOT_H);
            }
        }

        // Only slots placed this frame can match, so a flag that was skipped gives no tooltip.
        int hit = out.hit(mouseX, mouseY);
        if (hit == RowExtrasLayout.SLOT_FLAG && country != null) {
            return countryTooltip(country);
        }
        return null;
    }

    /** "N ms", localized when the bundle has the key. */
    public static String pingText(long ping) {
        String tr = Lang.tr(PING_KEY, Long.toString(ping));
        // When Lang.tr hands back the key itself, plain "N ms" is used instead.
        return PING_KEY.equals(tr) ? ping + " ms" : tr;
    }

    /**
     * Negative means not measured and counts as bad; 0-79 is good, 80-149 warn, 150 and up bad.
     */
    public static int pingColor(long ping) {
        if (ping < 0L) {
            return COLOR_BAD;
        }
        if (ping < 80L) {
            return COLOR_GOOD;
        }
        return ping < 150L ? COLOR_WARN : COLOR_BAD;
    }

    /** Country name plus the DB-IP attribution lines. */
    public static String countryTooltip(String country) {
        String key = COUNTRY_KEY_PREFIX + country.toLowerCase(Locale.ROOT);
        String name = Lang.tr(key);
        // The lookup key is lower-case, but the fallback shows the code as passed in.
        if (key.equals(name)) {
            name = country; // bundle has no name for this code; the bare code still identifies it
        }
        String attribution = Lang.tr(ATTRIBUTION_URL_KEY);
        if (ATTRIBUTION_URL_KEY.equals(attribution)) {
            attribution = ATTRIBUTION_URL;
        }
        // Three lines: the name, then the attribution text and its URL, both dark grey.
        return name + "\n" + EnumChatFormatting.DARK_GRAY
                + Lang.tr(ATTRIBUTION_KEY) + "\n" + EnumChatFormatting.DARK_GRAY + attribution;
    }

    /** A loaded flag texture for the ISO code, or {@code null} when the bundle doesn't ship it. */
    public static ResourceLocation flagTexture(String isoCode) {
        // Anything but a two-letter code gets null and is neither cached nor remembered as
        // missing.
        if (isoCode == null || isoCode.length() != 2) {
            return null;
        }
        // Lower-cased so "US" and "us" share one cache entry and one file name.
        String code = isoCode.toLowerCase(Locale.ROOT);
        ResourceLocation cached = FLAGS.get(code);
        if (cached != null) {
            return cached;
        }
        if (MISSING_FLAGS.contains(code)) {
            return null;
        }
        ResourceLocation loc = new ResourceLocation("espectralmenu", "textures/gui/flags/" + code + ".png");
        // Probe the resource once per code; a miss is remembered so the lookup never repeats.
        try {
            InputStream in = Minecraft.func_71410_x().func_110442_L().func_110536_a(loc).func_110527_b();
            // The stream is opened only to prove the resource exists.
            in.close();
        } catch (IOException missing) {
            // Nothing in this class removes the entry, so a missing flag is never probed again.
            MISSING_FLAGS.add(code);
            return null;
        }
        FLAGS.put(code, loc);
        return loc;
    }
}
