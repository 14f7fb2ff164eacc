/*
 * Client screen for a workshop machine: it draws the slots, gauges, recipe panel and logistics
 * controls, and turns left and right clicks into container button ids. Layout and labels depend on
 * the machine kind, which kind() decodes from an ordinal in the menu. A slot the current kind does
 * not use is still drawn, and labelled "Old", while it holds an item. The recipe shown comes from
 * WorkshopRecipeClientState's list for that kind, indexed by the menu's selected-recipe value,
 * with a bounds check each time. render adds a hover tooltip after delegating to the superclass.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineMenu;
import com.solnonex.planetaryterraforming.network.WorkshopRecipeClientState;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeType;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Workshop machine GUI with slots, recipe selector, gauges and logistics controls. */
public class WorkshopMachineScreen extends PTMachineScreen<WorkshopMachineMenu> {
  private static final int GUI_WIDTH = 256;
  private static final int GUI_HEIGHT = 248;
  /**
   * Filter button rectangle in GUI-relative coordinates; renderBg's hover highlight and
   * mouseClicked's hit test both use it, so the drawn area and the clickable area stay the same.
   */
  private static final int FILTER_X = 12;
  private static final int FILTER_Y = 128;
  private static final int FILTER_W = 89;
  private static final int FILTER_H = 11;
  /**
   * Shared row for the auto controls: the AUTO_IN area is only a raised panel showing job state,
   * while AUTO_OUT is a clickable button that toggles auto output.
   */
  private static final int AUTO_Y = 140;
  private static final int AUTO_H = 13;
  private static final int AUTO_IN_X = 12;
  private static final int AUTO_IN_W = 41;
  private static final int AUTO_OUT_X = 55;
  private static final int AUTO_OUT_W = 46;
  /**
   * Cleared at the start of every render call.
   */
  private boolean queuePage = false;

  public WorkshopMachineScreen(WorkshopMachineMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title, GUI_WIDTH, GUI_HEIGHT);
    // Places the inventory title inside the well that renderBg draws at x 40, y 160.
    inventoryLabelX = 47;
    inventoryLabelY = 155;
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    queuePage = false;
    super.render(graphics, mouseX, mouseY, partialTick);
    // Screen coordinates are shifted by leftPos/topPos so that inside() can test against the
    // GUI-relative rectangles used everywhere else.
    int x = mouseX - leftPos;
    int y = mouseY - topPos;
    // Same rectangle as the raised recipe panel in drawBasicPage and the next-recipe click area in
    // mouseClicked.
    if (inside(x, y, 113, 34, 132, 17)) {
      WorkshopMachineRecipe selected = selectedRecipe();
      if (selected != null) {
        // Auto-input takes precedence; otherwise the wording depends on whether input slot 0 holds
        // an item, which separates a manual choice from the default.
        String description = menu.isHabitatAutoInput()
            ? "Assigned logistics recipe: " + selected.name() + " (locked during this batch)"
            : menu.slots.get(0).hasItem()
                ? "Manual recipe: " + selected.name() + " (click to cycle while idle)"
                : "Manual default: " + selected.name()
                    + " (no request assigned; logistics chooses its own recipe)";
        graphics.renderTooltip(font, Component.literal(description), mouseX, mouseY);
      }
    }
  }

  @Override
  protected String connectionLabel() {
    return menu.isNetworked() ? "WORKSHOP BUS" : "STANDALONE";
  }

  @Override
  protected int connectionColor() {
    // Green when the machine is on the workshop bus, amber when standalone, matching
    // connectionLabel.
    return menu.isNetworked() ? 0xFF55C76A : 0xFFE3A63A;
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    drawFrame(graphics);
    drawPanel(graphics, 7, 27, 96, 127);
    drawPanel(graphics, 108, 27, 141, 127);

    drawSlot(graphics, 24, 48); // input
    drawSlot(graphics, 72, 48); // output
    // Slot 2 is the fuel slot; it is also drawn for kinds that don't use fuel while an item is
    // still in it, so that item stays visible.
    if (usesFuel() || menu.slots.get(2).hasItem()) {
      drawSlot(graphics, 24, 79);
    }
    // && binds tighter than ||, so this reads (not moisture and not primitive separator) or slot 6
    // holds an item.
    if (!isMoisture() && !isPrimitiveMaterialSeparator() || menu.slots.get(6).hasItem()) {
      drawSlot(graphics, 48, 79);
    }
    if (isPoweredMoisture() || menu.slots.get(7).hasItem()) {
      drawSlot(graphics, 72, 79); // powered moisture fluid tank
    }
    // The three upgrade slots are hidden only for the primitive separator, and only while slots 3,
    // 4 and 5 are all empty.
    if (!isPrimitiveMaterialSeparator()
        || menu.slots.get(3).hasItem()
        || menu.slots.get(4).hasItem()
        || menu.slots.get(5).hasItem()) {
      drawUpgradeSlot(graphics, 24, 110);
      drawUpgradeSlot(graphics, 48, 110);
      drawUpgradeSlot(graphics, 72, 110);
    }

    // Logistics controls exist only on a networked machine; mouseClicked makes the same
    // isNetworked check before handling them.
    if (menu.isNetworked()) {
      int x = mouseX - leftPos;
      int y = mouseY - topPos;
      drawButton(graphics, FILTER_X, FILTER_Y, FILTER_W, FILTER_H,
          inside(x, y, FILTER_X, FILTER_Y, FILTER_W, FILTER_H) ? 0xFF245565 : 0xFF30434C);
      drawRaisedPanel(graphics, AUTO_IN_X, AUTO_Y, AUTO_IN_W, AUTO_H);
      // Hover colour wins over the green "auto output on" colour, and both replace the default.
      drawButton(graphics, AUTO_OUT_X, AUTO_Y, AUTO_OUT_W, AUTO_H,
          inside(x, y, AUTO_OUT_X, AUTO_Y, AUTO_OUT_W, AUTO_H) ? 0xFF245565
              : menu.isHabitatAutoOutput() ? 0xFF285E3A : 0xFF30434C);
    }

    drawBasicPage(graphics);
    drawInventoryWell(graphics, 40, 160, 176, 82, 46, 165, 223);
  }

  private void drawBasicPage(GuiGraphics graphics) {
    drawRaisedPanel(graphics, 113, 34, 132, 17);
    drawGauge(graphics, 168, 105, 77, 7, menu.getProgress(), menu.getMaxProgress(),
        0xFF55C76A);
    // The primitive separator runs without FE or water, so it gets no energy or water gauges;
    // renderBasicLabels shows text in their place.
    if (!isPrimitiveMaterialSeparator()) {
      drawGauge(graphics, 200, 118, 45, 6, menu.getEnergy(), menu.getMaxEnergy(), 0xFFE3AD31);
      drawGauge(graphics, 200, 130, 45, 6, menu.getWater(), menu.getMaxWater(), 0xFF3DADEB);
    }
    drawStatusIndicator(graphics, 232, 88, statusColor());
  }

  private void drawQueuePage(GuiGraphics graphics) {
    drawButton(graphics, 113, 32, 132, 15);
    drawToggle(graphics, 113, 51, 132, 15, menu.isQueueMode());
    drawButton(graphics, 113, 70, 64, 15);
    drawButton(graphics, 181, 70, 64, 15);
    drawButton(graphics, 113, 89, 64, 15);
    drawButton(graphics, 181, 89, 64, 15, 0xFF642E2E);
    if (menu.hasSmartSchedulerUpgrade()) {
      drawToggle(graphics, 113, 108, 64, 15, menu.isLoopQueue());
      drawToggle(graphics, 181, 108, 64, 15, menu.isSkipUnavailable());
    }
  }

  @Override
  protected void renderMachineLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    // The deep core extractor and the primitive moisture extractor rename the input/output
    // headings; every other kind uses "Input"/"Output".
    centered(graphics, kind() == WorkshopMachineKind.DEEP_CORE_EXTRACTOR ? "Sample" : "Input",
        33, 37, 0xFF9FB1BA);
    centered(graphics,
        kind() == WorkshopMachineKind.DEEP_CORE_EXTRACTOR ? "Extract"
            : kind() == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR ? "Water" : "Output",
        81, 37, 0xFF9FB1BA);
    // Each optional slot gets either its normal heading or an amber "Old" when the kind doesn't
    // use it but it still holds an item, matching the conditions in renderBg.
    if (usesFuel()) {
      centered(graphics, "Fuel", 33, 68, 0xFF9FB1BA);
    } else if (menu.slots.get(2).hasItem()) {
      centered(graphics, "Old", 33, 68, 0xFFE3A63A);
    }
    if (!isMoisture() && !isPrimitiveMaterialSeparator()) {
      centered(graphics, "Water", 57, 68, 0xFF9FB1BA);
    } else if (menu.slots.get(6).hasItem()) {
      centered(graphics, "Old", 57, 68, 0xFFE3A63A);
    }
    if (isPoweredMoisture()) {
      centered(graphics, "Tank", 81, 68, 0xFF9FB1BA);
    } else if (menu.slots.get(7).hasItem()) {
      centered(graphics, "Old", 81, 68, 0xFFE3A63A);
    }
    graphics.drawString(font,
        isPrimitiveMaterialSeparator() ? "No upgrades" : "Upgrades", 24, 99,
        isPrimitiveMaterialSeparator() ? 0xFF657078 : 0xFF9FB1BA, false);
    if (menu.isNetworked()) {
      // Filter ids are stored offset by one: 0 means no filter ("ANY"), and any other value v
      // names item registry id v - 1, so 5 selects id 4.
      int selectedId = menu.getInputFilterItemId();
      String filterName = selectedId == 0 ? "ANY"
          : new ItemStack(BuiltInRegistries.ITEM.byId(selectedId - 1)).getHoverName().getString();
      centered(graphics, "FILTER: " + abbreviate(filterName, 5), 56, 129, 0xFFE6EEF2);
      centered(graphics, "JOB:" + (menu.isHabitatAutoInput() ? "ON" : "--"), 32, 142,
          0xFFE6EEF2);
      centered(graphics, "OUT:" + (menu.isHabitatAutoOutput() ? "ON" : "OFF"), 78, 142,
          0xFFE6EEF2);
    }
    renderBasicLabels(graphics);
    graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF9FB1BA,
        false);
  }

  private void renderBasicLabels(GuiGraphics graphics) {
    List<WorkshopMachineRecipe> recipes = WorkshopRecipeClientState.forKind(kind());
    int index = menu.getSelectedRecipe();
    // An index outside the recipe list gives null rather than an exception.
    WorkshopMachineRecipe selected = index >= 0 && index < recipes.size()
        ? recipes.get(index) : null;
    boolean hasInput = menu.slots.get(0).hasItem();
    // With no valid selection the label is "NO RECIPES" for an empty list and "INSERT MATERIAL"
    // otherwise. With a selection whose recipe needs input (inputCount > 0), an empty input slot
    // and auto-input off, it is also "INSERT MATERIAL"; in every other case it is the recipe name.
    String recipeLabel = selected == null ? recipes.isEmpty() ? "NO RECIPES" : "INSERT MATERIAL"
        : !hasInput && !menu.isHabitatAutoInput() && selected.inputCount() > 0
            ? "INSERT MATERIAL" : selected.name();
    // The label is shortened by word replacements first and then truncated to 120 pixels, so the
    // ellipsis is only added when the compact form still doesn't fit.
    centered(graphics, fitRecipeName(compactRecipeLabel(recipeLabel), 120), 179, 38,
        0xFFE6EEF2);
    centered(graphics,
        menu.isHabitatAutoInput() ? "ASSIGNED LOGISTICS JOB" : "AUTO: INPUT -> RUN",
        179, 60, menu.isHabitatAutoInput() ? 0xFF55C76A : 0xFF9FB1BA);
    graphics.drawString(font, statusText(), 113, 91, statusColor(), false);
    graphics.drawString(font, "Process", 113, 104, 0xFF9FB1BA, false);
    if (isPrimitiveMaterialSeparator()) {
      graphics.drawString(font, "Dry hand-sorting", 113, 116, 0xFFE6EEF2, false);
      graphics.drawString(font, "No FE / water", 113, 128, 0xFF55C76A, false);
    } else {
      graphics.drawString(font, "Power", 113, 116, 0xFF9FB1BA, false);
      String powerValue = compactGaugeNumber(menu.getEnergy()) + "/"
          + compactGaugeNumber(menu.getMaxEnergy());
      // Subtracting the text width right-aligns the value so it ends at x 194, just left of the
      // gauges that start at x 200.
      graphics.drawString(font, powerValue, 194 - font.width(powerValue), 116,
          0xFFE6EEF2, false);
      graphics.drawString(font, "Water", 113, 128, 0xFF9FB1BA, false);
      String waterValue = compactGaugeNumber(menu.getWater()) + "/"
          + compactGaugeNumber(menu.getMaxWater());
      graphics.drawString(font, waterValue, 194 - font.width(waterValue), 128,
          0xFFE6EEF2, false);
    }
  }

  private void renderQueueLabels(GuiGraphics graphics) {
    centered(graphics, "BACK TO MACHINE", 179, 36, 0xFFE6EEF2);
    graphics.drawString(font, "Queue", 127, 55, 0xFFE6EEF2, false);
    graphics.drawString(font, menu.isQueueMode() ? "ON" : "OFF", 221, 55,
        menu.isQueueMode() ? 0xFF55C76A : 0xFF657078, false);
    centered(graphics, "ADD", 145, 74, 0xFFE6EEF2);
    centered(graphics, "REMOVE", 213, 74, 0xFFE6EEF2);
    centered(graphics, "x" + menu.getBatchSize(), 145, 93, 0xFFE6EEF2);
    centered(graphics, "CLEAR", 213, 93, 0xFFE6EEF2);
    if (menu.hasSmartSchedulerUpgrade()) {
      centered(graphics, menu.isLoopQueue() ? "LOOP ON" : "LOOP", 145, 112,
          menu.isLoopQueue() ? 0xFF55C76A : 0xFFE6EEF2);
      centered(graphics, menu.isSkipUnavailable() ? "SKIP ON" : "WAIT", 213, 112,
          menu.isSkipUnavailable() ? 0xFF55C76A : 0xFFE6EEF2);
    }
    List<WorkshopMachineRecipe> recipes = WorkshopRecipeClientState.forKind(kind());
    String summary = queueSummary(recipes);
    // The summary moves down to y 132 when the smart-scheduler toggles take the row at y 112.
    graphics.drawString(font, summary, 113, menu.hasSmartSchedulerUpgrade() ? 132 : 112,
        0xFF9FB1BA, false);
  }

  /**
   * Repeats the bounds check in renderBasicLabels; returns null for an empty list or an
   * out-of-range index, and render's tooltip is skipped on null.
   */
  private WorkshopMachineRecipe selectedRecipe() {
    List<WorkshopMachineRecipe> recipes = WorkshopRecipeClientState.forKind(kind());
    if (recipes.isEmpty()) {
      return null;
    }
    int index = menu.getSelectedRecipe();
    return index >= 0 && index < recipes.size() ? recipes.get(index) : null;
  }

  private String separatorFlowLabel(WorkshopMachineRecipe recipe) {
    return separatorInputName(recipe) + " > " + separatorOutputName(recipe);
  }

  private String separatorInputName(WorkshopMachineRecipe recipe) {
    // Prefers the item's display name and falls back to a readable form of the input id's path
    // when no item is present.
    return recipe.inputItem()
        .map(item -> new ItemStack(item).getHoverName().getString())
        .orElseGet(() -> humanizeRegistryPath(recipe.inputId().getPath()));
  }

  /**
   * Splits on underscores and capitalises each non-blank part, so "raw_iron_ore" becomes "Raw Iron
   * Ore". Empty parts from doubled underscores are skipped, and a null, blank or all-underscore
   * path gives "Input".
   */
  private String humanizeRegistryPath(String path) {
    if (path == null || path.isBlank()) {
      return "Input";
    }
    String[] parts = path.split("_");
    StringBuilder result = new StringBuilder();
    for (String part : parts) {
      if (part.isBlank()) {
        continue;
      }
      if (!result.isEmpty()) {
        result.append(' ');
      }
      result.append(Character.toUpperCase(part.charAt(0)));
      if (part.length() > 1) {
        result.append(part.substring(1));
      }
    }
    return result.isEmpty() ? "Input" : result.toString();
  }

  private String separatorOutputName(WorkshopMachineRecipe recipe) {
    String name = recipe.outputItem()
        .map(item -> new ItemStack(item).getHoverName().getString())
        .orElse("Output");
    // Drops a trailing " Concentrate", so "Iron Concentrate" becomes "Iron"; a missing output item
    // gives "Output".
    if (name.endsWith(" Concentrate")) {
      return name.substring(0, name.length() - " Concentrate".length());
    }
    return name;
  }

  private int effectiveChance(WorkshopMachineRecipe recipe) {
    // The base chance is clamped to 0..100, and a sure recipe (100) is returned unscaled.
    int base = Math.max(0, Math.min(100, recipe.successChancePercent()));
    if (base >= 100) {
      return base;
    }
    // Restoration upgrade level scales the success chance by a percentage factor.
    int level = Math.max(0, Math.min(5, menu.getSharedUpgradeLevel(
        TerraformerUpgradeType.RESTORATION)));
    // Multiplier table in percent, indexed by upgrade level 0..5.
    int[] recovery = new int[] {100, 110, 125, 150, 180, 225};
    // The result is rounded up and clamped to 1..95. Base 40 at level 3 gives ceil(40*150/100) =
    // 60; base 80 at level 5 gives 144, capped to 95; base 0 becomes 1.
    return Math.max(1, Math.min(95, (int) Math.ceil(base * recovery[level] / 100.0D)));
  }

  /**
   * Values of 1000 and up are shown in thousands: 2000 gives "2k", 12345 gives "12.3k".
   * Locale.ROOT keeps a dot as the decimal separator; smaller values are printed as they are.
   */
  private String compactGaugeNumber(int value) {
    if (value >= 1000) {
      if (value % 1000 == 0) {
        return (value / 1000) + "k";
      }
      double scaled = value / 1000.0D;
      return String.format(Locale.ROOT, "%.1fk", scaled);
    }
    return Integer.toString(value);
  }

  private String compactRecipeLabel(String fullName) {
    // "Pressed Iron Concentrate Block" becomes "Iron Conc. Block".
    return fullName.replace("Pressed ", "").replace(" Concentrate Block", " Conc. Block")
        .replace(" Concentrate", " Conc.");
  }

  /**
   * Keeps appending characters while the prefix fits within maxWidth minus the ellipsis width,
   * then adds "...". A string that already fits is returned unchanged, and an ellipsis wider than
   * maxWidth leaves only "...".
   */
  private String fitRecipeName(String value, int maxWidth) {
    if (font.width(value) <= maxWidth) {
      return value;
    }
    String ellipsis = "...";
    int available = Math.max(0, maxWidth - font.width(ellipsis));
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      String candidate = result.toString() + value.charAt(i);
      if (font.width(candidate) > available) {
        break;
      }
      result.append(value.charAt(i));
    }
    return result + ellipsis;
  }

  private String queueSummary(List<WorkshopMachineRecipe> recipes) {
    if (menu.getQueueLength() <= 0) return "Queue empty";
    // The queue position is clamped to the last entry, so an index of 5 in a 3-long queue shows
    // entry 3.
    int active = Math.max(0, Math.min(menu.getQueueIndex(), menu.getQueueLength() - 1));
    int recipeIndex = menu.getQueueRecipe(active);
    if (recipeIndex >= 0 && recipeIndex < recipes.size()) {
      String name = abbreviate(recipes.get(recipeIndex).name(), 10);
      // For example "2/4  Iron Plate x3"; a recipe index missing from the client list falls back
      // to "Job 2/4".
      return (active + 1) + "/" + menu.getQueueLength() + "  " + name
          + " x" + menu.getQueueRemaining(active);
    }
    return "Job " + (active + 1) + "/" + menu.getQueueLength();
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // gameMode must be non-null because sendButton dereferences it. Left clicks are tested in a
    // fixed order: filter, auto output, then the recipe panel.
    if (button == 0 && minecraft != null && minecraft.gameMode != null) {
      int x = (int) (mouseX - leftPos);
      int y = (int) (mouseY - topPos);
      if (menu.isNetworked() && inside(x, y, FILTER_X, FILTER_Y, FILTER_W, FILTER_H)) {
        sendButton(WorkshopMachineMenu.BUTTON_SET_INPUT_FILTER); return true;
      }
      if (menu.isNetworked() && inside(x, y, AUTO_OUT_X, AUTO_Y, AUTO_OUT_W, AUTO_H)) {
        sendButton(WorkshopMachineMenu.BUTTON_HABITAT_AUTO_OUTPUT); return true;
      }
      if (inside(x, y, 113, 34, 132, 17)) {
        sendButton(WorkshopMachineMenu.BUTTON_NEXT_RECIPE); return true;
      }
    }
    // A right click on the filter button clears the filter; clicks that hit no control go to the
    // superclass.
    if (button == 1 && menu.isNetworked() && minecraft != null && minecraft.gameMode != null
        && inside((int) (mouseX - leftPos), (int) (mouseY - topPos), FILTER_X, FILTER_Y, FILTER_W,
            FILTER_H)) {
      sendButton(WorkshopMachineMenu.BUTTON_CLEAR_INPUT_FILTER);
      return true;
    }
    return super.mouseClicked(mouseX, mouseY, button);
  }

  private void sendButton(int id) {
    // Sends the container id and button id to the server, where the menu decides what the button
    // does; the screen changes no state locally.
    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
  }

  private boolean usesFuel() {
    return kind() == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR;
  }

  private boolean isMoisture() {
    return kind() == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR
        || kind() == WorkshopMachineKind.POWERED_MOISTURE_EXTRACTOR;
  }

  private boolean isPoweredMoisture() {
    return kind() == WorkshopMachineKind.POWERED_MOISTURE_EXTRACTOR;
  }

  private boolean isPrimitiveMaterialSeparator() {
    return kind() == WorkshopMachineKind.PRIMITIVE_MATERIAL_SEPARATOR;
  }

  private boolean usesAutomaticRecipe() {
    return isMoisture() || kind() == WorkshopMachineKind.MATERIAL_SEPARATOR;
  }

  private WorkshopMachineKind kind() {
    int i = menu.getKindOrdinal();
    // An ordinal outside the enum range falls back to MATERIAL_SEPARATOR instead of throwing.
    return i >= 0 && i < WorkshopMachineKind.values().length
        ? WorkshopMachineKind.values()[i] : WorkshopMachineKind.MATERIAL_SEPARATOR;
  }

  private String statusText() {
    int i = menu.getStatus();
    WorkshopMachineBlockEntity.MachineStatus[] values =
        WorkshopMachineBlockEntity.MachineStatus.values();
    // Any status ordinal outside the enum range shows as "Fault".
    if (i < 0 || i >= values.length) return "Fault";
    return switch (values[i]) {
      case IDLE -> "Idle";
      case RUNNING -> "Processing";
      case WAITING_INPUT -> "Waiting: input";
      // Only the primitive moisture extractor mentions FE as an alternative to fuel.
      case WAITING_FUEL -> kind() == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR
          ? "Waiting: fuel / FE" : "Waiting: fuel";
      case WAITING_POWER -> "Waiting: power";
      case WAITING_WATER -> "Waiting: water";
      case OUTPUT_FULL -> "Waiting: output";
      case NEED_HIGH_CAPACITY_UPGRADE -> "Need: Gold capacity";
      case NEED_FABRICATION_UPGRADE -> "Need: fabrication";
      case QUEUE_COMPLETE -> "Complete";
    };
  }

  private int statusColor() {
    int s = menu.getStatus();
    // Green while running, grey when idle or the queue is complete, amber for every other status,
    // including unknown ordinals.
    if (s == WorkshopMachineBlockEntity.MachineStatus.RUNNING.ordinal()) return 0xFF55C76A;
    if (s == WorkshopMachineBlockEntity.MachineStatus.IDLE.ordinal()
        || s == WorkshopMachineBlockEntity.MachineStatus.QUEUE_COMPLETE.ordinal())
      return 0xFF9FB1BA;
    return 0xFFE3A63A;
  }
}
