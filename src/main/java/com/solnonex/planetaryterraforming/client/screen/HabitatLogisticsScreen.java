/*
 * Draws a four-tab habitat logistics terminal (storage, crafting catalog, fluids, jobs) and a
 * modal popup for crafting requests and job details, reading all displayed state from the menu
 * each frame. Every user action goes to the server as an inventory button click whose id encodes
 * the action, such as 2100+row for scrolling or 7000+character for search typing. The screen
 * itself keeps only the search text already sent, a predicted search revision, a
 * requested-but-unconfirmed scroll row, a scrollbar drag flag and a shift-wheel accumulator.
 * Storage-slot clicks and wheel moves are held back until the menu's search revision and first row
 * match those predictions. While the menu reports a nonzero popup stage, the modal is drawn over
 * everything and each input handler routes to it or swallows the event.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.HabitatLogisticsMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Layout, tab and drawing helpers such as drawFrame, drawButton, drawSlot and centered are
 * inherited from the parent screen; all coordinates below are relative to leftPos/topPos.
 */
public class HabitatLogisticsScreen extends PTHabitatScreen<HabitatLogisticsMenu> {
    private static final int GUI_WIDTH = 408;
    private static final int CRAFT_GRID_X = 252;
    private static final int CRAFT_GRID_Y = 46;
    private static final int AUTO_ONE_X = 247;
    private static final int AUTO_STACK_X = 319;
    private static final int AUTO_Y = 168;
    private static final int CANCEL_X = 317, CANCEL_Y = 194;
    private static final int JOB_OLDER_X = 351, JOB_NEWER_X = 373, JOB_PAGE_Y = 229;
    /**
     * Together with GUI_WIDTH this 408x334 size is handed to the parent constructor, which uses it
     * to centre the panel.
     */
    private static final int GUI_HEIGHT = 334;
    private static final int TAB_STORAGE_X = 13, TAB_STORAGE_W = 36;
    private static final int TAB_CRAFT_X = 52, TAB_CRAFT_W = 38;
    private static final int TAB_FLUID_X = 93, TAB_FLUID_W = 41;
    private static final int TAB_JOBS_X = 137, TAB_JOBS_W = 36;
    private static final int TAB_Y = 29;
    private static final int CATALOG_PREV_X = 39, CATALOG_NEXT_X = 74, CATALOG_CAT_X = 113;
    private static final int PATTERN_ACTION_X = 247, PATTERN_ACTION_Y = 116;
    private static final int PATTERN_ACTION_W = 148, PATTERN_ACTION_H = 17;
    private static final int CATALOG_MINUS_X = 247, CATALOG_PLUS_X = 280, CATALOG_EIGHT_X = 313, CATALOG_64_X = 351;
    private static final int SEARCH_X = 176, SEARCH_Y = 29, SEARCH_W = 47, SEARCH_H = 14;
    private static final int UNIVERSAL_CARD_X = 374, UNIVERSAL_CARD_Y = 64;
    /**
     * Created in init, so it is null until the first init; render, mouseClicked, keyPressed and
     * charTyped all check for null before touching it.
     */
    private EditBox searchBox;
    /**
     * Chooses between the live recipe plan and the verified history list in the stage 3 modal; it
     * is toggled locally and never sent to the server.
     */
    private boolean jobShowReceipts;
    /**
     * The exact search text the server has been told about, built up one edit click at a time;
     * onSearchChanged diffs new box text against it, and init puts it back into a recreated box.
     */
    private String sentSearch = "";
    /**
     * Predicted server search revision: -1 until the first init seeds it from the menu, then
     * advanced once per edit click; the search counts as settled only when it equals
     * menu.getSearchRevision().
     */
    private int expectedSearchRevision = -1;
    private static final int SCROLLBAR_X = 208, SCROLLBAR_Y = 45, SCROLLBAR_W = 10, SCROLLBAR_H = 108;
    /**
     * Set by a left click on the scrollbar track and cleared on left release, so mouseDragged
     * keeps scrolling even when the pointer leaves the track.
     */
    private boolean draggingScrollbar;
    /**
     * Fractional wheel movement accumulated for shift-wheel transfers, so that small trackpad
     * deltas add up to whole clicks.
     */
    private double shiftWheelRemainder;
    /**
     * Menu slot index the shift-wheel remainder belongs to; -1 means none, and a change of slot
     * discards the remainder.
     */
    private int shiftWheelSlot = -1;
    /**
     * First row asked for by requestRow but not yet reported by the menu; -1 when nothing is
     * pending, and renderBg clears it once getFirstRow() matches.
     */
    private int pendingRow = -1;
    private static final int DEPOSIT_X = 174, CONTROL_Y = 157, SORT_X = 39, SORT_W = 85, DIRECTION_X = 127, DIRECTION_W = 41;
    private static final int KEEP_Y = 177, KEEP_H = 14, KEEP_X = 39, KEEP_W = 52, MINUS_TEN_X = 98, MINUS_ONE_X = 123;
    private static final int KEEP_VALUE_X = 140, PLUS_ONE_X = 173, PLUS_TEN_X = 192;
    /**
     * Six columns of 32x27 cells with a 2 px gap give a 34x29 pitch; the 18 tiles drawn and
     * hit-tested fill three rows.
     */
    private static final int FLUID_GRID_X = 18, FLUID_GRID_Y = 48, FLUID_CELL_W = 32, FLUID_CELL_H = 27, FLUID_COLS = 6;
    private static final int FLUID_PREV_X = 39, FLUID_NEXT_X = 74, FLUID_PAGE_Y = 149;
    /**
     * Modal rectangle; renderCraftModal and clickCraftModal use the same local coordinates, so the
     * drawn buttons and their hit boxes line up.
     */
    private static final int MODAL_X = 17, MODAL_Y = 12, MODAL_W = 374, MODAL_H = 310;
    private static final int MODAL_LIGHT = 0xFFE5EEF9, MODAL_SUBTLE = 0xFFA8B8CD, MODAL_AMBER = 0xFFFFC66C, MODAL_GREEN = 0xFF83DEAE;

    /**
     * Places the player inventory label at local (39, 233), just above the inventory well drawn at
     * y 235.
     */
    public HabitatLogisticsScreen(HabitatLogisticsMenu menu, Inventory playerInventory, Component title) { super(menu, playerInventory, title, GUI_WIDTH, GUI_HEIGHT); this.inventoryLabelX = TAB_STORAGE_X+26; this.inventoryLabelY = CONTROL_Y+76;
    }
    /**
     * Called on first open and again on every window resize, so any state that must survive a
     * resize lives in fields rather than in the widget.
     */
    @Override protected void init() {
        super.init();
        // Only the first init takes the menu's revision; later inits keep the predicted value so
        // edits still in flight stay counted.
        if (expectedSearchRevision < 0) expectedSearchRevision = menu.getSearchRevision();
        // The box is inset 3 px horizontally and 2 px vertically inside the 47x14 search panel,
        // giving a 41 px wide field.
        searchBox = new EditBox(this.font, leftPos + SEARCH_X + 3, topPos + SEARCH_Y + 2,
                SEARCH_W - 6, 10, Component.literal("Search stored items"));
        searchBox.setMaxLength(48);
        searchBox.setBordered(false); searchBox.setHint(Component.literal("Search items..."));
        // The value is restored before the responder is attached, so rebuilding the box on resize
        // does not resend characters; onSearchChanged would return early anyway because the text
        // equals sentSearch.
        searchBox.setFilter(HabitatLogisticsScreen::validSearchText); searchBox.setValue(sentSearch);
        searchBox.setResponder(this::onSearchChanged); addRenderableWidget(searchBox);
        searchBox.setFocused(false);
    }
    /**
     * Accepts at most 48 characters, all in printable ASCII 32..126, so each typed character
     * encodes as a click id between 7032 and 7126 and never collides with the 7200 and 7201 edit
     * ids.
     */
    private static boolean validSearchText(String text) { if (text.length()>48) return false; for (int i=0;i<text.length();i++) if (text.charAt(i)<32||text.charAt(i)>126) return false; return true; }
    /**
     * Sends one search edit and bumps the predicted revision, which wraps back to 0 after 29999;
     * pendingRow is dropped because a new filter changes which rows exist. With no game mode it
     * returns before incrementing, so the prediction does not drift.
     */
    private void sendSearchEdit(int button) {
        if (minecraft==null||minecraft.gameMode==null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId,button);
        expectedSearchRevision = (expectedSearchRevision + 1) % 30000;
        pendingRow = -1;
    }
    /**
     * Turns a text change into the fewest edit clicks: appends send one 7000+char each, e.g. "ab"
     * to "abc" sends 7099; deletions from the end send one 7200 per removed char, e.g. "abc" to
     * "a" sends two; anything else sends 7201 then the whole new text, e.g. "abc" to "xy" sends
     * 7201, 7120, 7121. Clearing the box falls in the deletion branch because every string starts
     * with "".
     */
    private void onSearchChanged(String newValue) {
        if (newValue.equals(sentSearch)) return;
        if (newValue.startsWith(sentSearch)) for (int i=sentSearch.length(); i<newValue.length(); i++) sendSearchEdit(7000 + newValue.charAt(i));
        else if (sentSearch.startsWith(newValue)) for (int i=newValue.length(); i<sentSearch.length(); i++) sendSearchEdit(7200);
        else { sendSearchEdit(7201); for (int i=0;i<newValue.length();i++) sendSearchEdit(7000 + newValue.charAt(i)); }
        // Updated only after the clicks are sent, so the next change is diffed against what the
        // server actually received.
        sentSearch = newValue;
    }
    /**
     * False while any edit click is unacknowledged; used to block storage-grid clicks and wheel
     * moves whose slot contents may still belong to the old filter.
     */
    private boolean searchSynced() { return expectedSearchRevision == menu.getSearchRevision(); }
    /**
     * Reporting no hover while a popup is open stops slot highlights and hover clicks from
     * reaching slots hidden behind the modal.
     */
    @Override protected boolean isHovering(int x,int y,int w,int h,double mouseX,double mouseY) { return menu.getPopupStage()==0 && super.isHovering(x,y,w,h,mouseX,mouseY); }
    /**
     * Item tooltips are suppressed while the modal covers the slots.
     */
    @Override protected void renderTooltip(GuiGraphics g,int mouseX,int mouseY) {
        if (menu.getPopupStage()!=0) return;
        super.renderTooltip(g,mouseX,mouseY); }

    /**
     * Returning null under a popup keeps slot-based key handling, such as number-key swaps, from
     * acting on hidden slots.
     */
    @Override public Slot getSlotUnderMouse() { return menu.getPopupStage()!=0 ? null : super.getSlotUnderMouse(); }
    /**
     * Shows or hides the search box first, then lets the parent draw background, slots and labels,
     * then adds either the modal or the tab-specific tooltips.
     */
    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partialTick) {
        // Clearing the hovered slot before the parent render stops the white hover overlay from
        // being drawn under the modal.
        if (menu.getPopupStage()!=0) this.hoveredSlot=null;
        if (searchBox!=null) {
            // The search box is shown only on the storage and catalog tabs with no popup; losing
            // focus as it hides stops typed keys from still going into an invisible field.
            searchBox.visible=!menu.isJobsTab()&&!menu.isFluidTab()&&menu.getPopupStage()==0;
            if (menu.isJobsTab()||menu.isFluidTab()||menu.getPopupStage()!=0) searchBox.setFocused(false);
        }
        super.render(g,mouseX,mouseY,partialTick);
        // The modal is pushed 400 units forward in depth so it covers item icons the parent
        // already drew; flushing before and after keeps earlier batched geometry at its own depth
        // and the modal's batch from leaking past popPose. The early return skips all tab
        // tooltips.
        if (menu.getPopupStage()!=0) { g.flush(); g.pose().pushPose(); g.pose().translate(0,0,400); renderCraftModal(g,mouseX,mouseY); g.flush(); g.pose().popPose(); return; }
        // Jobs tab: while a job has items left, hovering the status block (13,146 to 228,197)
        // shows the diagnostic help and ends the method; otherwise the cancel button and the three
        // completed-step rows, spaced 23 px from y 250, get tooltips, and the tab returns before
        // the storage tooltips below.
        int x=mouseX-leftPos,y=mouseY-topPos; if (menu.isJobsTab()) { if (inside(x,y,TAB_STORAGE_X,146,215,51)&&menu.getAutoRemaining()>0) { g.renderTooltip(font,Component.literal(jobDiagnosticHelp(menu.getAutoDiagnostic())),mouseX,mouseY); return; } if (inside(x,y,CANCEL_X,CANCEL_Y,75,18)) g.renderTooltip(font,Component.literal("Cancel this job; finished items stay in shared storage"),mouseX,mouseY); for(int i=0;i<3;i++) if(inside(x,y,251,250+i*23,143,18)&&!menu.getJobCompleted(i).isEmpty()){ g.renderTooltip(font,menu.getJobCompleted(i),mouseX,mouseY); break; } return; }
        // Fluid tab: a hovered non-empty tile shows name, amount, capacity, fill percentage and
        // registry id. Fill is integer percent clamped to 0..100 and 0 when capacity is not
        // positive, e.g. 2500 of 8000 mB gives 2500*100/8000 = 31%. A null registry key prints an
        // empty last line.
        if (menu.isFluidTab()) { int tile=fluidTileAt(x,y); if(tile>=0){ FluidStack fluid=menu.getSharedFluid(tile); if(!fluid.isEmpty()){ int amount=menu.getSharedFluidAmount(tile),capacity=menu.getSharedFluidCapacity(tile),fill=capacity<=0?0:Math.min(100,Math.max(0,amount*100/capacity)); ResourceLocation id=BuiltInRegistries.FLUID.getKey(fluid.getFluid()); g.renderComponentTooltip(font,List.of(fluid.getHoverName(),Component.literal("Stored: "+amount+" mB"),Component.literal("Capacity: "+capacity+" mB"),Component.literal("Fill: "+fill+"%"),Component.literal(id==null?"":id.toString())),mouseX,mouseY); } } else if(inside(x,y,FLUID_PREV_X,FLUID_PAGE_Y,32,18)||inside(x,y,FLUID_NEXT_X,FLUID_PAGE_Y,32,18)) g.renderTooltip(font,Component.literal("Browse assigned habitat fluids"),mouseX,mouseY); return; }
        // On the catalog tab the 6x9 grid holds menu slots 100..153; the parent is not asked to
        // tooltip them here, so the item tooltip is drawn directly.
        if (menu.isCatalogTab()&&inside(x,y,39,45,162,108)) {
            int slot=hoveredInventorySlot(x,y); if(slot>=100&&slot<154&&menu.slots.get(slot).hasItem()) { g.renderTooltip(font,menu.slots.get(slot).getItem(),mouseX,mouseY); return; }
        }
        // An else-if chain, so only the first matching area shows a tooltip; the card tooltip
        // appears only while the slot at menu index 174 is empty.
        if (!menu.isJobsTab()&&inside(x,y,UNIVERSAL_CARD_X,UNIVERSAL_CARD_Y,18,18)&&menu.slots.get(174).getItem().isEmpty())
            g.renderTooltip(font,Component.literal("Universal Network Card: infinite range + cross-dimensional wireless access; habitat must remain loaded"),mouseX,mouseY);
        else if (inside(x,y,SEARCH_X,SEARCH_Y,SEARCH_W,SEARCH_H))
            g.renderTooltip(font,Component.literal(sentSearch.isEmpty()?"Search all connected storage by item name or mod ID":menu.getSearchMatches()+" matching stacks in shared storage"),mouseX,mouseY);
        else if (menu.isCatalogTab()&&inside(x,y,CATALOG_CAT_X,157,105,18)) g.renderTooltip(font,Component.literal("Filter recipe sources: All / Saved / Machines / Interfaces"),mouseX,mouseY);
        else if (inside(x,y,SORT_X,CONTROL_Y,SORT_W,18)&&!menu.isCatalogTab()) g.renderTooltip(font,Component.literal("Sort: Slots / Name / Count / Mod / Type (blocks first)"),mouseX,mouseY);
        else if (menu.isCraftingEnabled()&&hoveredInventorySlot(x,y)>=90&&hoveredInventorySlot(x,y)<99) g.renderTooltip(font,Component.literal("Ghost ingredient: click holding an item/container or transfer its recipe from JEI"),mouseX,mouseY);
        else if (menu.isCraftingEnabled()&&inside(x,y,PATTERN_ACTION_X,PATTERN_ACTION_Y,PATTERN_ACTION_W,PATTERN_ACTION_H)) g.renderTooltip(font,Component.literal(menu.isCatalogTab()?"Remove selected SAVED crafting pattern (not a machine recipe)":"Save the 3x3 recipe pattern above for Craftables."),mouseX,mouseY);
        else if (menu.isCraftingEnabled()&&inside(x,y,345,64,16,16)) g.renderTooltip(font,Component.literal("Craft using shared storage + your inventory | Shift-click: up to 64 batches"),mouseX,mouseY);
        else if (!menu.isCatalogTab()&&inside(x,y,DIRECTION_X,CONTROL_Y,DIRECTION_W,18)) g.renderTooltip(font,Component.literal("Reverse the chosen sort order; empty slots stay last"),mouseX,mouseY);
    }
    /**
     * Every modal button is 19 px tall with a 1 px top highlight and a centred label; the enabled
     * flag changes only colours, while clicks are decided in clickCraftModal using the same
     * rectangles.
     */
    private void modalButton(GuiGraphics g,int x,int y,int w,String label,boolean enabled) { int px=leftPos+x,py=topPos+y; g.fill(px,py,px+w,py+19,enabled?0xFF344A68:0xFF27313F); g.fill(px,py,px+w,py+1,enabled?0xFF809DC2:0xFF48515D); g.drawString(font,label,px+(w-font.width(label))/2,py+6,enabled?MODAL_LIGHT:MODAL_SUBTLE,false); }
    /**
     * Draws unshadowed text at panel-relative coordinates.
     */
    private void modalText(GuiGraphics g,String value,int x,int y,int color) { g.drawString(font,value,leftPos+x,topPos+y,color,false); }
    /**
     * Stage 1 is the quantity request, stage 2 the ingredient plan, and stage 3 the job details;
     * the darkening fill over the whole screen makes the modal read as blocking.
     */
    private void renderCraftModal(GuiGraphics g,int mouseX,int mouseY) {
        int stage=menu.getPopupStage(); g.fill(0,0,width,height,0xB5000000);
        int x=leftPos+MODAL_X,y=topPos+MODAL_Y; g.fill(x,y,x+MODAL_W,y+MODAL_H,0xFF141F30); g.fill(x,y,x+MODAL_W,y+2,0xFF648EBB); g.fill(x+8,y+29,x+MODAL_W-8,y+30,0xFF41536D);
        // The X button at (355,19) is drawn in every stage and matches the close hit box checked
        // first in clickCraftModal.
        modalText(g,stage==1?"CRAFTING REQUEST  /  1 OF 2":stage==2?"CRAFTING PLAN  /  2 OF 2":"AUTOCRAFTING JOB",29,23,MODAL_LIGHT); modalButton(g,355,19,26,"X",true);
        if (stage==1) {
            // Preview item 0 is the recipe output; preview rows start at index 1.
            ItemStack target=menu.getPreviewItem(0); g.fill(leftPos+32,topPos+59,leftPos+74,topPos+101,0xFF273D56); if(!target.isEmpty()) g.renderItem(target,leftPos+45,topPos+72);
            modalText(g,target.isEmpty()?"Select a valid recipe":font.plainSubstrByWidth(target.getHoverName().getString(),262),87,70,MODAL_LIGHT); modalText(g,"Requested output items",32,128,MODAL_SUBTLE);
            // The quantity is centred on x 196 by subtracting half its text width.
            g.fill(leftPos+31,topPos+143,leftPos+376,topPos+180,0xFF22364E); String amount=Integer.toString(menu.getPopupQuantity()); modalText(g,amount,196-font.width(amount)/2,157,MODAL_LIGHT);
            // Button positions here are repeated exactly in the stage 1 branch of clickCraftModal,
            // so moving one means moving both.
            modalButton(g,35,186,39,"-",true); modalButton(g,78,186,39,"+",true); modalButton(g,147,186,60,"1",true); modalButton(g,212,186,60,"64",true); modalText(g,"Preview uses shared habitat storage, not your inventory.",32,229,MODAL_SUBTLE); modalText(g,"Nothing is consumed until the job actually runs.",32,243,MODAL_SUBTLE); modalButton(g,30,287,95,"BACK",true); modalButton(g,254,287,122,"NEXT: ITEMS",true);
        } else if (stage==2) {
            // Header shows output, quantity and batch count; machine previews label the first
            // column as a recipe tree and add a kind column.
            ItemStack target=menu.getPreviewItem(0); if(!target.isEmpty()) g.renderItem(target,leftPos+29,topPos+49); modalText(g,target.isEmpty()?"Unknown output":font.plainSubstrByWidth(target.getHoverName().getString(),202),53,53,MODAL_LIGHT); modalText(g,"x"+menu.getPopupQuantity()+"   /   "+menu.getPreviewBatches()+" batches",265,53,MODAL_SUBTLE); modalText(g,menu.isPreviewMachine()?"RECIPE TREE / INGREDIENT":"INGREDIENT / STEP",35,77,MODAL_SUBTLE); modalText(g,"NEED",210,77,MODAL_SUBTLE); modalText(g,"HAVE",249,77,MODAL_SUBTLE); modalText(g,"RESERVED",283,77,MODAL_SUBTLE);
            // Each row is 16 px tall from y 88 and reads preview fields 0 need, 1 have, 2
            // reserved, 3 kind for row i with item i+1. Machine plans indent by depth capped at 5,
            // 7 px per level, and shrink the name width by the same amount, e.g. depth 3 gives 21
            // px indent and 113 px of name. "have" turns amber when below need.
            for(int i=0;i<menu.getPreviewCount();i++){ int yy=88+i*16; ItemStack item=menu.getPreviewItem(i+1); int need=menu.getPreviewField(i,0),have=menu.getPreviewField(i,1),reserved=menu.getPreviewField(i,2),kind=menu.getPreviewField(i,3); g.fill(leftPos+30,topPos+yy-1,leftPos+376,topPos+yy+15,i%2==0?0xFF22364B:0xFF1B2C40); int indent=menu.isPreviewMachine()?Math.min(5,menu.getPreviewDepth(i))*7:0; if(!item.isEmpty()) g.renderItem(item,leftPos+34+indent,topPos+yy); modalText(g,font.plainSubstrByWidth(item.getHoverName().getString(),134-indent),53+indent,yy+4,MODAL_LIGHT); if(menu.isPreviewMachine()&&kind>0) modalText(g,kind==1?"C":kind==2?"M":"!",194,yy+4,kind==3?MODAL_AMBER:MODAL_SUBTLE); modalText(g,Integer.toString(need),214,yy+4,MODAL_LIGHT); modalText(g,Integer.toString(have),251,yy+4,have>=need?MODAL_GREEN:MODAL_AMBER); modalText(g,reserved>0?Integer.toString(reserved):"-",300,yy+4,reserved>0?MODAL_AMBER:MODAL_SUBTLE); }
            // Page arrows are drawn enabled only with more than one page. When a waiver is needed
            // a checkbox line replaces the completeness note, and CONFIRM JOB is drawn enabled
            // only once it is accepted.
            int pages=menu.getPreviewPages(); modalText(g,"Page "+(menu.getPreviewPage()+1)+"/"+pages,34,251,MODAL_SUBTLE); if(menu.isPreviewMachine()) modalText(g,"C/M=planned  !=missing",89,251,MODAL_SUBTLE); else modalText(g,"Subcrafts: "+menu.getPreviewSteps()+(menu.getPreviewWater()>0?"   Water: "+menu.getPreviewWater()+" mB":""),97,251,MODAL_SUBTLE); modalButton(g,261,249,26,"<",pages>1); modalButton(g,292,249,26,">",pages>1); if(menu.needsPreviewWaiver()){ g.fill(leftPos+34,topPos+269,leftPos+44,topPos+279,menu.isPreviewWaiverAccepted()?MODAL_GREEN:0xFF2D374A); modalText(g,"Allow protected storage stock for THIS job",50,270,MODAL_AMBER); } else modalText(g,menu.isPreviewComplete()?"Planned only: FE, fuel and fluids may still be needed.":"Missing input, machine, or variable yield; job may wait.",34,270,menu.isPreviewComplete()?MODAL_GREEN:MODAL_AMBER); modalButton(g,29,290,76,"BACK",true); modalButton(g,113,290,82,"REFRESH",true); modalButton(g,239,290,136,"CONFIRM JOB",!menu.needsPreviewWaiver()||menu.isPreviewWaiverAccepted());
        } else if (stage==3) {
            // Progress is total minus remaining floored at 0, e.g. total 10 with 4 left shows
            // 6/10; source 0 counts batches and any other source counts items. A running job with
            // status above 2 shows its label in amber.
            ItemStack target=menu.getJobTarget(); if(!target.isEmpty()) g.renderItem(target,leftPos+30,topPos+47); modalText(g,target.isEmpty()?"No recorded job":font.plainSubstrByWidth(target.getHoverName().getString(),245),52,52,MODAL_LIGHT); int total=menu.getAutoInitial(),left=menu.getAutoRemaining(); modalText(g,"Output received "+Math.max(0,total-left)+"/"+total+(menu.getAutoSource()==0?" batches":" items"),34,75,MODAL_LIGHT); int status=menu.getAutoDiagnostic(); modalText(g,left>0?jobDiagnosticLabel(status):total>0?"Finished: output committed":"No active job",34,93,left>0&&status>2?MODAL_AMBER:MODAL_GREEN); modalButton(g,30,113,130,"RECIPE PLAN",!jobShowReceipts); modalButton(g,166,113,160,"VERIFIED HISTORY",jobShowReceipts);
            // The plan view indents rows by depth capped at 6, 9 px per level, starting at y 149
            // with 16 px rows and skipping empty items. The history view lists up to three
            // completed entries, 25 px apart from y 158. The plan and history views each have
            // their own page counter and arrows, which clickCraftModal maps to separate ids.
            if(!jobShowReceipts){ modalText(g,"LIVE PLAN (stock is not a completion receipt)",34,136,MODAL_SUBTLE); modalText(g,"NEED",273,136,MODAL_SUBTLE); modalText(g,"HAVE",316,136,MODAL_SUBTLE); for(int i=0;i<menu.getPreviewCount();i++){ int yy=149+i*16; ItemStack item=menu.getPreviewItem(i+1); if(!item.isEmpty()){ int need=menu.getPreviewField(i,0),have=menu.getPreviewField(i,1),depth=Math.min(6,menu.getPreviewDepth(i)),kind=menu.getPreviewField(i,3),indent=depth*9; g.fill(leftPos+31,topPos+yy-1,leftPos+375,topPos+yy+15,i%2==0?0xFF22364B:0xFF1B2C40); g.renderItem(item,leftPos+32+indent,topPos+yy); String label=item.getHoverName().getString(); modalText(g,font.plainSubstrByWidth(label,187-indent),51+indent,yy+4,MODAL_LIGHT); modalText(g,kind==1?"C":kind==2?"M":kind==3?"!":" ",251,yy+4,kind==3?MODAL_AMBER:MODAL_SUBTLE); modalText(g,Integer.toString(need),280,yy+4,MODAL_LIGHT); modalText(g,Integer.toString(have),323,yy+4,have>=need?MODAL_GREEN:MODAL_AMBER);} } if(menu.getPreviewCount()==0) modalText(g,"No active plan available; see verified history.",34,166,MODAL_SUBTLE); modalText(g,"C=craft M=machine !=unavailable | stock updates live",34,266,MODAL_SUBTLE); modalText(g,"Page "+(menu.getPreviewPage()+1)+"/"+menu.getPreviewPages(),34,280,MODAL_SUBTLE); modalButton(g,124,274,27,"<",menu.getPreviewPages()>1); modalButton(g,157,274,27,">",menu.getPreviewPages()>1);} else { modalText(g,"COMMITTED STEPS (real item transactions only)",34,139,MODAL_SUBTLE); boolean any=false; for(int i=0;i<3;i++){ ItemStack done=menu.getJobCompleted(i); if(done.isEmpty())continue; any=true; int yy=158+i*25; g.renderItem(done,leftPos+36,topPos+yy); modalText(g,font.plainSubstrByWidth(done.getHoverName().getString(),185)+" x"+menu.getJobCompletedAmount(i),58,yy+4,MODAL_GREEN); modalText(g,menu.isJobCompletedReceived(i)?"RECEIVED":"CRAFTED",296,yy+4,MODAL_SUBTLE);} if(!any) modalText(g,"No verified crafts or job outputs yet.",34,161,MODAL_AMBER); modalText(g,"Unassigned machine output cannot be verified for this job.",34,246,MODAL_SUBTLE); modalText(g,"History "+(menu.getJobHistoryPage()+1)+"/"+menu.getJobHistoryPages(),34,280,MODAL_SUBTLE); modalButton(g,124,274,27,"<",menu.getJobHistoryPages()>1); modalButton(g,157,274,27,">",menu.getJobHistoryPages()>1);} modalButton(g,30,291,105,"CLOSE",true); modalButton(g,252,291,123,"CANCEL JOB",left>0);
        }
        // Item tooltip for stage 2 plan rows: the 16 px icon column at x 34..49 spans rows from y
        // 88 to 247, so my=120 gives index (120-88)/16 = 2 and previews item 3, shown only when
        // that row exists.
        int mx=mouseX-leftPos,my=mouseY-topPos;
        if (stage==2&&mx>=34&&mx<50&&my>=88&&my<248){ int index=(my-88)/16; ItemStack tooltip=menu.getPreviewItem(index+1); if(!tooltip.isEmpty()&&index<menu.getPreviewCount()) g.renderTooltip(font,tooltip,mouseX,mouseY); }
    }
    /**
     * Popup actions travel as the same button-click packets as the rest of the screen; without a
     * connected game mode the click is dropped.
     */
    private void sendPopup(int id) { if (minecraft!=null&&minecraft.gameMode!=null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId,id); }
    /**
     * Returns true on every path, including right and middle clicks, so nothing under the modal
     * can receive a click while a popup is open. Coordinates are floored so clicks left of or
     * above the panel stay negative instead of truncating toward zero.
     */
    private boolean clickCraftModal(double mouseX,double mouseY,int button) {
        if (button!=0) return true; int x=(int)Math.floor(mouseX-leftPos),y=(int)Math.floor(mouseY-topPos); int stage=menu.getPopupStage();
        // The close box is checked before any stage branch, so it works in every stage.
        if (inside(x,y,355,19,26,19)) { sendPopup(9003); return true; }
        // Stage 1 maps minus, plus, 1, 64, BACK and NEXT to their ids; BACK shares the close id.
        // In stage 2 the waiver row is clickable only while a waiver is needed, and its hit box is
        // wider than the drawn checkbox. In stage 3 the plan and history toggles change only local
        // state and return at once, and each page arrow sends a history id or a plan id depending
        // on the view.
        if (stage==1) { if(inside(x,y,35,186,39,19)) sendPopup(9006); else if(inside(x,y,78,186,39,19)) sendPopup(9007); else if(inside(x,y,147,186,60,19)) sendPopup(9008); else if(inside(x,y,212,186,60,19)) sendPopup(9009); else if(inside(x,y,30,287,95,19)) sendPopup(9003); else if(inside(x,y,254,287,122,19)) sendPopup(9001); }
        else if (stage==2) { if(inside(x,y,29,290,76,19)) sendPopup(9002); else if(inside(x,y,113,290,82,19)) sendPopup(9011); else if(inside(x,y,239,290,136,19)) sendPopup(9004); else if(inside(x,y,34,267,330,17)&&menu.needsPreviewWaiver()) sendPopup(9005); else if(inside(x,y,261,249,26,19)) sendPopup(9015); else if(inside(x,y,292,249,26,19)) sendPopup(9016); }
        else if (stage==3) { if(inside(x,y,30,113,130,19)){jobShowReceipts=false;return true;} if(inside(x,y,166,113,160,19)){jobShowReceipts=true;return true;} if(inside(x,y,30,291,105,19)) sendPopup(9003); else if(inside(x,y,252,291,123,19)&&menu.getAutoRemaining()>0) sendPopup(9014); else if(inside(x,y,124,274,27,19)) sendPopup(jobShowReceipts?9012:9015); else if(inside(x,y,157,274,27,19)) sendPopup(jobShowReceipts?9013:9016); }
        // Any click that hits no button still ends here as handled.
        return true;
    }
    /**
     * Each frame, a pending scroll request is cleared once the menu reports the requested first
     * row, which lets grid clicks and wheel steps through again.
     */
    @Override protected void renderBg(GuiGraphics graphics,float partialTick,int mouseX,int mouseY) { if(pendingRow==menu.getFirstRow())pendingRow=-1; drawFrame(graphics);
        // The left 226x150 panel frames whichever tab content follows.
        drawRaisedPanel(graphics,7,27,226,150);
        if(!menu.isJobsTab()&&!menu.isFluidTab()) drawRaisedPanel(graphics,SEARCH_X,SEARCH_Y,SEARCH_W,SEARCH_H);
        // The storage tab is highlighted whenever neither catalog, fluid nor jobs is active.
        drawButton(graphics,TAB_STORAGE_X,TAB_Y,TAB_STORAGE_W,14,(!menu.isCatalogTab()&&!menu.isJobsTab()&&!menu.isFluidTab())?0xFF245565:0xFF30434C);
        drawButton(graphics,TAB_CRAFT_X,TAB_Y,TAB_CRAFT_W,14,menu.isCatalogTab()?0xFF245565:0xFF30434C);
        drawButton(graphics,TAB_FLUID_X,TAB_Y,TAB_FLUID_W,14,menu.isFluidTab()?0xFF245565:0xFF30434C);
        drawButton(graphics,TAB_JOBS_X,TAB_Y,TAB_JOBS_W,14,menu.isJobsTab()?0xFF245565:0xFF30434C);
        // The jobs layout repeats the shared lower panels and inventory well itself because this
        // branch returns before the common drawing at the end.
        if(menu.isJobsTab()){ drawRaisedPanel(graphics,7,194,226,34); drawInventoryWell(graphics,32,235,176,92,39,244,302); drawRaisedPanel(graphics,239,27,162,111); drawRaisedPanel(graphics,239,144,162,77); drawRaisedPanel(graphics,239,227,162,100); sectionRule(graphics,246,42,148); sectionRule(graphics,246,159,148); sectionRule(graphics,246,242,148);
          // Menu slots 155..162 are drawn as slot wells at their own positions instead of a fixed
          // grid.
          for(int i=0;i<8;i++){ Slot cartridge=menu.slots.get(155+i); drawSlot(graphics,cartridge.x,cartridge.y); } drawButton(graphics,JOB_OLDER_X,JOB_PAGE_Y,19,13,0xFF30434C); drawButton(graphics,JOB_NEWER_X,JOB_PAGE_Y,19,13,0xFF30434C);
          // The cancel button background is drawn only while work remains, matching the click and
          // label checks.
          if(menu.getAutoRemaining()>0) drawButton(graphics,CANCEL_X,CANCEL_Y,75,18,0xFF30434C);
          // Progress bar: share of the requested total already received.
          int total=menu.getAutoInitial(); if(total>0){ graphics.fill(leftPos+249,topPos+177,leftPos+391,topPos+184,0xFF10171B); int filled=140*Math.max(0,total-menu.getAutoRemaining())/total; graphics.fill(leftPos+250,topPos+178,leftPos+250+filled,topPos+183,0xFF245565); }
            // Ends the jobs tab background before the storage grid is drawn.
            return; }
        // Each of the 18 tiles sits at FLUID_GRID + (col*34, row*29), e.g. i=7 gives col 1, row 1
        // at (52, 77), with its 16x16 fluid icon offset by (8,3); the tab returns before the
        // storage grid is drawn.
        if(menu.isFluidTab()){ drawRaisedPanel(graphics,7,194,226,34); drawInventoryWell(graphics,32,235,176,92,39,244,302); drawRaisedPanel(graphics,239,27,162,194); drawRaisedPanel(graphics,239,227,162,100); sectionRule(graphics,246,42,148); sectionRule(graphics,246,242,148); for(int i=0;i<18;i++){ int col=i%FLUID_COLS,row=i/FLUID_COLS,x=FLUID_GRID_X+col*(FLUID_CELL_W+2),y=FLUID_GRID_Y+row*(FLUID_CELL_H+2); drawRaisedPanel(graphics,x,y,FLUID_CELL_W,FLUID_CELL_H); FluidStack fluid=menu.getSharedFluid(i); if(!fluid.isEmpty()) renderFluidIcon(graphics,fluid,x+8,y+3,16,16); } drawButton(graphics,FLUID_PREV_X,FLUID_PAGE_Y,32,18,0xFF30434C); drawButton(graphics,FLUID_NEXT_X,FLUID_PAGE_Y,32,18,0xFF30434C); return; }
        // The 6x9 grid at an 18 px pitch covers 39..200 by 45..152, the same 162x108 area used for
        // catalog hover and click tests.
        for(int row=0;row<6;row++) for(int col=0;col<9;col++) drawSlot(graphics,39+col*18,45+row*18);
        // The catalog is empty when none of menu slots 100..153 holds an item.
        if(menu.isCatalogTab()&&menu.slots.stream().skip(100).limit(54).noneMatch(Slot::hasItem)) centered(graphics,"No matching recipes",121,98,0xFF9FB1BA);
        // The no-match message waits until the search is synced, so it does not flash while the
        // server is still applying edits.
        if(!menu.isCatalogTab()&&!sentSearch.isEmpty()&&searchSynced()&&menu.getSearchMatches()==0) centered(graphics,"No matching items",121,98,0xFF9FB1BA);
        // Storage scrollbar: dark track with a thumb sized by the number of rows.
        if(!menu.isCatalogTab()){ graphics.fill(leftPos+SCROLLBAR_X,topPos+SCROLLBAR_Y,leftPos+SCROLLBAR_X+SCROLLBAR_W,topPos+SCROLLBAR_Y+SCROLLBAR_H,0xFF10171B); int thumbY=thumbY(); graphics.fill(leftPos+SCROLLBAR_X+1,topPos+thumbY,leftPos+SCROLLBAR_X+SCROLLBAR_W-1,topPos+thumbY+thumbHeight(),menu.getMaxFirstRow()==0?0xFF657078:0xFF245565); }
        // Catalog mode replaces the storage controls with page arrows and a category filter
        // button.
        if(menu.isCatalogTab()) {
            drawButton(graphics,CATALOG_PREV_X,157,32,18,0xFF30434C); drawButton(graphics,CATALOG_NEXT_X,157,32,18,0xFF30434C); drawButton(graphics,CATALOG_CAT_X,157,105,18,0xFF30434C);
        } else {
            // The storage tab gets deposit, sort-mode and sort-direction buttons.
            drawButton(graphics,DEPOSIT_X,CONTROL_Y,49,18,0xFF245565); drawButton(graphics,SORT_X,CONTROL_Y,SORT_W,18,0xFF30434C); drawButton(graphics,DIRECTION_X,CONTROL_Y,DIRECTION_W,18,0xFF30434C);
        }
        // For the keep row, hover colouring takes priority over the green "enabled" colour of the
        // KEEP toggle; the value sits in a plain panel between the minus and plus buttons.
        int localX=mouseX-leftPos,localY=mouseY-topPos; if(!menu.isCatalogTab()) { drawButton(graphics,KEEP_X,KEEP_Y,KEEP_W,KEEP_H,inside(localX,localY,KEEP_X,KEEP_Y,KEEP_W,KEEP_H)?0xFF245565:(menu.isKeepEnabled()?0xFF285E3A:0xFF30434C)); drawButton(graphics,MINUS_TEN_X,KEEP_Y,23,KEEP_H,inside(localX,localY,MINUS_TEN_X,KEEP_Y,23,KEEP_H)?0xFF245565:0xFF30434C); drawButton(graphics,MINUS_ONE_X,KEEP_Y,15,KEEP_H,inside(localX,localY,MINUS_ONE_X,KEEP_Y,15,KEEP_H)?0xFF245565:0xFF30434C); drawRaisedPanel(graphics,KEEP_VALUE_X,KEEP_Y,30,KEEP_H); drawButton(graphics,PLUS_ONE_X,KEEP_Y,17,KEEP_H,inside(localX,localY,PLUS_ONE_X,KEEP_Y,17,KEEP_H)?0xFF245565:0xFF30434C); drawButton(graphics,PLUS_TEN_X,KEEP_Y,31,KEEP_H,inside(localX,localY,PLUS_TEN_X,KEEP_Y,31,KEEP_H)?0xFF245565:0xFF30434C); }
        drawRaisedPanel(graphics,7,194,226,34); drawInventoryWell(graphics,32,235,176,92,39,244,302);
        // With crafting enabled, the 3x3 grid at 18 px pitch, the result and card upgrade wells
        // and the pattern button are drawn; the button only appears on the storage tab or for
        // catalog source 4, matching the click checks. Without crafting only the card well is
        // drawn.
        drawRaisedPanel(graphics,239,27,162,111); drawRaisedPanel(graphics,239,144,162,77); drawRaisedPanel(graphics,239,227,162,100); sectionRule(graphics,246,42,148); sectionRule(graphics,246,159,148); sectionRule(graphics,246,242,148); if(menu.isCraftingEnabled()) { for(int i=0;i<9;i++) { int xx=CRAFT_GRID_X+(i%3)*18,yy=CRAFT_GRID_Y+(i/3)*18; drawSlot(graphics,xx,yy); } drawUpgradeSlot(graphics,345,64); drawUpgradeSlot(graphics,UNIVERSAL_CARD_X,UNIVERSAL_CARD_Y); if(!menu.isCatalogTab()||menu.getCatalogSource()==4) drawButton(graphics,PATTERN_ACTION_X,PATTERN_ACTION_Y,PATTERN_ACTION_W,PATTERN_ACTION_H,0xFF30434C);} else drawUpgradeSlot(graphics,UNIVERSAL_CARD_X,UNIVERSAL_CARD_Y); }
    /**
     * A 1 px divider line in a fixed colour.
     */
    private void sectionRule(GuiGraphics graphics,int x,int y,int width){graphics.fill(leftPos+x,topPos+y,leftPos+x+width,topPos+y+1,0xFF26343B);}
    /**
     * Tab titles are always drawn; the jobs and fluid tabs then draw their own labels and return.
     */
    @Override protected void renderHabitatLabels(GuiGraphics graphics,int mouseX,int mouseY) { centered(graphics,"STORE",TAB_STORAGE_X+18,TAB_Y+3,0xFFE6EEF2); centered(graphics,"CRAFT",TAB_CRAFT_X+19,TAB_Y+3,0xFFE6EEF2); centered(graphics,"FLUID",TAB_FLUID_X+20,TAB_Y+3,0xFFE6EEF2); centered(graphics,"JOBS",TAB_JOBS_X+18,TAB_Y+3,0xFFE6EEF2); if(menu.isJobsTab()) { renderJobLabels(graphics); return; } if(menu.isFluidTab()) { renderFluidTabLabels(graphics); return; }
        // The category index is clamped into 0..3 before indexing the filter names, and the page
        // is shown one-based. Storage-tab labels cover sort mode, direction, deposit, the keep
        // controls and compact slot usage.
        if(menu.isCatalogTab()){ centered(graphics,"<",CATALOG_PREV_X+16,162,0xFFE6EEF2); centered(graphics,">",CATALOG_NEXT_X+16,162,0xFFE6EEF2); String[] filters={"ALL","SAVED","MACHINES","INTERFACES"}; centered(graphics,filters[Math.max(0,Math.min(3,menu.getCatalogCategory()))],CATALOG_CAT_X+52,162,0xFFE6EEF2); graphics.drawString(font,"Page " +(menu.getCatalogPage()+1)+"/"+menu.getCatalogPages(),39,181,0xFF9FB1BA,false); } else { centered(graphics,"SORT:"+menu.getSortLabel(),SORT_X+42,162,0xFFE6EEF2); centered(graphics,menu.isSortDescending()?"DESC":"ASC",DIRECTION_X+20,162,0xFFE6EEF2); centered(graphics,"DEPOSIT",DEPOSIT_X+24,162,0xFFE6EEF2); } if(!menu.isCatalogTab()){ centered(graphics,"KEEP:"+(menu.isKeepEnabled()?"ON":"OFF"),65,180,0xFFE6EEF2); centered(graphics,"-10",109,180,0xFFE6EEF2); centered(graphics,"-",130,180,0xFFE6EEF2); centered(graphics,Integer.toString(menu.getSelectedKeepCount()),155,180,0xFFE6EEF2); centered(graphics,"+",181,180,0xFFE6EEF2); centered(graphics,"+10",207,180,0xFFE6EEF2); } if(!menu.isCatalogTab()) graphics.drawString(font,"STORAGE "+compactNumber(menu.getUsedSlots())+"/"+compactNumber(menu.getTotalSlots())+" SLOTS",TAB_STORAGE_X,196,0xFF9FB1BA,false);
        // Without the crafting upgrade the crafting panel shows an install hint instead of the
        // result and pattern labels; on the catalog tab the pattern line reads as a remove button
        // only for source 4.
        graphics.drawString(font,playerInventoryTitle,inventoryLabelX,inventoryLabelY,0xFF9FB1BA,false); graphics.drawString(font,"CRAFTING",AUTO_ONE_X,TAB_Y+4,0xFFE6EEF2,false); centered(graphics,"NET",UNIVERSAL_CARD_X+9,UNIVERSAL_CARD_Y-15,0xFF9FB1BA); if(!menu.isCraftingEnabled()){ graphics.drawString(font,"Install the Logistics",AUTO_ONE_X,CRAFT_GRID_Y+12,0xFF9FB1BA,false); graphics.drawString(font,"Crafting Upgrade",AUTO_ONE_X,CRAFT_GRID_Y+24,0xFF9FB1BA,false); graphics.drawString(font,"to use this terminal.",AUTO_ONE_X,CRAFT_GRID_Y+36,0xFF9FB1BA,false); } else { graphics.drawString(font,"RESULT",330,49,0xFFE6EEF2,false); if(menu.isCatalogTab()) { if(menu.getCatalogSource()==4) centered(graphics,"REMOVE SAVED PATTERN",PATTERN_ACTION_X+PATTERN_ACTION_W/2,PATTERN_ACTION_Y+5,0xFFE6EEF2); else graphics.drawString(font,"Use STORE to save crafting patterns",PATTERN_ACTION_X,PATTERN_ACTION_Y+5,0xFF9FB1BA,false); } else centered(graphics,"SAVE CRAFTING PATTERN",PATTERN_ACTION_X+PATTERN_ACTION_W/2,PATTERN_ACTION_Y+5,0xFFE6EEF2); }
        // The catalog tab adds the selected recipe, its source and the remaining job count, then
        // returns; the source code is clamped into the label array's range so an unexpected value
        // cannot throw.
        graphics.drawString(font,"AUTOCRAFTING",AUTO_ONE_X,AUTO_Y-19,0xFFE6EEF2,false); graphics.drawString(font,"Choose an item in CRAFT.",AUTO_ONE_X,AUTO_Y+1,0xFF9FB1BA,false); graphics.drawString(font,"Set quantity in the popup.",AUTO_ONE_X,AUTO_Y+15,0xFF9FB1BA,false); graphics.drawString(font,"Review the full recipe plan.",AUTO_ONE_X,AUTO_Y+29,0xFF9FB1BA,false); graphics.drawString(font,"Use JOBS to track progress.",AUTO_ONE_X,AUTO_Y+43,0xFF9FB1BA,false); if(menu.isCatalogTab()){ graphics.drawString(font,"SELECTED RECIPE",AUTO_ONE_X,232,0xFFE6EEF2,false); ItemStack choice=menu.getCatalogSelection(); graphics.drawString(font,choice.isEmpty()?"Click an item to select":font.plainSubstrByWidth(choice.getHoverName().getString(),89),AUTO_ONE_X,250,0xFFE6EEF2,false); String[] sources={"","3x3 crafting","Workshop machine","Processing interface"}; int source=Math.max(0,Math.min(3,menu.getCatalogSource())); graphics.drawString(font,"Source: "+sources[source],AUTO_ONE_X,273,0xFF9FB1BA,false); graphics.drawString(font,"Queue uses shared stock",AUTO_ONE_X,289,0xFF9FB1BA,false); graphics.drawString(font,"Job left: "+menu.getAutoRemaining(),AUTO_ONE_X,305,0xFF9FB1BA,false); return;} }
    /**
     * Amounts are centred under each tile, fitted to 29 px at y+18; the right panel summarises
     * fluid type and tank counts plus water and lava totals, and an empty message appears when no
     * fluid types are assigned.
     */
    private void renderFluidTabLabels(GuiGraphics graphics) { int total=menu.getSharedFluidTypeCount(); centered(graphics,"<",FLUID_PREV_X+16,FLUID_PAGE_Y+5,0xFFE6EEF2); centered(graphics,">",FLUID_NEXT_X+16,FLUID_PAGE_Y+5,0xFFE6EEF2); graphics.drawString(font,"Page "+(menu.getFluidPage()+1)+"/"+menu.getFluidPages(),113,FLUID_PAGE_Y+5,0xFF9FB1BA,false); for(int i=0;i<18;i++){ FluidStack fluid=menu.getSharedFluid(i); if(fluid.isEmpty()) continue; int col=i%FLUID_COLS,row=i/FLUID_COLS,x=FLUID_GRID_X+col*(FLUID_CELL_W+2),y=FLUID_GRID_Y+row*(FLUID_CELL_H+2); String amount=compactNumber(menu.getSharedFluidAmount(i)); centeredFitted(graphics,amount,x+FLUID_CELL_W/2,y+18,29,0xFFE6EEF2); } if(total==0) centered(graphics,"No assigned fluid tanks",120,101,0xFF9FB1BA); graphics.drawString(font,"FLUID STORAGE",AUTO_ONE_X,TAB_Y+4,0xFFE6EEF2,false); graphics.drawString(font,"Assigned fluids: "+total,AUTO_ONE_X,53,0xFF9FB1BA,false); graphics.drawString(font,"Connected tanks: "+menu.getFluidTankCount(),AUTO_ONE_X,67,0xFF9FB1BA,false); graphics.drawString(font,"Water: "+compactNumber(menu.getFluidWater())+"/"+compactNumber(menu.getFluidWaterCapacity())+" mB",AUTO_ONE_X,91,0xFF3DADEB,false); graphics.drawString(font,"Lava: "+compactNumber(menu.getFluidLava())+"/"+compactNumber(menu.getFluidLavaCapacity())+" mB",AUTO_ONE_X,105,0xFFE3A63A,false); graphics.drawString(font,"Each icon is one fluid type.",AUTO_ONE_X,133,0xFF9FB1BA,false); graphics.drawString(font,"Same fluids are combined.",AUTO_ONE_X,147,0xFF9FB1BA,false); graphics.drawString(font,"Hover for exact capacity.",AUTO_ONE_X,161,0xFF9FB1BA,false); graphics.drawString(font,"CRAFTING ACCESS",AUTO_ONE_X,232,0xFFE6EEF2,false); graphics.drawString(font,"Recipes may draw matching",AUTO_ONE_X,252,0xFF9FB1BA,false); graphics.drawString(font,"bucket/container fluids",AUTO_ONE_X,266,0xFF9FB1BA,false); graphics.drawString(font,"directly from these tanks.",AUTO_ONE_X,280,0xFF9FB1BA,false); graphics.drawString(font,playerInventoryTitle,inventoryLabelX,inventoryLabelY,0xFF9FB1BA,false); }
    /**
     * Returns the tile index under a panel-relative point, or -1 off the fluid tab or in the 2 px
     * gaps between cells.
     */
    private int fluidTileAt(int x,int y){ if(!menu.isFluidTab())return -1; for(int i=0;i<18;i++){ int col=i%FLUID_COLS,row=i/FLUID_COLS,cx=FLUID_GRID_X+col*(FLUID_CELL_W+2),cy=FLUID_GRID_Y+row*(FLUID_CELL_H+2); if(inside(x,y,cx,cy,FLUID_CELL_W,FLUID_CELL_H)) return i; } return -1; }
    /**
     * Draws the fluid's still texture tinted with its client tint, read as ARGB; an alpha of 0 is
     * treated as fully opaque, so a tint of 0x003F76E4 draws at alpha 255. The colour is reset
     * afterwards so later blits are not tinted.
     */
    private void renderFluidIcon(GuiGraphics graphics,FluidStack fluid,int x,int y,int width,int height){ if(fluid==null||fluid.isEmpty())return; IClientFluidTypeExtensions client=IClientFluidTypeExtensions.of(fluid.getFluid()); ResourceLocation texture=client.getStillTexture(fluid); if(texture==null)return; TextureAtlasSprite sprite=FluidSpriteCache.getSprite(texture); int tint=client.getTintColor(fluid); int a=(tint>>>24)&0xFF; if(a==0)a=255; graphics.setColor(((tint>>>16)&0xFF)/255f,((tint>>>8)&0xFF)/255f,(tint&0xFF)/255f,a/255f); graphics.blit(leftPos+x,topPos+y,0,width,height,sprite); graphics.setColor(1,1,1,1); }
    /**
     * Maps a job diagnostic code to a short status; 14 and any unlisted code fall to the default
     * text.
     */
    private static String jobDiagnosticLabel(int code) { return switch(code){case 0->"Idle";case 1->"Planning / crafting";case 2->"Processing batch underway";case 3->"Machine inputs / slot unavailable";case 4->"Missing ingredients / crafting path";case 5->"Output storage full";case 6->"Resource reserve blocks crafting";case 7->"Processing interface needs FE";case 8->"Processing channel not paired";case 9->"Processing machine not connected";case 10->"Habitat logistics disconnected";case 11->"Crafting recipe changed / unavailable";case 12->"Saved job needs requeuing";case 13->"Waiting for Workshop ingredients";case 15->"Storage space or reserve blocked";case 16->"Assigned machine chunk unloaded";case 17->"Assigned machine removed or replaced";default->"Job paused: inspect setup";};}
    /**
     * Longer advice shown under the status and in the jobs-tab tooltip; codes 0, 1 and unlisted
     * ones get the default line.
     */
    private static String jobDiagnosticHelp(int code) { return switch(code){case 2->"Machine has an assigned batch; check its power, water, inputs and output space.";case 3->"Check ingredient stock and whether the assigned processor is already busy.";case 4->"Provide the current-step ingredient or save a valid crafting recipe for it.";case 5->"Make room in shared storage for the requested output before crafting resumes.";case 6->"Check protected item reserves, available water and shared output space.";case 7->"Supply FE to the processing interface and ensure its chunk is loaded.";case 8->"Match input/output channel numbers; load and power exactly one Output interface.";case 9->"Install or connect a compatible Workshop machine/interface within this habitat.";case 10->"Reconnect the habitat logistics module; keep its controller chunk loaded.";case 11->"Restore the original datapack recipe, or cancel and queue the job again.";case 12->"Cancel and requeue this old/invalid job; already made items remain in storage.";case 13->"Check Workshop input stock and any intermediate machine processing steps.";case 14->"Inspect the Workshop and ingredients; this status may need further diagnosis.";case 15->"Free output space and check protected items, available water and shared storage.";case 16->"Load the ORIGINAL assigned machine's chunk; its saved batch and ticket can resume automatically.";case 17->"Check collected machine inputs/outputs. Cancel and requeue the job; the mod cannot safely recreate items already fed to a removed machine.";default->"Job is ready; hover again if crafting stops for a specific reason.";};}
    /**
     * Fills the jobs tab: requested target, current step, diagnostic, the next three steps,
     * progress and a page of completed steps.
     */
    private void renderJobLabels(GuiGraphics graphics) {
        int left=TAB_STORAGE_X,center=AUTO_ONE_X,remaining=menu.getAutoRemaining();
        graphics.drawString(font,"ACTIVE AUTOCRAFT",left,48,0xFFE6EEF2,false);
        graphics.drawString(font,"REQUESTED",left+49,70,0xFF9FB1BA,false);
        String targetName=menu.getJobTarget().isEmpty()?"No active request":menu.getJobTarget().getHoverName().getString();
        graphics.drawString(font,font.plainSubstrByWidth(targetName,157),left+49,82,0xFFE6EEF2,false);
        graphics.drawString(font,"CURRENT STEP",left,106,0xFFE6EEF2,false);
        // With no current step the text depends on the counters: work left means planning, an
        // initial count with nothing left means finished, otherwise waiting.
        String currentName=menu.getJobCurrent().isEmpty()?(remaining>0?"Planning next step":menu.getAutoInitial()>0?"Finished":"Waiting for a request"):menu.getJobCurrent().getHoverName().getString();
        graphics.drawString(font,font.plainSubstrByWidth(currentName,157),left+49,126,0xFFE6EEF2,false);
        int diagnostic=menu.getAutoDiagnostic();
        // A finished job shows "Completed"; an active job with diagnostic 4 or higher, except 13,
        // is drawn in amber.
        graphics.drawString(font,font.plainSubstrByWidth(remaining==0&&menu.getAutoInitial()>0?"Completed":jobDiagnosticLabel(diagnostic),215),left,152,diagnostic>=4&&diagnostic!=13&&remaining>0?0xFFE3A63A:0xFF9FB1BA,false);
        if(remaining>0) { String help=jobDiagnosticHelp(diagnostic); graphics.drawString(font,font.plainSubstrByWidth(help,215),left,164,0xFF9FB1BA,false); }
        graphics.drawString(font,"UP NEXT",center,33,0xFFE6EEF2,false);
        // Up to three upcoming steps, 27 px apart, numbered by slot position, so a gap keeps later
        // numbers unchanged.
        boolean any=false; for(int i=0;i<3;i++){ ItemStack next=menu.getJobNext(i); if(next.isEmpty()) continue; any=true; graphics.drawString(font,(i+1)+". "+font.plainSubstrByWidth(next.getHoverName().getString(),112),center+26,61+i*27,0xFFE6EEF2,false); }
        if(!any) graphics.drawString(font,remaining>0?"Store requested output":"No queued steps",center,75,0xFF9FB1BA,false);
        graphics.drawString(font,"JOB PROGRESS",center,149,0xFFE6EEF2,false);
        // Total is the larger of remaining and initial so done never goes negative, e.g. initial 0
        // with 5 left shows 0 / 5.
        if(remaining>0){ int total=Math.max(remaining,menu.getAutoInitial()); String unit=menu.getAutoSource()==0?"batches":"items"; graphics.drawString(font,(total-remaining)+" / "+total+" "+unit,center,165,0xFFE6EEF2,false);
            centered(graphics,"CANCEL JOB",CANCEL_X+37,199,0xFFE6EEF2); } else graphics.drawString(font,menu.getAutoInitial()>0?"Last job complete":"No active job",center,171,menu.getAutoInitial()>0?0xFFE6EEF2:0xFF9FB1BA,false);
        // Completed steps are drawn two lines each, 23 px apart, with the amount appended and a
        // received or crafted tag.
        graphics.drawString(font,"COMPLETED STEPS",center,232,0xFFE6EEF2,false); centered(graphics,"<",JOB_OLDER_X+9,232,0xFFE6EEF2); centered(graphics,">",JOB_NEWER_X+9,232,0xFFE6EEF2); int visible=0; for(int i=0;i<3;i++){ ItemStack step=menu.getJobCompleted(i); if(step.isEmpty()) continue; visible++; String description=step.getHoverName().getString()+" x"+menu.getJobCompletedAmount(i); graphics.drawString(font,font.plainSubstrByWidth(description,116),center+26,254+i*23,0xFFE6EEF2,false); graphics.drawString(font,menu.isJobCompletedReceived(i)?"Received":"Crafted",center+26,263+i*23,0xFF9FB1BA,false); }
        if(visible==0) graphics.drawString(font,"No completed steps yet",center,263,0xFF9FB1BA,false);
        graphics.drawString(font,"Page "+(menu.getJobHistoryPage()+1)+"/"+menu.getJobHistoryPages(),center,318,0xFF9FB1BA,false);
        graphics.drawString(font,remaining>0?"Only committed steps are marked done":menu.getAutoInitial()>0?"Last job finished - results in storage":"No job recorded",left,204,0xFF9FB1BA,false);
        graphics.drawString(font,"3x3 subcrafts can finish in one tick",left,216,0xFF9FB1BA,false); graphics.drawString(font,playerInventoryTitle,inventoryLabelX,inventoryLabelY,0xFF9FB1BA,false); }
    /**
     * Crafting-grid slots (menu indices 90..98) get a translucent fill and a 1 px border drawn as
     * four fills; missing ingredients show red and take priority over the amber reserved marking.
     */
    @Override protected void renderSlot(GuiGraphics graphics,Slot slot) { super.renderSlot(graphics,slot); int menuSlot=menu.slots.indexOf(slot); if(menu.isCraftingEnabled()&&menuSlot>=90&&menuSlot<99) { int patternSlot=menuSlot-90; boolean missing=menu.isCraftIngredientMissing(patternSlot); boolean reserved=menu.isCraftIngredientProtected(patternSlot); if(!missing&&!reserved) return; int x=slot.x,y=slot.y; int fill=missing?0x66D63D3D:0x66DFA42F; int border=missing?0xFFFF5656:0xFFFFC24B; graphics.fill(x+1,y+1,x+15,y+15,fill); graphics.fill(x,y,x+16,y+1,border); graphics.fill(x,y+15,x+16,y+16,border); graphics.fill(x,y+1,x+1,y+15,border); graphics.fill(x+15,y+1,x+16,y+15,border); } }
    /**
     * Handlers run in priority order, each returning once it claims the click: modal, tabs,
     * per-tab controls, blocked grids, storage controls, crafting grid, slot transfers, then the
     * parent.
     */
    @Override public boolean mouseClicked(double mouseX,double mouseY,int button) {
        if(menu.getPopupStage()!=0) return clickCraftModal(mouseX,mouseY,button);
        // Clicking anywhere outside the search panel drops search focus so later keys go back to
        // normal screen handling.
        int localX=(int)Math.floor(mouseX-leftPos),localY=(int)Math.floor(mouseY-topPos); if(searchBox!=null&&!inside(localX,localY,SEARCH_X,SEARCH_Y,SEARCH_W,SEARCH_H)) searchBox.setFocused(false);
        // Tab switches are left-click only; the ids are 8500 store, 8501 craft, 8503 fluid and
        // 8502 jobs.
        if(minecraft!=null&&minecraft.gameMode!=null&&button==0){ if(inside(localX,localY,TAB_STORAGE_X,TAB_Y,TAB_STORAGE_W,14)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8500);return true;} if(inside(localX,localY,TAB_CRAFT_X,TAB_Y,TAB_CRAFT_W,14)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8501);return true;} if(inside(localX,localY,TAB_FLUID_X,TAB_Y,TAB_FLUID_W,14)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8503);return true;} if(inside(localX,localY,TAB_JOBS_X,TAB_Y,TAB_JOBS_W,14)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8502);return true;} }
        // The fluid tab has no storage slots, so any click in its 394x201 content area is consumed
        // after the page arrows are checked.
        if(menu.isFluidTab()){ if(button==0&&minecraft!=null&&minecraft.gameMode!=null){ if(inside(localX,localY,FLUID_PREV_X,FLUID_PAGE_Y,32,18)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8680); return true;} if(inside(localX,localY,FLUID_NEXT_X,FLUID_PAGE_Y,32,18)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8681); return true;} } if(inside(localX,localY,7,27,394,201)) return true; }
        // Jobs paging sends 8800 for older and 8801 for newer; cancel is sent only while work
        // remains, and both content panels swallow other clicks.
        if(menu.isJobsTab()){ if(button==0&&minecraft!=null&&minecraft.gameMode!=null&&(inside(localX,localY,JOB_OLDER_X,JOB_PAGE_Y,19,13)||inside(localX,localY,JOB_NEWER_X,JOB_PAGE_Y,19,13))){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,inside(localX,localY,JOB_OLDER_X,JOB_PAGE_Y,19,13)?8800:8801);return true;} if(button==0&&menu.getAutoRemaining()>0&&minecraft!=null&&minecraft.gameMode!=null&&inside(localX,localY,CANCEL_X,CANCEL_Y,75,18)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,6302);return true;} if(inside(localX,localY,7,27,226,201)||inside(localX,localY,239,27,162,300)) return true; }
        // A catalog slot click sends 8600 plus its offset into 100..153, e.g. slot 100 sends 8600
        // and slot 153 sends 8653, and any button in the grid is consumed. The 184 px keep strip
        // is swallowed because its controls are hidden on this tab.
        if(menu.isCatalogTab()){ if(button==0&&menu.isCraftingEnabled()&&menu.getCatalogSource()==4&&inside(localX,localY,PATTERN_ACTION_X,PATTERN_ACTION_Y,PATTERN_ACTION_W,PATTERN_ACTION_H)&&minecraft!=null&&minecraft.gameMode!=null){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8701);return true;} if(inside(localX,localY,39,45,162,108)){int slot=hoveredInventorySlot(localX,localY);if(slot>=100&&slot<154&&button==0&&minecraft!=null&&minecraft.gameMode!=null)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8600+slot-100);return true;} if(button==0&&minecraft!=null&&minecraft.gameMode!=null){int action=-1;if(inside(localX,localY,CATALOG_PREV_X,157,32,18))action=8660;else if(inside(localX,localY,CATALOG_NEXT_X,157,32,18))action=8661;else if(inside(localX,localY,CATALOG_CAT_X,157,105,18))action=8662;if(action!=-1){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,action);return true;}} if(inside(localX,localY,KEEP_X,KEEP_Y,184,KEEP_H)) return true; }
        // Save pattern is only offered outside the catalog, matching where the button is drawn.
        if(!menu.isCatalogTab()&&menu.isCraftingEnabled()&&button==0&&inside(localX,localY,PATTERN_ACTION_X,PATTERN_ACTION_Y,PATTERN_ACTION_W,PATTERN_ACTION_H)&&minecraft!=null&&minecraft.gameMode!=null) { minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8700); return true; }
        // While search edits are unacknowledged, clicks on the grid and scrollbar (x 39..217) are
        // swallowed so they cannot act on slot contents from the old filter.
        if(!menu.isCatalogTab()&&!searchSynced()&&inside(localX,localY,39,45,179,108)) return true;
            // Clicks on the search panel go to the parent so the box gains focus; the scrollbar
            // starts a drag. Sort and direction reset pendingRow because reordering changes what
            // each row holds; the keep and deposit buttons send their ids directly.
            if(button==0&&minecraft!=null&&minecraft.gameMode!=null){ int x=(int)Math.floor(mouseX-leftPos),y=(int)Math.floor(mouseY-topPos); if(inside(x,y,SEARCH_X,SEARCH_Y,SEARCH_W,SEARCH_H)) return super.mouseClicked(mouseX,mouseY,button); if(!menu.isCatalogTab()&&inside(x,y,SCROLLBAR_X,SCROLLBAR_Y,SCROLLBAR_W,SCROLLBAR_H)){draggingScrollbar=true;scrollToPointer(y);return true;} if(inside(x,y,SORT_X,CONTROL_Y,SORT_W,18)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2050); pendingRow=-1; return true;} if(inside(x,y,DIRECTION_X,CONTROL_Y,DIRECTION_W,18)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2051); pendingRow=-1; return true;} if(inside(x,y,KEEP_X,KEEP_Y,KEEP_W,KEEP_H)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2020); return true;} if(inside(x,y,MINUS_TEN_X,KEEP_Y,23,KEEP_H)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2021); return true;} if(inside(x,y,MINUS_ONE_X,KEEP_Y,15,KEEP_H)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2022); return true;} if(inside(x,y,PLUS_ONE_X,KEEP_Y,17,KEEP_H)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2023); return true;} if(inside(x,y,PLUS_TEN_X,KEEP_Y,31,KEEP_H)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2024); return true;} if(inside(x,y,DEPOSIT_X,CONTROL_Y,49,18)){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2010); return true;} }
        // In the crafting grid, right-click sends 5000 plus the cell index, left-click with a
        // carried item falls through to the parent slot handling, and other clicks on a cell are
        // consumed.
        if(menu.isCraftingEnabled()&&minecraft!=null&&minecraft.gameMode!=null) { int x=(int)Math.floor(mouseX-leftPos),y=(int)Math.floor(mouseY-topPos); for(int i=0;i<9;i++) if(inside(x,y,CRAFT_GRID_X+(i%3)*18,CRAFT_GRID_Y+(i/3)*18,16,16)) { if(button==1) minecraft.gameMode.handleInventoryButtonClick(menu.containerId,5000+i); else if(button==0&&!menu.getCarried().isEmpty()) return super.mouseClicked(mouseX,mouseY,button); return true; } }
        // Left-clicking a storage slot (0..53) while carrying an item sends 8300, only once search
        // and scroll are settled. Shift-right-click with an empty cursor sends 8400 plus the index
        // for storage or player slots (54..89); player slots skip the settle check since filtering
        // does not move them.
        if(minecraft!=null&&minecraft.gameMode!=null){ int hovered=hoveredInventorySlot(localX,localY); if(hovered>=0&&hovered<54&&(pendingRow<0||menu.getFirstRow()==pendingRow)&&searchSynced()&&!menu.getCarried().isEmpty()&&button==0){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8300);return true;} if(menu.isCraftingEnabled()&&button==1&&Screen.hasShiftDown()&&menu.getCarried().isEmpty()&&hovered>=0&&hovered<90&&(hovered>=54||searchSynced()&&(pendingRow<0||menu.getFirstRow()==pendingRow))&&menu.slots.get(hovered).hasItem()){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,8400+hovered);return true;} }
        // Right-click on the keep toggle sends its own id, 2025, instead of the left-click toggle.
        if(button==1&&minecraft!=null&&minecraft.gameMode!=null&&inside((int)Math.floor(mouseX-leftPos),(int)Math.floor(mouseY-topPos),KEEP_X,KEEP_Y,KEEP_W,KEEP_H)) { minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2025); return true; }
        // Grid clicks are held back while a scroll request is pending, so they do not land on rows
        // from before the scroll.
        if(pendingRow>=0&&menu.getFirstRow()!=pendingRow&&inside((int)Math.floor(mouseX-leftPos),(int)Math.floor(mouseY-topPos),39,45,162,108)) return true;
        return super.mouseClicked(mouseX,mouseY,button);
    }
    /**
     * The visible fraction of the 108 px track: 648 is 6 rows times 108, so 24 total rows gives 27
     * px, limited to between 12 px and the whole track.
     */
    private int thumbHeight() { return Math.min(SCROLLBAR_H, Math.max(12, 648 / menu.getTotalRows())); }
    /**
     * Maps the first row onto the free track. With a 27 px thumb, row 9 of 18 gives 45 + 81*9/18 =
     * 85.
     */
    private int thumbY() { return menu.getMaxFirstRow()<=0 ? SCROLLBAR_Y : SCROLLBAR_Y + (SCROLLBAR_H-thumbHeight()) * menu.getFirstRow() / menu.getMaxFirstRow(); }
    /**
     * Clamps the row to 0..max and sends 2100+row only when it differs from both the current and
     * the pending row, so repeated drag events for the same row send one packet.
     */
    private void requestRow(int row) {
        if(minecraft==null||minecraft.gameMode==null) return;
        int clamped=Math.max(0,Math.min(menu.getMaxFirstRow(),row));
        if(clamped!=menu.getFirstRow()&&clamped!=pendingRow) {
            pendingRow=clamped;
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId,2100+clamped);
        }
    }
    /**
     * Centres the thumb on the pointer: with a 27 px thumb the travel is 81, and with max 18 and
     * pointer y 100, click = 100-45-13 = 42, giving round(42*18/81) = 9.
     */
    private void scrollToPointer(int relativeY) {
        int max=menu.getMaxFirstRow(); if(max<=0) return;
        int travel=SCROLLBAR_H-thumbHeight(); int click=Math.max(0,Math.min(travel,relativeY-SCROLLBAR_Y-thumbHeight()/2));
        requestRow((int)Math.round((double)click*max/Math.max(1,travel)));
    }
    /**
     * A popup swallows the wheel; on the jobs tab wheel events above y 230 are consumed without
     * action.
     */
    @Override public boolean mouseScrolled(double mouseX,double mouseY,double scrollX,double scrollY) { if(menu.getPopupStage()!=0) return true; int x=(int)Math.floor(mouseX-leftPos),y=(int)Math.floor(mouseY-topPos); if(menu.isJobsTab()&&y<230) return true;
        // On the fluid tab, wheel up sends previous page and wheel down sends next page.
        if(menu.isFluidTab()&&inside(x,y,7,27,226,160)){ if(scrollY!=0&&minecraft!=null&&minecraft.gameMode!=null)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,scrollY>0?8680:8681); return true; }
        // While search edits are unacknowledged, wheel events over the grid area are consumed so
        // no scroll is requested against stale rows.
        if(!searchSynced()&&inside(x,y,32,40,190,114)) return true;
        // Shift-wheel over an occupied slot accumulates delta per slot and direction, e.g.
        // trackpad steps of 0.4 make 1.2 after three events, sending one 3000+slot click and
        // keeping 0.2. At most 8 clicks go out per event, storage slots wait for a pending scroll,
        // and any other wheel event resets the accumulator.
        if(!menu.isCatalogTab()&&scrollY!=0&&Screen.hasShiftDown()&&menu.getCarried().isEmpty()&&minecraft!=null&&minecraft.gameMode!=null){ int hovered=hoveredInventorySlot(x,y); if(hovered>=0){ if(hovered<54&&pendingRow>=0&&menu.getFirstRow()!=pendingRow) return true; Slot slot=menu.slots.get(hovered); if(slot.hasItem()){ if(shiftWheelSlot!=hovered||Math.signum(shiftWheelRemainder)!=Math.signum(scrollY)){shiftWheelSlot=hovered;shiftWheelRemainder=0;} shiftWheelRemainder+=scrollY; int steps=Math.min(8,(int)Math.floor(Math.abs(shiftWheelRemainder))); if(steps>0){shiftWheelRemainder-=Math.copySign(steps,shiftWheelRemainder); for(int i=0;i<steps;i++)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,3000+hovered);} return true; } } } shiftWheelSlot=-1; shiftWheelRemainder=0;
        // On the catalog grid, wheel up sends 8660 and wheel down 8661, the same ids as the page
        // arrows.
        if(menu.isCatalogTab()&&inside(x,y,32,40,190,114)){ if(scrollY!=0&&minecraft!=null&&minecraft.gameMode!=null){ minecraft.gameMode.handleInventoryButtonClick(menu.containerId,scrollY>0?8660:8661); } return true; }
        // Each nonzero wheel event moves at least one row and counts from the pending row when one
        // exists, so fast notches stack: pending 4 plus one notch down requests 5 before the menu
        // has caught up.
        if(inside(x,y,32,40,190,114)&&menu.getMaxFirstRow()>0&&scrollY!=0){ int steps=Math.max(1,(int)Math.round(Math.abs(scrollY))); int from=pendingRow>=0?pendingRow:menu.getFirstRow(); requestRow(from+(scrollY>0?-steps:steps)); return true; } return super.mouseScrolled(mouseX,mouseY,scrollX,scrollY); }
    /**
     * Returns the menu index of the first active slot whose 16x16 box contains the point, or -1;
     * indices follow menu.slots, so the ranges used above (0..53, 54..89, 90..98, 100..153) depend
     * on the menu's slot order.
     */
    private int hoveredInventorySlot(int mouseX,int mouseY) { for(int i=0;i<menu.slots.size();i++){ Slot slot=menu.slots.get(i); if(slot.isActive()&&inside(mouseX,mouseY,slot.x,slot.y,16,16)) return i; } return -1; }
    /**
     * With a popup, Escape (key 256) sends the popup close id instead of closing the screen, and
     * all other keys are swallowed; a focused search box takes every key except Escape, so typing
     * the inventory key does not close the screen.
     */
    @Override public boolean keyPressed(int keyCode,int scanCode,int modifiers) { if(menu.getPopupStage()!=0){ if(keyCode==256) sendPopup(9003); return true; } if(searchBox!=null&&searchBox.isFocused()){ if(keyCode==256) return super.keyPressed(keyCode,scanCode,modifiers); return searchBox.keyPressed(keyCode,scanCode,modifiers); } return super.keyPressed(keyCode,scanCode,modifiers); }
    /**
     * Typed characters go only to a focused search box, and a popup swallows them.
     */
    @Override public boolean charTyped(char codePoint,int modifiers) { if(menu.getPopupStage()!=0) return true; if(searchBox!=null&&searchBox.isFocused()) return searchBox.charTyped(codePoint,modifiers); return super.charTyped(codePoint,modifiers); }
    /**
     * Dragging while the scrollbar is held maps the pointer to a row on every move.
     */
    @Override public boolean mouseDragged(double mouseX,double mouseY,int button,double dragX,double dragY) { if(menu.getPopupStage()!=0) return true; if(button==0&&draggingScrollbar){scrollToPointer((int)Math.floor(mouseY-topPos));return true;} return super.mouseDragged(mouseX,mouseY,button,dragX,dragY); }
    /**
     * Releasing the left button ends a scrollbar drag without passing the release to the parent.
     */
    @Override public boolean mouseReleased(double mouseX,double mouseY,int button) { if(menu.getPopupStage()!=0) return true; if(button==0&&draggingScrollbar){draggingScrollbar=false; return true;} return super.mouseReleased(mouseX,mouseY,button); }
}
