package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_318;

/**
 * Framebuffer capture, taken at the end of the next frame.
 *
 * Base64 mode: returns the PNG in JSON.
 * Path mode: if args.path is present, saves it to disk (relative to the game
 * directory) and returns the path.
 */
public final class AgentCapture {

	private AgentCapture() {}

	public static CompletableFuture<JsonObject> capture(class_310 minecraft, JsonObject args) {
		CompletableFuture<JsonObject> future = new CompletableFuture<>();
		// Deferred one frame so the framebuffer holds a finished frame. The future is completed
		// from the frame-end callback, not on the caller's thread.
		AgentFrames.after(1, new Runnable() {
			@Override
			public void run() {
				try {
					int w = minecraft.method_1522().field_1482;
					int h = minecraft.method_1522().field_1481;
					class_1011 nativeImage = class_318.method_1663(w, h, minecraft.method_1522());
					try {
						JsonObject out = new JsonObject();
						out.addProperty("width", nativeImage.method_4307());
						out.addProperty("height", nativeImage.method_4323());
						String pathStr = new AgentArgs(args).string("path", null);
						if (pathStr != null && !pathStr.trim().isEmpty()) {
							Path base = minecraft.field_1697.toPath();
							// The path is normalized before the prefix check, so "../x" escaping
							// the game directory is rejected, while "shots/a.png" is written under
							// it.
							Path target = base.resolve(pathStr).normalize();
							Path root = base.toAbsolutePath().normalize();
							if (!target.toAbsolutePath().normalize().startsWith(root)) {
								throw new AgentException("BAD_ARGS", "'path' must stay inside the game directory");
							}
							if (target.getParent() != null) {
								Files.createDirectories(target.getParent());
							}
							nativeImage.method_4314(target);
							out.addProperty("path", target.toString());
						} else {
							byte[] png = nativeImage.method_24036();
							out.addProperty("png_base64", Base64.getEncoder().encodeToString(png));
						}
						future.complete(out);
					} finally {
						// The image is released on every path, including a rejected path or a
						// failed write.
						nativeImage.close();
					}
				} catch (Throwable t) {
					// Any failure, including the path check, reaches the caller as CAPTURE_FAILED
					// carrying the original error text.
					future.completeExceptionally(new AgentException("CAPTURE_FAILED", String.valueOf(t)));
				}
			}
		});
		return future;
	}
}
