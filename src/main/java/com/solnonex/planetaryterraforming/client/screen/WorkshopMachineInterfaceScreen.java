/*
 * Draws and handles clicks for a workshop machine interface container screen. renderBg paints the
 * panels, two 3x3 pattern grids, the recipe, fluid, routing and channel buttons and an optional
 * energy gauge, and renderLabels lays text over them from the menu's values. A click becomes a
 * numeric button id that is sent to the menu through the game mode's inventory button click, and
 * the screen holds no state of its own. The same button rectangles are written out in renderBg,
 * mouseClicked and render, so moving a button means changing all three.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.WorkshopMachineInterfaceMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;
import net.neoforged.neoforge.fluids.FluidStack;

public final class WorkshopMachineInterfaceScreen extends PTBaseScreen<WorkshopMachineInterfaceMenu> {
    private static final int GUI_W = 232;
    private static final int GUI_H = 291;
    /**
     * MODE_Y, MODE_W, MODE_H and MODE_X describe the three routing buttons used by drawing, hit
     * tests and tooltips; index i is highlighted when interfaceMode() equals i, and renderLabels
     * reads 1 as IN, 2 as OUT and anything else as DIR.
     */
    private static final int MODE_Y = 142;
    private static final int MODE_W = 68;
    private static final int MODE_H = 18;
    private static final int[] MODE_X = {10, 82, 154};
    /**
     * Top of the fluid button row; the glyphs are centred at FLUID_Y + 10, half of the 20-pixel
     * button height.
     */
    private static final int FLUID_Y = 115;

    public WorkshopMachineInterfaceScreen(WorkshopMachineInterfaceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, GUI_W, GUI_H);
        inventoryLabelX = 35;
        inventoryLabelY = 189;
        titleLabelY = 6;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        drawFrame(g);
        drawPanel(g, 6, 27, 220, 160);
        // Indices 0-8 form the input grid at x 9 and 9-17 the output grid at x 168; n picks column
        // n % 3 and row n / 3. For i = 13: n = 4, so x = 186 and y = 53, and the frame goes one
        // pixel up and left so the 16-pixel item area sits inside it. mouseClicked repeats this
        // math.
        for (int i = 0; i < 18; i++) {
            int n = i % 9;
            int x = (i < 9 ? 9 : 168) + (n % 3) * 18;
            int y = 35 + (n / 3) * 18;
            drawSlot(g, x - 1, y - 1);
        }
        drawButton(g, 73, 34, 82, 17);
        drawButton(g, 73, 53, 82, 17);
        drawButton(g, 73, 72, 82, 17, 0xFF664B22);
        drawButton(g, 75, 94, 19, 17);
        drawButton(g, 96, 94, 19, 17);
        drawButton(g, 117, 94, 19, 17);
        drawButton(g, 138, 94, 19, 17, 0xFF642E2E);
        drawRaisedPanel(g, 8, 112, 216, 26);
        // Buttons for fluid modes 0 to 3 are highlighted when fluidMode() matches; mode 3, the SET
        // button, uses a different highlight colour.
        drawButton(g, 92, 115, 28, 20, menu.fluidMode() == 0 ? 0xFF245565 : 0xFF30434C);
        drawButton(g, 122, 115, 28, 20, menu.fluidMode() == 1 ? 0xFF245565 : 0xFF30434C);
        drawButton(g, 152, 115, 28, 20, menu.fluidMode() == 2 ? 0xFF245565 : 0xFF30434C);
        drawButton(g, 182, 115, 40, 20, menu.fluidMode() == 3 ? 0xFF285E3A : 0xFF30434C);
        FluidStack selected = menu.selectedFluid();
        if (!selected.isEmpty()) {
            renderFluidIcon(g, selected, 12, 117, 16, 16);
        }
        drawFluidControlGlyphs(g);
        for (int i = 0; i < 3; i++) {
            drawButton(g, MODE_X[i], MODE_Y, MODE_W, MODE_H, menu.interfaceMode() == i ? 0xFF245565 : 0xFF30434C);
            drawRoutingGlyph(g, i, MODE_X[i] + 34, MODE_Y + 9, menu.interfaceMode() == i ? 0xFF45C6E8 : 0xFF9FB1BA);
        }
        drawButton(g, 63, 164, 20, 18);
        drawRaisedPanel(g, 85, 164, 62, 18);
        drawButton(g, 149, 164, 20, 18);
        // The gauge is scaled against 20_000, the maximum passed to drawGauge, and appears only
        // when the menu reports a remote interface.
        if (menu.isRemote()) {
            drawGauge(g, 174, 168, 48, 6, menu.remoteEnergy(), 20_000, 0xFFE3AD31);
        }
        drawInventoryWell(g, 28, 195, 176, 90, 35, 201, 259);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        String state = menu.isActive() ? "ACTIVE" : "INACTIVE";
        int stateColor = menu.isActive() ? 0xFF55C76A : 0xFFE3A63A;
        g.drawString(font, fitText(title.getString(), 126), titleLabelX, titleLabelY, 0xFFE6EEF2, false);
        PTScreenTheme.badge(g, font, state, 225, 4, stateColor);
        g.drawString(font, "INPUTS", 9, 25, 0xFF9FB1BA, false);
        g.drawString(font, "OUTPUTS", 168, 25, 0xFF9FB1BA, false);
        centered(g, "ADD INPUT", 114, 39, 0xFFE6EEF2);
        centered(g, "ADD OUTPUT", 114, 58, 0xFFE6EEF2);
        centered(g, "CLEAR", 114, 77, 0xFFE6EEF2);
        centered(g, "<", 84, 99, 0xFFE6EEF2);
        centered(g, ">", 105, 99, 0xFFE6EEF2);
        centered(g, "+", 126, 99, 0xFFE6EEF2);
        centered(g, "-", 147, 99, 0xFFE6EEF2);
        // selectedPattern() is shown one higher, so index 0 of 3 patterns reads "Recipe 1/3".
        centered(g, "Recipe " + (menu.selectedPattern() + 1) + "/" + menu.patternCount(), 114, 16, 0xFFE6EEF2);
        String fluidName = menu.selectedFluidName();
        // The fluid name is drawn greyed while fluid mode is 0, which matches the first fluid
        // button, the one the tooltip calls disabling fluid transfer.
        drawFittedString(g, fluidName, 31, 121, 56, menu.fluidMode() == 0 ? 0xFF9FB1BA : 0xFFE6EEF2);
        String mode = menu.interfaceMode() == 1 ? "IN" : menu.interfaceMode() == 2 ? "OUT" : "DIR";
        centered(g, "CH " + menu.processingChannel() + "  " + mode, 116, 169, 0xFFE6EEF2);
        centered(g, "<", 73, 169, 0xFFE6EEF2);
        centered(g, ">", 159, 169, 0xFFE6EEF2);
        if (menu.isRemote()) {
            g.drawString(font, "FE", 174, 179, 0xFFE3AD31, false);
        }
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF9FB1BA, false);
    }

    /**
     * The X is built from four 2x2 squares per diagonal centred at (106, 125), the middle of the
     * button at 92,115 that is 28 wide and 20 high. The SET glyph is centred at x 202, the middle
     * of the 40-wide button at 182.
     */
    private void drawFluidControlGlyphs(GuiGraphics g) {
        int ox = leftPos + 106;
        int oy = topPos + FLUID_Y + 10;
        g.fill(ox - 4, oy - 4, ox - 2, oy - 2, 0xFF9FB1BA);
        g.fill(ox - 2, oy - 2, ox, oy, 0xFF9FB1BA);
        g.fill(ox, oy, ox + 2, oy + 2, 0xFF9FB1BA);
        g.fill(ox + 2, oy + 2, ox + 4, oy + 4, 0xFF9FB1BA);
        g.fill(ox + 2, oy - 4, ox + 4, oy - 2, 0xFF9FB1BA);
        g.fill(ox, oy - 2, ox + 2, oy, 0xFF9FB1BA);
        g.fill(ox - 2, oy, ox, oy + 2, 0xFF9FB1BA);
        g.fill(ox - 4, oy + 2, ox - 2, oy + 4, 0xFF9FB1BA);
        // One-unit stacks are used because renderFluidIcon skips empty stacks.
        renderFluidIcon(g, new FluidStack(Fluids.WATER, 1), 128, 117, 16, 16);
        renderFluidIcon(g, new FluidStack(Fluids.LAVA, 1), 158, 117, 16, 16);
        int sx = leftPos + 202;
        int sy = topPos + FLUID_Y + 10;
        g.fill(sx - 5, sy - 1, sx + 6, sy + 1, 0xFFE6EEF2);
        g.fill(sx - 1, sy - 5, sx + 1, sy + 6, 0xFFE6EEF2);
        g.fill(sx - 3, sy - 3, sx + 4, sy + 4, 0xFF26343B);
        g.fill(sx - 1, sy - 1, sx + 2, sy + 2, 0xFF45C6E8);
    }

    /**
     * cx and cy are GUI-relative; callers pass MODE_X + 34 and MODE_Y + 9, the middle of a 68x18
     * button. A 5x7 block marks the interface, with bars on both sides for mode 0, an arrow into
     * it from the left for mode 1, and an arrow from the right for every other value.
     */
    private void drawRoutingGlyph(GuiGraphics g, int mode, int cx, int cy, int color) {
        int x = leftPos + cx;
        int y = topPos + cy;
        g.fill(x - 2, y - 3, x + 3, y + 4, color);
        if (mode == 0) {
            g.fill(x - 9, y - 1, x - 3, y + 1, color);
            g.fill(x + 3, y - 1, x + 10, y + 1, color);
        } else if (mode == 1) {
            drawArrow(g, x - 10, y, 1, color);
        } else {
            drawArrow(g, x + 10, y, -1, color);
        }
    }

    /**
     * The shaft runs 7 pixels from x in the given direction and the barbs sit just before its tip.
     * For x = 100 and direction 1: end = 107, the shaft fills 100 to 108 and the barbs fill 105 to
     * 108 above and below it. For a negative direction the barb corners are passed right to left.
     */
    private void drawArrow(GuiGraphics g, int x, int y, int direction, int color) {
        int end = x + direction * 7;
        g.fill(Math.min(x, end), y - 1, Math.max(x, end) + 1, y + 1, color);
        g.fill(end - direction * 2, y - 3, end + direction + (direction < 0 ? 1 : 0), y - 1, color);
        g.fill(end - direction * 2, y + 1, end + direction + (direction < 0 ? 1 : 0), y + 3, color);
    }

    /**
     * x and y are relative to the GUI origin. The method draws nothing for a null or empty stack
     * or a fluid with no still texture.
     */
    private void renderFluidIcon(GuiGraphics graphics, FluidStack fluid, int x, int y, int width, int height) {
        if (fluid == null || fluid.isEmpty()) {
            return;
        }
        IClientFluidTypeExtensions client = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation texture = client.getStillTexture(fluid);
        if (texture == null) {
            return;
        }
        TextureAtlasSprite sprite = FluidSpriteCache.getSprite(texture);
        int tint = client.getTintColor(fluid);
        // A tint whose alpha byte is zero, such as 0x003F76E4, is drawn fully opaque instead of
        // invisible.
        int alpha = (tint >>> 24) & 0xFF;
        if (alpha == 0) {
            alpha = 0xFF;
        }
        float r = ((tint >>> 16) & 0xFF) / 255.0F;
        float g = ((tint >>> 8) & 0xFF) / 255.0F;
        float b = (tint & 0xFF) / 255.0F;
        graphics.setColor(r, g, b, ((float) alpha) / 255.0F);
        graphics.blit(leftPos + x, topPos + y, 0, width, height, sprite);
        // Resets the shader colour so that later draws in this frame are not tinted.
        graphics.setColor(1F, 1F, 1F, 1F);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // floor turns fractional mouse positions into GUI-relative pixels, so a point just left of
        // the panel gives -1 and not 0.
        int x = (int) Math.floor(mouseX - leftPos);
        int y = (int) Math.floor(mouseY - topPos);
        // Right-click on a pattern slot: ids 20+n for inputs, 40+n for outputs
        if (button == 1 && minecraft != null && minecraft.gameMode != null) {
            // Right-clicks are checked only over the 16x16 item area of each pattern slot, using
            // the same grid math as renderBg.
            for (int i = 0; i < 18; i++) {
                int n = i % 9;
                int sx = (i < 9 ? 9 : 168) + (n % 3) * 18;
                int sy = 35 + (n / 3) * 18;
                if (inside(x, y, sx, sy, 16, 16)) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, (i < 9 ? WorkshopMachineInterfaceMenu.BUTTON_REMOVE_INPUT : WorkshopMachineInterfaceMenu.BUTTON_REMOVE_OUTPUT) + n);
                    return true;
                }
            }
        }
        // The branches are checked in order and the first rectangle that contains the point sets
        // the id. id stays -1 when no button matches.
        if (button == 0 && minecraft != null && minecraft.gameMode != null) {
            int id = -1;
            if (inside(x, y, 73, 34, 82, 17)) id = WorkshopMachineInterfaceMenu.BUTTON_ADD_INPUT;
            else if (inside(x, y, 73, 53, 82, 17)) id = WorkshopMachineInterfaceMenu.BUTTON_ADD_OUTPUT;
            else if (inside(x, y, 73, 72, 82, 17)) id = WorkshopMachineInterfaceMenu.BUTTON_CLEAR;
            else if (inside(x, y, 75, 94, 19, 17)) id = WorkshopMachineInterfaceMenu.BUTTON_PREVIOUS;
            else if (inside(x, y, 96, 94, 19, 17)) id = WorkshopMachineInterfaceMenu.BUTTON_NEXT;
            else if (inside(x, y, 117, 94, 19, 17)) id = WorkshopMachineInterfaceMenu.BUTTON_ADD_PATTERN;
            else if (inside(x, y, 138, 94, 19, 17)) id = WorkshopMachineInterfaceMenu.BUTTON_REMOVE_PATTERN;
            else if (inside(x, y, 92, 115, 28, 20)) id = WorkshopMachineInterfaceMenu.BUTTON_FLUID_OFF;
            else if (inside(x, y, 122, 115, 28, 20)) id = 5;
            else if (inside(x, y, 152, 115, 28, 20)) id = WorkshopMachineInterfaceMenu.BUTTON_FLUID_LAVA;
            else if (inside(x, y, 182, 115, 40, 20)) id = WorkshopMachineInterfaceMenu.BUTTON_SET_FLUID;
            else if (inside(x, y, MODE_X[0], MODE_Y, MODE_W, MODE_H)) id = WorkshopMachineInterfaceMenu.BUTTON_MODE_DIRECT;
            else if (inside(x, y, MODE_X[1], MODE_Y, MODE_W, MODE_H)) id = 61;
            else if (inside(x, y, MODE_X[2], MODE_Y, MODE_W, MODE_H)) id = WorkshopMachineInterfaceMenu.BUTTON_MODE_OUTPUT;
            else if (inside(x, y, 63, 164, 20, 18)) id = WorkshopMachineInterfaceMenu.BUTTON_CHANNEL_DOWN;
            else if (inside(x, y, 149, 164, 20, 18)) id = WorkshopMachineInterfaceMenu.BUTTON_CHANNEL_UP;
            // Only a matched button consumes the click, so the server-side menu decides what the
            // id does.
            if (id >= 0) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                return true;
            }
        }
        // Other mouse buttons and clicks outside every button fall through to the base screen,
        // which keeps slot and inventory interaction working.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int x = mx - leftPos;
        int y = my - topPos;
        Component tip = null;
        // The fluid panel area ends at x 90, just before the first fluid button at 92, so the
        // panel and the button tooltips never overlap.
        if (inside(x, y, 8, 112, 82, 26)) {
            tip = Component.literal("Selected fluid: " + menu.selectedFluidName() + ". SET can sample any NeoForge-compatible filled fluid container.");
        } else if (inside(x, y, 92, 115, 28, 20)) {
            tip = Component.literal("Disable fluid transfer for this pattern.");
        } else if (inside(x, y, 122, 115, 28, 20)) {
            tip = Component.literal("Use water for this processing route.");
        } else if (inside(x, y, 152, 115, 28, 20)) {
            tip = Component.literal("Use lava for this processing route.");
        } else if (inside(x, y, 182, 115, 40, 20)) {
            tip = Component.literal("Sample the filled fluid container currently held on the cursor.");
        } else if (inside(x, y, MODE_X[0], MODE_Y, MODE_W, MODE_H)) {
            tip = Component.literal("Direct: this interface talks to the adjacent machine itself.");
        } else if (inside(x, y, MODE_X[1], MODE_Y, MODE_W, MODE_H)) {
            tip = Component.literal("Input: send work to the paired Output interface on this channel.");
        } else if (inside(x, y, MODE_X[2], MODE_Y, MODE_W, MODE_H)) {
            tip = Component.literal("Output: receive work from one Input interface on this channel.");
        }
        if (tip != null) {
            g.renderTooltip(font, tip, mx, my);
        }
    }
}
