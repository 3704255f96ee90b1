/*
 * Declares a NeoForge mod entry class identified by the constant below, with no startup logic.
 */
package es.belratix.menu;

import net.neoforged.fml.common.Mod;

@Mod(EspectralBrandMod.MOD_ID)
public final class EspectralBrandMod {
    /**
     * NeoForge matches this id against the mod metadata file's declared modId.
     */
    public static final String MOD_ID = "espectral_brand";

}
