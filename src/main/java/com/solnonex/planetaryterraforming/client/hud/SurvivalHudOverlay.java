/*
 * Draws a small survival panel in the bottom-left of the client GUI, showing oxygen and body
 * temperature from the latest SurvivalHudPayload held by SurvivalHudClientState, plus an optional
 * debug panel that lists the raw readings. render is the per-frame entry point: it reads the
 * payload, lets updateStateActivity and the alert checks decide how opaque the panel is, and then
 * hands drawing to the page and widget helpers, which share their colour choices through the
 * oxygen, temperature and pressure colour functions. cycleMode and toggleDebug change the static
 * mode and debug flag, record the time of the interaction, and write both values to a properties
 * file. Every public method calls ensurePreferencesLoaded first, so that file is read once before
 * any state is used.
 */
package com.solnonex.planetaryterraforming.client.hud;

import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.network.SurvivalHudClientState;
import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/**
 * A static-only holder whose state lives in static fields, so render and the key handlers that
 * call cycleMode or toggleDebug all see the same mode, debug flag and activity timestamps.
 */
public final class SurvivalHudOverlay {
    /**
     * Display modes for the panel. Only COMBINED and HIDDEN are produced by cycling, and loading
     * maps OXYGEN and TEMPERATURE to COMBINED.
     */
    public enum Mode {
        OXYGEN,
        TEMPERATURE,
        COMBINED,
        HIDDEN;

        /**
         * Toggles between HIDDEN and COMBINED. Any mode other than HIDDEN, including OXYGEN and
         * TEMPERATURE, steps to HIDDEN.
         */
        private Mode next() {
            return this == HIDDEN ? COMBINED : HIDDEN;
        }

        /**
         * Delegates to next, so cycling backwards and forwards both give the same two-state
         * toggle.
         */
        private Mode previous() {
            return next();
        }
    }

    private static final int LEFT_MARGIN = 7;
    private static final int BOTTOM_MARGIN = 7;
    /**
     * Width of both the combined panel and the page layouts. The right-aligned texts are placed
     * with an inset from this edge.
     */
    private static final int PANEL_WIDTH = 96;
    private static final int PAGE_PANEL_HEIGHT = 37;
    /**
     * The only height render uses, so the panel's top edge sits 7 + 33 = 40 pixels above the
     * bottom of the GUI.
     */
    private static final int COMBINED_PANEL_HEIGHT = 33;

    /**
     * Opaque ARGB colours with the alpha byte 0xff. drawPulseOutline strips that byte and supplies
     * its own alpha.
     */
    private static final int COLOR_TEXT = 0xfff2f2f2;
    private static final int COLOR_MUTED = 0xff9ca3ad;
    private static final int COLOR_CYAN = 0xff45d9ff;
    private static final int COLOR_GREEN = 0xff63e67a;
    private static final int COLOR_YELLOW = 0xffffcf4a;
    private static final int COLOR_ORANGE = 0xffff8c38;
    private static final int COLOR_RED = 0xffff5555;
    private static final int COLOR_BLUE = 0xff62a8ff;
    private static final int COLOR_COLD = 0xff68b8ff;
    private static final int COLOR_SAFE = 0xff67dd78;
    private static final int COLOR_HOT = 0xffff6a4a;

    /**
     * Preference file in the loader's config directory, read by ensurePreferencesLoaded and
     * overwritten by savePreferences.
     */
    private static final Path PREFS_PATH = FMLPaths.CONFIGDIR.get().resolve("planetaryterraforming-hud.properties");

    /**
     * Set before the file is read, so a missing or unreadable file is not tried again on every
     * frame.
     */
    private static boolean preferencesLoaded = false;
    private static Mode mode = Mode.COMBINED;
    private static boolean debugVisible = false;
    /**
     * Time of the last key interaction or state change. render treats the 3000 ms after it as
     * "recently active" and keeps the panel bright during that window.
     */
    private static long lastInteractionMillis = 0L;
    /**
     * Starts at a value with the sign bit set. The shifted fields never set that bit, so with a
     * non-negative oxygen source the first frame always counts as a change.
     */
    private static int lastStateSignature = Integer.MIN_VALUE;

    private SurvivalHudOverlay() {
    }

    /**
     * Called once per frame. Each early return leaves the activity state untouched, so no
     * timestamp or signature changes while the HUD is suppressed.
     */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        ensurePreferencesLoaded();

        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player or while the F1 hide-GUI option is on.
        if (minecraft.player == null || minecraft.options.hideGui) {
            return;
        }

        SurvivalHudPayload data = SurvivalHudClientState.current();
        if (!data.active()) {
            return;
        }

        // A HIDDEN mode still continues when debug is on, so that the debug panel can be shown by
        // itself.
        if (mode == Mode.HIDDEN && !debugVisible) {
            return;
        }

        int panelHeight = COMBINED_PANEL_HEIGHT;
        int x = LEFT_MARGIN;
        int y = graphics.guiHeight() - BOTTOM_MARGIN - panelHeight;
        long now = System.currentTimeMillis();
        // Runs before recentlyActive is computed, so a state change seen in this frame brightens
        // the panel in the same frame.
        updateStateActivity(data, now);

        boolean attention = isAlert(data);
        boolean critical = isCriticalAlert(data);
        boolean recentlyActive = now - lastInteractionMillis < 3000L;
        boolean dimmed = !attention && !recentlyActive;
        // Opacity ladder: 232 for critical alerts, 210 for any alert or for 3 s after activity,
        // and 126 when idle. For example, a full tank with no danger levels and no recent input
        // gives 126, and the dim overlay is added on top.
        int alpha = critical ? 232 : attention || recentlyActive ? 210 : 126;

        if (mode != Mode.HIDDEN) {
            drawPanelBackground(graphics, x, y, PANEL_WIDTH, panelHeight, alpha, critical);
            // Every visible mode renders the combined page, because OXYGEN and TEMPERATURE never
            // persist past loading or cycling.
            drawCombinedPage(graphics, data, x, y);
            if (dimmed) {
                // The translucent black fill stays one pixel inside the border, so the border
                // keeps its own colour while the contents fade.
                graphics.fill(x + 1, y + 1, x + PANEL_WIDTH - 1, y + panelHeight - 1, 0x44000000);
            }
        }

        if (debugVisible) {
            // The debug panel is 78 pixels tall. Placed 83 above the main panel, it leaves a
            // 5-pixel gap. When the main panel is hidden, it takes the bottom slot instead, 86
            // above the bottom margin.
            drawDebugPanel(
                    graphics,
                    data,
                    x,
                    mode == Mode.HIDDEN ? graphics.guiHeight() - BOTTOM_MARGIN - 86 : y - 83
            );
        }
    }

    /**
     * Records the interaction time so the panel shows at full brightness for 3 s after the key
     * press, and saves right away so the choice survives a restart.
     */
    public static void cycleMode(boolean backwards) {
        ensurePreferencesLoaded();
        mode = backwards ? mode.previous() : mode.next();
        lastInteractionMillis = System.currentTimeMillis();
        savePreferences();
    }

    /**
     * Flips the debug overlay and persists it together with the current mode, because
     * savePreferences always writes both keys.
     */
    public static void toggleDebug() {
        ensurePreferencesLoaded();
        debugVisible = !debugVisible;
        lastInteractionMillis = System.currentTimeMillis();
        savePreferences();
    }

    public static Mode getMode() {
        ensurePreferencesLoaded();
        return mode;
    }

    public static boolean isDebugVisible() {
        ensurePreferencesLoaded();
        return debugVisible;
    }

    /**
     * Page layout: a label on top, then a tank icon or an O2 glyph beside a bar, then the compact
     * text under the bar with the rate right-aligned on the same row.
     */
    private static void drawOxygenPage(GuiGraphics graphics, Minecraft minecraft, SurvivalHudPayload data, int x, int y) {
        Font font = minecraft.font;
        drawSmallLabel(graphics, font, "OXYGEN", x + 5, y + 4, COLOR_CYAN);

        // Uses the item icon of a tank found in the player's inventory. When no tank is found, it
        // falls back to the text glyph tinted with the oxygen colour.
        ItemStack tank = findActiveTankIcon(minecraft);
        if (!tank.isEmpty()) {
            graphics.renderItem(tank, x + 5, y + 16);
        } else {
            drawOxygenGlyph(graphics, font, x + 6, y + 19, oxygenPrimaryColor(data));
        }

        int barX = x + 25;
        int barY = y + 17;
        int barW = 82;
        drawOxygenBar(graphics, data, barX, barY, barW, 7);

        String primary = oxygenCompactText(data);
        graphics.drawString(font, primary, barX, y + 27, oxygenPrimaryColor(data), false);

        String rightText = oxygenRateText(data);
        // An empty rate string means the rate rounds to zero, and in that case no right-hand text
        // is drawn.
        if (!rightText.isEmpty()) {
            graphics.drawString(font, rightText, x + PANEL_WIDTH - 5 - font.width(rightText), y + 27, oxygenRateColor(data), false);
        }
    }

    private static void drawTemperaturePage(GuiGraphics graphics, SurvivalHudPayload data, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        drawSmallLabel(graphics, font, "TEMPERATURE", x + 5, y + 4, temperatureColor(data));
        String condition = data.temperatureCondition();
        // The condition text is right-aligned to the panel edge with a 5-pixel inset, measured
        // with the font's width of that exact string.
        graphics.drawString(font, condition, x + PANEL_WIDTH - 5 - font.width(condition), y + 4, temperatureColor(data), false);

        drawThermometerGlyph(graphics, x + 8, y + 16, data.bodyTemperatureC());
        drawTemperatureGauge(graphics, data.bodyTemperatureC(), x + 25, y + 18, 84, 7);

        // Locale.ROOT keeps the decimal separator a dot whatever the player's locale is, for
        // example 36.8C.
        String body = String.format(Locale.ROOT, "%.1fC", data.bodyTemperatureC());
        graphics.drawString(font, body, x + 25, y + 27, COLOR_TEXT, false);
        drawTemperatureBadges(graphics, font, data, x + PANEL_WIDTH - 3, y + 27);
    }

    /**
     * Two compact rows: oxygen at y+11 to y+12 and temperature at y+21 to y+22. Each row has a
     * glyph, a short bar, and a value right-aligned 4 pixels inside the panel edge.
     */
    private static void drawCombinedPage(GuiGraphics graphics, SurvivalHudPayload data, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        drawSmallLabel(graphics, font, "SURV", x + 5, y + 3, COLOR_MUTED);
        // The status icons start 34 pixels in, just after the SURV label, and grow to the right.
        drawCombinedStatusIcons(graphics, data, x + 34, y + 3);

        drawOxygenGlyph(graphics, font, x + 5, y + 12, oxygenPrimaryColor(data));
        drawOxygenBar(graphics, data, x + 19, y + 12, 49, 5);
        String oxygen = oxygenCompactText(data);
        graphics.drawString(font, oxygen, x + PANEL_WIDTH - 4 - font.width(oxygen), y + 11, oxygenPrimaryColor(data), false);

        drawThermometerGlyph(graphics, x + 7, y + 21, data.bodyTemperatureC());
        drawTemperatureGauge(graphics, data.bodyTemperatureC(), x + 19, y + 22, 44, 5);
        String temp = String.format(Locale.ROOT, "%.1fC", data.bodyTemperatureC());
        graphics.drawString(font, temp, x + PANEL_WIDTH - 4 - font.width(temp), y + 21, temperatureColor(data), false);
    }

    /**
     * Seven text lines at 10-pixel spacing from y+4 to y+64, inside a fixed 174 by 78 box drawn at
     * the normal alert opacity of 210.
     */
    private static void drawDebugPanel(GuiGraphics graphics, SurvivalHudPayload data, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int width = 174;
        int height = 78;
        drawPanelBackground(graphics, x, y, width, height, 210, false);
        graphics.drawString(font, "SURVIVAL DEBUG", x + 5, y + 4, COLOR_YELLOW, false);
        graphics.drawString(font, "O2 " + data.oxygenStored() + "/" + data.oxygenCapacity() + "  " + oxygenRateText(data), x + 5, y + 14, COLOR_TEXT, false);
        graphics.drawString(font, String.format(Locale.ROOT, "Body %.1fC  Amb %.1fC", data.bodyTemperatureC(), data.ambientTemperatureC()), x + 5, y + 24, COLOR_TEXT, false);
        // %+.1f always prints a sign, so a thermal bias of 0.5 shows as +0.5C. %% prints a literal
        // percent sign.
        graphics.drawString(font, String.format(Locale.ROOT, "Wet %.0f%%  Bias %+.1fC", data.wetnessPercent(), data.thermalBiasC()), x + 5, y + 34, COLOR_TEXT, false);
        // The protection values are fractions, scaled to percentages here. For example, 0.35 shows
        // as 35%.
        graphics.drawString(font, String.format(Locale.ROOT, "Cold %.0f%%  Heat %.0f%%", data.coldProtection() * 100.0, data.heatProtection() * 100.0), x + 5, y + 44, COLOR_TEXT, false);
        graphics.drawString(font, String.format(Locale.ROOT, "P %.0f%%  Eff %.0f%%  Seal %.0f%%", data.pressurePercent(), data.effectivePressurePercent(), data.pressureSealPercent()), x + 5, y + 54, pressureColor(data), false);
        // T+1 is added only when the terraformer buffer flag is set.
        graphics.drawString(font, data.atmosphereName() + "  E" + data.activePlanetEpoch() + (data.terraformerBuffered() ? "  T+1" : ""), x + 5, y + 64, COLOR_MUTED, false);
    }

    /**
     * Drawn in layers: the dark track, then the coloured fill, then one-pixel dark top and bottom
     * lines over both, which makes the fill look inset.
     */
    private static void drawOxygenBar(GuiGraphics graphics, SurvivalHudPayload data, int x, int y, int width, int height) {
        int background = 0xaa1c232b;
        graphics.fill(x, y, x + width, y + height, background);

        double fraction = oxygenFraction(data);
        // Rounded to the nearest pixel. For example, a 49-pixel bar at a fraction of 0.5 gives
        // 24.5, which rounds to 25 filled pixels.
        int filled = (int) Math.round(width * fraction);
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + height, oxygenPrimaryColor(data));
        }
        graphics.fill(x, y, x + width, y + 1, 0xcc111418);
        graphics.fill(x, y + height - 1, x + width, y + height, 0xcc111418);

        // The pulsing frame sits one pixel outside the bar on every side.
        if (oxygenNeedsAttention(data)) {
            drawPulseOutline(graphics, x - 1, y - 1, width + 2, height + 2, oxygenPrimaryColor(data));
        }
    }

    /**
     * Maps body temperatures from 27 to 45 C onto a bar with fixed cold, safe and hot zones split
     * at 35 and 39 C.
     */
    private static void drawTemperatureGauge(GuiGraphics graphics, double bodyTemperature, int x, int y, int width, int height) {
        double min = 27.0;
        double max = 45.0;
        // Zone edges as fractions of the 18-degree range. At width 44, 35 C gives 8/18 × 44 =
        // 19.6, rounded to 20, and 39 C gives 12/18 × 44 = 29.3, rounded to 29.
        int coldEnd = x + (int) Math.round(width * ((35.0 - min) / (max - min)));
        int safeEnd = x + (int) Math.round(width * ((39.0 - min) / (max - min)));

        graphics.fill(x, y, coldEnd, y + height, COLOR_COLD);
        graphics.fill(coldEnd, y, safeEnd, y + height, COLOR_SAFE);
        graphics.fill(safeEnd, y, x + width, y + height, COLOR_HOT);

        double normalized = clamp((bodyTemperature - min) / (max - min), 0.0, 1.0);
        // Scaling by width − 1 keeps a clamped marker inside the bar. For example, at width 44, 37
        // C gives 10/18 × 43 = 23.9, rounded to x + 24.
        int marker = x + (int) Math.round(normalized * (width - 1));
        int markerColor = bodyTemperature < 35.0
                ? COLOR_COLD
                : bodyTemperature >= 41.0
                ? COLOR_RED
                : bodyTemperature >= 39.0
                ? COLOR_ORANGE
                : 0xfff0f5f8;
        // The marker is 2 pixels wide and sticks out 2 pixels above and below the bar, so it stays
        // visible over any zone colour.
        graphics.fill(marker - 1, y - 2, marker + 1, y + height + 2, markerColor);

        // Pulses only outside the 35 to 39 C safe zone: cold blue below it, red from 41 C, and the
        // hot colour in between.
        if (bodyTemperature < 35.0 || bodyTemperature >= 39.0) {
            drawPulseOutline(graphics, x - 1, y - 1, width + 2, height + 2, bodyTemperature < 35.0 ? COLOR_COLD : bodyTemperature >= 41.0 ? COLOR_RED : COLOR_HOT);
        }
    }

    private static void drawOxygenGlyph(GuiGraphics graphics, Font font, int x, int y, int color) {
        graphics.drawString(font, "O2", x, y, color, false);
    }

    private static void drawThermometerGlyph(GuiGraphics graphics, int x, int y, double bodyTemperature) {
        // Same thresholds as the gauge marker, but the normal range shows the safe green instead
        // of near-white.
        int fillColor = bodyTemperature < 35.0
                ? COLOR_COLD
                : bodyTemperature >= 41.0
                ? COLOR_RED
                : bodyTemperature >= 39.0
                ? COLOR_ORANGE
                : COLOR_SAFE;
        int glass = 0xffd6dee6;
        int shadow = 0xff4a5763;
        // Built from fills drawn in order, with each layer overwriting the last: a dark outline,
        // glass inside it, then the coloured liquid in the lower stem and the bulb. The glyph
        // covers about 9 by 15 pixels.
        graphics.fill(x + 3, y, x + 6, y + 10, shadow);
        graphics.fill(x + 4, y + 1, x + 5, y + 9, glass);
        graphics.fill(x + 4, y + 5, x + 5, y + 9, fillColor);
        graphics.fill(x + 1, y + 8, x + 8, y + 15, shadow);
        graphics.fill(x + 2, y + 9, x + 7, y + 14, glass);
        graphics.fill(x + 3, y + 10, x + 6, y + 13, fillColor);
        graphics.fill(x + 4, y + 8, x + 5, y + 10, fillColor);
    }

    /**
     * Builds the text right to left from rightX. The wetness badge needs at least 5 %, and the two
     * badges are joined by two spaces. Blue is used whenever wetness shows, otherwise green.
     */
    private static void drawTemperatureBadges(GuiGraphics graphics, Font font, SurvivalHudPayload data, int rightX, int y) {
        StringBuilder badges = new StringBuilder();
        if (data.wetnessPercent() >= 5.0) {
            badges.append("WET ").append(Math.round(data.wetnessPercent())).append('%');
        }
        if (data.terraformerBuffered()) {
            if (!badges.isEmpty()) {
                badges.append("  ");
            }
            badges.append("T+1");
        }
        if (badges.isEmpty()) {
            return;
        }
        String text = badges.toString();
        graphics.drawString(font, text, rightX - font.width(text), y, data.wetnessPercent() >= 5.0 ? COLOR_BLUE : COLOR_GREEN, false);
    }

    private static void drawPanelBackground(GuiGraphics graphics, int x, int y, int width, int height, int alpha, boolean alert) {
        int background = argb(alpha, 0x10161c);
        // An alert border pulses through warningPulseAlpha. Otherwise the border is 20 alpha steps
        // more opaque than the fill, capped at 255. For example, a fill alpha of 210 gives a
        // border alpha of 230.
        int border = argb(alert ? warningPulseAlpha() : Math.min(255, alpha + 20), alert ? 0xd85454 : 0x40515f);
        graphics.fill(x, y, x + width, y + height, background);
        graphics.fill(x, y, x + width, y + 1, border);
        graphics.fill(x, y + height - 1, x + width, y + height, border);
        graphics.fill(x, y, x + 1, y + height, border);
        graphics.fill(x + width - 1, y, x + width, y + height, border);
    }

    /**
     * Draws three 2 by 1 pixel dots 4 pixels apart, starting 17 pixels from the right edge. The
     * dot matching the current mode is lit.
     */
    private static void drawPageDots(GuiGraphics graphics, int x, int y) {
        if (mode == Mode.HIDDEN) {
            return;
        }
        Mode[] visibleModes = {Mode.OXYGEN, Mode.TEMPERATURE, Mode.COMBINED};
        int startX = x + PANEL_WIDTH - 17;
        for (int i = 0; i < visibleModes.length; i++) {
            int color = mode == visibleModes[i] ? 0xffdde7ed : 0xff46515a;
            graphics.fill(startX + (i * 4), y + 1, startX + (i * 4) + 2, y + 2, color);
        }
    }

    private static void drawSmallLabel(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, false);
    }

    /**
     * Lays icons out left to right with a moving cursor. Each shown icon advances it by 11, 9 or
     * 11 pixels, so absent icons leave no gaps. The last icon, T+, does not advance it.
     */
    private static void drawCombinedStatusIcons(GuiGraphics graphics, SurvivalHudPayload data, int x, int y) {
        int cursor = x;
        // Text icons are drawn one pixel higher than the pixel-art icons so their glyphs line up
        // visually.
        if (data.pressureDangerLevel() > 0) {
            Minecraft minecraft = Minecraft.getInstance();
            graphics.drawString(minecraft.font, "P!", cursor, y - 1, pressureColor(data), false);
            cursor += 11;
        }
        if (data.wetnessPercent() >= 5.0) {
            graphics.fill(cursor + 2, y, cursor + 4, y + 2, COLOR_BLUE);
            graphics.fill(cursor + 1, y + 2, cursor + 5, y + 5, COLOR_BLUE);
            graphics.fill(cursor + 2, y + 5, cursor + 4, y + 6, COLOR_BLUE);
            cursor += 9;
        }
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_WIRELESS) {
            graphics.fill(cursor, y + 4, cursor + 1, y + 6, COLOR_GREEN);
            graphics.fill(cursor + 3, y + 2, cursor + 4, y + 6, COLOR_GREEN);
            graphics.fill(cursor + 6, y, cursor + 7, y + 6, COLOR_GREEN);
            cursor += 11;
        }
        if (data.terraformerBuffered()) {
            Minecraft minecraft = Minecraft.getInstance();
            graphics.drawString(minecraft.font, "T+", cursor, y - 1, COLOR_GREEN, false);
        }
    }

    private static void drawPulseOutline(GuiGraphics graphics, int x, int y, int width, int height, int baseColor) {
        // Keeps the base RGB and replaces its alpha with the pulsing alpha, so the outline fades
        // in and out in the base colour.
        int pulseColor = argb(warningPulseAlpha(), baseColor & 0x00ffffff);
        graphics.fill(x, y, x + width, y + 1, pulseColor);
        graphics.fill(x, y + height - 1, x + width, y + height, pulseColor);
        graphics.fill(x, y, x + 1, y + height, pulseColor);
        graphics.fill(x + width - 1, y, x + width, y + height, pulseColor);
    }

    private static int warningPulseAlpha() {
        // A sine of time divided by 165 ms gives a cycle of about 2π × 165 ≈ 1037 ms. The result
        // is shifted into 0..1 and mapped to an alpha from 120 to 245.
        double pulse = (Math.sin(System.currentTimeMillis() / 165.0) + 1.0) * 0.5;
        return 120 + (int) Math.round(pulse * 125.0);
    }

    /**
     * The low-tank test is guarded by capacity > 0, so the grace-timer fractions of sources
     * without a tank never trigger the pulse.
     */
    private static boolean oxygenNeedsAttention(SurvivalHudPayload data) {
        return data.oxygenSource() == SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED
                || data.oxygenSource() == SurvivalHudPayload.SOURCE_EMPTY
                || data.hypoxia()
                || (data.oxygenCapacity() > 0 && oxygenFraction(data) <= 0.20);
    }

    private static int oxygenRateColor(SurvivalHudPayload data) {
        // Green only while the wireless link is actually adding oxygen. A draining or idle rate
        // stays muted.
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_WIRELESS && data.oxygenRatePerSecond() > 0.0) {
            return COLOR_GREEN;
        }
        return COLOR_MUTED;
    }

    /**
     * Stricter than isAlert: temperature and pressure count only from danger level 2, while the
     * oxygen conditions are the same in both.
     */
    private static boolean isCriticalAlert(SurvivalHudPayload data) {
        return data.hypoxia()
                || data.oxygenSource() == SurvivalHudPayload.SOURCE_EMPTY
                || data.oxygenSource() == SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED
                || data.temperatureDangerLevel() >= 2
                || data.pressureDangerLevel() >= 2
                || (data.oxygenCapacity() > 0 && oxygenFraction(data) <= 0.20);
    }

    private static void updateStateActivity(SurvivalHudPayload data, long now) {
        // Oxygen band: 0 without a tank or above 40 %, 1 at 40 % or less, 2 at 20 % or less. For
        // example, 300 of 1000 is 0.3, which gives band 1.
        int oxygenBand = data.oxygenCapacity() <= 0 ? 0 : oxygenFraction(data) <= 0.20 ? 2 : oxygenFraction(data) <= 0.40 ? 1 : 0;
        // Packs the visible situation into bits: the source in the low bits, the band at 4 to 5,
        // the temperature danger at 6 to 7, the pressure danger at 9 to 10, wetness at 11 and the
        // terraformer flag at 12. The danger levels are capped at 3 so each fits in two bits.
        int signature = data.oxygenSource()
                | (oxygenBand << 4)
                | (Math.min(3, data.temperatureDangerLevel()) << 6)
                | (Math.min(3, data.pressureDangerLevel()) << 9)
                | ((data.wetnessPercent() >= 5.0 ? 1 : 0) << 11)
                | ((data.terraformerBuffered() ? 1 : 0) << 12);
        // Only a change in this coarse signature resets the activity timer. Small oxygen or
        // temperature drifts within the same band do not brighten the panel.
        if (signature != lastStateSignature) {
            lastStateSignature = signature;
            lastInteractionMillis = now;
        }
    }

    /**
     * Any active danger level counts here. render uses this to keep the panel from dimming.
     */
    private static boolean isAlert(SurvivalHudPayload data) {
        return data.hypoxia()
                || data.oxygenSource() == SurvivalHudPayload.SOURCE_EMPTY
                || data.oxygenSource() == SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED
                || data.temperatureDangerLevel() > 0
                || data.pressureDangerLevel() > 0
                || (data.oxygenCapacity() > 0 && oxygenFraction(data) <= 0.20);
    }

    /**
     * Sources with a grace timer scale the remaining seconds against a fixed full value: 2400 for
     * the suit, 4800 for the ship and 120 for respawn. For example, 600 s of suit time gives 0.25.
     * Tank sources use stored / capacity, clamped to 0..1.
     */
    private static double oxygenFraction(SurvivalHudPayload data) {
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_STARTER_SUIT) {
            return clamp(data.hypoxiaGraceRemaining() / 2400.0, 0.0, 1.0);
        }
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_STARTER_SHIP) {
            return clamp(data.hypoxiaGraceRemaining() / 4800.0, 0.0, 1.0);
        }
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_RESPAWN_GRACE) {
            return clamp(data.hypoxiaGraceRemaining() / 120.0, 0.0, 1.0);
        }
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_BREATHABLE) {
            return 1.0;
        }
        // Prevents division by zero when there is no tank capacity. The bar then shows as empty.
        if (data.oxygenCapacity() <= 0) {
            return 0.0;
        }
        return clamp((double) data.oxygenStored() / data.oxygenCapacity(), 0.0, 1.0);
    }

    private static int oxygenPrimaryColor(SurvivalHudPayload data) {
        // The failure states take priority, so they show red whatever fraction the bar has.
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED || data.oxygenSource() == SurvivalHudPayload.SOURCE_EMPTY || data.hypoxia()) {
            return COLOR_RED;
        }
        if (data.oxygenSource() == SurvivalHudPayload.SOURCE_BREATHABLE || data.oxygenSource() == SurvivalHudPayload.SOURCE_WIRELESS) {
            return COLOR_GREEN;
        }
        // Thresholds match the oxygen bands: 20 % or less is red, 40 % or less is yellow, anything
        // higher is cyan.
        double fraction = oxygenFraction(data);
        if (fraction <= 0.20) {
            return COLOR_RED;
        }
        if (fraction <= 0.40) {
            return COLOR_YELLOW;
        }
        return COLOR_CYAN;
    }

    private static String oxygenPrimaryText(SurvivalHudPayload data) {
        return switch (data.oxygenSource()) {
            case SurvivalHudPayload.SOURCE_BREATHABLE -> "Breathable atmosphere";
            case SurvivalHudPayload.SOURCE_WIRELESS -> "Wireless life support";
            case SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED -> data.hypoxiaGraceRemaining() > 0
                    ? "Respirator required  " + data.hypoxiaGraceRemaining() + "s"
                    : "RESPIRATOR REQUIRED";
            case SurvivalHudPayload.SOURCE_EMPTY -> data.hypoxiaGraceRemaining() > 0
                    ? "Oxygen empty  " + data.hypoxiaGraceRemaining() + "s"
                    : "HYPOXIA";
            // Grace seconds split into minutes and seconds with integer division and remainder.
            // For example, 125 gives "2m 5s left".
            case SurvivalHudPayload.SOURCE_STARTER_SUIT -> "Emergency suit " + (data.hypoxiaGraceRemaining() / 60)
                    + "m " + (data.hypoxiaGraceRemaining() % 60) + "s left";
            case SurvivalHudPayload.SOURCE_STARTER_SHIP -> "Crash ship life support " + (data.hypoxiaGraceRemaining() / 60) + "m " + (data.hypoxiaGraceRemaining() % 60) + "s left";
            case SurvivalHudPayload.SOURCE_RESPAWN_GRACE -> "Respawn protection " + (data.hypoxiaGraceRemaining() / 60) + "m " + (data.hypoxiaGraceRemaining() % 60) + "s left";
            default -> data.oxygenStored() + " / " + data.oxygenCapacity() + " O2";
        };
    }

    private static String oxygenCompactText(SurvivalHudPayload data) {
        return switch (data.oxygenSource()) {
            case SurvivalHudPayload.SOURCE_BREATHABLE -> "AIR";
            case SurvivalHudPayload.SOURCE_WIRELESS -> "LINK";
            case SurvivalHudPayload.SOURCE_RESPIRATOR_REQUIRED -> "MASK!";
            case SurvivalHudPayload.SOURCE_EMPTY -> "EMPTY";
            // Rounds minutes up with (seconds + 59) / 60, so 61 s shows as 2m and any remaining
            // second shows as at least 1m. Zero gives 0m.
            case SurvivalHudPayload.SOURCE_STARTER_SUIT -> "SUIT " + ((data.hypoxiaGraceRemaining() + 59) / 60) + "m";
            case SurvivalHudPayload.SOURCE_STARTER_SHIP -> "SHIP " + ((data.hypoxiaGraceRemaining() + 59) / 60) + "m";
            case SurvivalHudPayload.SOURCE_RESPAWN_GRACE -> "RESPAWN " + ((data.hypoxiaGraceRemaining() + 59) / 60) + "m";
            // Tank sources and any unlisted source show a whole percentage. For example, 0.456
            // gives 46%.
            default -> Math.round(oxygenFraction(data) * 100.0) + "%";
        };
    }

    private static String oxygenRateText(SurvivalHudPayload data) {
        // Rates under 0.005 in magnitude would print as +0.00 or -0.00, so they return an empty
        // string, which callers skip.
        if (Math.abs(data.oxygenRatePerSecond()) < 0.005) {
            return "";
        }
        // %+ forces a sign, so a rate of 0.25 shows as "+0.25/s" and a drain shows with a minus
        // sign.
        return String.format(Locale.ROOT, "%+.2f/s", data.oxygenRatePerSecond());
    }

    private static int temperatureColor(SurvivalHudPayload data) {
        // Matches the exact, case-sensitive strings that come in the payload. Any other condition
        // text falls back to green.
        String condition = data.temperatureCondition();
        if ("HYPOTHERMIA".equals(condition) || "HEATSTROKE".equals(condition)) {
            return COLOR_RED;
        }
        if ("Cold".equals(condition)) {
            return COLOR_COLD;
        }
        if ("Overheating".equals(condition)) {
            return COLOR_ORANGE;
        }
        return COLOR_GREEN;
    }

    private static int pressureColor(SurvivalHudPayload data) {
        // Levels above 3, and 0 or below, all fall to green.
        return switch (data.pressureDangerLevel()) {
            case 3 -> COLOR_RED;
            case 2 -> COLOR_ORANGE;
            case 1 -> COLOR_YELLOW;
            default -> COLOR_GREEN;
        };
    }

    /**
     * Prefers the tank with the least oxygen that is still above zero. Ties keep the earlier slot
     * because of the strict less-than. An empty tank is returned only if no tank with oxygen
     * exists, and then the first empty one found. For example, tanks holding 0, 500 and 200 give
     * the 200 tank.
     */
    private static ItemStack findActiveTankIcon(Minecraft minecraft) {
        if (minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        Inventory inventory = minecraft.player.getInventory();
        ItemStack best = ItemStack.EMPTY;
        int bestStored = Integer.MAX_VALUE;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof OxygenTankItem tankItem) {
                int stored = tankItem.getOxygen(stack);
                // Starts from Integer.MAX_VALUE so the first non-empty tank always wins, even if
                // an empty tank was picked earlier.
                if (stored > 0 && stored < bestStored) {
                    bestStored = stored;
                    best = stack;
                } else if (best.isEmpty() && stored == 0) {
                    best = stack;
                }
            }
        }
        return best;
    }

    private static void ensurePreferencesLoaded() {
        if (preferencesLoaded) {
            return;
        }
        preferencesLoaded = true;
        // With no file, the defaults stay: COMBINED, with debug off.
        if (!Files.isRegularFile(PREFS_PATH)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(PREFS_PATH)) {
            properties.load(input);
            String savedMode = properties.getProperty("mode", Mode.COMBINED.name());
            try {
                // A saved page mode is folded into COMBINED, and an unknown name falls back to
                // COMBINED through the IllegalArgumentException.
                mode = Mode.valueOf(savedMode);
                if (mode == Mode.OXYGEN || mode == Mode.TEMPERATURE) {
                    mode = Mode.COMBINED;
                }
            } catch (IllegalArgumentException ignored) {
                mode = Mode.COMBINED;
            }
            // parseBoolean is true only for "true" in any letter case. Any other value turns debug
            // off.
            debugVisible = Boolean.parseBoolean(properties.getProperty("debug", "false"));
        } catch (IOException ignored) {
        }
    }

    /**
     * Rewrites the whole file with both keys on each call. I/O errors are ignored, so a read-only
     * config folder never breaks the key press that triggered the save.
     */
    private static void savePreferences() {
        try {
            // Creates the config folder if needed so that newOutputStream can create the file.
            Files.createDirectories(PREFS_PATH.getParent());
            Properties properties = new Properties();
            properties.setProperty("mode", mode.name());
            properties.setProperty("debug", Boolean.toString(debugVisible));
            try (OutputStream output = Files.newOutputStream(PREFS_PATH)) {
                properties.store(output, "Planetary Terraforming survival HUD");
            }
        } catch (IOException ignored) {
        }
    }

    private static int argb(int alpha, int rgb) {
        // Masks the alpha to 8 bits and moves it into the top byte over the low 24 bits of rgb.
        // For example, argb(126, 0x10161c) gives 0x7e10161c.
        return ((alpha & 255) << 24) | (rgb & 0x00ffffff);
    }

    /**
     * Math.min applies the upper bound first and Math.max the lower, so the result always lies
     * between min and max for ordinary inputs.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

}
