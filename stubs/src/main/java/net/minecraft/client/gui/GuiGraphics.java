// Stand-in for Minecraft's GuiGraphics: the real game cannot be had here. It draws nothing but
// keeps, in order, every text drawn and every tooltip shown, so a screen can be read as text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class GuiGraphics {
    private final int width, height;
    private final PoseStack pose = new PoseStack();
    public final List<String> texts = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) texts.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        texts.add("[tooltip] " + text.getString());
    }

    /** The stack's full tooltip, as the game builds it for the client's player. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        // Always passes an empty tooltip context and the normal flag, where the game passes the
        // client's level and the advanced-tooltips setting, so advanced tooltip lines never appear
        // here.
        renderComponentTooltip(font, stack.getTooltipLines(Item.TooltipContext.EMPTY, Minecraft.getInstance().player, TooltipFlag.NORMAL), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) renderTooltip(font, line, mouseX, mouseY);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void setColor(float r, float g, float b, float a) {
    }

    /**
     * Nothing is clipped in this stub, so text drawn outside the scissor box is still recorded,
     * unlike the game, which cuts it off.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void flush() {
    }
}
