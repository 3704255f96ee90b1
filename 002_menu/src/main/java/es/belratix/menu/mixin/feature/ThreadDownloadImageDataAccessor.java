package es.belratix.menu.mixin.feature;

import java.awt.image.BufferedImage;

import net.minecraft.client.renderer.ThreadDownloadImageData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lee la imagen ya descargada de un {@link ThreadDownloadImageData}.
 */
@Mixin(ThreadDownloadImageData.class)
public interface ThreadDownloadImageDataAccessor {

	/**
	 * This returns the stored field as it stands; nothing here waits for the download.
	 */
	@Accessor("bufferedImage")
	BufferedImage espectral$image();

}
