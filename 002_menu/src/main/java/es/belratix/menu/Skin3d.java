package es.belratix.menu;

import es.belratix.menu.mixin.feature.ThreadDownloadImageDataAccessor;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.ThreadDownloadImageData;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.texture.ITextureObject;
import net.minecraft.entity.player.EnumPlayerModelParts;
import net.minecraft.util.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * 3D Skin Layers: turns every opaque texel of the second ("overlay") skin
 * layer into a one-pixel cube, giving hair, hoodies and accessories depth.
 *
 * Each wear part is rebuilt as an ordinary {@link ModelRenderer} with vanilla
 * UV mapping and the vanilla part's rotation point, so the posed model moves
 * it like the vanilla layer. Models are cached per skin and model type.
 */
public final class Skin3d {

    private static final Logger LOGGER =
            LogManager.getLogger("espectral-client");

    /** Baked models beyond this are dropped LRU-style (leavers, skin churn). */
    private static final int MAX_ENTRIES = 64;
    /** Oversized ("HD") skins skip the layer: the parts are read at 64-px skin offsets. */
    private static final int MAX_IMAGE_DIM = 64;

    /** Baked voxel models, keyed by skin location and model type. */
    private static final Map<String, ModelPlayer> MODELS = new LinkedHashMap<String, ModelPlayer>(65, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ModelPlayer> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private Skin3d() {
    }

    public static boolean enabled() {
        return ClientConfig.getInstance().isFeatureEnabled("skin3d");
    }

    /**
     * Adds the overlay layer to every RenderPlayer (default and slim skin
     * maps). The layer keeps no per-frame state, and the baked models are shared.
     */
    public static void register() {
        Minecraft mc = Minecraft.getMinecraft();
        // This adds a layer on each call, so calling register() twice would draw every voxel layer
        // twice.
        for (RenderPlayer renderer : mc.getRenderManager().getSkinMap().values()) {
            renderer.addLayer(new Layer(renderer));
        }
    }

    /** Drops all baked models. */
    public static synchronized void clear() {
        MODELS.clear();
    }

    /**
     * The voxel overlay model for this player, or null when the feature is
     * off, the skin is unreadable, or the "HD" guard tripped — all of which
     * mean "render the vanilla layer".
     */
    public static synchronized ModelPlayer modelFor(AbstractClientPlayer player) {
        if (!enabled() || player == null) {
            return null;
        }
        ResourceLocation skin = player.getLocationSkin();
        boolean slim = "slim".equals(player.getSkinType());
        // The model type is part of the key because one skin bakes differently for 3-px and 4-px
        // arms.
        String key = skin + (slim ? "#slim" : "#wide");

        ModelPlayer cached = MODELS.get(key);
        if (cached != null) {
            return cached;
        }

        BufferedImage image = readSkin(skin);
        if (image == null) {
            // Nothing is cached on failure, so the skin is read again on the next call.
            return null; // still downloading, missing, or broken — retry next time
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (w <= 0 || h <= 0 || w > MAX_IMAGE_DIM || h > MAX_IMAGE_DIM) {
            return null;
        }

        boolean[] occupied = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Any non-zero alpha counts as a voxel, including half-translucent texels.
                occupied[y * w + x] = (image.getRGB(x, y) >>> 24) != 0;
            }
        }
        ModelPlayer built = build(occupied, w, h, slim);
        MODELS.put(key, built);
        LOGGER.info("3D Skin Layers: baked {} voxel model for {}", slim ? "slim" : "wide", skin);
        return built;
    }

    /** BufferedImage from whatever backs the texture: thread-downloaded or stock. */
    private static BufferedImage readSkin(ResourceLocation skin) {
        Minecraft mc = Minecraft.getMinecraft();
        ITextureObject texture = mc.getTextureManager().getTexture(skin);
        if (texture instanceof ThreadDownloadImageData) {
            // The downloaded image may still be null while the download is running.
            return ((ThreadDownloadImageDataAccessor) texture).espectral$image();
        }
        if (texture == null) {
            return null; // texture not loaded yet
        }
        try (InputStream in = mc.getResourceManager().getResource(skin).getInputStream()) {
            return ImageIO.read(in);
        } catch (Exception e) {
            return null; // unreadable resource: vanilla layer stays
        }
    }

    private static ModelPlayer build(boolean[] occupied, int imgW, int imgH, boolean slim) {
        ModelPlayer model = new ModelPlayer(0.0f, slim);
        int armW = slim ? 3 : 4;
        model.bipedHeadwear = voxelPart(model, occupied, imgW, imgH, 32, 0,
                -4.0f, -8.0f, -4.0f, 8, 8, 8, 0.5f, model.bipedHeadwear);
        model.bipedBodyWear = voxelPart(model, occupied, imgW, imgH, 16, 32,
                -4.0f, 0.0f, -2.0f, 8, 12, 4, 0.25f, model.bipedBodyWear);
        model.bipedLeftArmwear = voxelPart(model, occupied, imgW, imgH, 48, 48,
                -1.0f, -2.0f, -2.0f, armW, 12, 4, 0.25f, model.bipedLeftArmwear);
        // In both cases the right arm ends at x=1: -3 + 4 wide, or -2 + 3 slim.
        model.bipedRightArmwear = voxelPart(model, occupied, imgW, imgH, 40, 32,
                slim ? -2.0f : -3.0f, -2.0f, -2.0f, armW, 12, 4, 0.25f, model.bipedRightArmwear);
        model.bipedLeftLegwear = voxelPart(model, occupied, imgW, imgH, 0, 48,
                -2.0f, 0.0f, -2.0f, 4, 12, 4, 0.25f, model.bipedLeftLegwear);
        model.bipedRightLegwear = voxelPart(model, occupied, imgW, imgH, 0, 32,
                -2.0f, 0.0f, -2.0f, 4, 12, 4, 0.25f, model.bipedRightLegwear);
        return model;
    }

    /** Bakes one part, or returns the vanilla part when its template lies outside the texture. */
    private static ModelRenderer voxelPart(ModelPlayer model, boolean[] occupied, int imgW, int imgH,
                                           int texU, int texV, float minX, float minY, float minZ,
                                           int sizeX, int sizeY, int sizeZ, float inflate,
                                           ModelRenderer vanilla) {
        // This is the box UV footprint: 2*(sizeX+sizeZ) wide and sizeZ+sizeY tall. On a legacy
        // 64x32 skin, the body at v=32 needs 32+4+12=48 rows, so the vanilla part is kept.
        int template = 2 * (sizeX + sizeZ);
        if (texU + template > imgW || texV + sizeZ + sizeY > imgH) {
            return vanilla; // part template outside the texture (e.g. legacy 64x32 skins)
        }
        ModelRenderer part = new ModelRenderer(model, 0, 0);
        part.setTextureSize(64, 64); // post-1.8 skins are 64x64; UV math stays in 64-px space
        // Rotation point comes from the vanilla part.
        part.setRotationPoint(vanilla.rotationPointX, vanilla.rotationPointY, vanilla.rotationPointZ);
        SkinVoxelizer.voxelize((u, v, x, y, z) -> {
            part.setTextureOffset(u, v);
            part.addBox(x, y, z, 1, 1, 1);
        }, occupied, imgW, imgH, texU, texV, minX, minY, minZ, sizeX, sizeY, sizeZ, inflate);
        return part;
    }

    /**
     * Whether the overlay layer draws for this player — i.e. vanilla must
     * skip its hollow wear parts.
     */
    public static boolean replacesWear(AbstractClientPlayer player) {
        return modelFor(player) != null;
    }

    /** The overlay layer: draws each voxel wear part the player has enabled. */
    private static final class Layer implements LayerRenderer<AbstractClientPlayer> {

        private final RenderPlayer renderer;

        Layer(RenderPlayer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void doRenderLayer(AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                                  float partialTicks, float ageInTicks, float netHeadYaw,
                                  float headPitch, float scale) {
            ModelPlayer voxels = modelFor(player);
            // Invisible players get no overlay from this layer.
            if (voxels == null || player.isInvisible()) {
                return; // vanilla draws the worn layer instead
            }

            ModelPlayer main = renderer.getMainModel();
            // Attributes must be copied before the rotation angles are set, so the voxel parts
            // follow the main model's pose.
            voxels.setModelAttributes(main); // pose state follows the main model
            voxels.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, player);

            renderer.bindTexture(player.getLocationSkin());
            GlStateManager.pushMatrix();
            if (player.isSneaking()) {
                GlStateManager.translate(0.0f, 0.2f, 0.0f);
            }
            GlStateManager.color(1.0f, 1.0f, 1.0f, 1.0f);
            // Standard alpha blending for translucent skin texels.
            GlStateManager.enableBlend();
            // This is GL_SRC_ALPHA / GL_ONE_MINUS_SRC_ALPHA for colour, with GL_ONE / GL_ZERO for
            // alpha.
            GlStateManager.tryBlendFuncSeparate(
                    GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);

            if (player.isWearing(EnumPlayerModelParts.HAT)) {
                voxels.bipedHeadwear.render(scale);
            }
            if (player.isWearing(EnumPlayerModelParts.JACKET)) {
                voxels.bipedBodyWear.render(scale);
            }
            if (player.isWearing(EnumPlayerModelParts.LEFT_SLEEVE)) {
                voxels.bipedLeftArmwear.render(scale);
            }
            if (player.isWearing(EnumPlayerModelParts.RIGHT_SLEEVE)) {
                voxels.bipedRightArmwear.render(scale);
            }
            if (player.isWearing(EnumPlayerModelParts.LEFT_PANTS_LEG)) {
                voxels.bipedLeftLegwear.render(scale);
            }
            if (player.isWearing(EnumPlayerModelParts.RIGHT_PANTS_LEG)) {
                voxels.bipedRightLegwear.render(scale);
            }

            // Blending is always left disabled afterwards, whatever its state was before this
            // layer ran.
            GlStateManager.disableBlend();
            GlStateManager.popMatrix();
        }

        @Override
        public boolean shouldCombineTextures() {
            return true;
        }
    }
}
