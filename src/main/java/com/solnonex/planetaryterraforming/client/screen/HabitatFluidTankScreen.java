/*
 * Client screen for the habitat fluid tank menu: the upper panel shows the tank's fluid and fill
 * gauge, three buttons for kind 0, 1 and 2 (unassigned, water, lava) and a water canister dispense
 * button. The lower panel shows the network's water and lava levels with reserve markers and ±1k
 * adjust buttons. `renderBg` shades each button from the same conditions that `mouseClicked` tests
 * before sending that button's id. A button drawn as disabled therefore never sends a click.
 * Tooltips in `render` expand the two network rows.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.HabitatFluidTankMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

public class HabitatFluidTankScreen extends PTHabitatScreen<HabitatFluidTankMenu> {
    public HabitatFluidTankScreen(HabitatFluidTankMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 236, 292);
        this.inventoryLabelX = 39;
        this.inventoryLabelY = 191;
    }

    @Override protected String habitatStatusLabel() {
        return menu.isConnected() ? "HABITAT LINKED" : "LOCAL TANK";
    }

    @Override protected int habitatStatusColor() {
        return menu.isConnected() ? 0xFF55C76A : 0xFFE3A63A;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawRaisedPanel(graphics, 8, 27, 220, 75);
        drawGauge(graphics, 19, 52, 197, 8, menu.getAmount(), menu.getCapacity(), tankFluidColor());

        // Changing the kind is allowed only while the tank is empty. The current kind's button
        // always gets the highlight shade, and the others are shaded enabled or disabled by this
        // flag.
        boolean canChange = menu.getAmount() == 0;
        drawButton(graphics, 12, 73, 65, 19,
                menu.getKind() == 0 ? 0xFF245565 : (canChange ? 0xFF30434C : 0xFF10171B));
        drawButton(graphics, 85, 73, 65, 19,
                menu.getKind() == 1 ? 0xFF245565 : (canChange ? 0xFF30434C : 0xFF10171B));
        drawButton(graphics, 158, 73, 65, 19,
                menu.getKind() == 2 ? 0xFF245565 : (canChange ? 0xFF30434C : 0xFF10171B));
        // Requires kind 1 (water) and at least 1,000 mB, which matches both the button label and
        // the click test in `mouseClicked`.
        boolean waterDispense = menu.getKind() == 1 && menu.getAmount() >= 1000;
        drawButton(graphics, 10, 106, 216, 19, waterDispense ? 0xFF285E3A : 0xFF10171B);

        drawRaisedPanel(graphics, 8, 129, 220, 54);
        // The four reserve adjust buttons are live only while the tank is linked to a habitat.
        int adjustColor = menu.isConnected() ? 0xFF30434C : 0xFF10171B;
        drawButton(graphics, 150, 132, 32, 17, adjustColor);
        drawButton(graphics, 187, 132, 32, 17, adjustColor);
        drawButton(graphics, 150, 157, 32, 17, adjustColor);
        drawButton(graphics, 187, 157, 32, 17, adjustColor);
        // `Math.max(1, ...)` keeps the maximum passed to the gauge at least 1 when the network
        // reports no capacity.
        drawGauge(graphics, 16, 147, 126, 5, menu.getNetworkWater(),
                Math.max(1, menu.getNetworkWaterCapacity()), 0xFF3DADEB);
        // The marker places the protected reserve on the same scale as the gauge beneath it, so
        // the fill and the reserve line can be compared directly.
        drawGaugeMarker(graphics, 16, 147, 126, 5, menu.getWaterReserve(),
                Math.max(1, menu.getNetworkWaterCapacity()), 0xFFE6EEF2);
        drawGauge(graphics, 16, 172, 126, 5, menu.getNetworkLava(),
                Math.max(1, menu.getNetworkLavaCapacity()), 0xFFE3A63A);
        drawGaugeMarker(graphics, 16, 172, 126, 5, menu.getLavaReserve(),
                Math.max(1, menu.getNetworkLavaCapacity()), 0xFFE6EEF2);

        drawInventoryWell(graphics, 32, 193, 176, 92, 39, 202, 260);
    }

    @Override
    protected void renderHabitatLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        String name = menu.getAssignedFluidName();
        // Names longer than 20 characters become their first 19 plus an ellipsis. A 25-character
        // name therefore ends up 20 characters long.
        if (name.length() > 20) name = name.substring(0, 19) + "…";
        // Kind 0 uses the fixed label color, while other kinds draw the line in the tank's fluid
        // color.
        drawFittedString(graphics, name + "  " + compactNumber(menu.getAmount()) + " / "
                        + compactNumber(menu.getCapacity()) + " mB",
                18, 37, 200, menu.getKind() == 0 ? 0xFFE6EEF2 : tankFluidColor());

        // The centers 44, 117 and 190 are each button's x plus 32, the middle of the 65-pixel
        // buttons.
        centered(graphics, "UNASSIGNED", 44, 79, 0xFFE6EEF2);
        centered(graphics, "WATER", 117, 79, 0xFFE6EEF2);
        centered(graphics, "LAVA", 190, 79, 0xFFE6EEF2);
        centered(graphics, "DISPENSE WATER CANISTER (1,000 mB)", 118, 112, 0xFFE6EEF2);

        graphics.drawString(font, "Water reserve " + compactNumber(menu.getWaterReserve()),
                16, 136, 0xFF3DADEB, false);
        graphics.drawString(font, "Lava reserve " + compactNumber(menu.getLavaReserve()),
                16, 161, 0xFFE3A63A, false);
        // The centers 166 and 203 are the adjust buttons' x (150 and 187) plus 16, the middle of
        // each 32-pixel button.
        centered(graphics, "-1k", 166, 136, 0xFFE6EEF2);
        centered(graphics, "+1k", 203, 136, 0xFFE6EEF2);
        centered(graphics, "-1k", 166, 161, 0xFFE6EEF2);
        centered(graphics, "+1k", 203, 161, 0xFFE6EEF2);
        centeredFitted(graphics, "Sneak + filled container = assign fluid", 118, 182,
                214, 0xFF9FB1BA);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0xFF9FB1BA, false);
    }

    /**
     * Water and lava have fixed colors. Any other kind takes the client tint of the assigned fluid
     * stack, and a neutral color is used when no stack is assigned.
     */
    private int tankFluidColor() {
        if (menu.getKind() == 1) return 0xFF3DADEB;
        if (menu.getKind() == 2) return 0xFFE3A63A;
        FluidStack sample = menu.getAssignedFluidStack();
        if (sample.isEmpty()) return 0xFF9FB1BA;
        int tint = IClientFluidTypeExtensions.of(sample.getFluid()).getTintColor(sample);
        // Forces the alpha byte to full and keeps only the tint's RGB, so a translucent tint still
        // draws opaque text and gauge fill.
        return 0xFF000000 | (tint & 0x00FFFFFF);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        // Each hover box spans 19 pixels, which covers both the reserve label row and the gauge
        // drawn beneath it.
        if (inside(x, y, 16, 134, 126, 19)) {
            graphics.renderTooltip(font, Component.literal("Water network: " + menu.getNetworkWater()
                    + " / " + menu.getNetworkWaterCapacity() + " mB • protected reserve "
                    + menu.getWaterReserve() + " mB"), mouseX, mouseY);
        } else if (inside(x, y, 16, 159, 126, 19)) {
            graphics.renderTooltip(font, Component.literal("Lava network: " + menu.getNetworkLava()
                    + " / " + menu.getNetworkLavaCapacity() + " mB • protected reserve "
                    + menu.getLavaReserve() + " mB"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here, and only when a game mode exists to send the click.
        // Everything else goes to the superclass so that slot interaction keeps working.
        if (button != 0 || minecraft == null || minecraft.gameMode == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // `Math.floor` rounds a position like -0.5 down to -1 instead of truncating it to 0, so a
        // point just left of or above the panel stays outside every box.
        int x = (int) Math.floor(mouseX - leftPos);
        int y = (int) Math.floor(mouseY - topPos);
        int id = -1;
        // The first matching branch wins. The kind buttons send an id whenever the tank is empty,
        // including a click on the already selected kind.
        if (inside(x, y, 12, 73, 65, 19) && menu.getAmount() == 0) id = HabitatFluidTankMenu.BUTTON_UNASSIGN;
        else if (inside(x, y, 85, 73, 65, 19) && menu.getAmount() == 0) id = HabitatFluidTankMenu.BUTTON_ASSIGN_WATER;
        else if (inside(x, y, 158, 73, 65, 19) && menu.getAmount() == 0) id = HabitatFluidTankMenu.BUTTON_ASSIGN_LAVA;
        else if (inside(x, y, 10, 106, 216, 19) && menu.getKind() == 1 && menu.getAmount() >= 1000) {
            id = HabitatFluidTankMenu.BUTTON_CANISTER;
        } else if (menu.isConnected() && inside(x, y, 150, 132, 32, 17)) {
            id = HabitatFluidTankMenu.BUTTON_WATER_MINUS;
        } else if (menu.isConnected() && inside(x, y, 187, 132, 32, 17)) {
            id = HabitatFluidTankMenu.BUTTON_WATER_PLUS;
        } else if (menu.isConnected() && inside(x, y, 150, 157, 32, 17)) {
            id = HabitatFluidTankMenu.BUTTON_LAVA_MINUS;
        } else if (menu.isConnected() && inside(x, y, 187, 157, 32, 17)) {
            id = HabitatFluidTankMenu.BUTTON_LAVA_PLUS;
        }
        if (id >= 0) {
            // Passes the chosen id with the menu's container id through the game mode. Returning
            // true consumes the click, so the superclass does not also handle it.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
