/*
 * Shows and edits a pipe's per-face transfer settings in six rows, one per face. Each row has four
 * flow-mode buttons, and for non-energy pipes a filter and a sample button. renderBg and
 * renderLabels draw the rows from the menu's mode, filter and sample state for each face.
 * mouseClicked turns a left click on a button into a numeric id sent through the game mode's
 * container button click. render shows a tooltip for the button under the cursor. All of these
 * share the row geometry (ROW_Y plus face times ROW_H) and the GUI-relative inside() test, so the
 * layout constants must change together.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.block.TransferPipeBlock;
import com.solnonex.planetaryterraforming.menu.TransferPipeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class TransferPipeScreen extends PTBaseScreen<TransferPipeMenu> {
    private static final int GUI_W = 388;
    private static final int GUI_H = 261;

    /**
     * Top of the face-0 row; each later face is ROW_H lower. Face 5 starts at 188, and its
     * 20-pixel buttons end at 208, inside the panel drawn from 51 to 214.
     */
    private static final int ROW_Y = 53;
    private static final int ROW_H = 27;
    /**
     * Left edges of the four 40-wide mode buttons, set 44 apart to leave 4-pixel gaps; each index
     * matches the same index in MODE_ORDER.
     */
    private static final int[] MODE_X = {84, 128, 172, 216};
    private static final int MODE_W = 40;
    /**
     * Gives the column order of the mode buttons. The click id uses each mode's ordinal, not its
     * column, so reordering this array moves buttons without changing the ids they send.
     */
    private static final TransferPipeBlock.PortMode[] MODE_ORDER = {
            TransferPipeBlock.PortMode.OFF,
            TransferPipeBlock.PortMode.EXTRACT,
            TransferPipeBlock.PortMode.INSERT,
            TransferPipeBlock.PortMode.BOTH
    };
    private static final int FILTER_X = 264;
    private static final int FILTER_W = 50;
    private static final int SAMPLE_X = 320;
    private static final int SAMPLE_W = 50;

    public TransferPipeScreen(TransferPipeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, GUI_W, GUI_H);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawRaisedPanel(graphics, 7, 27, 374, 22);
        drawPanel(graphics, 7, 51, 374, 163);
        drawPanel(graphics, 7, 218, 374, 36);

        for (int face = 0; face < 6; face++) {
            int y = ROW_Y + face * ROW_H;
            // Shades the odd faces (BOTTOM, SOUTH, WEST) with a translucent band from 2 pixels
            // above to 2 pixels below the 20-high buttons, so rows stay apart visually.
            if ((face & 1) != 0) graphics.fill(leftPos + 9, topPos + y - 2, leftPos + GUI_W - 9, topPos + y + 22, 0x14111111);
            TransferPipeBlock.PortMode selected = menu.mode(face);

            for (int option = 0; option < MODE_ORDER.length; option++) {
                TransferPipeBlock.PortMode mode = MODE_ORDER[option];
                int x = MODE_X[option];
                // Only the column whose mode equals the face's current mode gets the highlight
                // colour, both for the button and for its glyph.
                drawButton(graphics, x, y, MODE_W, 20, selected == mode ? 0xFF245565 : 0xFF30434C);
                drawFlowGlyph(graphics, mode, x + 20, y + 10,
                        selected == mode ? 0xFF45C6E8 : 0xFF9FB1BA);
            }

            // Energy pipes draw both the filter and sample buttons in a dark, disabled colour;
            // mouseClicked and render apply the same kind test.
            boolean hasFilterSupport = menu.kind() != TransferPipeBlock.Kind.ENERGY;
            int filterColor = !hasFilterSupport ? 0xFF10171B
                    : menu.hasFilter(face) ? 0xFF285E3A : 0xFF30434C;
            int sampleColor = !hasFilterSupport ? 0xFF10171B
                    : menu.hasSample(face) ? 0xFF245565 : 0xFF30434C;

            drawButton(graphics, FILTER_X, y, FILTER_W, 20, filterColor);
            drawButton(graphics, SAMPLE_X, y, SAMPLE_W, 20, sampleColor);
            drawFilterGlyph(graphics, FILTER_X + 25, y + 10,
                    hasFilterSupport ? (menu.hasFilter(face) ? 0xFF55C76A : 0xFF9FB1BA) : 0xFF657078);
            drawSampleGlyph(graphics, SAMPLE_X + 25, y + 10,
                    hasFilterSupport ? (menu.hasSample(face) ? 0xFF45C6E8 : 0xFF9FB1BA) : 0xFF657078);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is fitted to 230 pixels, which leaves the right side of the header free for
        // the kind badge.
        graphics.drawString(font, fitText(title.getString(), 230), titleLabelX, titleLabelY, 0xFFE6EEF2, false);
        PTScreenTheme.badge(graphics, font, menu.kind().name() + " PIPE", 381, 4,
                menu.kind() == TransferPipeBlock.Kind.ENERGY ? 0xFFE3AD31
                        : menu.kind() == TransferPipeBlock.Kind.FLUID ? 0xFF3DADEB : 0xFF45C6E8);
        graphics.drawString(font, "FACE", 15, 34, 0xFF9FB1BA, false);
        centered(graphics, "FLOW", 172, 34, 0xFF9FB1BA);
        centered(graphics, "FILTER", 289, 34, 0xFF9FB1BA);
        centered(graphics, "SAMPLE", 345, 34, 0xFF9FB1BA);

        // Index order must match the face index passed to menu.mode, hasFilter and hasSample and
        // used in click ids. Each label sits 6 pixels below its row's top.
        String[] faces = {"TOP", "BOTTOM", "NORTH", "SOUTH", "EAST", "WEST"};
        for (int face = 0; face < faces.length; face++) {
            graphics.drawString(font, faces[face], 14, ROW_Y + face * ROW_H + 6, 0xFFE6EEF2, false);
        }

        graphics.drawString(font, "Flow and filter state are controlled per face.", 15, 226, 0xFF9FB1BA, false);
        graphics.drawString(font, "Hover an icon for details • right-click the pipe to reopen.", 15, 240, 0xFF9FB1BA, false);
    }

    /**
     * Converts the GUI-relative centre once, so drawArrow receives absolute screen coordinates.
     * OFF is an X made of eight 2-by-2 squares. EXTRACT is a right-pointing arrow starting 5 left
     * of centre, INSERT is a left-pointing arrow starting 5 right of centre, and BOTH draws the
     * two arrows.
     */
    private void drawFlowGlyph(GuiGraphics graphics, TransferPipeBlock.PortMode mode, int cx, int cy, int color) {
        int x = leftPos + cx;
        int y = topPos + cy;
        if (mode == TransferPipeBlock.PortMode.OFF) {
            graphics.fill(x - 4, y - 4, x - 2, y - 2, color); graphics.fill(x - 2, y - 2, x, y, color);
            graphics.fill(x, y, x + 2, y + 2, color); graphics.fill(x + 2, y + 2, x + 4, y + 4, color);
            graphics.fill(x + 2, y - 4, x + 4, y - 2, color); graphics.fill(x, y - 2, x + 2, y, color);
            graphics.fill(x - 2, y, x, y + 2, color); graphics.fill(x - 4, y + 2, x - 2, y + 4, color);
            return;
        }
        if (mode == TransferPipeBlock.PortMode.EXTRACT || mode == TransferPipeBlock.PortMode.BOTH)
            drawArrow(graphics, x - 5, y, 1, color);
        if (mode == TransferPipeBlock.PortMode.INSERT || mode == TransferPipeBlock.PortMode.BOTH)
            drawArrow(graphics, x + 5, y, -1, color);
    }

    /**
     * Draws a 2-pixel-high shaft 7 pixels long (direction 1 points right, -1 left), plus head
     * blocks above and below its tip. For x=100 and direction 1: end is 107, the shaft fills 100
     * to 108 and the head blocks fill 105 to 108.
     */
    private void drawArrow(GuiGraphics graphics, int x, int y, int direction, int color) {
        int end = x + direction * 7;
        graphics.fill(Math.min(x, end), y - 1, Math.max(x, end) + 1, y + 1, color);
        graphics.fill(end - direction * 2, y - 3, end + direction + (direction < 0 ? 1 : 0), y - 1, color);
        graphics.fill(end - direction * 2, y + 1, end + direction + (direction < 0 ? 1 : 0), y + 3, color);
    }

    private void drawFilterGlyph(GuiGraphics graphics, int cx, int cy, int color) {
        int x = leftPos + cx;
        int y = topPos + cy;
        graphics.fill(x - 5, y - 4, x + 6, y - 2, color);
        graphics.fill(x - 3, y - 1, x + 4, y + 1, color);
        graphics.fill(x - 1, y + 2, x + 2, y + 5, color);
    }

    private void drawSampleGlyph(GuiGraphics graphics, int cx, int cy, int color) {
        int x = leftPos + cx;
        int y = topPos + cy;
        graphics.fill(x - 4, y - 4, x + 4, y - 3, color);
        graphics.fill(x - 4, y + 3, x + 4, y + 4, color);
        graphics.fill(x - 4, y - 4, x - 3, y + 4, color);
        graphics.fill(x + 3, y - 4, x + 4, y + 4, color);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && minecraft != null && minecraft.gameMode != null) {
            // Flooring before the int cast stops fractional positions just left of or above the
            // GUI origin from rounding toward zero into column or row 0.
            int x = (int) Math.floor(mouseX - leftPos);
            int y = (int) Math.floor(mouseY - topPos);
            // Button ids: face * 4 + mode, 24 + face for the filter, 30 + face for the sample
            for (int face = 0; face < 6; face++) {
                int rowY = ROW_Y + face * ROW_H;
                for (int option = 0; option < MODE_ORDER.length; option++) {
                    if (inside(x, y, MODE_X[option], rowY, MODE_W, 20)) {
                        // Example: face 2 with a mode of ordinal 1 sends 9. The screen changes no
                        // state locally, so the next frame draws whatever the menu reports then.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                                face * 4 + MODE_ORDER[option].ordinal());
                        return true;
                    }
                }
                // On energy pipes, filter and sample clicks are not handled here and fall through
                // to the base handler.
                if (menu.kind() != TransferPipeBlock.Kind.ENERGY && inside(x, y, FILTER_X, rowY, FILTER_W, 20)) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 24 + face);
                    return true;
                }
                if (menu.kind() != TransferPipeBlock.Kind.ENERGY && inside(x, y, SAMPLE_X, rowY, SAMPLE_W, 20)) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 30 + face);
                    return true;
                }
            }
        }
        // Reached for other mouse buttons, a missing client or game mode, or clicks that hit no
        // button.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the base render so they appear on top. Each branch returns, so
        // only the first region under the cursor shows a tooltip.
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        for (int face = 0; face < 6; face++) {
            int rowY = ROW_Y + face * ROW_H;
            for (int option = 0; option < MODE_ORDER.length; option++) {
                if (!inside(x, y, MODE_X[option], rowY, MODE_W, 20)) continue;
                // A switch expression without a default must cover every PortMode constant, so any
                // mode added to the enum needs a case here.
                String tip = switch (MODE_ORDER[option]) {
                    case OFF -> "Off: this face will not transfer.";
                    case EXTRACT -> "Extract: pull from the adjacent machine into the pipe network.";
                    case INSERT -> "Insert: push from the pipe network into the adjacent machine.";
                    case BOTH -> "Both: allow transfer in either direction.";
                };
                graphics.renderTooltip(font, Component.literal(tip), mouseX, mouseY);
                return;
            }
            if (inside(x, y, FILTER_X, rowY, FILTER_W, 20)) {
                // The filter tooltip depends on whether a filter is installed; the sample tooltip
                // below does not read hasSample.
                String tip = menu.kind() == TransferPipeBlock.Kind.ENERGY
                        ? "Energy cables do not use filters."
                        : menu.hasFilter(face)
                        ? "Filter installed. Click to remove it."
                        : "Hold the matching filter upgrade and click to install it.";
                graphics.renderTooltip(font, Component.literal(tip), mouseX, mouseY);
                return;
            }
            if (inside(x, y, SAMPLE_X, rowY, SAMPLE_W, 20)) {
                String tip = menu.kind() == TransferPipeBlock.Kind.ENERGY
                        ? "Energy cables do not use filter samples."
                        : "Hold a sample item or filled fluid container and click to program this face.";
                graphics.renderTooltip(font, Component.literal(tip), mouseX, mouseY);
                return;
            }
        }
    }
}
