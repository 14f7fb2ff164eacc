/*
 * Draws the fluid held by a habitat tank as flat, tinted quads just inside the block's four
 * horizontal faces, filling a window band from 4/16 to 12/16 of the block height. render reads the
 * fluid and capacity from the block entity, quantizes the fill, and resolves the fluid's still
 * texture, tint and light. It then calls drawWindow once per horizontal side. drawWindow picks
 * that side's corners and normal, quad assigns UVs to the four corners, and vertex emits each one.
 */
package com.solnonex.planetaryterraforming.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solnonex.planetaryterraforming.block.HabitatFluidTankBlock;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;
import net.neoforged.neoforge.fluids.FluidStack;

public final class HabitatFluidTankRenderer implements BlockEntityRenderer<HabitatFluidTankBlockEntity> {
    private static final float WINDOW_BOTTOM = 4.0F / 16.0F;
    private static final float WINDOW_TOP = 12.0F / 16.0F;
    /**
     * The facing side shows a window 8/16 wide; the other three sides use the narrower SIDE range
     * of 4/16.
     */
    private static final float FRONT_MIN = 4.0F / 16.0F;
    private static final float FRONT_MAX = 12.0F / 16.0F;
    private static final float SIDE_MIN = 6.0F / 16.0F;
    private static final float SIDE_MAX = 10.0F / 16.0F;
    /**
     * Insets each quad this far from the block's outer face so it is not coplanar with it.
     */
    private static final float EPSILON = 0.0015F;

    public HabitatFluidTankRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HabitatFluidTankBlockEntity tank, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        FluidStack fluid = tank.getRenderedFluid();
        int capacity = tank.getRenderedCapacity();
        // Nothing is drawn for an empty tank, a non-positive capacity (which would divide by zero
        // below) or a block entity without a level, since the texture lookup needs the level.
        if (fluid.isEmpty() || capacity <= 0 || tank.getLevel() == null) {
            return;
        }

        // Quantize the fill height to eight visual levels.
        int visualLevel = Math.max(1, Math.min(8, (fluid.getAmount() * 8 + capacity - 1) / capacity));
        float fill = visualLevel / 8.0F;

        IClientFluidTypeExtensions client = IClientFluidTypeExtensions.of(fluid.getFluid());
        FluidState fluidState = fluid.getFluid().defaultFluidState();
        ResourceLocation texture = client.getStillTexture(fluidState, tank.getLevel(), tank.getBlockPos());
        if (texture == null) {
            return;
        }
        TextureAtlasSprite sprite = FluidSpriteCache.getSprite(texture);
        int tint = client.getTintColor(fluid);
        int alpha = FastColor.ARGB32.alpha(tint);
        // A tint with zero alpha is treated as opaque so an RGB-only colour does not render
        // invisible.
        if (alpha == 0) {
            alpha = 255;
        }
        int red = FastColor.ARGB32.red(tint);
        int green = FastColor.ARGB32.green(tint);
        int blue = FastColor.ARGB32.blue(tint);

        // Block light is raised to the fluid's own light level while sky light is kept, so a fluid
        // with light level 15 in a block lit at 3 renders at 15.
        int blockLight = Math.max(LightTexture.block(packedLight), fluid.getFluidType().getLightLevel(fluid));
        int light = LightTexture.pack(blockLight, LightTexture.sky(packedLight));

        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        // Falls back to NORTH when the block state has no FACING property.
        Direction front = tank.getBlockState().hasProperty(HabitatFluidTankBlock.FACING)
            ? tank.getBlockState().getValue(HabitatFluidTankBlock.FACING)
            : Direction.NORTH;

        float y0 = WINDOW_BOTTOM;
        // Example: a half-full tank (fill 0.5) gives y1 = 0.25 + 0.5 * 0.5 = 0.5.
        float y1 = WINDOW_BOTTOM + (WINDOW_TOP - WINDOW_BOTTOM) * fill;
        float vBottom = sprite.getV1();
        // Samples only the bottom fraction of the sprite, from 1 - fill down to its bottom edge,
        // so a partly filled window shows the texture at full scale instead of squashed.
        float vTop = sprite.getV(1.0F - fill);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            boolean mainWindow = side == front;
            float min = mainWindow ? FRONT_MIN : SIDE_MIN;
            float max = mainWindow ? FRONT_MAX : SIDE_MAX;
            drawWindow(poseStack.last(), consumer, side, min, max, y0, y1,
                sprite.getU0(), sprite.getU1(), vTop, vBottom,
                red, green, blue, alpha, light, packedOverlay);
        }
    }

    /**
     * Each case places the quad EPSILON in from its face with an outward normal. min and max run
     * along that face's horizontal axis, and the corner order sets which edge receives u0.
     * Directions other than the four horizontal ones draw nothing.
     */
    private static void drawWindow(PoseStack.Pose pose, VertexConsumer consumer, Direction side,
                                   float min, float max, float y0, float y1,
                                   float u0, float u1, float v0, float v1,
                                   int r, int g, int b, int a, int light, int overlay) {
        switch (side) {
            case NORTH -> quad(pose, consumer,
                min, y0, EPSILON, max, y0, EPSILON, max, y1, EPSILON, min, y1, EPSILON,
                u0, u1, v0, v1, r, g, b, a, light, overlay, 0, 0, -1);
            case SOUTH -> quad(pose, consumer,
                max, y0, 1.0F - EPSILON, min, y0, 1.0F - EPSILON,
                min, y1, 1.0F - EPSILON, max, y1, 1.0F - EPSILON,
                u0, u1, v0, v1, r, g, b, a, light, overlay, 0, 0, 1);
            case WEST -> quad(pose, consumer,
                EPSILON, y0, max, EPSILON, y0, min, EPSILON, y1, min, EPSILON, y1, max,
                u0, u1, v0, v1, r, g, b, a, light, overlay, -1, 0, 0);
            case EAST -> quad(pose, consumer,
                1.0F - EPSILON, y0, min, 1.0F - EPSILON, y0, max,
                1.0F - EPSILON, y1, max, 1.0F - EPSILON, y1, min,
                u0, u1, v0, v1, r, g, b, a, light, overlay, 1, 0, 0);
            default -> {
            }
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float u0, float u1, float v0, float v1,
                             int r, int g, int b, int a,
                             int light, int overlay,
                             float nx, float ny, float nz) {
        // The first two corners take v1 and the last two v0; render passes vBottom as v1, so the
        // lower edge of the fluid samples the bottom of the sprite.
        vertex(pose, consumer, x0, y0, z0, u0, v1, r, g, b, a, light, overlay, nx, ny, nz);
        vertex(pose, consumer, x1, y1, z1, u1, v1, r, g, b, a, light, overlay, nx, ny, nz);
        vertex(pose, consumer, x2, y2, z2, u1, v0, r, g, b, a, light, overlay, nx, ny, nz);
        vertex(pose, consumer, x3, y3, z3, u0, v0, r, g, b, a, light, overlay, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer,
                               float x, float y, float z, float u, float v,
                               int r, int g, int b, int a,
                               int light, int overlay, float nx, float ny, float nz) {
        consumer.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(overlay)
            .setLight(light).setNormal(pose, nx, ny, nz);
    }
}
