package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import es.belratix.menu.Compat;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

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

	// ---- screenshot: one pending grab, taken at a frame end ----

	/** Longest side of the preview written next to a screenshot. */
	private static final int PREVIEW_MAX_SIDE = 1280;
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

	/** A written screenshot: its paths relative to the game directory, and its size. */
	public record Grabbed(String imagePath, String previewPath, int width, int height) {}

	private static final class Request {
		final CompletableFuture<Grabbed> future = new CompletableFuture<>();
		final boolean preview;
		final int width;
		final int height;
		final boolean hud;
		/** Render thread only: the HUD was hidden for this grab, and what it was before. */
		boolean hudApplied;
		boolean hudWas;

		Request(boolean preview, int width, int height, boolean hud) {
			this.preview = preview;
			this.width = width;
			this.height = height;
			this.hud = hud;
		}
	}

	private static Request pending;

	/**
	 * Queues a screenshot for the next frame end (any thread). A size of 0x0 keeps the frame's; without
	 * the HUD one frame is drawn with it hidden first. One grab at a time: a second one gets BUSY.
	 */
	public static CompletableFuture<Grabbed> request(boolean preview, int width, int height, boolean hud) {
		Request request = new Request(preview, width, height, hud);
		synchronized (AgentCapture.class) {
			if (pending != null) {
				return CompletableFuture.failedFuture(new AgentException("BUSY", "a capture is already in flight"));
			}
			pending = request;
		}
		return request.future;
	}

	/** Called on the render thread at the end of each frame: takes the pending grab, if any. */
	public static void onFrameEnd(class_310 minecraft) {
		Request request;
		synchronized (AgentCapture.class) {
			request = pending;
		}
		if (request == null || minecraft == null) {
			return;
		}
		// Without the HUD, this frame only hides it; the next one is grabbed.
		if (!request.hud && !request.hudApplied) {
			request.hudWas = Compat.hudHidden(minecraft);
			Compat.setHudHidden(minecraft, true);
			request.hudApplied = true;
			return;
		}
		synchronized (AgentCapture.class) {
			pending = null;
		}
		BufferedImage frame;
		try {
			int w = minecraft.method_1522().field_1482;
			int h = minecraft.method_1522().field_1481;
			try (class_1011 image = class_318.method_1663(w, h, minecraft.method_1522())) {
				frame = new BufferedImage(image.method_4307(), image.method_4323(), BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < frame.getHeight(); y++) {
					for (int x = 0; x < frame.getWidth(); x++) frame.setRGB(x, y, image.method_61940(x, y));
				}
			}
		} catch (Throwable t) {
			request.future.completeExceptionally(new AgentException("FAILED", "could not read the frame: " + t));
			return;
		} finally {
			if (request.hudApplied) Compat.setHudHidden(minecraft, request.hudWas);
		}
		Path dir = capturesDir(minecraft);
		// PNG encoding is slow, so the files are written off the render thread.
		CompletableFuture.runAsync(() -> {
			try {
				Files.createDirectories(dir);
				String stamp = LocalDateTime.now().format(STAMP);
				BufferedImage out = request.width > 0 ? resize(frame, request.width, request.height) : frame;
				Path full = dir.resolve("shot-" + stamp + ".png");
				ImageIO.write(out, "png", full.toFile());
				String previewPath = null;
				if (request.preview) {
					int longest = Math.max(out.getWidth(), out.getHeight());
					double f = Math.min(1.0, (double) PREVIEW_MAX_SIDE / longest);
					BufferedImage small = f >= 1.0 ? out : resize(out,
							Math.max(1, (int) Math.round(out.getWidth() * f)), Math.max(1, (int) Math.round(out.getHeight() * f)));
					Path preview = dir.resolve("shot-" + stamp + "-preview.png");
					ImageIO.write(small, "png", preview.toFile());
					previewPath = relative(preview);
				}
				request.future.complete(new Grabbed(relative(full), previewPath, out.getWidth(), out.getHeight()));
			} catch (Throwable t) {
				request.future.completeExceptionally(new AgentException("FAILED", "could not write the capture: " + t));
			}
		});
	}

	private static BufferedImage resize(BufferedImage source, int width, int height) {
		BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(source, 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		return target;
	}

	/** The screenshot reply: {image_path, preview_path?, width, height}. */
	public static JsonObject toJson(Grabbed grabbed) {
		JsonObject json = new JsonObject();
		json.addProperty("image_path", grabbed.imagePath());
		if (grabbed.previewPath() != null) {
			json.addProperty("preview_path", grabbed.previewPath());
		}
		json.addProperty("width", grabbed.width());
		json.addProperty("height", grabbed.height());
		return json;
	}

	/** {@code <gameDir>/espectral-captures}. */
	public static Path capturesDir(class_310 minecraft) {
		return minecraft.field_1697.toPath().toAbsolutePath().normalize().resolve(AgentRuntime.CAPTURES_DIR);
	}

	/** The file relative to the game directory, with '/' separators (absolute when outside it). */
	public static String relative(Path file) {
		class_310 minecraft = class_310.method_1551();
		Path abs = file.toAbsolutePath().normalize();
		if (minecraft == null) {
			return abs.toString().replace('\\', '/');
		}
		Path base = minecraft.field_1697.toPath().toAbsolutePath().normalize();
		return (abs.startsWith(base) ? base.relativize(abs) : abs).toString().replace('\\', '/');
	}
}
