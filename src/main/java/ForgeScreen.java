import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Renderable through reset, update and paint. reset must run first, because the other
 * two read canvas, player and panelRenderer, and only reset assigns them.
 */
public final class ForgeScreen implements IndexTable, Renderable {
   /**
    * Packed type*1000+level ids of the shop list built by loadShopItems. Shop cursor positions
    * index it directly, so itemCount must stay equal to its length.
    */
   private static short[] itemIds;
   /**
    * Per-unit price shown by drawQuantityDialog, which multiplies it by the count. State 10 sets
    * it from scaleByDifficulty and state 9 sets it from getItemTier.
    */
   private static int unitPrice;
   /**
    * True while focus is inside a tab or panel rather than on the tab strip. update only steps the
    * tab strip while it is false, and going up from a grid's top row or pressing back clears it.
    */
   private static boolean inSubPanel = false;
   /**
    * Shared mode code read by every handler and by paint. 0 is idle, and other values open a
    * specific step: 9 is the sell count, 10 the buy count, 15 the bag option popup, 26 to 29
    * enhance and inlay, 36 and 35 the general dialogs costing 100 morale and 1000 gold, and 39 the
    * tome confirm. Paint case 1 sets it back to 0 after a dialog step unless awaitingResult is
    * set.
    */
   public static int state = 0;
   /**
    * State 26 copies these four names and appends each stone's success rate. The chosen row then
    * indexes upgradeItemIds and successRates.
    */
   private static String[] enhanceStoneNames = {
      "\u8d85\u7ea7\u5f3a\u5316\u77f3", "\u5927\u5f3a\u5316\u77f3", "\u4e2d\u5f3a\u5316\u77f3", "\u5c0f\u5f3a\u5316\u77f3"
   };
   /**
    * Six rows offered by state 29 as the inlay stone list (dialog id 2). The chosen row indexes
    * installStoneIds, which has the same six entries in the same order.
    */
   private static String[] stoneDesc = {
      "\u9f99\u9cde:\u589e\u52a0\u95ea\u907f\u738715%",
      "\u7384\u6b66:\u589e\u52a0\u547d\u4e2d\u738750%",
      "\u6731\u96c0:\u589e\u52a0\u5438\u884010%",
      "\u767d\u864e:\u589e\u52a0\u66b4\u51fb\u738715%",
      "\u9752\u9f99:\u589e\u52a0\u51fb\u6655\u738720%",
      "\u91d1\u521a\uff1a\u52a0\u653b\u51fb\u529b20%"
   };
   private static int[][] tabNavigationGrid = {
      {-1, 0, 1, 3, 2, -1, 5, 4, 6, -1, 8, 7},
      {-1, 8, -1, 10, 9, -1, -1, -1, 11, 14, 12, 13}
   };
   private static byte[][] navLookup = {
      {-1, 0, 1, 0, 0, -1, 0, 0, 1, -1, 0, 1},
      {-1, 1, -1, 0, 1, -1, -1, -1, 1, 0, 1, 1}
   };
   /**
    * Number of live rows in optionTable. Rows beyond it keep whatever an earlier loadOptionTable
    * call wrote, so readers stop at this count, and 0 hides drawOptionPopup.
    */
   private static int optionCount = 0;
   /**
    * Popup rows as {text id, next state, flag}. Column 0 goes to GameCanvas.getText or drawLabel,
    * column 1 is assigned to state when its row is confirmed, and column 2 is only written by a
    * few modes. The static block sizes it to 10 rows of 3.
    */
   private static byte[][] optionTable;
   /**
    * Two button labels for yes/no prompts. Button index 0 is the first, and it is the one
    * onDialogChoice acts on.
    */
   private static String[] confirmCancelKeys = new String[]{"\u662f", "\u5426"};
   /**
    * Button labels for the crafting prompts that the id 7 branch opens as dialogs 4 and 8.
    */
   private static String[] craftCancelKeys = new String[]{"\u6253\u9020", "\u53d6\u6d88"};
   /**
    * Indexed by the enhance stone choice, in the same order as enhanceStoneNames. The ids are packed as
    * type*1000+level, so 4009 is type 4, level 9.
    */
   private static int[] upgradeItemIds = new int[]{4009, 4008, 4007, 4006};
   /**
    * Packed stone ids chosen by row in dialog 2. 4000 to 4005 are type 4, levels 0 to 5, in the
    * same type*1000+level packing as upgradeItemIds.
    */
   private static int[] installStoneIds = new int[]{4000, 4001, 4002, 4003, 4004, 4005};
   /**
    * Text ids for the six system menu rows. Its length bounds the row wrap in handleMainMenuInput
    * and sets the menu height in drawMainMenu.
    */
   private static short[] actionButtons = new short[]{23, 24, 25, 26, 93, 27};
   /**
    * Length of itemIds, refreshed by loadShopItems. Both the shop cursor's down-wrap and the
    * confirm guard test against it.
    */
   private static short itemCount = 10;
   /**
    * Count for the buy dialog (state 10). It is kept between 1 and 99 and is reset to 1 whenever
    * the dialog closes.
    */
   private static int quantity = 1;
   /**
    * Count for the sell dialog (state 9), kept between 1 and the stack's getPower().
    */
   private static int sellCount = 1;
   /**
    * Set by openForge and cleared by back on the forge header. paint only draws the forge shop
    * while this is set and no menu, map or system menu is open.
    */
   public static boolean forgeOpen = false;
   /**
    * Switches to the forge variant. The bag option popup becomes the sell table (mode 7), tooltips
    * add a unit price line, and drawShopPanel reads the forge keys itself.
    */
   private static boolean forgeMode = false;
   private static boolean spareFlag = false;
   /**
    * Position in IndexTable.slotOrder, wrapping over 0 to 5. tab is re-read from slotOrder each
    * time this changes.
    */
   private static int tabIndex = 0;
   /**
    * Tile index for each general slot in generalIcons. Its last entry is the tile drawn for slots
    * whose state is 0.
    */
   public static int[] iconOrder = new int[]{2, 1, 0, 6, 7, 8, 4, 5, 3, 9};
   public static int[] secondaryIconOrder = new int[]{6, 4, 3, 11, 10, 5, 7, 8, 9};
   private static short[] equipIds = new short[]{
      0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2000, 2001, 2002, 3000, 3001, 3002
   };
   /**
    * Switches the general panel to the battle layout, which reloads option table 50 every frame.
    * It is cleared whenever the panel closes or option 38 is confirmed.
    */
   public static boolean inBattle = false;
   private GameCanvas canvas;
   private GameSession player;
   private DialogBox panelRenderer;
   /**
    * Step to resume once a purchase or prompt finishes: 1 is enhance, 2 inlay, 8 craft and 17 the
    * equip prompt. showPostAction and the dialog id 3 branch read it, and closeMenu and
    * resetDialog set it to 0.
    */
   private int pendingAction;
   /**
    * Gold taken when dialog id 4 is accepted. It comes from scaleByDifficulty, multiplied by the
    * shortfall when buying crafting materials.
    */
   private int costAmount;
   /**
    * Packed type*1000+level id of the stone, material or reward the current flow works with. Every
    * use splits it with / 1000 and % 1000.
    */
   private int selectedItemId;
   /**
    * How many of selectedItemId the dialog id 4 purchase adds to the bag.
    */
   private int selectedCount;
   /**
    * Percent chance, clamped to 0..100, that dialog id 3 compares against GameCanvas.randomInt(0,
    * 100) when enhancing.
    */
   private int successRate;
   /**
    * Index into ItemData.weaponIds[0] for crafting. handleGeneralInput also sets it to the general
    * cursor, and update's tab 2 confirm sets it to the list row.
    */
   private int selectedSlot;
   /**
    * Equipment slot, as a GameCanvas.player.getSlot index, that enhance and inlay act on.
    */
   private int selectedEquipSlot;
   /**
    * Success rate per stone row. It is filled when state 26 builds the list and is read by dialog
    * id 1 with the chosen row.
    */
   private int[] successRates;
   /**
    * Maps each row of the list built by openEnhanceMenu to the equipment slot it names, since
    * empty slots are skipped. With slot 0 empty and slots 1 and 2 filled, rows 0 and 1 map to
    * slots 1 and 2.
    */
   private byte[] equipSlotMap;
   /**
    * Skill description text, rebuilt by paint case 2 when needsRedraw is set.
    */
   private String detailText;
   /**
    * Map content offset in pixels. Held keys in update move it 5 px per frame, within the same
    * clamps that decide whether drawMapView shows the arrows.
    */
   private int scrollX;
   private int scrollY;
   /**
    * Size of the map content plus a scrollMargin on each side, set by computeScrollRange.
    */
   private int scrollRangeX;
   private int scrollRangeY;
   /**
    * Map viewport size, fixed at 126 by 95 by computeScrollRange.
    */
   private int panelWidth;
   private int panelHeight;
   /**
    * GameCanvas.player.getSlot index under the cursor, or -1 for none. Grid cells use cursorIndex
    * + 3, while the equipment row uses subIndex (0 to 2), matching the slots drawSlot draws there.
    */
   private int hoverSlot;
   /**
    * Top-left of the item grid minus 1. drawItemGrid saves it so the state 1 marker can be placed
    * in the same frame.
    */
   private int gridOriginX;
   private int gridOriginY;
   /**
    * Drawn cursor position. moveCursor moves it toward the target cell, either snapping there or
    * stepping 5 px at a time.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Adds the header, the gem description and the stone cost lines to the enhance and inlay
    * previews. reset turns it back on.
    */
   private boolean showPreview = true;
   /**
    * Bar for the current grid or list, reconfigured by update on every frame that the tab strip
    * has focus. listScrollBar is only sized for tab 1, and paint case 2 reads its size.
    */
   private ProgressBar scrollBar = new ProgressBar();
   private ProgressBar listScrollBar = new ProgressBar();
   /**
    * First visible row of the list drawn by drawSkillList. ensureCursorVisible and clampScroll
    * keep the cursor within visibleRows() rows of this offset.
    */
   private int scrollOffset = 0;
   /**
    * Set when the selection changes so that text built through DialogBox is rebuilt once. The
    * drawer that rebuilds the text clears the flag, so the text is not rebuilt every frame.
    */
   private boolean needsRedraw = false;
   /**
    * Which of the two buttons is highlighted: true for the first (index 0). After an enhance roll
    * it also holds the outcome that picks the result message.
    */
   private boolean yesSelected = false;
   /**
    * True while the state 7 quick slot picker covers the bag grid. The grid cursor is not drawn
    * while it is set.
    */
   private boolean previewOpen = false;
   /**
    * Current tab id from IndexTable.slotOrder, except in handleMainMenuInput, where it is the
    * system menu row. Some exits write -1.
    */
   public int tab = 0;
   /**
    * Cell or row under the cursor. -1 means focus is on a header row or on the tab strip rather
    * than on the grid.
    */
   private int cursorIndex = -1;
   /**
    * Row selector whose meaning depends on the tab. In the bag, -1 is the grid and -2 the
    * equipment row. In the tome grid it is the row whose side button is focused, and in tab 2 it
    * picks the ItemData.armorIds list.
    */
   private int subRow = -1;
   /**
    * Index inside a popup or picker. -1 means no popup, and in the general panel, moving it from
    * -1 to 0 is what opens the option list.
    */
   private int subCursor = -1;
   /**
    * Equipment slot focused on the bag's equipment row (0 to 2). In the general dialogs it is the
    * button index, and -1 until the dialog is shown.
    */
   private int subIndex = -1;
   /**
    * Blocks shop input while an info prompt opened by the shop is up. resumeFromPopup clears it.
    */
   private boolean popupOpen = false;
   /**
    * Keeps state set through paint case 1. When it is false, that case resets state to 0 after
    * drawing a dialog step.
    */
   private boolean awaitingResult = false;
   /**
    * Blocks bag and general input while the list from openEnhanceMenu is up. closeMenu clears it.
    */
   private boolean dialogPending = false;
   private boolean inSelect = false;
   /**
    * Tome grid focus is on a row's side button rather than on a cell.
    */
   private boolean inGridRow = false;
   /**
    * Item chosen before an action or a move, or -1 for none. The shop uses it as an itemIds index
    * and the bag uses it as a bag index.
    */
   private int selectedIndex = -1;
   /**
    * Bag index that the option popup actions act on. It is set together with selectedIndex when
    * the popup opens.
    */
   private int targetIndex = -1;
   /**
    * Cycles 0, 1, 2, advancing every third frame while focus is outside the grid.
    */
   private int pulseCounter = 0;
   /**
    * When true, moveCursor jumps to the target and drawCursor uses twin icons. When false, the
    * cursor slides and drawCursor uses the slider. Draw paths set it back to true after use, so a
    * false value only affects the frame in which an input handler cleared it.
    */
   private boolean snapCursor = true;
   /**
    * When set, paint calls showPostAction to reopen the pending step. showPostAction and cancel
    * clear it.
    */
   boolean confirmPending = false;
   /**
    * True for flows started by collectReward. Result prompts then use id 16 (resetDialog) instead
    * of 15 (closeMenu), and cancel takes the resetDialog path.
    */
   private boolean fromDialog = false;
   /**
    * Frame counter for the picker's blinking frame. The red rectangle shows while the value is 0
    * to 5, and the counter returns to 0 after passing 10.
    */
   private byte blinkFrame = 0;
   /**
    * Whether the map content is larger than the viewport along each axis. Scrolling and the arrows
    * are off for an axis whose flag is false.
    */
   private boolean canScrollX;
   private boolean canScrollY;
   /**
    * Pixels the map may scroll past each edge of its content.
    */
   private int scrollMargin;

   static {
      // Array.newInstance with dimensions {10, 3} yields a zero-filled byte[10][3], the same as
      // new byte[10][3].
      int[] tableSize = {10, 3};
      optionTable = (byte[][]) Array.newInstance(byte.class, tableSize);
   }

   /**
    * Only the map scroll defaults are set here. canvas, player and panelRenderer stay null until
    * reset runs.
    */
   public ForgeScreen() {
      this.canScrollX = false;
      this.canScrollY = false;
      this.scrollMargin = 10;
   }

   /**
    * Appends a percent sign for the listed attribute ids and prints all other ids as a plain
    * number. For example, formatValue(8, 15) gives 15% and formatValue(1, 15) gives 15.
    */
   private static String formatValue(int attrId, int value) {
      switch (attrId) {
         case 8:
         case 11:
         case 12:
         case 16:
         case 17:
         case 18:
         case 19:
         case 21:
         case 22:
         case 23:
         case 26:
         case 27:
         case 28:
         case 29:
            return value + "%";
         default:
            return "" + value;
      }
   }

   /**
    * With snapCursor set, both axes jump to the target. Otherwise x steps 5 px toward tx, or snaps
    * when within 5 px, and y does the same but returns early after a step. For example, cursorX 61
    * heading to 80 becomes 66, and cursorY 150 heading to 153 snaps to 153.
    */
   private void moveCursor(int tx, int ty) {
      if (this.snapCursor) {
         this.cursorX = tx;
      } else {
         if (this.cursorX < tx - 5) {
            this.cursorX += 5;
         } else if (this.cursorX > tx + 5) {
            this.cursorX -= 5;
         } else {
            this.cursorX = tx;
         }

         if (this.cursorY < ty - 5) {
            this.cursorY += 5;
            return;
         }

         if (this.cursorY > ty + 5) {
            this.cursorY -= 5;
            return;
         }
      }

      // Reached when snapping, or when y is already within 5 px of ty.
      this.cursorY = ty;
   }

   /**
    * Forwards the layout to ProgressBar.setup, passing 1 as its first argument.
    */
   private static void setupScrollBar(ProgressBar pb, int cols, int height, int visibleCount, int items) {
      pb.setup(1, height, visibleCount, items);
   }

   /**
    * Centred count dialog for selling (mode 9) or buying (mode 10): total price, the count with
    * arrows, and the two buttons. Width follows the title length plus two characters, and height
    * fits three text lines plus one per key. With a 12 px font, 12 px characters, a 4-character
    * title and two keys, w is 6*12+40 = 112 and h is 15*5-3+20 = 92.
    */
   private void drawQuantityDialog(Graphics g, int mode, int qty, int[] keys, int sel) {
      String title = mode == 9 ? GameCanvas.strings[8] : GameCanvas.strings[7];
      int titleLength = title.length() + 2;
      int lineHeight = GfxTools.fontHeight;
      int w = titleLength * GameCanvas.charWidth + 40;
      int h = (lineHeight + 3) * (keys.length + 3) - 3 + 20;
      // Shift has lower precedence than minus, so this is (SCREEN_WIDTH - w) / 2.
      int x = GameCanvas.SCREEN_WIDTH - w >> 1;
      int y = GameCanvas.SCREEN_HEIGHT - h >> 1;
      int totalPrice = unitPrice * qty;
      this.panelRenderer.drawBox(g, 5, x, y, w, h, -1);
      g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
      GfxTools.drawTextAligned(g, title, 0, 0, x + 5, y + 10, w - 10, lineHeight, 0, 3);
      SpriteSheet.setFullClip(g);
      // The total is drawn in color 16711680 instead of 0 when the player's gold is below it.
      GfxTools.drawTextAligned(g, "\u603b\u4ef7\uff1a" + totalPrice,
            GameCanvas.player.gold >= totalPrice ? 0 : 16711680, 0, x + 10, y + 10 + (lineHeight + 3), w - 40,
            lineHeight, 0, 6);
      // (lineHeight + 3) << 1 puts the count on the third text line.
      int qtyY = y + 10 + (lineHeight + 3 << 1);
      GfxTools.drawTextAligned(g, "\u6570\u91cf\uff1a", 0, 0, x + 10, qtyY, w - 20, lineHeight, 0, 6);
      GfxTools.drawTextAligned(g, "" + qty, 0, 0, x + 46, qtyY, w - 46 - 10, lineHeight, 0, 3);
      boolean canIncrease = true;
      // On every sixth frame the arrows shift 1 px outward.
      boolean pulse = GameCanvas.frameCount % 6 == 0;
      boolean canDecrease;
      // When buying, combat and potion kinds are fixed at 1, so neither arrow shows, and other
      // items go up to 99. When selling, the limit is the stack size from getPower().
      if (mode == 10) {
         if (ItemData.isCombatKind(itemIds[this.selectedIndex] / 1000)
               || ItemData.isPotionKind(itemIds[this.selectedIndex] / 1000)) {
            canDecrease = false;
            canIncrease = false;
         } else {
            if (qty >= 99) {
               canIncrease = false;
            }

            canDecrease = qty >= 2;
         }
      } else {
         if (qty >= GameCanvas.player.getAllySlot(this.targetIndex).getPower()) {
            canIncrease = false;
         }

         canDecrease = qty >= 2;
      }

      if (canDecrease) {
         this.panelRenderer.drawArrows(g, (pulse ? -1 : 0) + x + 46 + (w - 46 - 10 >> 1) - 15, qtyY + 3, false, true,
               true);
      }

      if (canIncrease) {
         this.panelRenderer.drawArrows(g, (pulse ? 1 : 0) + x + 46 + (w - 46 - 10 >> 1) + 15, qtyY + 3, false, false,
               true);
      }

      SpriteSheet.setFullClip(g);

      // Buttons start on the fourth text line. The selected one gets a filled white bar with a
      // black and then a white outline.
      for (int i = 0; i < keys.length; i++) {
         int iy = y + 10 + (lineHeight + 3) * (i + 3);
         if (sel == i) {
            g.setColor(16777215);
            g.fillRect(x + 10, iy - 2, w - 20, lineHeight + 4);
            g.setColor(0);
            g.drawRect(x + 10, iy - 2, w - 21, lineHeight + 3);
            g.setColor(16777215);
            g.drawRect(x + 11, iy - 1, w - 23, lineHeight + 1);
         }

         GfxTools.drawTextAligned(g, GameCanvas.strings[keys[i]], 0, 0, x + 5, iy, w - 10, lineHeight, 0, 3);
      }
   }

   /**
    * Centred title with one row per key, rows 5 px apart. The selected row gets a
    * DialogBox.fillBevel behind it.
    */
   private void drawOptionDialog(Graphics g, String title, int[] keys, int sel, int style) {
      int length = title.length();
      int lineHeight = GfxTools.fontHeight;
      int w = length * GameCanvas.charWidth + 40;
      int h = (lineHeight + 5) * (keys.length + 1) - 5 + 20;
      int x = GameCanvas.SCREEN_WIDTH - w >> 1;
      int y = GameCanvas.SCREEN_HEIGHT - h >> 1;
      this.panelRenderer.drawBox(g, 5, x, y, w, h, 4553113);
      g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
      GfxTools.drawTextAligned(g, title, 0, 0, x + 5, y + 10, w - 10, lineHeight, 0, 3);

      for (int i = 0; i < keys.length; i++) {
         int iy = y + 10 + (lineHeight + 5) * (i + 1);
         if (sel == i) {
            DialogBox.fillBevel(g, x + 10, iy - 2, w - 20, lineHeight + 4, 0, 16777215);
         }

         SpriteSheet.setFullClip(g);
         GfxTools.drawTextAligned(g, GameCanvas.strings[keys[i]], 0, 0, x + 5, iy, w - 10, lineHeight, 0, 3);
      }
   }

   /**
    * Builds the tooltip for an owned item and hands it to DialogBox.showText inside the given box.
    * The name gets its tag and (+hits) when enhanced. Category 0 shows a level and a tip when
    * graded, and category 4 shows the description and tip. Every other category lists each
    * attribute with its bonus, followed by the socket line.
    */
   private void drawItemTooltip(ItemData slot, int wx, int wy, int w, int h) {
      String text;
      if (slot.getHits() > 0) {
         text = "`sH" + ItemData.getTag(slot.getHits()) + slot.getName() + " (+"
               + slot.getHits() + ")" + "`d";
      } else {
         text = "`sH" + slot.getName() + "`d";
      }

      String tooltip;
      if (slot.getCategory() == 0) {
         if (slot.getGrade() > -1) {
            // Only items with an index above 4 get the level line.
            String head = slot.getIndex() > 4 ? text + "\n" + slot.getGrade() + "\u7ea7" : text + "\n";
            tooltip = head + ItemData.getTip(slot.getGrade());
         } else {
            tooltip = text + "\n" + slot.getDescription();
         }
      } else if (slot.getCategory() == 4) {
         if (slot.getGrade() > -1) {
            String head = text + "\n" + slot.getDescription();
            tooltip = head + "\n`cff0000" + ItemData.getTip(slot.getGrade());
         } else {
            tooltip = text + "\n" + slot.getDescription();
         }
      } else {
         // In forge mode a unit price line from getItemTier follows the name.
         String body = forgeMode ? text + "\n\u5355\u4ef7:" + GameSession.getItemTier(slot) + "`d" : text;
         int attrCount = slot.getAttrCount();

         for (int i = 0; i < attrCount; i++) {
            String line = body + "\n" + attributeName(slot.getAttrIdAt(i));
            String value = line + "`sR+" + formatValue(slot.getAttrIdAt(i), slot.getAttrValueAt(i));
            // The enhance bonus for the current hits is shown in parentheses after the base value
            // rather than added to it.
            if (slot.getHits() > 0) {
               value = value + "(+"
                     + ItemData.computeBonus(slot.getAttrIdAt(i), slot.getCategory(), slot.getSlot(),
                           slot.getHits())
                     + ")";
            }

            body = value + "`d";
         }

         String socket = body + "\n\u51f9\u69fd\uff1a";
         // The code treats getSelected as the packed id of the socketed gem, with -1 for an empty
         // socket, and looks up the description by its type and level.
         int gemId = slot.getSelected();
         if (gemId == -1) {
            tooltip = socket + "\u7a7a";
         } else {
            String gemLine = socket + "`c9922de" + ItemData.getNameById(gemId);
            int type = gemId / 1000;
            int level = gemId % 1000;
            tooltip = gemLine + "\n" + ItemData.getDescriptionAt(type, level);
         }
      }

      DialogBox.showText(null, tooltip, wx + 5, wy + 5, w - 10, h - 10, 0, false);
   }

   /**
    * Variant of drawQuantityDialog whose title depends on the mode (9, 10, 36 or any other). Modes
    * 36 and 35 use a fixed-cost layout: 36 shows DeputyGeneral.morale against 100 and 35 shows
    * gold against 1000, matching the checks in handleGeneralInput. Other modes show the total
    * price and the count.
    */
   private void drawTradeDialog(Graphics g, int mode, int qty, int[] keys, int sel) {
      String title;
      if (mode == 9) {
         title = GameCanvas.strings[8];
      } else if (mode == 10) {
         title = GameCanvas.strings[7];
      } else if (mode == 36) {
         title = GameCanvas.strings[37];
      } else {
         title = GameCanvas.strings[40];
      }

      int titleLength = title.length() + 2;
      int lineHeight = GfxTools.fontHeight;
      int w = GameCanvas.charWidth * titleLength + 40;
      int h = (lineHeight + 3) * (keys.length + 3) - 3 + 20;
      int x = GameCanvas.SCREEN_WIDTH - w >> 1;
      int y = GameCanvas.SCREEN_HEIGHT - h >> 1;
      int totalPrice = unitPrice * qty;
      // Mode 36 recomputes the same width and moves the box 5 px left.
      if (mode == 36) {
         w = titleLength * GameCanvas.charWidth + 40;
         x = (GameCanvas.SCREEN_WIDTH - w >> 1) - 5;
      }

      this.panelRenderer.drawBox(g, 5, x, y, w, h, -1);
      g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
      GfxTools.drawTextAligned(g, title, 0, 0, x + 5, y + 10, w - 10, lineHeight, 0, 3);
      int textY1 = y + 10 + (lineHeight + 3);
      SpriteSheet.setFullClip(g);
      if (mode == 36) {
         GfxTools.drawTextAligned(g, "\u603b\u6218\u9b42\uff1a", DeputyGeneral.morale >= 100 ? 0 : 16711680, 0,
               x + 10, textY1, w - 40, lineHeight, 0, 6);
         GfxTools.drawTextAligned(g, "" + DeputyGeneral.morale, DeputyGeneral.morale >= 100 ? 0 : 16711680, 0, x + 36,
               textY1, w - 40, lineHeight, 0, 3);
         int textY2 = y + 10 + (lineHeight + 3 << 1);
         GfxTools.drawTextAligned(g, "\u6d88\u8017\u6218\u9b42\uff1a", 0, 0, x + 10, textY2, w - 20, lineHeight, 0,
               6);
         GfxTools.drawTextAligned(g, "100", 0, 0, x + 72, textY2, w - 46 - 10, lineHeight, 0, 3);
      } else if (mode == 35) {
         GfxTools.drawTextAligned(g, "\u603b\u91d1\u5e01", this.player.gold >= 1000 ? 0 : 16711680, 0, x + 10,
               textY1, w - 40, lineHeight, 0, 6);
         GfxTools.drawTextAligned(g, "" + this.player.gold, this.player.gold >= 1000 ? 0 : 16711680, 0, x + 36,
               textY1, w - 40, lineHeight, 0, 3);
         int textY2 = y + 10 + (lineHeight + 3 << 1);
         GfxTools.drawTextAligned(g, "\u6d88\u8017\u91d1\u5e01\uff1a", 0, 0, x + 10, textY2, w - 20, lineHeight, 0,
               6);
         GfxTools.drawTextAligned(g, "1000", 0, 0, x + 72, textY2, w - 46 - 10, lineHeight, 0, 3);
      } else {
         GfxTools.drawTextAligned(g, "\u603b\u4ef7\uff1a" + totalPrice,
               GameCanvas.player.gold >= totalPrice ? 0 : 16711680, 0, x + 10, textY1, w - 40, lineHeight, 0, 6);
         int textY2 = y + 10 + (lineHeight + 3 << 1);
         GfxTools.drawTextAligned(g, "\u6570\u91cf\uff1a", 0, 0, x + 10, textY2, w - 20, lineHeight, 0, 6);
         GfxTools.drawTextAligned(g, "" + qty, 0, 0, x + 46, textY2, w - 46 - 10, lineHeight, 0, 3);
      }

      SpriteSheet.setFullClip(g);

      for (int i = 0; i < keys.length; i++) {
         int iy = y + 10 + (lineHeight + 3) * (i + 3);
         if (sel == i) {
            g.setColor(16777215);
            g.fillRect(x + 10, iy - 2, w - 20, lineHeight + 4);
            g.setColor(0);
            g.drawRect(x + 10, iy - 2, w - 21, lineHeight + 3);
            g.setColor(16777215);
            g.drawRect(x + 11, iy - 1, w - 23, lineHeight + 1);
         }

         GfxTools.drawTextAligned(g, GameCanvas.strings[keys[i]], 0, 0, x + 5, iy, w - 10, lineHeight, 0, 3);
      }
   }

   /**
    * Writes the popup rows for a mode and sets optionCount. Every mode that writes rows ends its
    * list with {16, 0}, which sends state back to 0. Modes 9 and 10 only set the count. Rows past
    * the ones a mode writes keep their earlier values.
    */
   private static void loadOptionTable(int mode) {
      switch (mode) {
         case 1:
            // A usable item can also go on a quick slot (the picker of state 7, as in mode 5).
            optionTable[0][0] = 12;
            optionTable[0][1] = 11;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 11;
            optionTable[2][1] = 7;
            optionTable[3][0] = 16;
            optionTable[3][1] = 0;
            optionCount = 4;
            break;
         // Rows lead to state 5 (move into an equipment slot), 26 (enhance), 29 (inlay) and 3
         // (discard) in handleBagInput.
         case 2:
            optionTable[0][0] = 8;
            optionTable[0][1] = 5;
            optionTable[1][0] = 19;
            optionTable[1][1] = 26;
            optionTable[2][0] = 20;
            optionTable[2][1] = 29;
            optionTable[3][0] = 13;
            optionTable[3][1] = 3;
            optionTable[4][0] = 16;
            optionTable[4][1] = 0;
            optionCount = 5;
            break;
         case 3:
            optionTable[0][0] = 14;
            optionTable[0][1] = 16;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            break;
         case 4:
            optionTable[0][0] = 14;
            optionTable[0][1] = 16;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            break;
         case 5:
            optionTable[0][0] = 11;
            optionTable[0][1] = 7;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            break;
         case 6:
            optionTable[0][0] = 16;
            optionTable[0][1] = 0;
            optionCount = 1;
            break;
         // Forge sell list: row 0 opens state 9, the sell count.
         case 7:
            optionTable[0][0] = 18;
            optionTable[0][1] = 9;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            break;
         // Row 0 opens state 10, the buy count.
         case 8:
            optionTable[0][0] = 17;
            optionTable[0][1] = 10;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            break;
         case 9:
            optionCount = 3;
            break;
         case 10:
            optionCount = 2;
            break;
         case 11:
            optionTable[0][0] = 13;
            optionTable[0][1] = 3;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            break;
         // Row 0 opens state 27, which enhances using this bag stone through openEnhanceMenu.
         case 12:
            optionTable[0][0] = 19;
            optionTable[0][1] = 27;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            break;
         case 13:
            optionTable[0][0] = 12;
            optionTable[0][1] = 11;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            break;
         // Row 0 opens state 28, which inlays this bag stone through openEnhanceMenu.
         case 14:
            optionTable[0][0] = 20;
            optionTable[0][1] = 28;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            break;
         // Same as mode 2 plus a row for state 19, which takes one unit from the stack for its
         // tier price.
         case 15:
            optionTable[0][0] = 8;
            optionTable[0][1] = 5;
            optionTable[1][0] = 19;
            optionTable[1][1] = 26;
            optionTable[2][0] = 20;
            optionTable[2][1] = 29;
            optionTable[3][0] = 10;
            optionTable[3][1] = 19;
            optionTable[4][0] = 16;
            optionTable[4][1] = 0;
            optionCount = 5;
            break;
         // Equipment row popup: enhance (26) or inlay (29) the focused slot.
         case 16:
            optionTable[0][0] = 19;
            optionTable[0][1] = 26;
            optionTable[1][0] = 20;
            optionTable[1][1] = 29;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            break;
         // Used for general slot state 2. Row 0 opens state 32.
         case 17:
            optionTable[0][0] = 96;
            optionTable[0][1] = 32;
            optionTable[0][2] = 1;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionTable[1][2] = 1;
            optionCount = 2;
            break;
         // Used for general slot state 1. Rows open state 33 or the state 36 morale dialog.
         case 18:
            optionTable[0][0] = 52;
            optionTable[0][1] = 33;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;
            break;
         // Battle panel rows: 34, the state 36 morale dialog, or 38, which leaves the battle
         // layout.
         case 50:
            optionTable[0][0] = 53;
            optionTable[0][1] = 34;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 92;
            optionTable[2][1] = 38;
            optionTable[3][0] = 16;
            optionTable[3][1] = 0;
            optionCount = 4;
            break;
         // Used for general slot state 5. Rows open state 35 (1000 gold) or 36.
         case 51:
            optionTable[0][0] = 54;
            optionTable[0][1] = 35;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;
            break;
         // Used for general slot state 4. Rows open state 34 or 36.
         case 52:
            optionTable[0][0] = 53;
            optionTable[0][1] = 34;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;
            break;
         default:
            break;
      }
   }

   /**
    * Crafts the recipe at ItemData.weaponIds[0][index]. It checks every material and needs
    * compactSlots() above 0, then consumes the materials, adds the result and offers dialog id 17.
    * Results with level 9 to 16 get bonus level 5: packed 2012 (type 2, level 12) gets 5, while
    * 2003 gets 0.
    */
   private void craftItem(int index) {
      short packed = ItemData.weaponIds[0][index];
      int type = packed / 1000;
      int level = packed % 1000;
      short materialCount = ItemData.getPairCount(type, level);
      boolean canMake = true;

      // Every material is checked before anything is consumed, so a failed craft takes nothing.
      for (int i = 0; i < materialCount; i++) {
         int matPacked = ItemData.getPairFirst(type, level, i);
         short need = ItemData.getPairSecond(type, level, i);
         if (this.player.countItems(matPacked / 1000, matPacked % 1000) < need) {
            canMake = false;
         }
      }

      if (canMake) {
         if (this.player.compactSlots() > 0) {
            short matLen = ItemData.getPairCount(type, level);

            for (int i = 0; i < matLen; i++) {
               int matPacked = ItemData.getPairFirst(type, level, i);
               short need = ItemData.getPairSecond(type, level, i);
               this.player.consumeItem(matPacked / 1000, matPacked % 1000, need);
            }

            // Counts are refreshed right after consuming, so the craft list shows the new batch
            // numbers.
            refreshCraftability();
            this.selectedItemId = packed;
            this.selectedCount = 1;
            int bonusLevel = this.selectedItemId % 1000 >= 9 && this.selectedItemId % 1000 <= 16 ? 5 : 0;
            this.player.addItemWithBonus(this.selectedItemId / 1000, this.selectedItemId % 1000, 1, bonusLevel, -1);
            DialogBox.showScrollList("`sH\u6b66\u5668\u6253\u9020\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?", confirmCancelKeys,
                  156, 17, false);
         } else {
            GameCanvas.showMessage(GameCanvas.strings[11], 1, 0);
         }
      } else {
         GameCanvas.showMessage("\u6750\u6599\u4e0d\u8db3", 1, 0);
      }
   }

   /**
    * Scrolls down only, making idx the last visible row. With 7 visible rows, offset 0 and idx 7,
    * the offset becomes 1.
    */
   private void ensureCursorVisible(int idx) {
      if (idx - this.scrollOffset > this.visibleRows() - 1) {
         this.scrollOffset = idx - (this.visibleRows() - 1);
      }
   }

   /**
    * Scrolls up only, making idx the first visible row. A negative idx leaves the offset
    * unchanged.
    */
   private void clampScroll(int idx) {
      if (idx >= 0 && idx < this.scrollOffset) {
         this.scrollOffset = idx;
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         }
      }
   }

   /**
    * Label for an attribute id. Several ids share a label (1 and 18, 2 and 19, 6, 14 and 17, 24,
    * 26 and 28, 25, 27 and 29), and unlisted ids return null.
    */
   public static String attributeName(int id) {
      switch (id) {
         case 1:
         case 18:
            return "\u653b\u51fb";
         case 2:
         case 19:
            return "\u9632\u5fa1";
         case 3:
            return "\u4f53\u529b";
         case 4:
            return "\u529b\u91cf";
         case 5:
            return "\u654f\u6377";
         case 6:
         case 14:
         case 17:
            return "\u751f\u547d";
         case 8:
            return "\u66b4\u51fb\u7387";
         case 9:
            return "\u66b4\u51fb\u529b";
         case 10:
            return "\u5438\u8840";
         case 11:
            return "\u95ea\u907f";
         case 12:
            return "\u547d\u4e2d";
         case 13:
            return "\u94f6\u4e24";
         case 15:
            return "\u7cbe\u529b\u56de\u590d";
         case 16:
            return "\u7ecf\u9a8c";
         case 20:
            return "\u4e2d\u6bd2";
         case 21:
            return "\u51fb\u6655";
         case 22:
            return "\u4f24\u5bb3\u51cf\u514d";
         case 23:
            return "\u6301\u7eed\u4f24\u5bb3";
         case 24:
         case 26:
         case 28:
            return "\u6062\u590d\u751f\u547d";
         case 25:
         case 27:
         case 29:
            return "\u6062\u590d\u6597\u6c14";
         case 30:
            return "\u5e78\u8fd0";
         case 41:
            return "\u8bf1\u6355";
         default:
            return null;
      }
   }

   /**
    * Name and description of tome entry infoId from the type 5 item table, drawn in the box inset
    * by 5 px.
    */
   private void drawItemInfo(int infoId, int wx, int wy, int w, int h) {
      String text = "`sH" + ItemData.getNameAt(5, infoId) + ":`d";
      DialogBox.showText(null, text + "\n" + ItemData.getDescriptionAt(5, infoId) + "`d", wx + 5, wy + 5, w - 10,
            h - 10, 0, false);
   }

   /**
    * For every weapon recipe whose itemCharges entry is not -1, stores in craftableCounts how many
    * batches the held materials cover. That is the smallest held/need over all materials, capped
    * at 99, or -1 if any material falls short. Needing 3 of one material with 7 held and 2 of
    * another with 10 held gives min(2, 5) = 2.
    */
   private static void refreshCraftability() {
      for (int t = 0; t < ItemData.weaponIds.length; t++) {
         for (int i = 0; i < ItemData.weaponIds[t].length; i++) {
            if (GameSession.itemCharges[t][i] != -1) {
               int type = ItemData.weaponIds[t][i] / 1000;
               int level = ItemData.weaponIds[t][i] % 1000;
               short count = ItemData.getPairCount(type, level);
               byte craftable = 99;
               boolean canCraft = true;

               for (int m = 0; m < count; m++) {
                  int matPacked = ItemData.getPairFirst(type, level, m);
                  short need = ItemData.getPairSecond(type, level, m);
                  int amount = GameCanvas.player.countItems(matPacked / 1000, matPacked % 1000) / need;
                  if (amount < 1) {
                     canCraft = false;
                  } else if (amount < craftable) {
                     craftable = (byte) amount;
                  }
               }

               if (canCraft) {
                  ItemData.craftableCounts[t][i] = craftable;
               } else {
                  ItemData.craftableCounts[t][i] = -1;
               }
            }
         }
      }
   }

   /**
    * Lists the filled equipment slots 0 to 2 by name and opens the list that picks the target.
    * State 27 opens dialog 14. State 28 opens dialog 13 once inlaying is unlocked, and unlock
    * prompt 11 otherwise. selectedItemId becomes the packed id of the bag item at selectedIndex,
    * the stone that will be spent.
    */
   private void openEnhanceMenu() {
      this.dialogPending = true;
      Vector items = new Vector();
      this.equipSlotMap = new byte[3];
      int count = 0;
      ItemData slot = this.player.getSlot(0);
      if (slot != null) {
         items.addElement(slot.getName());
         this.equipSlotMap[count++] = 0;
      }

      slot = this.player.getSlot(1);
      if (slot != null) {
         items.addElement(slot.getName());
         this.equipSlotMap[count++] = 1;
      }

      slot = this.player.getSlot(2);
      if (slot != null) {
         items.addElement(slot.getName());
         // Slot 2 is the last one, so count is not advanced.
         this.equipSlotMap[count] = 2;
      }

      String[] names = new String[items.size()];

      for (int i = 0; i < items.size(); i++) {
         names[i] = (String) items.elementAt(i);
      }

      items.removeAllElements();
      // Category*1000+index packs the bag stone the same way as other item ids.
      this.selectedItemId = GameCanvas.player.getAllySlot(this.selectedIndex).getCategory() * 1000
            + GameCanvas.player.getAllySlot(this.selectedIndex).getIndex();
      if (state == 28) {
         if (GameCanvas.inlayUnlocked > 0) {
            DialogBox.showScrollList("`sH\u8bf7\u9009\u62e9\u8981\u9576\u5d4c\u7684\u88c5\u5907`d", names, 156, 13, false);
         } else {
            DialogBox.showScrollList("`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?",
                  confirmCancelKeys, 156, 11, false);
         }
      } else if (state == 27) {
         DialogBox.showScrollList("`sH\u8bf7\u9009\u62e9\u8981\u5f3a\u5316\u7684\u88c5\u5907`d", names, 156, 14, false);
      }

      GameCanvas.resetKeys();
   }

   /**
    * Resumes the step that dialog id 4 paused for a purchase, chosen by pendingAction. paint also
    * calls it when confirmPending is set.
    */
   private void showPostAction() {
      this.confirmPending = false;
      if (this.pendingAction == 1) {
         this.showEnhancePreview();
      } else if (this.pendingAction == 2) {
         this.showInlayPreview();
      } else if (this.pendingAction == 8) {
         this.craftItem(this.selectedSlot);
      } else if (this.pendingAction == 17) {
         DialogBox.showScrollList("`sH\u8d2d\u4e70\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?", confirmCancelKeys, 156, 17,
               false);
      }
   }

   /**
    * Preview for inlaying selectedItemId into slot selectedEquipSlot: the name, each attribute at
    * base plus current bonus, the socket showing the stone about to go in, and its cost, followed
    * by confirm dialog id 3.
    */
   private void showInlayPreview() {
      ItemData slot = GameCanvas.player.getSlot(this.selectedEquipSlot);
      String text = new String();
      String preview;
      if (slot.getHits() > 0) {
         preview = text + "`sH" + ItemData.getTag(slot.getHits()) + slot.getName() + " (+"
               + slot.getHits() + ")" + "`d";
      } else {
         preview = text + "`sH" + slot.getName() + "`d";
      }

      if (this.showPreview) {
         preview = preview + "\n`sH<\u9576\u5d4c\u540e\u7684\u6548\u679c>`d";
      }

      int attrCount = slot.getAttrCount();

      for (int i = 0; i < attrCount; i++) {
         int value = slot.getAttrValueAt(i);
         int bonus = ItemData.computeBonus(slot.getAttrIdAt(i), slot.getCategory(), slot.getSlot(),
               slot.getHits());
         preview = preview + "\n" + "`c000000" + attributeName(slot.getAttrIdAt(i)) + ":";
         preview = preview + formatValue(slot.getAttrIdAt(i), value + bonus);
         preview = preview + "`d" + "`c000000";
      }

      preview = preview + "\n\u51f9\u69fd:";
      // The socket line shows the stone being inlaid, not the gem currently in the slot.
      int gemId = this.selectedItemId;
      if (gemId == -1) {
         preview = preview + "\u7a7a";
      } else {
         preview = preview + "`cff0000(" + ItemData.getNameById(gemId) + ")";
         int type = gemId / 1000;
         int level = gemId % 1000;
         if (this.showPreview) {
            preview = preview + ItemData.getDescriptionAt(type, level) + "`d";
         }
      }

      if (this.showPreview) {
         preview = preview + "\n\u6d88\u8017:`c9400f2" + ItemData.getNameById(this.selectedItemId) + "x 1`d";
      }

      DialogBox.showScrollList(preview + "\n`sH\u662f\u5426\u9576\u5d4c?", confirmCancelKeys, 176, 3, false);
   }

   /**
    * Preview for one more enhance level. Each attribute shows its value with the current bonus, an
    * arrow, and the value at hits + 1, with the next value in a different color code when the
    * bonus changes. It ends with the socketed gem, the stone cost and successRate, followed by
    * confirm dialog id 3.
    */
   private void showEnhancePreview() {
      ItemData slot = GameCanvas.player.getSlot(this.selectedEquipSlot);
      String text = new String();
      String preview;
      if (slot.getHits() > 0) {
         preview = text + "`sH" + ItemData.getTag(slot.getHits()) + slot.getName() + " (+"
               + slot.getHits() + ")" + "`d";
      } else {
         preview = text + "`sH" + slot.getName() + "`d";
      }

      if (this.showPreview) {
         preview = preview + "\n`sH<\u5f3a\u5316\u540e\u7684\u6548\u679c>`d";
      }

      int attrCount = slot.getAttrCount();

      for (int i = 0; i < attrCount; i++) {
         int value = slot.getAttrValueAt(i);
         int currentBonus = ItemData.computeBonus(slot.getAttrIdAt(i), slot.getCategory(), slot.getSlot(),
               slot.getHits());
         int nextBonus = ItemData.computeBonus(slot.getAttrIdAt(i), slot.getCategory(), slot.getSlot(),
               slot.getHits() + 1);
         String nextColor = currentBonus == nextBonus ? "`c000000" : "`cff0000";
         preview = preview + "\n" + "`c000000" + attributeName(slot.getAttrIdAt(i)) + ":";
         // With base 20 and computeBonus giving 4 at the current hits and 6 at the next, the line
         // reads 24 -> 26.
         preview = preview + formatValue(slot.getAttrIdAt(i), currentBonus + value);
         preview = preview + " -> ";
         preview = preview + nextColor + "`sR" + formatValue(slot.getAttrIdAt(i), value + nextBonus);
         preview = preview + "`d" + "`c000000";
      }

      preview = preview + "\n\u51f9\u69fd:";
      int gemId = slot.getSelected();
      if (gemId == -1) {
         preview = preview + "\u7a7a";
      } else {
         preview = preview + "`cff0000(" + ItemData.getNameById(gemId) + ")";
         int type = gemId / 1000;
         int level = gemId % 1000;
         if (this.showPreview) {
            preview = preview + ItemData.getDescriptionAt(type, level) + "`d";
         }
      }

      if (this.showPreview) {
         preview = preview + "\n\u6d88\u8017:`c9400f2" + ItemData.getNameById(this.selectedItemId) + "x1`d";
      }

      preview = preview + "\n\u6210\u529f\u7387:`cff0000" + this.successRate + "%`d";
      DialogBox.showScrollList(preview + "\n`sH\u662f\u5426\u7ee7\u7eed\u5f3a\u5316?", confirmCancelKeys, 176, 3, false);
   }

   /**
    * Ends an enhance, inlay or purchase flow started from the menu. It clears the flow flags,
    * returns the cursor to the chosen item and recalculates stats. For states 27 and 28 (stone
    * picked in the bag) it also drops the selection and returns to state 0.
    */
   private void closeMenu() {
      this.popupOpen = false;
      this.pendingAction = 0;
      this.awaitingResult = false;
      this.inSelect = false;
      this.dialogPending = false;
      this.cursorIndex = this.selectedIndex;
      DialogBox.reset();
      this.needsRedraw = true;
      this.player.recalcStats();
      if (state == 27 || state == 28) {
         this.inSelect = false;
         this.selectedIndex = -1;
         state = 0;
      }
   }

   /**
    * Ends a flow started from collectReward: unpauses the game, clears rewardDialogOpen and
    * recalculates stats.
    */
   private void resetDialog() {
      this.fromDialog = false;
      this.pendingAction = 0;
      GameCanvas.paused = false;
      GameCanvas.rewardDialogOpen = false;
      DialogBox.reset();
      this.needsRedraw = true;
      this.player.recalcStats();
   }

   /**
    * Opens the popup as dialog id 10, whose choice leads to SmsShopMenu.showShopHomeConfirm.
    * popupOpen blocks shop input meanwhile.
    */
   private void showInsufficientSilver() {
      this.popupOpen = true;
      GameCanvas.resetKeys();
      DialogBox.showScrollList("`sH\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3!\n`sH\u5c31\u5dee\u4e00\u70b9\u4e86", null, 156, 10,
            false);
   }

   /**
    * Rows the list shows for each tab: 4 for tab 7, 3 for tab 1, 5 for tab 2 and 7 for any other.
    */
   private int visibleRows() {
      return this.tab == 7 ? 4 : (this.tab == 1 ? 3 : (this.tab == 2 ? 5 : 7));
   }

   /**
    * Buy flow for the shop grid. State 10 is the quantity dialog, and any other state moves the
    * six-wide grid cursor with the bag's wrap rules, but down wraps after the list's last row.
    */
   private void handleShopInput() {
      // Shop input is ignored while a shop popup is up.
      if (!this.popupOpen) {
         if (state == 10) {
            // Key 4112 lowers the count, never below 1. Key 8256 raises it to at most 99, except
            // for combat and potion kinds, which stay at 1.
            if (GameCanvas.isKeyPressed(4112)) {
               if (--quantity < 1) {
                  quantity = 1;
               }
            } else if (GameCanvas.isKeyPressed(8256)) {
               if (!ItemData.isCombatKind(itemIds[this.selectedIndex] / 1000)
                     && !ItemData.isPotionKind(itemIds[this.selectedIndex] / 1000)) {
                  if (++quantity > 99) {
                     quantity = 99;
                  }
               } else {
                  quantity = 1;
               }
            } else if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
               // Without a confirm key, back leaves the dialog, and 16388 or 33024 flips the
               // highlighted button.
               if (GameCanvas.isKeyPressed(262144)) {
                  state = 0;
                  this.selectedIndex = -1;
                  quantity = 1;
               } else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024)) {
                  this.yesSelected = !this.yesSelected;
               }
            } else if (this.yesSelected) {
               // The price is recomputed here rather than taken from unitPrice. When gold is
               // short, the dialog stays in state 10 under the popup.
               int price = GameSession.scaleByDifficulty(itemIds[this.selectedIndex]) * quantity;
               if (price > GameCanvas.player.gold) {
                  this.showInsufficientSilver();
               } else {
                  // Gold is only taken once the items fit in the bag. A failed add shows
                  // strings[11] and charges nothing.
                  if (GameCanvas.player.addItemToSlot(itemIds[this.selectedIndex] / 1000,
                        itemIds[this.selectedIndex] % 1000, quantity)) {
                     if (price > 0) {
                        GameCanvas.player.spendGold(price);
                     }

                     GameCanvas.showMessage("\u4ea4\u6613\u6210\u529f", 1, 0);
                  } else {
                     GameCanvas.showMessage(GameCanvas.strings[11], 1, 0);
                  }

                  quantity = 1;
                  this.selectedIndex = -1;
                  state = 0;
                  DialogBox.reset();
                  this.needsRedraw = true;
               }
            } else {
               state = 0;
               this.selectedIndex = -1;
               quantity = 1;
            }
         } else if (GameCanvas.isKeyPressed(4112)) {
            // Stepping back from column 0 wraps to column 5 of the same row. The cursor may land
            // past itemCount, which the confirm check guards.
            if (this.cursorIndex % 6 == 0) {
               this.cursorIndex += 5;
               this.snapCursor = true;
            } else {
               this.cursorIndex--;
               this.snapCursor = false;
            }

            DialogBox.reset();
            this.needsRedraw = true;
         } else if (GameCanvas.isKeyPressed(8256)) {
            if (this.cursorIndex % 6 == 5) {
               this.cursorIndex -= 5;
               this.snapCursor = true;
            } else {
               this.cursorIndex++;
               this.snapCursor = false;
            }

            DialogBox.reset();
            this.needsRedraw = true;
         } else if (GameCanvas.isKeyPressed(33024)) {
            // Going down from the last row wraps to the same column of row 0. With 14 items and
            // cursorIndex 9, 15 >= 14, so the cursor becomes 3.
            if (this.cursorIndex + 6 >= itemCount) {
               this.cursorIndex %= 6;
               this.snapCursor = true;
            } else {
               this.cursorIndex += 6;
               this.snapCursor = false;
            }

            DialogBox.reset();
            this.needsRedraw = true;
         } else if (GameCanvas.isKeyPressed(16388)) {
            // Going up from row 0 hands focus back to the tab strip or the forge header.
            if (this.cursorIndex / 6 == 0) {
               this.cursorIndex = -1;
               inSubPanel = false;
               this.snapCursor = true;
            } else {
               this.cursorIndex -= 6;
               this.snapCursor = false;
            }

            DialogBox.reset();
            this.needsRedraw = true;
         } else if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
            if (GameCanvas.isKeyPressed(262144)) {
               inSubPanel = false;
               this.cursorIndex = -1;
               DialogBox.reset();
               this.needsRedraw = true;
            }
         } else if (this.cursorIndex < itemCount && this.cursorIndex > -1) {
            // The slot whose id equals ItemData.mode is the card that loadShopItems puts first. It
            // opens info popup id 12 instead of the buy dialog.
            if (itemIds[this.cursorIndex] == ItemData.mode) {
               this.selectedIndex = this.cursorIndex;
               this.popupOpen = true;
               GameCanvas.resetKeys();
               DialogBox.showScrollList("`sH3\u6298\u5361\n`sH\u5b9e\u60e0\u591a\u591a!", null, 156, 12, false);
            } else {
               state = 10;
               this.selectedIndex = this.cursorIndex;
               quantity = 1;
               unitPrice = GameSession.scaleByDifficulty(itemIds[this.selectedIndex]);
               this.yesSelected = true;
            }
         }
      }
   }

   /**
    * Bag input for the menu's bag tab and the forge sell tab. States 0 and 1 move the cursor among
    * the equipment row, the header positions and the six-wide grid. Confirm in state 0 loads an
    * option table and enters state 15, and confirm in state 1 drops the item picked earlier onto
    * the cursor cell. All other states are the popup itself or the steps it leads to.
    */
   private void handleBagInput() {
      if (!this.dialogPending) {
         if (state != 0 && state != 1) {
            // Quick slot picker: four cells per row, wrapping within the row.
            if (state == 7) {
               if (GameCanvas.isKeyPressed(4112)) {
                  if (this.subCursor % 4 == 0) {
                     this.subCursor += 3;
                  } else {
                     this.subCursor--;
                  }
               } else if (GameCanvas.isKeyPressed(8256)) {
                  if (this.subCursor % 4 == 3) {
                     this.subCursor -= 3;
                  } else {
                     this.subCursor++;
                  }
               }

               if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                  if (GameCanvas.isKeyPressed(262144)) {
                     state = 0;
                     this.previewOpen = false;
                     this.inSelect = false;
                     this.selectedIndex = -1;
                  }
               } else {
                  // Links picker cell subCursor to bag index cursorIndex. The old link for that
                  // cell is cleared, equipSlots[pos] becomes {2, index}, and the bag item records
                  // pos in its state byte.
                  int pos = this.subCursor;
                  int index = this.cursorIndex;
                  GameCanvas.player.clearEquipLink(pos);
                  GameSession.equipSlots[pos][0] = 2;
                  GameSession.equipSlots[pos][1] = index;
                  if (GameCanvas.player.getAllySlot(index) != null) {
                     GameSession.clearItemEquip(GameCanvas.player.getAllySlot(index));
                     GameCanvas.player.getAllySlot(index).state = (byte) pos;
                  }

                  GameCanvas.showMessage("\u8bbe\u7f6e\u6210\u529f", 1, 0);
                  state = 0;
                  this.previewOpen = false;
                  this.inSelect = false;
                  this.selectedIndex = -1;
               }
            } else if (state == 15) {
               this.snapCursor = false;
               if (GameCanvas.isKeyPressed(33024)) {
                  this.subCursor++;
                  if (this.subCursor > optionCount - 1) {
                     this.subCursor = 0;
                  }
               } else if (GameCanvas.isKeyPressed(16388)) {
                  this.subCursor--;
                  if (this.subCursor < 0) {
                     this.subCursor = optionCount - 1;
                  }
               }

               if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                  if (GameCanvas.isKeyPressed(262144)) {
                     state = 0;
                     optionCount = 0;
                     this.inSelect = false;
                     this.selectedIndex = -1;
                  }
               } else {
                  state = optionTable[this.subCursor][1];
                  optionCount = 0;
               }

               // Needs player.speed at least equal to the item's level. The category picks the
               // equipment slot: 1 goes to 0, 2 to 1, 3 to 2, 6 to 3 and 5 to 4. The equipped item
               // is read before copySlot runs and is then stored at the bag index with setSlot.
               if (state == 5) {
                  if (GameCanvas.player.speed >= GameCanvas.player.getAllySlot(this.targetIndex).getLevel()) {
                     if (GameCanvas.player.getAllySlot(this.targetIndex).getCategory() == 1) {
                        ItemData slot = GameCanvas.player.getSlot(0);
                        GameCanvas.player.copySlot(this.targetIndex, 0);
                        GameCanvas.player.setSlot(slot, this.targetIndex);
                     } else if (GameCanvas.player.getAllySlot(this.targetIndex).getCategory() == 6) {
                        ItemData slot = GameCanvas.player.getSlot(3);
                        GameCanvas.player.copySlot(this.targetIndex, 3);
                        GameCanvas.player.setSlot(slot, this.targetIndex);
                     } else if (GameCanvas.player.getAllySlot(this.targetIndex).getCategory() == 3) {
                        ItemData slot = GameCanvas.player.getSlot(2);
                        GameCanvas.player.copySlot(this.targetIndex, 2);
                        GameCanvas.player.setSlot(slot, this.targetIndex);
                     } else if (GameCanvas.player.getAllySlot(this.targetIndex).getCategory() == 2) {
                        ItemData slot = GameCanvas.player.getSlot(1);
                        GameCanvas.player.copySlot(this.targetIndex, 1);
                        GameCanvas.player.setSlot(slot, this.targetIndex);
                     } else if (GameCanvas.player.getAllySlot(this.targetIndex).getCategory() == 5) {
                        ItemData slot = GameCanvas.player.getSlot(4);
                        GameCanvas.player.copySlot(this.targetIndex, 4);
                        GameCanvas.player.setSlot(slot, this.targetIndex);
                     }

                     // Screen 24 is opened with parameter 0 after the equipment changes.
                     GameCanvas.screenParam = 0;
                     GameCanvas.openScreen(24);
                     DialogBox.reset();
                     this.needsRedraw = true;
                  } else {
                     GameCanvas.showMessage(GameCanvas.strings[1], 1, 0);
                  }

                  this.inSelect = false;
                  this.selectedIndex = -1;
                  state = 0;
               } else if (state == 21) {
                  if (GameCanvas.player.moveToFreeSlot(this.subIndex)) {
                     GameCanvas.screenParam = 0;
                     GameCanvas.openScreen(24);
                  } else {
                     GameCanvas.showMessage(GameCanvas.strings[11], 1, 0);
                  }

                  this.inSelect = false;
                  this.selectedIndex = -1;
                  state = 0;
               } else if (state != 3) {
                  if (state == 11) {
                     GameCanvas.player.useItemFromSlot(this.targetIndex, this.player);
                     this.inSelect = false;
                     this.selectedIndex = -1;
                     state = 0;
                  } else if (state == 7) {
                     this.previewOpen = true;
                     this.subCursor = 0;
                  } else if (state != 2) {
                     // State 9 stays set, and the per-unit sell price is stored for the count
                     // dialog.
                     if (state == 9) {
                        unitPrice = GameSession.getItemTier(GameCanvas.player.getAllySlot(this.targetIndex));
                     } else if (state == 0) {
                        optionCount = 0;
                        this.inSelect = false;
                        this.selectedIndex = -1;
                     } else if (state == 29) {
                        // Inlay on the slot under the cursor. Opens stone list 2 when inlaying is
                        // unlocked and the unlock prompt 11 otherwise.
                        this.selectedEquipSlot = this.hoverSlot;
                        if (GameCanvas.inlayUnlocked > 0) {
                           DialogBox.showScrollList("`sH\u8bf7\u9009\u62e9\u9576\u5d4c\u77f3`d", stoneDesc, 156, 2, false);
                        } else {
                           DialogBox.showScrollList(
                                 "`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?",
                                 confirmCancelKeys, 156, 11, false);
                        }

                        GameCanvas.resetKeys();
                     } else if (state == 26) {
                        // Items above hits 9 are at the cap. Otherwise each stone's rate is
                        // stoneRate*10 minus 10 per hit, 100 for a stone whose stoneRate is 100,
                        // and never below 0. For example, stoneRate 8 at hits 3 gives 80-30 = 50%.
                        this.selectedEquipSlot = this.hoverSlot;
                        int level = GameCanvas.player.getSlot(this.selectedEquipSlot).getHits();
                        if (level > 9) {
                           GameCanvas.showMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
                           this.closeMenu();
                        } else {
                           String[] names = new String[enhanceStoneNames.length];
                           System.arraycopy(enhanceStoneNames, 0, names, 0, names.length);
                           this.successRates = new int[names.length];

                           for (int i = 0; i < names.length; i++) {
                              this.successRates[i] = ItemData.stoneRate(upgradeItemIds[i]) * 10 - level * 10;
                              if (ItemData.stoneRate(upgradeItemIds[i]) == 100) {
                                 this.successRates[i] = 100;
                              }

                              if (this.successRates[i] < 0) {
                                 this.successRates[i] = 0;
                              }

                              names[i] = names[i] + "(\u6210\u529f\u7387" + this.successRates[i] + "%)";
                           }

                           DialogBox.showScrollList("`sH\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3`d", names, 156, 1, false);
                           GameCanvas.resetKeys();
                        }
                     } else if (state == 27) {
                        this.openEnhanceMenu();
                     } else if (state == 28) {
                        this.openEnhanceMenu();
                     }
                  }
               }
            } else if (state == 9) {
               // Sell count. The total is the per-unit tier price, counted as 1 when it is 0 or
               // less, times sellCount. The stack shrinks by sellCount and is removed when empty,
               // so 3 units at tier price 0 give 3 gold.
               if (GameCanvas.isKeyPressed(4112)) {
                  if (sellCount > 1) {
                     sellCount--;
                  }
               } else if (GameCanvas.isKeyPressed(8256)) {
                  if (sellCount < GameCanvas.player.getAllySlot(this.targetIndex).getPower()) {
                     sellCount++;
                  }
               } else if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                  if (GameCanvas.isKeyPressed(262144)) {
                     this.inSelect = false;
                     this.selectedIndex = -1;
                     state = 0;
                  } else if (GameCanvas.isKeyPressed(33024) || GameCanvas.isKeyPressed(16388)) {
                     this.yesSelected = !this.yesSelected;
                  }
               } else {
                  if (this.yesSelected) {
                     int price = GameSession.getItemTier(GameCanvas.player.getAllySlot(this.targetIndex));
                     int remaining = GameCanvas.player.getAllySlot(this.targetIndex).getPower() - sellCount;
                     int total = (price <= 0 ? 1 : price) * sellCount;
                     GameCanvas.player.gainGold(total);
                     GameCanvas.player.getAllySlot(this.targetIndex).setPower(remaining);
                     if (remaining < 1) {
                        GameCanvas.player.removeAllySlot(this.targetIndex);
                     }

                     GameCanvas.showMessage("\u4ea4\u6613\u6210\u529f", 1, 0);
                  }

                  this.inSelect = false;
                  this.selectedIndex = -1;
                  state = 0;
                  DialogBox.reset();
                  this.needsRedraw = true;
               }
            } else if (state == 2) {
               if (GameCanvas.isKeyPressed(262144)) {
                  state = 0;
                  this.inSelect = false;
                  this.selectedIndex = -1;
                  DialogBox.reset();
                  this.needsRedraw = true;
               }
            } else if (state == 19) {
               if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                  if (GameCanvas.isKeyPressed(262144)) {
                     this.inSelect = false;
                     this.selectedIndex = -1;
                     state = 0;
                  } else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024)) {
                     this.yesSelected = !this.yesSelected;
                  }
               } else {
                  if (this.yesSelected) {
                     int index = this.targetIndex;
                     ItemData slot = GameCanvas.player.getAllySlot(index);
                     int remaining = slot.getPower() - 1;
                     slot.setPower(remaining);
                     if (remaining < 1) {
                        GameCanvas.player.removeAllySlot(index);
                     }

                     int price = GameSession.getItemTier(slot);
                     GameCanvas.player.gainGold(price);
                     GameCanvas.showMessage("\u5206\u89e3\u83b7\u5f97:" + price + "\u4e24", 1, 80);
                  }

                  this.inSelect = false;
                  this.selectedIndex = -1;
                  state = 0;
               }
            } else if (state == 3) {
               if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                  if (GameCanvas.isKeyPressed(262144)) {
                     state = 0;
                     this.inSelect = false;
                     this.selectedIndex = -1;
                     DialogBox.reset();
                     this.needsRedraw = true;
                  } else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024)) {
                     this.yesSelected = !this.yesSelected;
                  }
               } else {
                  if (this.yesSelected) {
                     GameCanvas.player.removeAllySlot(this.targetIndex);
                     state = 0;
                     GameCanvas.showMessage("\u64cd\u4f5c\u6210\u529f", 1, 0);
                  } else {
                     state = 0;
                  }

                  this.inSelect = false;
                  this.selectedIndex = -1;
                  DialogBox.reset();
                  this.needsRedraw = true;
               }
            }
         } else if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
            if (GameCanvas.isKeyPressed(262144)) {
               // In state 0, back leaves the bag and clears the list scroll. In state 1 it cancels
               // the move and returns the cursor to the picked item.
               if (state != 1 && state != 29) {
                  this.cursorIndex = -1;
                  inSubPanel = false;
                  optionCount = 0;
                  this.scrollOffset = 0;
                  DialogBox.reset();
                  this.needsRedraw = true;
               } else {
                  this.inSelect = false;
                  this.cursorIndex = this.selectedIndex;
                  this.selectedIndex = -1;
                  this.scrollOffset = 0;
                  state = 0;
                  DialogBox.reset();
                  this.needsRedraw = true;
               }

               this.awaitingResult = false;
            } else if (GameCanvas.isKeyPressed(4112)) {
               // On the header (cursorIndex -1), these keys cycle subIndex over the three
               // equipment slots when subRow is -2, and otherwise cycle subRow over -1 to 3. In
               // the grid they wrap within a row of six.
               if (this.cursorIndex == -1) {
                  if (this.subRow == -2) {
                     this.subIndex--;
                     if (this.subIndex < 0) {
                        this.subIndex = 2;
                     }
                  } else {
                     this.subRow--;
                     if (this.subRow < -1) {
                        this.subRow = 3;
                     }
                  }
               } else if (this.subRow == -1) {
                  if (this.cursorIndex % 6 == 0) {
                     this.cursorIndex += 5;
                     this.snapCursor = true;
                  } else {
                     this.cursorIndex--;
                     this.snapCursor = false;
                  }
               }

               DialogBox.reset();
               this.needsRedraw = true;
            } else if (GameCanvas.isKeyPressed(8256)) {
               if (this.cursorIndex == -1) {
                  if (this.subRow == -2) {
                     this.subIndex++;
                     if (this.subIndex > 2) {
                        this.subIndex = 0;
                     }
                  } else {
                     this.subRow++;
                     if (this.subRow > 3) {
                        this.subRow = -1;
                     }
                  }
               } else if (this.subRow == -1) {
                  if (this.cursorIndex % 6 == 5) {
                     this.cursorIndex -= 5;
                     this.snapCursor = true;
                  } else {
                     this.cursorIndex++;
                     this.snapCursor = false;
                  }
               }

               DialogBox.reset();
               this.needsRedraw = true;
            } else if (GameCanvas.isKeyPressed(33024)) {
               if (this.cursorIndex == -1) {
                  if (this.subIndex == -1) {
                     this.subIndex = 0;
                  } else {
                     this.cursorIndex = 0;
                     this.subRow = -1;
                  }
               } else if (this.subRow == -1) {
                  // Going down from the last grid row wraps to row 0. With slotCount 48 and
                  // cursorIndex 45, 45 - 42 = 3.
                  if (this.cursorIndex / 6 == GameSession.slotCount / 6 - 1) {
                     this.cursorIndex -= GameSession.slotCount - 6;
                     this.snapCursor = true;
                  } else {
                     this.cursorIndex += 6;
                     this.snapCursor = false;
                  }
               } else {
                  // When subRow is 0 or more, the cursor walks a list of at most nine entries,
                  // clamped at index 8 and kept in view.
                  this.cursorIndex++;
                  if (this.cursorIndex > 8) {
                     this.cursorIndex = 8;
                  }

                  if (this.cursorIndex < -1) {
                     this.cursorIndex = 0;
                  }

                  this.ensureCursorVisible(this.cursorIndex);
               }

               DialogBox.reset();
               this.needsRedraw = true;
            } else if (GameCanvas.isKeyPressed(16388)) {
               // From the header, the first press selects the equipment row and the next leaves
               // the panel. From grid row 0 it goes to the equipment row, and in forge mode
               // straight out of the panel.
               if (this.cursorIndex == -1) {
                  if (this.subRow != -2) {
                     this.subRow = -2;
                  } else {
                     inSubPanel = false;
                  }
               } else if (this.subRow == -1) {
                  if (this.cursorIndex / 6 == 0) {
                     this.cursorIndex = -1;
                     this.subRow = -2;
                     if (forgeMode) {
                        inSubPanel = false;
                     }

                     this.snapCursor = true;
                  } else {
                     this.cursorIndex -= 6;
                     this.snapCursor = false;
                  }
               } else {
                  this.cursorIndex--;
                  this.clampScroll(this.cursorIndex);
               }

               DialogBox.reset();
               this.needsRedraw = true;
            }
         } else if (state == 1) {
            // State 1: the confirmed cell receives the item picked at selectedIndex, swapped or
            // merged unless it is the same cell.
            if (this.selectedIndex != this.cursorIndex) {
               GameCanvas.player.swapOrMergeSlots(this.selectedIndex, this.cursorIndex);
            }

            this.inSelect = false;
            this.selectedIndex = -1;
            state = 0;
         } else if (state != 1) {
            // Opens the option popup for a bag item. Forge mode offers selling (mode 7).
            // Otherwise, items for which isItemActive holds get mode 15 when GameSession.visible
            // is set and mode 2 if not. Category 0 gets 11 or 1 depending on isExtended, and
            // category 4 gets 14 below index 6 and 12 from index 6 up.
            if (this.subRow == -1 && this.cursorIndex > -1 && GameCanvas.player.getAllySlot(this.cursorIndex) != null) {
               this.selectedIndex = this.cursorIndex;
               this.targetIndex = this.cursorIndex;
               this.subCursor = 0;
               optionCount = 0;
               if (forgeMode) {
                  sellCount = 1;
                  loadOptionTable(7);
               } else {
                  ItemData slot = GameCanvas.player.getAllySlot(this.cursorIndex);
                  if (GameSession.isItemActive(slot)) {
                     if (GameSession.visible) {
                        loadOptionTable(15);
                     } else {
                        loadOptionTable(2);
                     }
                  } else if (slot.getCategory() == 0) {
                     if (ItemData.isExtended(slot.getCategory(), slot.getIndex())) {
                        loadOptionTable(11);
                     } else {
                        loadOptionTable(1);
                     }
                  } else if (slot.getCategory() == 4) {
                     if (slot.getIndex() < 6) {
                        loadOptionTable(14);
                     } else {
                        loadOptionTable(12);
                     }
                  }
               }

               this.yesSelected = true;
               state = 15;
               this.awaitingResult = true;
            } else if (this.subRow == -2 && this.cursorIndex == -1
                  && GameCanvas.player.getSlot(this.subIndex) != null) {
               // A filled equipment slot opens the enhance and inlay popup (mode 16).
               this.selectedIndex = this.cursorIndex;
               this.targetIndex = this.cursorIndex;
               this.subCursor = 0;
               optionCount = 0;
               loadOptionTable(16);
               state = 15;
               this.awaitingResult = true;
            }
         }

         // The cursor snaps in state 0, and in state 1 while subCursor is -1. Every other state
         // uses the slider style.
         if (state != 0 && (state != 1 || this.subCursor != -1)) {
            this.snapCursor = false;
         } else {
            this.snapCursor = true;
         }
      }
   }

   /**
    * System menu input. In state 0, 33024 and 16388 wrap tab over the six actionButtons rows and
    * confirm runs that row's action. States 8, 12, 13 and 14 are its volume control and confirm
    * dialogs, where those keys flip yesSelected and back returns to state 0.
    */
   private void handleMainMenuInput() {
      if (state == 0) {
         // Back closes the system menu and unpauses.
         if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
            if (GameCanvas.isKeyPressed(262144)) {
               this.tab = -1;
               inSubPanel = false;
               GameCanvas.systemMenuOpen = false;
               GameCanvas.paused = false;
            } else if (GameCanvas.isKeyPressed(33024)) {
               this.tab++;
               if (this.tab > actionButtons.length - 1) {
                  this.tab = 0;
               }
            } else if (GameCanvas.isKeyPressed(16388)) {
               this.tab--;
               if (this.tab < 0) {
                  this.tab = actionButtons.length - 1;
               }
            }
         } else {
            // Row 1 begins a request and asks for confirmation in state 13. Row 4 closes the menu
            // and shows a hint built from player.dialogTitle when one is set, after setting
            // hintMode, hintPage and hintStep to 1. Row 0 calls SmsShopMenu.showShopHome, row 2
            // opens the map, row 3 the volume control, and row 5 asks in state 14 before returning
            // to the title.
            if (this.tab == 1) {
               GameCanvas.beginRequest("Loader_hytx");
               this.subCursor = 0;
               state = 13;
               this.yesSelected = true;
            } else if (this.tab == 4) {
               this.tab = -1;
               inSubPanel = false;
               GameCanvas.systemMenuOpen = false;
               GameCanvas.paused = false;
               this.player.hintMode = 1;
               this.player.hintPage = this.player.hintMode;
               this.player.hintStep = this.player.hintMode;
               if (this.player.dialogTitle != null) {
                  GameCanvas.showHint("\u63d0\u793a\uff1a" + this.player.dialogTitle);
               } else {
                  GameCanvas.showHint("\u63d0\u793a\uff1a\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1\uff01");
               }
            } else if (this.tab == 0) {
               SmsShopMenu.showShopHome();
            } else if (this.tab == 2) {
               GameCanvas.mapOpen = true;
               this.computeScrollRange();
            } else if (this.tab == 3) {
               state = 8;
               this.yesSelected = false;
            } else if (this.tab == 5) {
               state = 14;
               this.yesSelected = false;
            }

            GameCanvas.menuDirty = true;
         }
      } else {
         // Volume steps within 0 to 8, and each change replays the current sound. Raising it also
         // turns sound on.
         if (state == 8) {
            if (GameCanvas.isKeyPressed(4112)) {
               if (--GameCanvas.volume < 0) {
                  GameCanvas.volume = 0;
               }

               GameCanvas.playSound(GameCanvas.currentSound);
            } else if (GameCanvas.isKeyPressed(8256)) {
               GameCanvas.soundOn = true;
               if (GameCanvas.volume < 8) {
                  GameCanvas.volume++;
                  GameCanvas.playSound(GameCanvas.currentSound);
               }
            }
         } else if (state == 12) {
            // State 12 sends one of two requests chosen by subCursor and returns to state 0. 33024
            // and 16388 flip subCursor between 0 and 1.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
               state = 13;
               if (this.subCursor == 0) {
                  GameCanvas.sendRequest("SanGuo_1_hytx");
               } else {
                  GameCanvas.sendRequest("SanGuo_2_hytx");
               }

               state = 0;
               this.subCursor = 0;
               GameCanvas.showMessage(GameCanvas.strings[16], 1, 0);
            } else if (!GameCanvas.isKeyPressed(262144)) {
               if (GameCanvas.isKeyPressed(33024)) {
                  this.subCursor = 1 - this.subCursor;
               } else if (GameCanvas.isKeyPressed(16388)) {
                  this.subCursor = 1 - this.subCursor;
               }
            } else {
               state = 0;
               this.subCursor = 0;
               GameCanvas.menuDirty = true;
            }
         } else if (state == 13) {
            // State 13 sends both requests only when the first button is chosen, and either button
            // returns to state 0.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
               if (this.yesSelected) {
                  GameCanvas.sendRequest(GameCanvas.requestCode);
                  GameCanvas.sendRequest("SMS_HYTX_ZHAOYUN");
                  state = 0;
                  this.subCursor = 0;
                  GameCanvas.showMessage(GameCanvas.strings[16], 1, 0);
               }

               state = 0;
               this.subCursor = 0;
               GameCanvas.menuDirty = true;
            }
         } else if (state == 14) {
            // The first button of state 14 leaves for the title screen through
            // GameCanvas.returnToTitle.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
               if (this.yesSelected) {
                  this.tab = -1;
                  GameCanvas.menuOpen = false;
                  GameCanvas.paused = false;
                  GameCanvas.systemMenuOpen = false;
                  this.tab = 0;
                  GameCanvas.gameState = GameCanvas.STATE_TITLE;
                  inSubPanel = false;
                  GameCanvas.titleRequested = true;
                  GameCanvas.returnToTitle(false);
               }

               state = 0;
               this.subCursor = 0;
            }

            GameCanvas.menuDirty = true;
         }

         // Shared by all substates: 16388 and 33024 flip the two buttons, and back returns to
         // state 0.
         if (!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyPressed(33024)) {
            if (GameCanvas.isKeyPressed(262144)) {
               state = 0;
               this.subCursor = 0;
               GameCanvas.menuDirty = true;
            }
         } else {
            this.yesSelected = !this.yesSelected;
            GameCanvas.menuDirty = true;
         }
      }
   }

   /**
    * Input for the 3x3 grid of generals (cursorIndex 0 to 8) and its popup, used by the menu tab
    * and by the general panel outside battle. Confirm on a general opens the option list that
    * drawGeneralPanel loads (state 1). Confirming a row moves to the state in its second column,
    * and states 35 and 36 add a yes/no step held in subIndex.
    */
   private void handleGeneralInput() {
      if (!this.dialogPending) {
         if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
            if (GameCanvas.isKeyPressed(262144)) {
               // Back in state 0 closes the whole menu and resumes the game. In any other state it
               // only leaves the popup.
               if (state == 0) {
                  GameCanvas.menuOpen = false;
                  GameCanvas.paused = false;
                  tabIndex = 0;
                  this.tab = 0;
                  optionCount = 0;
                  GameCanvas.generalPanelOpen = false;
                  this.needsRedraw = false;
                  inBattle = false;
                  this.subCursor = -1;
                  this.subIndex = -1;
                  DialogBox.reset();
                  System.gc();
                  GameCanvas.resumeGame(100);
                  inSubPanel = false;
                  this.cursorIndex = -1;
                  state = 0;
               } else {
                  state = 0;
                  this.subCursor = -1;
                  this.subIndex = -1;
               }
            } else if (GameCanvas.isKeyPressed(4112)) {
               this.needsRedraw = true;
               if (state == 0) {
                  // Keys 4112 and 8256 wrap within a row of three generals.
                  if (this.cursorIndex % 3 > 0) {
                     this.cursorIndex--;
                  } else {
                     this.cursorIndex += 2;
                  }
               }
            } else if (GameCanvas.isKeyPressed(8256)) {
               this.needsRedraw = true;
               if (state == 0) {
                  if ((this.cursorIndex + 1) % 3 != 0) {
                     this.cursorIndex++;
                  } else {
                     this.cursorIndex -= 2;
                  }
               }
            } else if (GameCanvas.isKeyPressed(16388)) {
               // In state 1, key 16388 moves the popup selection with wrap. In states 35 and 36 it
               // flips the dialog button once the dialog is shown, and in state 0 it moves up a
               // row.
               if (state == 1) {
                  --this.subCursor;
                  this.subCursor = this.subCursor < 0 ? optionCount - 1 : this.subCursor;
               } else if (state != 36 && state != 35) {
                  if (state == 0) {
                     this.needsRedraw = true;
                     if (this.cursorIndex > -1) {
                        this.cursorIndex -= 3;
                     }

                     // Inside the menu, the top row hands focus back to the tab strip. On the
                     // standalone general panel it wraps to the bottom row: 1 - 3 = -2, and adding
                     // 9 gives 7.
                     if (GameCanvas.menuOpen) {
                        this.needsRedraw = true;
                        if (this.cursorIndex <= -1) {
                           inSubPanel = false;
                           this.cursorIndex = -1;
                        }
                     } else if (this.cursorIndex <= -1) {
                        this.cursorIndex += 9;
                     }
                  }
               } else if (this.subIndex > -1) {
                  this.subIndex = this.subIndex == 0 ? 1 : 0;
               }
            } else if (GameCanvas.isKeyPressed(33024)) {
               if (state == 1) {
                  ++this.subCursor;
                  this.subCursor = this.subCursor > optionCount - 1 ? 0 : this.subCursor;
               } else if (state != 36 && state != 35) {
                  // Down from the bottom row wraps to the same column of the top row: 7 % 3 = 1.
                  if (state == 0) {
                     this.needsRedraw = true;
                     if (this.cursorIndex == -1) {
                        this.cursorIndex = 0;
                     } else if (this.cursorIndex / 3 < 2) {
                        this.cursorIndex += 3;
                     } else if (this.cursorIndex / 3 > 1) {
                        this.cursorIndex %= 3;
                     }
                  }
               } else if (this.subIndex > -1) {
                  this.subIndex = this.subIndex == 0 ? 1 : 0;
               }
            }
         } else {
            if (state == 0) {
               // A slotStates[..][0] of 0 or 3 only shows a message. Any other value opens the
               // popup by advancing subCursor, which is -1 while no popup is open.
               if (DeputyGeneral.slotStates[this.cursorIndex][0] == 0) {
                  GameCanvas.showMessage("\u672a\u83b7\u5f97\u8be5\u526f\u5c06\uff01", 1, 0);
               } else if (DeputyGeneral.slotStates[this.cursorIndex][0] == 3) {
                  GameCanvas.showMessage("\u8be5\u526f\u5c06\u6682\u79bb\uff01", 1, 0);
               } else {
                  this.subCursor++;
                  state = 1;
               }
            } else if ((state = optionTable[this.subCursor][1]) == 0) {
               optionCount = 0;
               this.subCursor = -1;
            } else if (state == 33) {
               GameCanvas.showMessage("\u526f\u5c06\u5df2\u51fa\u5f81\uff01", 1, 0);
               DeputyGeneral.handleSlotAction(0, this.cursorIndex);
               state = 0;
               optionCount = 0;
               this.subCursor = -1;
            } else if (state == 36) {
               if (this.subIndex == 0) {
                  if (DeputyGeneral.morale >= 100) {
                     GameCanvas.showMessage("\u526f\u5c06\u5df2\u5347\u7ea7\uff01", 1, 0);
                     DeputyGeneral.handleSlotAction(3, this.cursorIndex);
                     DeputyGeneral.reduceMorale();
                  } else {
                     GameCanvas.showMessage("\u6218\u9b42\u4e0d\u591f\uff01", 1, 0);
                     SmsShopMenu.showBattleSoulDialog();
                  }

                  state = 0;
                  optionCount = 0;
                  this.subIndex = -1;
                  this.subCursor = -1;
                  this.snapCursor = true;
               } else if (this.subIndex < 0) {
                  this.subIndex = 0;
               } else {
                  state = 0;
                  optionCount = 0;
                  this.subCursor = -1;
                  this.subIndex = -1;
                  this.snapCursor = true;
               }
            } else if (state == 34) {
               GameCanvas.showMessage("\u526f\u5c06\u5df2\u56de\u8425\uff01", 1, 0);
               DeputyGeneral.handleSlotAction(1, this.cursorIndex);
               state = 0;
               optionCount = 0;
               this.subCursor = -1;
            } else if (state == 35) {
               if (this.subIndex == 0) {
                  if (this.player.gold >= 1000) {
                     GameCanvas.showMessage("\u526f\u5c06\u5df2\u590d\u6d3b\uff01", 1, 0);
                     DeputyGeneral.handleSlotAction(2, this.cursorIndex);
                     this.player.spendGold(1000);
                  } else {
                     GameCanvas.showMessage("\u91d1\u5e01\u4e0d\u591f\uff01", 1, 0);
                     SmsShopMenu.showShopHomeConfirm();
                  }

                  state = 0;
                  optionCount = 0;
                  this.subIndex = -1;
                  this.subCursor = -1;
                  this.snapCursor = true;
               } else if (this.subIndex < 0) {
                  this.subIndex = 0;
               } else {
                  state = 0;
                  optionCount = 0;
                  this.subCursor = -1;
                  this.subIndex = -1;
                  this.snapCursor = true;
               }
            } else {
               // State 32 records the general as DeputyGeneral.selected and hands it to
               // SmsShopMenu.showActivateGeneral.
               if (state == 32) {
                  DeputyGeneral.selected = (byte) this.cursorIndex;
                  SmsShopMenu.showActivateGeneral(this.cursorIndex);
               }

               state = 0;
               this.subCursor = -1;
            }

            // Keeps the general that was acted on for later actions and redraws its details.
            if (this.cursorIndex > -1) {
               this.selectedSlot = this.cursorIndex;
               this.selectedIndex = this.cursorIndex;
               this.needsRedraw = true;
            }
         }

         // The button highlight follows subIndex: the first button exactly when subIndex is 0.
         this.yesSelected = this.subIndex == 0;
      }
   }

   /**
    * Draws optionCount rows 16 px apart in a 55 px wide box at x 92, centred vertically, with the
    * row at subCursor filled. Three rows give a box 3*16+20 = 68 px tall. Nothing is drawn unless
    * optionCount is at least 1 and subCursor is at least 0.
    */
   private void drawOptionPopup(Graphics g) {
      if (optionCount >= 1 && this.subCursor >= 0) {
         int h = optionCount * 16 + 20;
         int y = GameCanvas.SCREEN_HEIGHT - h >> 1;
         this.panelRenderer.drawBox(g, 5, 92, y, 55, h, 14404781);
         SpriteSheet.setFullClip(g);

         for (int i = 0; i < optionCount; i++) {
            int color;
            if (i == this.subCursor) {
               g.setColor(5451583);
               g.fillRect(98, y + 10 + (i << 4), 43, 16);
               color = 2;
            } else {
               color = 3;
            }

            this.panelRenderer.drawAligned(g, GameCanvas.getText(optionTable[i][0]), color, 98, y + 10 + (i << 4), 43,
                  16, 3, true);
         }
      }
   }

   /**
    * Both styles are drawn 1 px up and left of the cell, and snapCursor picks the style.
    */
   private void drawCursor(Graphics g, int ix, int iy, int w, int h) {
      int dx = ix - 1;
      int dy = iy - 1;
      if (this.snapCursor) {
         this.panelRenderer.drawTwinIcons(g, dx, dy, w, h);
      } else {
         this.panelRenderer.drawSlider(g, dx, dy, w, h);
      }
   }

   /**
    * Draws the system menu. State 8 shows the volume box and states 13 and 14 the two-button
    * confirm. Otherwise it draws the six rows with the tab row highlighted, and rows 0 and 1
    * always use text color 6.
    */
   private void drawMainMenu(Graphics g) {
      SpriteSheet.setFullClip(g);
      int lineHeight = GfxTools.fontHeight;
      int h = (lineHeight + 3) * actionButtons.length - 3 + 30;
      int y = GameCanvas.SCREEN_HEIGHT - h >> 1;
      if (state == 8) {
         int w = (GameCanvas.charWidth << 3) + 20;
         this.panelRenderer.drawBox(g, 5, GameCanvas.SCREEN_WIDTH - w >> 1, 119, w, 82, 4553113);
         SpriteSheet.setFullClip(g);
         g.setColor(0);
         g.setFont(GfxTools.font);
         g.drawString(GameCanvas.strings[6], 120, 146, Graphics.BOTTOM | Graphics.HCENTER);
         this.panelRenderer.drawLevelBars(g, 120, 162, 1);
      } else if (state == 13) {
         this.drawOptionDialog(g, GameCanvas.strings[36], new int[]{23, 22}, this.yesSelected ? 0 : 1, -1);
      } else if (state == 14) {
         this.drawOptionDialog(g, GameCanvas.strings[17], new int[]{23, 22}, this.yesSelected ? 0 : 1, -1);
      } else {
         this.panelRenderer.drawBox(g, 5, 78, y, 84, h, 4553113);

         for (int i = 0; i < actionButtons.length; i++) {
            int by = (lineHeight + 3) * i + y + 15;
            SpriteSheet.setFullClip(g);
            int color;
            if (this.tab == i) {
               color = 6;
               g.setColor(5451583);
               g.fillRect(83, by - 2, 74, lineHeight + 4);
            } else {
               color = 3;
            }

            int textColor = i != 0 && i != 1 ? color : 6;
            this.panelRenderer.drawAligned(g, GameCanvas.getText(actionButtons[i]), textColor, 78, by, 84, lineHeight,
                  3, true);
            SpriteSheet.setClipRect(g, 152, (lineHeight + 3) * this.tab + y + 15, 20, 20);
         }
      }
   }

   /**
    * Draws the outer menu frame over the fixed area at 32,58, 176 by 204, with an icon at the top
    * and at the bottom.
    */
   private void drawFrame(Graphics g, int x, int y, int w, int h) {
      SpriteSheet.setClipRect(g, 32, 58, 176, 204);
      DialogBox.fillBevel(g, 40, 73, 162, 174, 0, 12559993);
      DialogBox.fillBevel(g, 46, 77, 148, 166, 16379600, 16379600);
      this.panelRenderer.drawSmallIcon(g, 120, 59, 0);
      this.panelRenderer.drawSmallIcon(g, 120, 247, 0);
   }

   /**
    * Draws the rooms of the current map into the viewport. The columns of each room row are read
    * as 0 label, 2 map index, 3 position packed as column*100+row, 4 type, 5 side of a linked
    * cell, and 6 four door flags. Cells are 50 px, offset by the scroll position and by the map's
    * origin from mapOrigins, whose ones digit is the column and tens digit the row.
    */
   private void drawMapView(Graphics g) {
      this.drawPanel(g, 32, 58, 176, 204);
      int viewWidth = this.panelWidth;
      int viewHeight = this.panelHeight;
      SpriteSheet.setClipRect(g, 32, 58, 176, 204);
      g.setColor(12237464);
      g.fillRect(54, 93, viewWidth, viewHeight);
      int lineHeight = GfxTools.fontHeight;
      if (GameCanvas.mapName != null) {
         GfxTools.drawTextAligned(g, GameCanvas.mapName, 0, 0, 55, 75, 156, lineHeight, 0, 6);
      }

      SpriteSheet.setClipRect(g, 54, 93, viewWidth, viewHeight);
      int mapIndex = GameCanvas.mapIndex;
      // For mapOrigins 12, the base sits 2*50 px right and 1*50 px down from the scroll offset
      // plus 20,30.
      int baseMapX = this.scrollX + 20 + GameCanvas.mapOrigins[mapIndex] % 10 * 50;
      int baseMapY = this.scrollY + 30 + GameCanvas.mapOrigins[mapIndex] / 10 * 50;

      for (int i = 0; i < GameCanvas.rooms.length; i++) {
         if (GameCanvas.rooms[i][3] != "-1") {
            if (Integer.parseInt(GameCanvas.rooms[i][2]) == mapIndex) {
               // Position 203 is column 2, row 3, so the room is 100 px right and 150 px down from
               // the base.
               int currentX = baseMapX + 34 + Integer.parseInt(GameCanvas.rooms[i][3]) / 100 * 50;
               int currentY = baseMapY + 63 + Integer.parseInt(GameCanvas.rooms[i][3]) % 100 * 50;
               int linkY;
               int linkX;
               // Side codes 0 to 3 place a linked cell above, left of, below or right of the room.
               // -1 draws none.
               if (Integer.parseInt(GameCanvas.rooms[i][5]) == 0) {
                  linkY = currentY - 50;
                  linkX = currentX;
               } else if (Integer.parseInt(GameCanvas.rooms[i][5]) == 1) {
                  linkY = currentY;
                  linkX = currentX - 50;
               } else if (Integer.parseInt(GameCanvas.rooms[i][5]) == 2) {
                  linkY = currentY + 50;
                  linkX = currentX;
               } else if (Integer.parseInt(GameCanvas.rooms[i][5]) == 3) {
                  linkY = currentY;
                  linkX = currentX + 50;
               } else {
                  linkY = currentY;
                  linkX = currentX;
               }

               if (Integer.parseInt(GameCanvas.rooms[i][5]) > -1) {
                  fillBox(g, linkX, linkY, 50, 50, 16777215);
               }

               // The room fill depends on its type: n and b each get their own color, and anything
               // else gets a third.
               fillBox(g, currentX, currentY, 50, 50, GameCanvas.rooms[i][4].equals("n") ? 13731630
                     : (GameCanvas.rooms[i][4].equals("b") ? 10764651 : 10184504));
               g.setColor(0);
               DialogBox.drawWrapped(g, GameCanvas.rooms[i][0], 3, currentX + 25, currentY + 25);
               // Door flags are read by digit: thousands top, hundreds left, tens bottom, ones
               // right. Flags 1010 draw bars on the top and bottom edges.
               if (Integer.parseInt(GameCanvas.rooms[i][6]) / 1000 == 1) {
                  fillBox(g, currentX + 25 - 10, currentY - 3, 20, 6, 16777215);
               }

               if (Integer.parseInt(GameCanvas.rooms[i][6]) / 100 % 10 == 1) {
                  fillBox(g, currentX - 3, currentY + 25 - 10, 6, 20, 16777215);
               }

               if (Integer.parseInt(GameCanvas.rooms[i][6]) / 10 % 10 == 1) {
                  fillBox(g, currentX + 25 - 10, currentY + 50 - 3, 20, 6, 16777215);
               }

               if (Integer.parseInt(GameCanvas.rooms[i][6]) % 10 == 1) {
                  fillBox(g, currentX + 50 - 3, currentY + 25 - 10, 6, 20, 16777215);
               }

               // Type b rooms also get marker 2.
               if (GameCanvas.rooms[i][4].equals("b")) {
                  int bossX = baseMapX + 34 + Integer.parseInt(GameCanvas.rooms[i][3]) / 100 * 50;
                  int bossY = baseMapY + 63 + Integer.parseInt(GameCanvas.rooms[i][3]) % 100 * 50;
                  this.canvas.drawMarker(g, 2, bossX + 25, bossY + 12 - 4);
               }
            }

            // Marker 1 marks the room at GameCanvas.roomIndex.
            int currentX = baseMapX + 34 + Integer.parseInt(GameCanvas.rooms[GameCanvas.roomIndex][3]) / 100 * 50;
            int currentY = baseMapY + 63 + Integer.parseInt(GameCanvas.rooms[GameCanvas.roomIndex][3]) % 100 * 50;
            this.canvas.drawMarker(g, 1, currentX + 25, currentY + 12 - 4);
         }
      }

      // Each arrow shows only while the view can still scroll that way. The tests match the clamps
      // used by the held-key scrolling in update.
      if (this.canScrollY && this.scrollY < this.scrollMargin) {
         this.panelRenderer.drawArrows(g, 117, 82, true, false, true);
      }

      if (this.canScrollY && this.scrollY > this.panelHeight - this.scrollRangeY + this.scrollMargin) {
         this.panelRenderer.drawArrows(g, 117, viewHeight + 93 + 11, true, true, true);
      }

      if (this.canScrollX && this.scrollX < this.scrollMargin) {
         this.panelRenderer.drawArrows(g, 52, (viewHeight >> 1) + 93 - 5, false, true, true);
      }

      if (this.canScrollX && this.scrollX > this.panelWidth - this.scrollRangeX + this.scrollMargin) {
         this.panelRenderer.drawArrows(g, viewWidth + 54 + 2, (viewHeight >> 1) + 93 - 5, false, false, true);
      }

      // Legend below the map: markers 0, 1 and 2 with their labels.
      SpriteSheet.setFullClip(g);
      this.canvas.drawMarker(g, 0, 69, 204);
      GfxTools.drawTextAligned(g, "\u57ce\u9547", 0, 16777215, 79, 196, 50, 20, 0, 3);
      this.canvas.drawMarker(g, 1, 125, 204);
      GfxTools.drawTextAligned(g, "\u5218\u5907", 0, 16777215, 132, 196, 50, 20, 0, 3);
      this.canvas.drawMarker(g, 2, 69, 228);
      GfxTools.drawTextAligned(g, "BOSS", 0, 16777215, 79, 220, 50, 20, 0, 3);
   }

   /**
    * Draws one equipment slot box, with the item's icon when slotIndex is filled. The box is
    * always at y 110.
    */
   private void drawSlot(Graphics g, int x, int y, int slotIndex) {
      SpriteSheet.setFullClip(g);
      DialogBox.fillBevel(g, x, 110, 18, 18, 0, 13682879);
      if (GameCanvas.player.getSlot(slotIndex) != null) {
         if (this.player.getSlot(slotIndex) != null) {
            this.canvas.drawItemIcon(g, GameCanvas.player.getSlot(slotIndex).getIndex(), x + 1, 111,
                  GameCanvas.player.getSlot(slotIndex).getCategory());
         }
      }
   }

   private void drawPanel(Graphics g, int ix, int iy, int w, int h) {
      SpriteSheet.setClipRect(g, 32, 58, 176, 204);
      DialogBox.fillBevel(g, 40, 61, 153, 194, 0, 12559993);
      DialogBox.fillBevel(g, 44, 77, 146, 166, 16379600, 16379600);
      this.panelRenderer.drawSmallIcon(g, 116, 59, 1);
      this.panelRenderer.drawSmallIcon(g, 116, 247, 1);
   }

   /**
    * A 2 px black border with color filling the inside. w and h must exceed 4 for the inner fill
    * to show.
    */
   private static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(0);
      g.fillRect(x, y, w, h);
      g.setColor(color);
      g.fillRect(x + 2, y + 2, w - 4, h - 4);
   }

   /**
    * Draws the tome tab: a 4x4 grid of entries with a side button per row, the info box for the
    * focused cell or row, the cursor, and the state 39 confirm overlay.
    */
   private void drawTomePanel(Graphics g) {
      if (!inSubPanel && !this.popupOpen && this.needsRedraw) {
         this.needsRedraw = false;
         if (!forgeMode) {
            int currentTab = this.tab;
         }

         DialogBox.showText(null, "", 61, 196, 119, 41, 0, false);
      }

      // Info text indexes are row*5+column for cells (id / 4 + id) and row*5+4 for a row's button,
      // so each row owns five entries. Cell 6, which is row 1 column 2, gives 7, and row 2's
      // button gives 14.
      if (inSubPanel
            && (ItemData.tomeGrid[this.cursorIndex / 4][this.cursorIndex % 4] / 1000 > 0 || this.inGridRow)
            && this.cursorIndex != -1 && this.cursorIndex < itemCount && this.needsRedraw) {
         this.needsRedraw = false;
         int id = this.cursorIndex;
         if (this.inGridRow) {
            this.drawItemInfo((this.subRow + 1) * 5 - 1, 58, 193, 129, 49);
         } else {
            this.drawItemInfo(id / 4 + id, 58, 193, 129, 49);
         }
      }

      DialogBox.fillBevel(g, 56, 191, 129, 51, 3099467, 13682879);
      this.panelRenderer.paintDialog(g);
      // Tile for each grid position in reading order. The last entry is the tile used for
      // positions whose tomeGrid value / 1000 is 0.
      int[] imageIndex = new int[]{0, 1, 2, 3, 6, 4, 5, 7, 8, 9, 10, 11, 13, 12, 15, 14, 16};
      SpriteSheet.setFullClip(g);
      int ii = 0;

      for (int i = 0; i < 4; i++) {
         DialogBox.fillBevel(g, 56, i * 24 + 84, 81, 22, 0, 10992295);
         DialogBox.fillBevel(g, 145, i * 24 + 88, 38, 15, 0, 13682879);

         for (int j = 0; j < 4; j++) {
            DialogBox.fillBevel(g, j * 19 + 59, i * 24 + 86, 18, 18, 0, 13682879);
            if (ItemData.tomeGrid[i][j] / 1000 != 0) {
               GameCanvas.drawTile(g, this.canvas.tomeIcons, imageIndex[ii], j * 19 + 60, i * 24 + 87, 17);
               ii++;
            } else {
               GameCanvas.drawTile(g, this.canvas.tomeIcons, imageIndex[imageIndex.length - 1], j * 19 + 60,
                     i * 24 + 87, 17);
               ii++;
            }
         }

         this.panelRenderer.drawLabel(g, i + 66, 165, i * 24 + 90, 0, 17);
      }

      SpriteSheet.setFullClip(g);
      this.loadShopItems(GameCanvas.shopIndex);
      if (!inSubPanel) {
         if (forgeMode) {
            this.drawCursor(g, 59, 86, 63, 18);
            this.hoverSlot = -1;
            this.snapCursor = true;
         }
      } else {
         if (this.inGridRow) {
            this.drawCursor(g, 145, this.subRow * 24 + 86, 40, 20);
         } else {
            this.hoverSlot = this.cursorIndex + 3;
            int id = this.cursorIndex;
            // Clamps to the bottom row: 17 becomes 17 % 4 + 12 = 13.
            if (id >= 16) {
               id = id % 4 + 12;
            }

            int cx = id % 4 * 19 + 59;
            int cy = id / 4 * 24 + 86;
            this.moveCursor(cx, cy);
            if (state <= 0) {
               this.drawCursor(g, cx, cy, 20, 20);
            }
         }

         this.snapCursor = true;
      }

      // State 39 overlay. The highlight sits at y 164 for subCursor 0 and at 184 for 1.
      if (state == 39) {
         DialogBox.fillBevel(g, 89, 214 - (2 - this.subCursor) * 20 - 10, 62, 20, 0, 16777215);
         this.panelRenderer.drawLabel(g, 15, 120 - GameCanvas.charWidth, 169, 0, 20);
         this.panelRenderer.drawLabel(g, 16, 120 - GameCanvas.charWidth, 189, 0, 20);
      }
   }

   /**
    * Draws visibleRows() rows starting at scrollOffset, 17 px apart from y 91, with the cursor row
    * in a wider bevel and a highlight mark on its right. Row i shows ItemData.levelIds[i] and icon
    * SkillData.skillOrder[i], so both arrays must reach index scrollOffset + visibleRows() - 1.
    */
   private void drawSkillList(Graphics g, int listX, int listY, int w, int h) {
      SpriteSheet.setFullClip(g);
      g.setFont(GfxTools.font);

      for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows(); i++) {
         SpriteSheet.setClipRect(g, 59, 85, 122, 23);
         int rowY;
         if (i == this.cursorIndex) {
            rowY = (this.cursorIndex - this.scrollOffset) * 17 + 91;
            DialogBox.fillBevel(g, 57, rowY - 1, 126, 19, 0, 12443571);
         } else {
            rowY = (i - this.scrollOffset) * 17 + 91;
            DialogBox.fillBevel(g, 59, rowY, 122, 18, 0, 13682879);
         }

         this.panelRenderer.drawLabel(g, ItemData.levelIds[i], 120, rowY + 3, 0, 17);
         this.canvas.drawItemIcon(g, SkillData.skillOrder[i], 69, rowY + 1, 5);
      }

      if (this.cursorIndex > -1) {
         int rowY = (this.cursorIndex - this.scrollOffset) * 17 + 91;
         this.panelRenderer.drawHighlight(g, 166, rowY + 5, true);
      }
   }

   /**
    * Shop tab and forge screen. Tab 1 shows the bag grid with item tooltips, and tab 0 the shop
    * list with tooltips built from the item tables, followed by gold, the card image and any count
    * dialog. In forge mode this method also reads keys: on the header 33024 enters the grid, 4112
    * and 8256 switch between tabs 0 and 1, and back closes the forge. Inside the grid it hands
    * keys to handleShopInput or handleBagInput, since update has no forge branch.
    */
   private void drawShopPanel(Graphics g) {
      DialogBox.fillBevel(g, 58, 147, 119, 81, 10992295, 10992295);
      int bh;
      int by;
      // Forge mode uses a shorter text box placed higher (48 px tall at y 79) so the header fits.
      if (forgeMode) {
         DialogBox.fillBevel(g, 90, 131, 61, 15, 655364, 14345392);
         if (!inSubPanel && GameCanvas.frameCount % 3 == 0) {
            if (this.pulseCounter > 1) {
               this.pulseCounter = 0;
            } else {
               this.pulseCounter++;
            }
         }

         bh = 48;
         by = 79;
      } else {
         bh = 56;
         by = 87;
      }

      DialogBox.fillBevel(g, 58, by, 127, bh, 0, 13682879);
      SpriteSheet.setFullClip(g);
      if (this.tab == 1) {
         if (forgeMode) {
            this.panelRenderer.drawLabel(g, 18, 120, 133, 0, 17);
         }

         this.drawItemGrid(g, 61, 150);
         this.scrollBar.draw(g, 184, 149, this.cursorIndex / 6);
         this.drawSelectionGrid(g, 61, 150);
         if (inSubPanel && this.hoverSlot != -1 && GameCanvas.player.getSlot(this.hoverSlot) != null
               && this.needsRedraw) {
            this.needsRedraw = false;
            this.drawItemTooltip(GameCanvas.player.getSlot(this.hoverSlot), 63, by + 5, 117, bh - 10);
         }
      } else {
         if (forgeMode) {
            this.panelRenderer.drawLabel(g, 17, 120, 133, 0, 17);
         }

         for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 6; i++) {
               DialogBox.fillBevel(g, i * 19 + 61, j * 19 + 150, 18, 18, 0, 13682879);
            }
         }

         // The 6x4 window follows the cursor. Once the cursor row passes 3, the window starts (row
         // - 3) * 6 items in, so the cursor row is the bottom one. cursorIndex 30 (row 5) starts
         // the window at 12.
         int cursorRow = this.cursorIndex / 6;
         int start;
         if (cursorRow > 3) {
            cursorRow -= 3;
            start = cursorRow * 6;
         } else {
            start = 0;
         }

         for (int ii = 0; ii < 24; ii++) {
            if (start < itemIds.length && start > -1) {
               short id = itemIds[start];
               int x = ii % 6 * 19 + 62;
               int y = ii / 6 * 19 + 151;
               this.canvas.drawItemIcon(g, ItemData.iconOf(id / 1000, id % 1000), x, y, id / 1000);
            }

            start++;
         }

         this.scrollBar.draw(g, 184, 149, this.cursorIndex / 6);
         this.drawSelectionGrid(g, 61, 150);
         if (inSubPanel) {
            int y = by + 5;
            int h = bh - 10;
            if (this.cursorIndex != -1 && this.cursorIndex < itemCount) {
               y += 2;
               if (this.needsRedraw) {
                  this.needsRedraw = false;
                  // Tooltip for a shop item, built from the item tables with the id's type and
                  // level. Equipment always shows an empty socket.
                  int type = itemIds[this.cursorIndex] / 1000;
                  int level = itemIds[this.cursorIndex] % 1000;
                  String text = "`sH" + ItemData.getNameAt(type, level) + "`d";
                  String tooltip;
                  if (type == 0) {
                     String head = text + "\n";
                     if (ItemData.getGrade(type, level) > -1) {
                        String levelLine = level > 4 ? head + ItemData.levelOf(type, level) + "\u7ea7" : head;
                        tooltip = levelLine + ItemData.getTip(ItemData.getGrade(type, level));
                     } else {
                        tooltip = head + ItemData.getDescriptionAt(type, level);
                     }
                  } else if (type == 4) {
                     if (ItemData.getGrade(type, level) > -1) {
                        String head = text + "\n" + ItemData.getDescriptionAt(type, level);
                        tooltip = head + "\n`cff0000" + ItemData.getTip(ItemData.getGrade(type, level));
                     } else {
                        tooltip = text + "\n" + ItemData.getDescriptionAt(type, level);
                     }
                  } else {
                     String body = forgeMode ? text + "\n\u5355\u4ef7:" + GameSession.getScaledStat(type, level) + "`d" : text;
                     short attrCount = ItemData.getAttrCount(type, level);

                     for (int m = 0; m < attrCount; m++) {
                        String line = body + "\n" + attributeName(ItemData.getAttrKey(type, level, m));
                        String value = line + "`sR+" + formatValue(ItemData.getAttrKey(type, level, m), ItemData.getAttrValueAt(type, level, m));
                        body = value + "`d";
                     }

                     tooltip = body + "\n\u51f9\u69fd\uff1a\u7a7a";
                  }

                  DialogBox.showText(null, tooltip, 65 + 5, y + 5, 117 - 10, h - 10, 0, false);
               }
            }
         }
      }

      // Draws tab + 1 and 2 as a pair, in the same way the stats page pairs hp with max hp.
      if (forgeMode) {
         DialogBox.drawNumber(g, this.tab == 1 ? 2 : 1, 62, 135, 0, 1);
         DialogBox.drawNumber(g, 2, 62, 135, 0, 2);
      }

      if (!inSubPanel && !this.popupOpen && this.needsRedraw) {
         this.needsRedraw = false;
         String text = new String();
         DialogBox.showText(null, forgeMode ? "" : (this.tab == 4 ? "" : text), 63, by + 5, 117, bh - 10, 0, false);
      }

      this.panelRenderer.paintDialog(g);
      DialogBox.fillBevel(g, 107, 229, 67, 9, 13682879, 10788727);
      DialogBox.drawNumber(g, GameCanvas.player.gold, 171, 230, 2, 1);
      this.panelRenderer.drawCorner(g, 92, 228);
      if (!this.popupOpen) {
         // The discount image is loaded on first use and kept in canvas.
         if (this.cursorIndex < 1 && !this.popupOpen && this.tab != 1 && GameCanvas.saleMode != 1) {
            if (this.canvas.discountImage == null) {
               this.canvas.discountImage = GameCanvas.loadImage("/zhe.png");
            }

            SpriteSheet.setFullClip(g);
            g.drawImage(this.canvas.discountImage, 65, 166, Graphics.TOP | Graphics.LEFT);
         }

         this.drawOptionPopup(g);
         if (state == 9) {
            this.drawQuantityDialog(g, 9, sellCount, new int[]{23, 22}, this.yesSelected ? 0 : 1);
         } else if (state == 10) {
            this.drawQuantityDialog(g, 10, quantity, new int[]{23, 22}, this.yesSelected ? 0 : 1);
         }
      }

      // Entering the grid resizes the bar to slotCount / 6 rows.
      if (forgeMode) {
         if (!inSubPanel) {
            if (GameCanvas.isKeyPressed(33024)) {
               inSubPanel = true;
               this.needsRedraw = true;
               this.cursorIndex = 0;
               this.subRow = -1;
               setupScrollBar(this.scrollBar, 1, 76, 1, GameSession.slotCount / 6);
            } else if (GameCanvas.isKeyPressed(4112)) {
               this.tab = 1 - this.tab;
            } else if (GameCanvas.isKeyPressed(8256)) {
               this.tab = 1 - this.tab;
            } else if (GameCanvas.isKeyPressed(262144)) {
               if (forgeOpen) {
                  GameCanvas.paused = false;
               }

               DialogBox.reset();
               this.tab = 0;
               this.subCursor = 0;
               forgeMode = false;
               forgeOpen = false;
            }
         } else if (this.tab == 0) {
            this.handleShopInput();
         } else {
            this.handleBagInput();
         }
      }
   }

   /**
    * Battle layout for the general panel: option rows from table 50 with a marker at cursorIndex,
    * the selected general's portrait and stats from the DeputyGeneral tables at selectedIndex, and
    * the state 36 morale dialog once subCursor is set. Outside battle it draws the normal general
    * panel instead.
    */
   private void drawBattlePanel(Graphics g) {
      if (inBattle) {
         // Table 50 is reloaded every frame, and update's battle branch reads its rows.
         loadOptionTable(50);
         this.drawPanel(g, 32, 58, 176, 204);
         DialogBox.fillBevel(g, 52, 186, 130, 55, 10992295, 10992295);
         int[] infoIcons = new int[]{1, 2, 9, 7, 11, 13, 15, 12, 8};
         if (GameSession.getSelectedSlotIndex() > -1) {
            DialogBox.fillBevel(g, 48, 78, 80, 100, 0, 10992295);
            SpriteSheet.setClipRect(g, 49, 79, 78, 98);
            GameCanvas.drawPortrait(g, 32, 78, 0, 20);
         }

         if (this.cursorIndex > -1) {
            this.panelRenderer.drawMarker(g, 142, this.cursorIndex * 24 + 80, 1, 0, false, false);
         }

         for (int i = 0; i < optionCount; i++) {
            this.panelRenderer.drawLabel(g, optionTable[i][0], 150, i * 24 + 86, 0, 20);
         }

         this.panelRenderer.drawLabel(g, 0, 62, 195, 0, 20);
         DialogBox.drawNumber(g, DeputyGeneral.slotStates[DeputyGeneral.selectedIndex][1], 107, 197, 0, 1);
         this.panelRenderer.drawLabel(g, 1, 62, 220, 0, 20);
         DialogBox.drawNumber(g, DeputyGeneral.statTable[DeputyGeneral.selectedIndex][0], 107, 222, 0, 1);
         this.panelRenderer.drawLabel(g, 3, 132, 190, 0, 20);
         DialogBox.drawNumber(g, DeputyGeneral.statTable[DeputyGeneral.selectedIndex][1], 177, 192, 0, 1);
         this.panelRenderer.drawLabel(g, 97, 132, 208, 0, 20);
         DialogBox.drawNumber(g, DeputyGeneral.statTable[DeputyGeneral.selectedIndex][2], 177, 210, 0, 1);
         this.panelRenderer.drawLabel(g, 94, 132, 226, 0, 20);
         DialogBox.drawNumber(g, DeputyGeneral.statTable[DeputyGeneral.selectedIndex][3], 177, 228, 0, 1);
         if (this.subCursor > -1 && state == 36) {
            this.drawTradeDialog(g, 36, sellCount, new int[]{23, 22}, this.yesSelected ? 0 : 1);
         }
      } else {
         this.drawPanel(g, 32, 58, 176, 204);
         this.drawGeneralPanel(g);
      }
   }

   /**
    * Draws the general grid: nine tiles by slot state, the details of the focused general, the
    * cursor, the option popup chosen by the slot's state while subCursor is set, and the state 36
    * or 35 dialog.
    */
   private void drawGeneralPanel(Graphics g) {
      if (!inSubPanel && !this.popupOpen && this.needsRedraw) {
         this.needsRedraw = false;
         String text = new String();
         DialogBox.showText(null, forgeMode ? "" : text, 58, 187, 114, 49, 0, false);
      }

      if (inSubPanel && DeputyGeneral.slotStates[this.cursorIndex][0] != 0) {
         if (this.cursorIndex != -1 && this.cursorIndex < 9 && this.needsRedraw) {
            this.needsRedraw = false;
            int general = this.cursorIndex;
            String text = "`sH" + DeputyGeneral.generalNames[general] + "`d";
            text = text + "\n\u4f53\u529b\uff1a`cff0000" + DeputyGeneral.statTable[general][0];
            text = text + "\t`c000000\u6b66\u529b\uff1a`cff0000" + DeputyGeneral.statTable[general][1] + "`d";
            text = text + "\n\u667a\u529b\uff1a`cff0000" + DeputyGeneral.statTable[general][2];
            text = text + "`c000000\t\u9b45\u529b\uff1a`cff0000" + DeputyGeneral.statTable[general][3] + "`d";
            DialogBox.showText(null, text + "\n" + DeputyGeneral.biographies[general] + "`d", 55 + 5, 184 + 5, 124 - 10,
                  59 - 10, 0, false);
         }
      } else {
         DialogBox.reset();
      }

      DialogBox.fillBevel(g, 53, 182, 124, 59, 0, 13682879);
      this.panelRenderer.paintDialog(g);
      int slot = 0;
      SpriteSheet.setFullClip(g);

      for (int y = 0; y < 3; y++) {
         for (int x = 0; x < 3; x++) {
            DialogBox.fillBevel(g, x * 44 + 57, y * 31 + 87, 29, 28, 0, 4917517);
            g.setColor(16711680);
            // Tile by slot state: 0 gets the locked tile, 1 the plain tile, 2 a tile from
            // fallenGeneralIcons, and 3, 4 and 5 the plain tile with markers 10, 11 and 9.
            if (DeputyGeneral.slotStates[slot][0] == 0) {
               GameCanvas.drawTile(g, this.canvas.generalIcons, iconOrder[iconOrder.length - 1], x * 44 + 57 + 1,
                     y * 31 + 87 + 1, 28);
               slot++;
            } else if (DeputyGeneral.slotStates[slot][0] == 3) {
               GameCanvas.drawTile(g, this.canvas.generalIcons, iconOrder[slot], x * 44 + 57 + 1, y * 31 + 87 + 1, 28);
               this.panelRenderer.drawMarker(g, x * 44 + 57 + 17, y * 31 + 87 + 3, 3, 10, false, false);
               slot++;
            } else if (DeputyGeneral.slotStates[slot][0] == 2) {
               // Only iconOrder values 7, 6 and 3 map to frames 0, 1 and 2. Every other entry
               // stays 0.
               int[] fallenFrames = new int[9];
               fallenFrames[7] = 0;
               fallenFrames[6] = 1;
               fallenFrames[3] = 2;
               GameCanvas.drawTile(g, this.canvas.fallenGeneralIcons, fallenFrames[iconOrder[slot]], x * 44 + 57 + 1,
                     y * 31 + 87 + 1, 28);
               slot++;
            } else if (DeputyGeneral.slotStates[slot][0] == 1) {
               GameCanvas.drawTile(g, this.canvas.generalIcons, iconOrder[slot], x * 44 + 57 + 1, y * 31 + 87 + 1, 28);
               slot++;
            } else if (DeputyGeneral.slotStates[slot][0] == 4) {
               GameCanvas.drawTile(g, this.canvas.generalIcons, iconOrder[slot], x * 44 + 57 + 1, y * 31 + 87 + 1, 28);
               this.panelRenderer.drawMarker(g, x * 44 + 57 + 17, y * 31 + 87 + 3, 3, 11, false, false);
               slot++;
            } else if (DeputyGeneral.slotStates[slot][0] == 5) {
               GameCanvas.drawTile(g, this.canvas.generalIcons, iconOrder[slot], x * 44 + 57 + 1, y * 31 + 87 + 1, 28);
               this.panelRenderer.drawMarker(g, x * 44 + 57 + 17, y * 31 + 87 + 3, 3, 9, false, false);
               slot++;
            }
         }
      }

      if (this.cursorIndex > -1) {
         if (inSubPanel) {
            this.hoverSlot = this.cursorIndex + 3;
            int id = this.cursorIndex;
            // Clamps to the bottom row: 10 becomes 10 % 3 + 6 = 7.
            if (id >= 9) {
               id = id % 3 + 6;
            }

            int cx = id % 3 * 44 + 57;
            int cy = id / 3 * 31 + 87;
            this.moveCursor(cx, cy);
            if (state <= 0) {
               this.drawCursor(g, cx, cy, 32, 31);
            }
         }

         this.snapCursor = true;
         // The option table follows the slot state every frame: state 1 uses 18, 2 uses 17, 5 uses
         // 51 and 4 uses 52.
         if (this.subCursor > -1) {
            if (DeputyGeneral.slotStates[this.cursorIndex][0] == 1) {
               loadOptionTable(18);
            } else if (DeputyGeneral.slotStates[this.cursorIndex][0] == 2) {
               loadOptionTable(17);
            } else if (DeputyGeneral.slotStates[this.cursorIndex][0] == 5) {
               loadOptionTable(51);
            } else if (DeputyGeneral.slotStates[this.cursorIndex][0] == 4) {
               loadOptionTable(52);
            }

            this.drawOptionPopup(g);
         }
      }

      if (this.subIndex > -1 && state == 36) {
         this.drawTradeDialog(g, 36, sellCount, new int[]{23, 22}, this.yesSelected ? 0 : 1);
      } else if (this.subCursor > -1 && state == 35) {
         this.drawTradeDialog(g, 35, sellCount, new int[]{23, 22}, this.yesSelected ? 0 : 1);
      }
   }

   /**
    * Cursor for the shop or forge bag grid. Outside the grid, only forge mode draws a header
    * cursor. Inside, cells past 23 are clamped to the bottom row of the 6x4 window, and in state 1
    * the picked cell is marked while it is still in the window.
    */
   private void drawSelectionGrid(Graphics g, int gridX, int gridY) {
      if (!inSubPanel) {
         if (!forgeMode) {
            return;
         }

         this.drawCursor(g, 90, 131, 63, 18);
         this.hoverSlot = -1;
      } else {
         this.hoverSlot = this.cursorIndex + 3;
         int id = this.cursorIndex;
         if (id >= 24) {
            id = id % 6 + 18;
         }

         int cx = id % 6 * 19 + 61;
         int cy = id / 6 * 19 + 150;
         this.moveCursor(cx, cy);
         if (optionCount < 1 && state <= 1) {
            this.drawCursor(g, this.cursorX, this.cursorY, 20, 20);
         }

         if (state == 1) {
            // picked is selectedIndex counted from the window's first row, which is cursorIndex /
            // 6 - 3 once the cursor passes index 23. selectedIndex 20 with cursorIndex 31 gives 20
            // - 2*6 = 8, row 1 column 2.
            int picked = this.selectedIndex - ((this.cursorIndex >= 24 ? this.cursorIndex / 6 : 3) - 3) * 6;
            int row = picked / 6;
            if (row > -1 && row < 4) {
               int x = picked % 6 * 19 + this.gridOriginX;
               int y = this.gridOriginY + picked / 6 * 19;
               this.panelRenderer.drawSlider(g, x, y, 20, 20);
            }
         } else if (state > 1) {
            this.drawCursor(g, cx, cy, 20, 20);
         }
      }

      this.snapCursor = true;
   }

   /**
    * Draws 24 bag cells in a 6x4 window, starting at (cursor row - 3) * 6 once the cursor row
    * passes 3, each with its icon and stack count. For counts below 10 a 0 is also drawn 4 px to
    * the left.
    */
   private void drawItemGrid(Graphics g, int dx, int dy) {
      this.gridOriginX = dx - 1;
      this.gridOriginY = dy - 1;
      SpriteSheet.setClipRect(g, dx, dy, 132, 75);

      for (int j = 0; j < 4; j++) {
         for (int i = 0; i < 6; i++) {
            DialogBox.fillBevel(g, dx + i * 19, dy + j * 19, 18, 18, 0, 13682879);
         }
      }

      int iconX = dx + 1;
      int iconY = dy + 1;
      int cursorRow = this.cursorIndex / 6;
      int start;
      if (cursorRow > 3) {
         cursorRow -= 3;
         start = cursorRow * 6;
      } else {
         start = 0;
      }

      for (int i = 0; i < 24; i++) {
         if (GameCanvas.player.getAllySlot(start) != null) {
            int icon = GameCanvas.player.getAllySlot(start).getIndex();
            int x = iconX + i % 6 * 19;
            int y = iconY + i / 6 * 19;
            this.canvas.drawItemIcon(g, icon, x, y, GameCanvas.player.getAllySlot(start).getCategory());
            if (GameCanvas.player.getAllySlot(start).getPower() < 10) {
               DialogBox.drawNumber(g, 0, x + 19 - 5 + 1, y + 11, 0, 1);
            }

            DialogBox.drawNumber(g, GameCanvas.player.getAllySlot(start).getPower(), x + 19, y + 11, 0, 1);
         }

         start++;
      }
   }

   /**
    * Callback for DialogBox choices, dispatching on the dialog id and the chosen button or row.
    * The ids chain into each other: lists 1, 2, 13 and 14 pick a stone or a target, 4 and 9 buy a
    * missing stone or material, and 3 applies the enhance or inlay. 5, 6 and 7 answer reward
    * prompts, 8 and 17 craft and equip, and 15 and 16 end the flow through closeMenu or
    * resetDialog.
    */
   public final void onDialogChoice(int id, int btnIndex) {
      if (id == 18) {
         GameCanvas.handleDialogChoice(btnIndex);
      } else if (id == 1) {
         this.pendingAction = 1;
         switch (btnIndex) {
            // Option 0 is the top stone. When none is held, dialog 9 offers a separate purchase.
            // For the other stones, dialog 4 offers to buy one with gold at its scaleByDifficulty price.
            case 0: {
               // The top stone gets no costAmount.
               int itemId = upgradeItemIds[btnIndex];
               int have = GameCanvas.player.countItems(itemId / 1000, itemId % 1000);
               this.selectedItemId = itemId;
               this.successRate = this.successRates[btnIndex];
               if (have < 1) {
                  DialogBox.showScrollList("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?",
                        confirmCancelKeys, 156, 9, false);
                  break;
               }

               this.showEnhancePreview();
               break;
            }
            case 1:
            case 2:
            case 3: {
               int itemId = upgradeItemIds[btnIndex];
               int have = GameCanvas.player.countItems(itemId / 1000, itemId % 1000);
               this.costAmount = GameSession.scaleByDifficulty(itemId);
               this.selectedItemId = itemId;
               this.selectedCount = 1;
               this.successRate = this.successRates[btnIndex];
               if (have < 1) {
                  DialogBox.showScrollList("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?",
                        confirmCancelKeys, 156, 4, false);
                  break;
               }

               this.showEnhancePreview();
               break;
            }
            default:
               break;
         }
      } else if (id == 2) {
         this.pendingAction = 2;
         // The row indexes installStoneIds, and a missing stone leads to purchase dialog 4 at its
         // scaleByDifficulty price.
         int itemId = installStoneIds[btnIndex];
         int have = GameCanvas.player.countItems(itemId / 1000, itemId % 1000);
         this.costAmount = GameSession.scaleByDifficulty(itemId);
         this.selectedItemId = itemId;
         this.selectedCount = 1;
         if (have < 1) {
            DialogBox.showScrollList("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?",
                  confirmCancelKeys, 156, 4, false);
         } else {
            this.showInlayPreview();
         }
      } else if (id == 11) {
         // Button 0 of the unlock prompt hands off to SmsShopMenu.showTreasureDialog.
         if (btnIndex == 0) {
            SmsShopMenu.showTreasureDialog();
         } else {
            this.cancel();
         }
      } else if (id == 7) {
         if (btnIndex == 0) {
            refreshCraftability();
            int slot = this.selectedSlot;
            int type = ItemData.weaponIds[0][slot] / 1000;
            int level = ItemData.weaponIds[0][slot] % 1000;
            short count = ItemData.getPairCount(type, level);
            // The header changes depending on whether any batch can be crafted. Each line shows
            // held/needed for one material. The purchase fields are set inside the loop for each
            // short material, so after it they describe the last one listed.
            String text = ItemData.craftableCounts[0][slot] < 1 ? "`sH\u6750\u6599\u4e0d\u8db3`d"
                  : "`sH\u9700\u8981\u6d88\u8017\u6750\u6599`d";

            for (int m = 0; m < count; m++) {
               int packed = ItemData.getPairFirst(type, level, m);
               short need = ItemData.getPairSecond(type, level, m);
               int have = GameCanvas.player.countItems(packed / 1000, packed % 1000);
               String line = text + "\n\u9700\u8981:" + ItemData.getNameById(packed);
               text = line + "\t`c15b62c" + have + "/" + need + "`d";
               if (have >= need) {
                  continue;
               }
               this.selectedItemId = packed;
               this.selectedCount = need - have;
               this.costAmount = GameSession.scaleByDifficulty(this.selectedItemId) * this.selectedCount;
            }

            // When no batch can be made, the choice goes through purchase dialog 4 with
            // pendingAction 8, so craftItem runs after buying. Otherwise dialog 8 crafts directly.
            if (ItemData.craftableCounts[0][slot] < 1) {
               String prompt = text + "\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70`d\n`sH\u7ee7\u7eed\u6253\u9020?";
               this.pendingAction = 8;
               DialogBox.showScrollList(prompt, craftCancelKeys, 156, 4, false);
            } else {
               DialogBox.showScrollList(text, craftCancelKeys, 156, 8, false);
            }
         } else {
            this.resetDialog();
         }
      } else if (id == 17) {
         if (btnIndex == 0) {
            // Slot 0 is read first. copySlot is then called from bag index targetSlot - 3 to slot
            // 0, and setSlot stores the item read from slot 0 at that index. The offset of 3 is
            // the same one hoverSlot adds to bag indices.
            ItemData slot = this.player.getSlot(0);
            this.player.copySlot(this.player.targetSlot - 3, 0);
            this.player.setSlot(slot, this.player.targetSlot - 3);
            GameCanvas.showMessage("\u6210\u529f\u88c5\u5907", 1, 0);
         }

         this.cancel();
      } else if (id == 8) {
         if (btnIndex == 0) {
            this.pendingAction = 8;
            this.craftItem(this.selectedSlot);
         } else {
            this.cancel();
         }
      } else {
         // Button 0 of the reward enhance prompt falls through to showEnhancePreview at the end.
         if (id == 5) {
            if (btnIndex != 0) {
               this.resetDialog();
               return;
            }

            this.pendingAction = 1;
         } else {
            if (id == 6) {
               if (btnIndex == 0) {
                  this.pendingAction = 2;
                  this.showInlayPreview();
                  return;
               }

               this.resetDialog();
               return;
            }

            if (id == 12) {
               SmsShopMenu.showDiscount();
               return;
            }

            if (id == 10) {
               SmsShopMenu.showShopHomeConfirm();
               return;
            }

            if (id == 9) {
               if (btnIndex == 0) {
                  SmsShopMenu.showStrengthen();
                  return;
               }

               this.closeMenu();
               return;
            }

            // Checks gold, adds selectedCount of selectedItemId, and charges only if the items
            // fit, then resumes through showPostAction. A full bag shows a message as dialog 16 or
            // 15 depending on fromDialog.
            if (id == 4) {
               if (btnIndex == 0) {
                  if (this.player.gold < this.costAmount) {
                     this.showInsufficientSilver();
                     return;
                  }

                  if (this.player.addItemToSlot(this.selectedItemId / 1000, this.selectedItemId % 1000, this.selectedCount)) {
                     this.player.spendGold(this.costAmount);
                     this.showPostAction();
                     return;
                  }

                  DialogBox.showScrollList("`sH\u80cc\u5305\u5df2\u6ee1!\n`sH\u8bf7\u9884\u7559\u81f3\u5c111\u683c\u7684\u7a7a\u95f4!",
                        null, 156, this.fromDialog ? 16 : 15, false);
                  return;
               }

               this.cancel();
               return;
            }

            if (id == 3) {
               if (btnIndex == 0) {
                  if (this.pendingAction == 1) {
                     ItemData item = GameCanvas.player.getSlot(this.selectedEquipSlot);
                     int rate = this.successRate;
                     // Success is decided by a random roll against the stored rate, and
                     // decrementHits runs on a miss. One stone is used up either way: from its bag
                     // slot when enhancing from the bag (state 27), otherwise by id.
                     if (GameCanvas.randomInt(0, 100) <= rate) {
                        item.incrementHits();
                        this.yesSelected = true;
                     } else {
                        item.decrementHits();
                        this.yesSelected = false;
                     }

                     if (state == 27) {
                        GameCanvas.player.getAllySlot(this.selectedIndex).addPower(-1);
                        if (GameCanvas.player.getAllySlot(this.selectedIndex).getPower() < 1) {
                           GameCanvas.player.removeAllySlot(this.selectedIndex);
                        }
                     } else {
                        GameCanvas.player.consumeItem(this.selectedItemId / 1000, this.selectedItemId % 1000, 1);
                     }

                     // A request with GameCanvas.requestCode is sent after every roll, whether it
                     // succeeds or fails.
                     GameCanvas.sendRequest(GameCanvas.requestCode);
                     DialogBox.showScrollList(this.yesSelected ? "`sH\u606d\u559c\u60a8!\n`sH\u5f3a\u5316\u6210\u529f!"
                           : "`sH\u592a\u9057\u61be\u4e86!\n`sH\u5f3a\u5316\u5931\u8d25!", null, 156,
                           this.fromDialog ? 16 : 15, false);
                     return;
                  }

                  // Inlaying has no roll: useItemOn applies the stone, and one unit is spent in
                  // the same two ways as enhancing.
                  if (this.pendingAction == 2) {
                     GameSession.useItemOn(this.selectedItemId, GameCanvas.player.getSlot(this.selectedEquipSlot));
                     if (state == 28) {
                        GameCanvas.player.getAllySlot(this.selectedIndex).addPower(-1);
                        if (GameCanvas.player.getAllySlot(this.selectedIndex).getPower() < 1) {
                           GameCanvas.player.removeAllySlot(this.selectedIndex);
                        }
                     } else {
                        GameCanvas.player.consumeItem(this.selectedItemId / 1000, this.selectedItemId % 1000, 1);
                     }

                     this.yesSelected = true;
                     DialogBox.showScrollList("`sH\u606d\u559c\u60a8!\n\u9576\u5d4c\u6210\u529f!", null, 156,
                           this.fromDialog ? 16 : 15, false);
                  }

                  return;
               }

               // Button 1 of the final confirm only shows a closing message, and no stone is
               // spent.
               DialogBox.showScrollList("\u60a8\u9519\u8fc7\u4e86\uff0c\u4f7f\u88c5\u5907\u53d8\u5f3a\u5927\u7684\u673a\u4f1a\uff0c\u592a\u53ef\u60dc\u4e86!",
                     null, 156, this.fromDialog ? 16 : 15, false);
               return;
            }

            if (id == 15) {
               this.closeMenu();
               return;
            }

            if (id == 16) {
               this.resetDialog();
               return;
            }

            // Rows of lists 13 and 14 map through equipSlotMap to the chosen equipment slot.
            if (id == 13) {
               this.pendingAction = 2;
               this.selectedEquipSlot = this.equipSlotMap[btnIndex];
               this.showInlayPreview();
               return;
            }

            if (id != 14) {
               return;
            }

            this.pendingAction = 1;
            this.selectedEquipSlot = this.equipSlotMap[btnIndex];
            int level = GameCanvas.player.getSlot(this.selectedEquipSlot).getHits();
            // Same rate rule as the stone list in handleBagInput. Here it is worked out before
            // the level cap check, so an item at the cap still closes the menu without a preview.
            this.successRate = ItemData.stoneRate(this.selectedItemId) * 10 - level * 10;
            if (ItemData.stoneRate(this.selectedItemId) == 100) {
               this.successRate = 100;
            }

            if (this.successRate < 0) {
               this.successRate = 0;
            }

            if (level > 9) {
               GameCanvas.showMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
               this.closeMenu();
               return;
            }
         }

         this.showEnhancePreview();
      }
   }

   /**
    * Handles an item reward from a box. When compactSlots() is below 1 it only shows a message.
    * With show set it just primes pendingAction 17. Otherwise it takes the reward from the box and
    * from ItemData.itemIds and acts by type. Type 4 above level 6 offers to enhance slot 0 (prompt
    * 5), lower type 4 levels offer to inlay (prompt 6), and other non-zero types offer crafting
    * (prompt 7). Type 0 opens no prompt.
    */
   public final void collectReward(Unit box, int id, boolean show) {
      if (GameCanvas.player.compactSlots() < 1) {
         GameCanvas.showMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
         this.resetDialog();
      } else if (show) {
         this.fromDialog = true;
         this.pendingAction = 17;
         this.selectedItemId = ItemData.itemIds[id];
         this.selectedCount = 1;
      } else {
         short itemId = ItemData.itemIds[id];
         box.disabled = true;
         box.params[0] = -1;
         ItemData.itemIds[id] = -1;
         this.selectedItemId = itemId;
         this.hoverSlot = 0;
         this.fromDialog = true;
         int type = itemId / 1000;
         int level = itemId % 1000;
         String text = "`sH\u83b7\u5f97" + ItemData.getNameAt(type, level) + "`d";
         if (type != 0) {
            if (type == 4) {
               this.selectedEquipSlot = this.hoverSlot;
               // The rate follows the same rule as handleBagInput's stone list, against the
               // equipment in slot 0. At hits above 9 only the text is shown, and the stone is
               // added to the bag in both cases.
               if (level > 6) {
                  int enhanceLevel = GameCanvas.player.getSlot(this.hoverSlot).getHits();
                  this.successRate = ItemData.stoneRate(this.selectedItemId) * 10 - enhanceLevel * 10;
                  if (ItemData.stoneRate(this.selectedItemId) == 100) {
                     this.successRate = 100;
                  }

                  if (this.successRate < 0) {
                     this.successRate = 0;
                  }

                  if (enhanceLevel > 9) {
                     DialogBox.showScrollList(text, null, 156, this.fromDialog ? 16 : 15, false);
                  } else {
                     DialogBox.showScrollList(text + "\n\n`sH\u662f\u5426\u5f3a\u5316\u5f53\u524d\u6b66\u5668?", confirmCancelKeys,
                           156, 5, false);
                  }

                  this.player.addItemToSlot(type, level, 1);
               } else {
                  DialogBox.showScrollList(text + "\n\n`sH\u662f\u5426\u9576\u5d4c\u5f53\u524d\u6b66\u5668?", confirmCancelKeys,
                        156, 6, false);
                  this.player.addItemToSlot(type, level, 1);
               }
            } else {
               DialogBox.showScrollList(text + "\n\n`sH\u662f\u5426\u6253\u9020\u795e\u5668?", confirmCancelKeys, 156, 7, false);
               // findAndClearItem gives the recipe index that the id 7 branch and craftItem use.
               this.selectedSlot = GameSession.findAndClearItem(itemId);
            }
         }
      }
   }

   /**
    * Loads the shop list for index, clamped to the last list. When saleMode is 0, the discount
    * card is put in front as slot 0. Otherwise itemIds is the shop list array itself, so a write
    * through itemIds would change ItemData.tierTable.
    */
   public final void loadShopItems(int index) {
      if (index >= ItemData.tierTable.length) {
         index = ItemData.tierTable.length - 1;
      }

      itemIds = null;
      if (GameCanvas.saleMode == 0) {
         // Leaves room for the card at index 0, and the shop list is copied in after it.
         GfxTools.prependShort(itemIds = new short[ItemData.tierTable[index].length + 1], 0, 1);
         itemIds[0] = ItemData.mode;
         System.arraycopy(ItemData.tierTable[index], 0, itemIds, 1, ItemData.tierTable[index].length);
      } else {
         itemIds = ItemData.tierTable[index];
      }

      // itemCount must follow the new list, because the shop cursor is bounded by it.
      itemCount = (short) itemIds.length;
   }

   /**
    * Fetches the shared canvas, player and panel renderer. update and paint use them, so this must
    * run before either.
    */
   @Override
   public final void reset() {
      this.canvas = GameCanvas.getInstance();
      this.player = GameCanvas.player;
      this.panelRenderer = GameCanvas.panelRenderer;
      this.showPreview = true;
   }

   /**
    * Per-frame input. Actors keep updating under the menu. Then one mode handles keys, in this
    * order: menu tabs, map, system menu, general panel.
    */
   @Override
   public final void update() {
      this.player.clearEffectLocks();

      // Each actor is set back to its current action and frame before it updates.
      for (int i = 0; i < GameCanvas.actors.length; i++) {
         Actor actor = GameCanvas.actors[i];
         actor.setAction(actor.getAction(), actor.frame, false);
         actor.update();
         actor.updateEffects();
         this.player.refreshSelectedSlot();
      }

      if (GameCanvas.menuOpen) {
         // Tab strip. 4112 and 8256 cycle the six tabs, and 33024 enters a tab (never tab 0, and
         // tab 7 only when the player has skills). Back closes the menu and resumes the game.
         if (!inSubPanel) {
            if (GameCanvas.isKeyPressed(4112)) {
               this.cursorIndex = -1;
               this.needsRedraw = true;
               if (--tabIndex < 0) {
                  tabIndex = 5;
               }

               this.tab = IndexTable.slotOrder[tabIndex];
            } else if (GameCanvas.isKeyPressed(8256)) {
               this.cursorIndex = -1;
               this.needsRedraw = true;
               if (++tabIndex > 5) {
                  tabIndex = 0;
               }

               this.tab = IndexTable.slotOrder[tabIndex];
            } else if (GameCanvas.isKeyPressed(33024)) {
               if (this.tab != 0 && (this.tab != 7 || GameCanvas.player.getSkillCount() > 0)) {
                  inSubPanel = true;
                  this.cursorIndex = 0;
               }

               if (this.tab == 2) {
                  this.subRow = 0;
                  this.cursorIndex = 0;
                  state = 0;
                  this.needsRedraw = true;
               } else if (this.tab == 4) {
                  inSubPanel = true;
                  this.cursorIndex = 0;
                  this.subRow = -1;
               } else if (this.tab == 8) {
                  this.needsRedraw = true;
                  this.subCursor = 0;
                  this.cursorIndex = 0;
                  this.subRow = 0;
                  this.inGridRow = false;
               } else if (this.tab == 3) {
                  state = 0;
                  this.subCursor = -1;
                  this.subIndex = -1;
                  this.subRow = -1;
                  this.cursorIndex = 0;
                  this.needsRedraw = true;
               }
            } else if (GameCanvas.isKeyPressed(262144)) {
               GameCanvas.menuOpen = false;
               GameCanvas.paused = false;
               tabIndex = 0;
               this.tab = 0;
               DialogBox.reset();
               System.gc();
               GameCanvas.resumeGame(100);
            }

            // While the strip has focus, the focused tab's layout and scroll bar are set up on
            // every frame, including the frame a tab is entered. So tab 1 always starts on the
            // equipment row (cursorIndex -1, subRow -2).
            if (this.tab == 1) {
               this.needsRedraw = true;
               this.subIndex = 0;
               this.cursorIndex = -1;
               this.subRow = -2;
               setupScrollBar(this.scrollBar, 1, 76, 1, GameSession.slotCount / 6);
               setupScrollBar(this.listScrollBar, 1, 76, 1, 9);
            } else if (this.tab == 2) {
               this.needsRedraw = true;
               this.subRow = 0;
               setupScrollBar(this.scrollBar, 1, 81, 6, ItemData.armorIds[0].length);
            } else if (this.tab == 7) {
               this.needsRedraw = true;
               setupScrollBar(this.scrollBar, 1, 72, 4, 10);
            } else if (this.tab == 9) {
               DialogBox.reset();
               this.needsRedraw = true;
               this.subRow = 0;
               refreshCraftability();
               setupScrollBar(this.scrollBar, 1, 140, 6, ItemData.weaponIds[0].length);
            } else if (this.tab == 4) {
               this.loadShopItems(GameCanvas.shopIndex);
               setupScrollBar(this.scrollBar, 1, 76, 1, (itemCount + 5) / 6);
               this.needsRedraw = true;
            }
         } else {
            switch (this.tab) {
               case 1:
                  this.handleBagInput();
                  break;
               case 2:
                  // Tab 2 is a list from ItemData.armorIds[subRow]. Down stops at the last entry,
                  // up from the first entry leaves the tab, and confirm on an entry whose
                  // itemCharges is 0 sets state 20.
                  if (!this.popupOpen && state == 0) {
                     if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                        if (GameCanvas.isKeyPressed(262144)) {
                           this.scrollOffset = 0;
                           this.cursorIndex = -1;
                           inSubPanel = false;
                           DialogBox.reset();
                        } else if (GameCanvas.isKeyPressed(33024)) {
                           this.cursorIndex++;
                           if (this.cursorIndex > ItemData.armorIds[this.subRow].length - 1) {
                              this.cursorIndex = ItemData.armorIds[this.subRow].length - 1;
                           } else {
                              this.needsRedraw = true;
                           }

                           this.ensureCursorVisible(this.cursorIndex);
                        } else if (GameCanvas.isKeyPressed(16388) && this.cursorIndex > -1) {
                           this.cursorIndex--;
                           this.clampScroll(this.cursorIndex);
                           this.needsRedraw = true;
                           if (this.cursorIndex == -1) {
                              this.subRow = -1;
                              inSubPanel = false;
                              DialogBox.reset();
                           }
                        }
                     } else if (this.cursorIndex > -1 && GameSession.itemCharges[this.subRow][this.cursorIndex] == 0) {
                        this.selectedSlot = this.cursorIndex;
                        state = 20;
                        this.selectedIndex = this.cursorIndex;
                        this.needsRedraw = true;
                        this.yesSelected = true;
                     }

                     GameCanvas.resetKeys();
                  } else if (state == 20) {
                     // Nothing handles 20: like tab 1's states, it falls back to 0 a frame later.
                     state = 0;
                  }
                  break;
               case 3:
                  this.handleGeneralInput();
                  break;
               case 4:
                  this.handleShopInput();
                  break;
               case 5:
                  this.handleMainMenuInput();
                  break;
               case 8:
                  // Tome grid. 4112 and 8256 move within a row of four, and past the row's left or
                  // right edge focus goes to the row's side button, from which the same keys
                  // return to the row's last or first cell. 33024 and 16388 move by rows, switch
                  // rows while on a button, or choose between the two options in state 39.
                  if (!this.popupOpen) {
                     if (GameCanvas.isKeyPressed(4112)) {
                        if (this.inGridRow) {
                           this.inGridRow = false;
                           this.cursorIndex = (this.subRow << 2) + 3;
                        } else {
                           if (this.cursorIndex % 4 == 0) {
                              this.subRow = this.cursorIndex / 4;
                              this.inGridRow = true;
                           } else if (this.cursorIndex % 4 == 0) {
                              this.cursorIndex += 3;
                              this.snapCursor = true;
                           } else {
                              this.cursorIndex--;
                              this.snapCursor = false;
                           }

                           DialogBox.reset();
                        }

                        this.needsRedraw = true;
                        break;
                     }

                     if (GameCanvas.isKeyPressed(8256)) {
                        if (this.inGridRow) {
                           this.inGridRow = false;
                           this.cursorIndex = this.subRow << 2;
                        } else {
                           if ((this.cursorIndex + 1) % 4 == 0) {
                              this.subRow = this.cursorIndex / 4;
                              this.inGridRow = true;
                           } else if (this.cursorIndex % 4 == 3) {
                              this.cursorIndex -= 3;
                              this.snapCursor = true;
                           } else {
                              this.cursorIndex++;
                              this.snapCursor = false;
                           }

                           DialogBox.reset();
                        }

                        this.needsRedraw = true;
                        break;
                     }

                     if (GameCanvas.isKeyPressed(33024)) {
                        if (state == 39) {
                           this.subCursor++;
                           this.subCursor = this.subCursor > 1 ? 0 : this.subCursor;
                        } else if (this.inGridRow) {
                           this.subRow++;
                           this.subRow = this.subRow > 3 ? 0 : this.subRow;
                        } else {
                           // Down from row 3 wraps to row 0: 13 - 12 = 1.
                           if (this.cursorIndex / 4 == 3) {
                              this.cursorIndex -= 12;
                              this.snapCursor = true;
                           } else {
                              this.cursorIndex += 4;
                              this.snapCursor = false;
                           }

                           DialogBox.reset();
                        }

                        this.needsRedraw = true;
                        break;
                     }

                     if (GameCanvas.isKeyPressed(16388)) {
                        if (state == 39) {
                           this.subCursor--;
                           this.subCursor = this.subCursor < 0 ? 1 : this.subCursor;
                        } else if (this.inGridRow) {
                           this.subRow--;
                           this.subRow = this.subRow < 0 ? 3 : this.subRow;
                        } else {
                           if (this.cursorIndex / 4 == 0) {
                              this.cursorIndex = -1;
                              inSubPanel = false;
                              this.snapCursor = true;
                           } else {
                              this.cursorIndex -= 4;
                              this.snapCursor = false;
                           }

                           DialogBox.reset();
                        }

                        this.needsRedraw = true;
                        break;
                     }

                     // Back closes the state 39 confirm by setting state to -1, or else leaves the
                     // grid.
                     if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                        if (GameCanvas.isKeyPressed(262144)) {
                           if (state == 39) {
                              state = -1;
                              break;
                           }

                           inSubPanel = false;
                           this.cursorIndex = -1;
                           DialogBox.reset();
                           this.needsRedraw = true;
                        }

                        break;
                     }

                     optionCount = 0;
                     if (state == 39) {
                        if (this.subCursor == 0) {
                           ItemData.tomeGrid[this.subRow][4] = 1;
                           state = -1;
                           break;
                        }

                        state = -1;
                        break;
                     }

                     // The first confirm on a cell moves focus to its row's button.
                     if (!this.inGridRow) {
                        this.inGridRow = true;
                        this.subRow = this.cursorIndex / 4;
                        break;
                     }

                     // A row whose flag is still 0 opens the state 39 confirm when confirmed
                     // again.
                     if (ItemData.tomeGrid[this.subRow][4] == 0) {
                        state = 39;
                     }
                  }
                  break;
               default:
                  break;
            }
         }
      } else if (GameCanvas.mapOpen) {
         // Held keys scroll the map 5 px per frame while within the range clamps. 262144 or key 1
         // closes the map, returning to the system menu if it was opened from there.
         if (!GameCanvas.isKeyPressed(262144) && !GameCanvas.isKeyPressed(1)) {
            if (GameCanvas.isKeyHeld(16388)) {
               if (this.canScrollY && this.scrollY < this.scrollMargin) {
                  this.scrollY += 5;
               }
            } else if (GameCanvas.isKeyHeld(33024)) {
               if (this.canScrollY && this.scrollY > this.panelHeight - this.scrollRangeY + this.scrollMargin) {
                  this.scrollY -= 5;
               }
            } else if (GameCanvas.isKeyHeld(4112)) {
               if (this.canScrollX && this.scrollX < this.scrollMargin) {
                  this.scrollX += 5;
               }
            } else if (GameCanvas.isKeyHeld(8256) && this.canScrollX
                  && this.scrollX > this.panelWidth - this.scrollRangeX + this.scrollMargin) {
               this.scrollX -= 5;
            }
         } else if (GameCanvas.systemMenuOpen) {
            GameCanvas.menuDirty = true;
            GameCanvas.mapOpen = false;
         } else {
            this.canvas.closeMap();
         }
      } else if (GameCanvas.systemMenuOpen) {
         this.handleMainMenuInput();
      } else if (GameCanvas.generalPanelOpen) {
         // On the first frame, focus goes to general 0 with no popup.
         if (!inSubPanel) {
            inSubPanel = true;
            state = 0;
            this.subCursor = -1;
            this.needsRedraw = true;
            this.subRow = -1;
            this.cursorIndex = 0;
            this.dialogPending = false;
         }

         // Battle layout. 16388 and 33024 move over the optionCount rows of table 50, or flip
         // subCursor in the dialog. Back closes the dialog, or else the whole panel.
         if (inBattle) {
            if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
               if (GameCanvas.isKeyPressed(262144)) {
                  if (this.subCursor > -1) {
                     this.subCursor = -1;
                  }

                  if (state >= 1) {
                     this.subCursor = -1;
                     optionCount = 0;
                     state = 0;
                  } else {
                     GameCanvas.menuOpen = false;
                     GameCanvas.paused = false;
                     tabIndex = 0;
                     this.tab = 0;
                     GameCanvas.generalPanelOpen = false;
                     GameCanvas.panelOwner = null;
                     this.needsRedraw = false;
                     optionCount = 0;
                     inBattle = false;
                     inSubPanel = false;
                     this.cursorIndex = -1;
                     DialogBox.reset();
                  }
               } else if (GameCanvas.isKeyPressed(16388)) {
                  if (this.subCursor == -1) {
                     --this.cursorIndex;
                     this.cursorIndex = this.cursorIndex < 0 ? optionCount - 1 : this.cursorIndex;
                  } else {
                     this.subCursor = this.subCursor == 1 ? 0 : 1;
                  }
               } else if (GameCanvas.isKeyPressed(33024)) {
                  if (this.subCursor == -1) {
                     ++this.cursorIndex;
                     this.cursorIndex = this.cursorIndex > optionCount - 1 ? 0 : this.cursorIndex;
                  } else {
                     this.subCursor = this.subCursor == 1 ? 0 : 1;
                  }
               }
            } else if (state == 0 && this.cursorIndex != 1) {
               if (this.cursorIndex < 0) {
                  return;
               }

               // Confirm on a row other than 1 in state 0: 34 recalls the selected general and
               // closes, 0 closes, and 38 switches to the normal general grid. Row 1, the state 36
               // row of table 50, falls to the last branch instead and opens its dialog.
               if ((state = optionTable[this.cursorIndex][1]) == 34) {
                  if (GameSession.getSelectedSlotIndex() > -1) {
                     DeputyGeneral.handleSlotAction(1, GameSession.getSelectedSlotIndex());
                  }

                  GameCanvas.menuOpen = false;
                  GameCanvas.paused = false;
                  tabIndex = 0;
                  this.subCursor = -1;
                  this.tab = 0;
                  GameCanvas.generalPanelOpen = false;
                  this.needsRedraw = false;
                  inBattle = false;
                  GameCanvas.panelOwner = null;
                  inSubPanel = false;
                  this.cursorIndex = -1;
                  optionCount = 0;
                  state = 0;
                  DialogBox.reset();
               } else if (state == 0) {
                  GameCanvas.menuOpen = false;
                  GameCanvas.paused = false;
                  tabIndex = 0;
                  this.subCursor = -1;
                  this.tab = 0;
                  GameCanvas.generalPanelOpen = false;
                  this.needsRedraw = false;
                  inBattle = false;
                  GameCanvas.panelOwner = null;
                  inSubPanel = false;
                  this.cursorIndex = -1;
                  optionCount = 0;
                  state = 0;
                  DialogBox.reset();
               } else if (state == 38) {
                  inBattle = false;
                  this.subCursor = -1;
                  optionCount = 0;
                  this.cursorIndex = 0;
                  state = 0;
               }
            } else if (state != 0) {
               // In the dialog, button 0 spends the morale through reduceMorale and runs
               // handleSlotAction 3 for selectedIndex, but only with at least 100 morale. Either
               // button closes the dialog.
               if (this.subCursor == 0) {
                  if (DeputyGeneral.morale >= 100) {
                     GameCanvas.showMessage("\u526f\u5c06\u5df2\u5347\u7ea7\uff01", 1, 0);
                     DeputyGeneral.handleSlotAction(3, DeputyGeneral.selectedIndex);
                     DeputyGeneral.reduceMorale();
                  } else {
                     GameCanvas.showMessage("\u6218\u9b42\u4e0d\u591f\uff01", 1, 0);
                     SmsShopMenu.showBattleSoulDialog();
                  }
               }

               optionCount = 0;
               this.subCursor = -1;
               state = 0;
            } else if ((state = optionTable[this.cursorIndex][1]) == 0) {
               GameCanvas.menuOpen = false;
               GameCanvas.paused = false;
               tabIndex = 0;
               this.subCursor = -1;
               GameCanvas.generalPanelOpen = false;
               this.needsRedraw = false;
               inBattle = false;
               GameCanvas.panelOwner = null;
               inSubPanel = false;
               this.cursorIndex = -1;
               optionCount = 0;
               state = 0;
               DialogBox.reset();
            } else {
               this.subCursor++;
            }

            this.yesSelected = this.subCursor == 0;
         } else {
            this.handleGeneralInput();
         }
      }
   }

   /**
    * Abandons the current prompt, returning through resetDialog for reward flows and through
    * closeMenu otherwise.
    */
   public final void cancel() {
      this.confirmPending = false;
      GameCanvas.dialogActive = false;
      if (this.fromDialog) {
         this.resetDialog();
      } else {
         this.closeMenu();
      }
   }

   /**
    * Clears popupOpen so shop input resumes, and asks for the text to be rebuilt.
    */
   public final void resumeFromPopup() {
      this.popupOpen = false;
      DialogBox.reset();
      this.needsRedraw = true;
   }

   /**
    * Sizes the map scroll area and centres it on the current room. mapSizes packs
    * columns*100+rows, and each extent is cells*52-2 plus a margin on both sides. Three columns
    * give 3*52-2+20 = 174, wider than 126, so horizontal scrolling is on. One row gives 70, under
    * 95, so vertical scrolling is off.
    */
   public final void computeScrollRange() {
      int mapIndex = GameCanvas.mapIndex;
      this.panelWidth = 126;
      this.panelHeight = 95;
      int colCount = GameCanvas.mapSizes[mapIndex] / 100;
      int rowCount = GameCanvas.mapSizes[mapIndex] % 100;
      this.scrollRangeX = colCount * 52 - 2 + (this.scrollMargin << 1);
      this.scrollRangeY = rowCount * 52 - 2 + (this.scrollMargin << 1);
      // The start position combines the column of the map origin and the column of the current
      // room's position, in 50 px cells.
      this.scrollX = -(GameCanvas.mapOrigins[mapIndex] % 10) * 50 + this.scrollMargin
            + (90 - Integer.parseInt(GameCanvas.rooms[GameCanvas.roomIndex][3]) / 100 * 50 - (this.panelWidth >> 1));
      this.scrollY = -(GameCanvas.mapOrigins[mapIndex] / 10) * 50 + this.scrollMargin
            + (70 - Integer.parseInt(GameCanvas.rooms[GameCanvas.roomIndex][3]) % 100 * 50 - (this.panelHeight >> 1));
      if (this.panelWidth < this.scrollRangeX) {
         this.canScrollX = true;
      } else {
         this.canScrollX = false;
      }

      if (this.panelHeight < this.scrollRangeY) {
         this.canScrollY = true;
      } else {
         this.canScrollY = false;
      }
   }

   /**
    * Opens the forge shop on tab 0 with focus on the header, loading the list for
    * GameCanvas.shopIndex.
    */
   public final void openForge() {
      forgeOpen = true;
      forgeMode = true;
      this.needsRedraw = true;
      inSubPanel = false;
      this.subRow = -1;
      this.tab = 0;
      this.loadShopItems(GameCanvas.shopIndex);
   }

   /**
    * The branch order matches update, so only one mode is drawn per frame.
    */
   @Override
   public final void paint(Graphics g) {
      // Menu tabs come first: the strip of six tab labels, where the focused tab is drawn as a
      // soft key whose marker style shows whether focus is inside the tab, then the tab's content.
      if (GameCanvas.menuOpen) {
         this.drawFrame(g, 32, 58, 176, 204);
         int[] tabIcons = new int[]{0, 1, 2, 3, 4, 5};
         g.setColor(0);

         for (int i = 0; i < 6; i++) {
            SpriteSheet.setClipRect(g, i * 26 + 40, 58, 26, 15);
            if (IndexTable.slotOrder[i] == this.tab) {
               this.panelRenderer.drawSoftKey(g, i * 26 + 42, 58, tabIcons[i]);
               if (inSubPanel) {
                  this.panelRenderer.drawMarker(g, i * 26 + 50, 73, 4, 1, false, false);
               } else {
                  this.panelRenderer.drawSmallMarker(g, i * 26 + 50, 73, 4, false, false);
               }
            } else {
               this.panelRenderer.drawStringAt(g, tabIcons[i] + 86, 3, i * 26 + 47, 60, 0, 0);
            }
         }

         switch (this.tab) {
            // Stats page: speed, hp and max hp, mp and max mp, attack, defense, crit, evasion,
            // hit, morale and gold, all at fixed positions.
            case 0:
               DialogBox.fillBevel(g, 53, 84, 48, 50, 0, 8422763);
               this.panelRenderer.drawMarker(g, 53, 84, 3, 8, false, false);
               DialogBox.fillBevel(g, 126, 83, 45, 16, 12237464, 12237464);
               DialogBox.fillBevel(g, 112, 101, 73, 33, 12237464, 12237464);
               DialogBox.fillBevel(g, 53, 138, 66, 70, 12237464, 12237464);
               DialogBox.fillBevel(g, 121, 138, 66, 70, 12237464, 12237464);
               DialogBox.fillBevel(g, 53, 211, 134, 30, 12237464, 12237464);
               SpriteSheet.setFullClip(g);
               this.panelRenderer.drawMarker(g, 104, 83, 3, 4, false, false);
               this.panelRenderer.drawMarker(g, 104, 101, 3, 5, false, false);
               this.panelRenderer.drawMarker(g, 193, 83, 3, 4, true, false);
               this.panelRenderer.drawMarker(g, 193, 101, 3, 5, true, false);
               this.panelRenderer.drawLabel(g, 0, 127, 85, 0, 20);
               this.panelRenderer.drawLabel(g, 1, 113, 104, 0, 20);
               this.panelRenderer.drawLabel(g, 97, 113, 120, 0, 20);
               DialogBox.drawNumber(g, GameCanvas.player.speed, 161, 87, 2, 7);
               DialogBox.drawNumber(g, GameCanvas.player.hp, 160, 105, 2, 1);
               DialogBox.drawNumber(g, GameCanvas.player.getMaxHp(), 160, 105, 2, 2);
               DialogBox.drawNumber(g, GameCanvas.player.mp, 160, 121, 2, 1);
               DialogBox.drawNumber(g, GameCanvas.player.getMaxMp(), 160, 121, 2, 2);
               this.panelRenderer.drawLabel(g, 3, 63, 153, 0, 20);
               this.panelRenderer.drawLabel(g, 4, 63, 183, 0, 20);
               DialogBox.drawNumber(g, GameCanvas.player.getAttack(), 113, 155, 2, 1);
               DialogBox.drawNumber(g, GameCanvas.player.getDefense(), 113, 185, 2, 1);
               this.panelRenderer.drawLabel(g, 5, 133, 188, 0, 20);
               this.panelRenderer.drawLabel(g, 6, 133, 168, 0, 20);
               this.panelRenderer.drawLabel(g, 7, 133, 148, 0, 20);
               DialogBox.drawNumber(g, GameCanvas.player.getCritRate(), 183, 150, 2, 1);
               DialogBox.drawNumber(g, GameCanvas.player.getEvasion(), 183, 170, 2, 1);
               DialogBox.drawNumber(g, GameCanvas.player.getHitRate(), 183, 190, 2, 1);
               this.panelRenderer.drawMarker(g, 63, 228, 3, 1, false, false);
               this.panelRenderer.drawMarker(g, 91, 228, 3, 3, false, false);
               DialogBox.fillBevel(g, 110, 228, 70, 11, 0, 10788727);
               this.panelRenderer.drawMarker(g, 63, 212, 3, 0, false, false);
               this.panelRenderer.drawMarker(g, 91, 212, 3, 2, false, false);
               DialogBox.fillBevel(g, 110, 213, 70, 11, 0, 10788727);
               DialogBox.drawNumber(g, DeputyGeneral.morale, 170, 214, 2, 1);
               DialogBox.drawNumber(g, GameCanvas.player.gold, 170, 229, 2, 1);
               break;
            case 1: {
               // In list mode the tooltip goes to y 75 when the cursor is below scrollOffset's
               // first row and to y 189 otherwise. In grid mode it goes to y 75 once cursorIndex
               // passes 6 and to y 189 otherwise.
               int tooltipY;
               if (this.subRow > -1) {
                  if (this.cursorIndex - this.scrollOffset > 0) {
                     tooltipY = 75;
                  } else {
                     tooltipY = 189;
                  }
               } else if (this.cursorIndex > 6) {
                  tooltipY = 75;
               } else {
                  tooltipY = 189;
               }

               DialogBox.fillBevel(g, 68, 93, 104, 40, 655364, 14345392);
               DialogBox.fillBevel(g, 70, 107, 100, 24, 655364, 10992295);
               this.panelRenderer.drawLabel(g, 8, 120, 94, 0, 17);
               this.drawSlot(g, 73, 110, 0);
               this.drawSlot(g, 111, 110, 1);
               this.drawSlot(g, 149, 110, 2);
               DialogBox.fillBevel(g, 91, 136, 61, 15, 655364, 14345392);
               this.panelRenderer.drawLabel(g, 9, 121, 137, 0, 17);
               DialogBox.fillBevel(g, 59, 154, 119, 81, 655364, 10992295);
               this.drawItemGrid(g, 62, 157);
               this.scrollBar.draw(g, 186, 154, this.cursorIndex / 6);
               // Draws the grid cursor, the list cursor or the header cursor, whichever subRow and
               // cursorIndex select. The grid math matches drawSelectionGrid, shifted 1 px right
               // and down.
               if (!this.previewOpen) {
                  if (this.cursorIndex > -1 && this.subRow == -1) {
                     this.hoverSlot = this.cursorIndex + 3;
                     int id = this.cursorIndex;
                     if (id >= 24) {
                        id = id % 6 + 18;
                     }

                     int cx = id % 6 * 19 + 61 + 1;
                     int cy = id / 6 * 19 + 156 + 1;
                     this.moveCursor(cx, cy);
                     if (optionCount < 1 && state <= 1) {
                        this.drawCursor(g, this.cursorX, this.cursorY, 20, 20);
                     }

                     if (state == 1) {
                        int picked = this.selectedIndex
                              - ((this.cursorIndex >= 24 ? this.cursorIndex / 6 : 3) - 3) * 6;
                        int row = picked / 6;
                        if (row > -1 && row < 4) {
                           int x = picked % 6 * 19 + this.gridOriginX;
                           int y = this.gridOriginY + picked / 6 * 19;
                           this.panelRenderer.drawSlider(g, x, y, 20, 20);
                        }
                     } else if (state > 1) {
                        this.drawCursor(g, cx, cy, 20, 20);
                     }
                  } else if (this.cursorIndex > -1 && this.subRow > -1) {
                     this.hoverSlot = this.cursorIndex;
                     this.drawCursor(g, 61, (this.cursorIndex - this.scrollOffset) * 26 + 156, 132, 24);
                  } else {
                     this.hoverSlot = -1;
                     if (inSubPanel) {
                        if (this.subRow > -2) {
                           this.drawCursor(g, 101, 137, 63, 18);
                        } else if (this.subIndex > -1) {
                           this.hoverSlot = this.subIndex;
                           this.drawCursor(g, this.subIndex % 5 * 38 + 73, 110, 20, 20);
                        }
                     }
                  }

                  this.snapCursor = true;
               }

               // Quick slot picker overlay with a blinking frame, and the cursor on subCursor's
               // cell, four cells per row.
               if (this.previewOpen) {
                  this.panelRenderer.drawBox(g, 2, 61, 131, 118, 58, 0);
                  SpriteSheet.setFullClip(g);
                  this.panelRenderer.drawAligned(g, GameCanvas.getText(29), 2, 66, 139, 108, 42, 17, true);
                  if (this.blinkFrame > 5) {
                     if (this.blinkFrame > 10) {
                        this.blinkFrame = 0;
                     }
                  } else {
                     SpriteSheet.setFullClip(g);
                     g.setColor(16711680);
                     g.drawRect(66, 159, 106, 21);
                  }

                  this.blinkFrame++;
                  this.panelRenderer.drawSlotRow(g, 67, 180, this.subCursor / 4);
                  this.drawCursor(g, this.subCursor % 4 * 24 + 76, 159, 24, 24);
               } else if (state != 29 && state != 26 && state != 28 && state != 27 && this.hoverSlot != -1
                     && GameCanvas.player.getSlot(this.hoverSlot) != null) {
                  int textY = tooltipY + 5;
                  if (this.needsRedraw) {
                     this.needsRedraw = false;
                     this.drawItemTooltip(GameCanvas.player.getSlot(this.hoverSlot), 49, textY, 144, 46);
                  }

                  this.panelRenderer.drawRaisedBox(g, 44, tooltipY, 154, 56, 0);
                  this.panelRenderer.paintDialog(g);
               }

               // Forge mode always draws the sell count dialog here, and other modes draw the
               // option popup.
               if (!forgeMode) {
                  this.drawOptionPopup(g);
               } else {
                  this.drawQuantityDialog(g, 9, sellCount, new int[]{23, 22}, this.yesSelected ? 0 : 1);
               }

               if (state == 9) {
                  this.drawQuantityDialog(g, 9, sellCount, new int[]{23, 22}, this.yesSelected ? 0 : 1);
                  break;
               }

               if (state == 19) {
                  this.drawOptionDialog(g, GameCanvas.strings[20], new int[]{23, 22}, this.yesSelected ? 0 : 1, -1);
                  break;
               }

               if (state == 3) {
                  this.drawOptionDialog(g, GameCanvas.strings[3], new int[]{23, 22}, this.yesSelected ? 0 : 1, -1);
                  break;
               }

               // States 26 to 29 keep a DialogBox list up, which is painted here. state then
               // returns to 0 unless awaitingResult is set.
               if (state != 26 && state != 29 && state != 28 && state != 27) {
                  break;
               }

               if (this.confirmPending) {
                  this.showPostAction();
               }

               this.panelRenderer.paintDialog(g);
               if (!this.awaitingResult) {
                  state = 0;
               }
               break;
            }
            case 2:
               // Skill detail text: name, level out of 9, unlock level, cooldown in seconds,
               // source and description, built once per change.
               if (this.needsRedraw && this.cursorIndex > -1) {
                  this.needsRedraw = false;
                  int id = this.cursorIndex;
                  String text = new String();
                  this.detailText = "";
                  this.detailText = this.detailText + SkillData.skillNames[id];
                  this.detailText = this.detailText + "`sR`c0aa90a" + GameCanvas.player.skillLevels[id] + "/" + 9
                        + "`d";
                  this.detailText = this.detailText + "\n\u6d88\u8017`c0aa90a " + GameCanvas.player.getUnlockLevel(id)
                        + "`d";
                  this.detailText = this.detailText + "\t\u51b7\u5374`c0aa90a "
                        + GameCanvas.player.getSkillCooldownSeconds(id) + "\u79d2" + "`d";
                  this.detailText = this.detailText + "\n`cff0000" + SkillData.skillSources[id] + "`d";
                  this.detailText = this.detailText + "\n" + SkillData.skillDescriptions[id];
                  DialogBox.showConfirm(null, this.detailText, text, 63, 193, 113, 37, 0, false);
               }

               DialogBox.fillBevel(g, 58, 188, 123, 47, 0, 13682879);
               this.panelRenderer.paintDialog(g);
               if (this.cursorIndex == -1 && inSubPanel && GameCanvas.frameCount % 3 == 0) {
                  if (this.pulseCounter > 1) {
                     this.pulseCounter = 0;
                  } else {
                     this.pulseCounter++;
                  }
               }

               this.scrollBar.draw(g, 186, 93, this.cursorIndex);
               // Position counter: cursor position, or 0 when none, over the bar's size.
               if (this.subRow == 1) {
                  DialogBox.drawNumber(g, this.cursorIndex < 0 ? 0 : this.cursorIndex + 1, 314, 234, 0, 1);
                  DialogBox.drawNumber(g, this.listScrollBar.getSize(), 314, 234, 0, 2);
               } else {
                  DialogBox.drawNumber(g, this.cursorIndex < 0 ? 0 : this.cursorIndex + 1, 271, 248, 0, 1);
                  DialogBox.drawNumber(g, this.scrollBar.getSize(), 271, 248, 0, 2);
               }

               this.drawSkillList(g, 59, 91, 122, 17);
               break;
            case 3:
               this.drawGeneralPanel(g);
               break;
            case 4:
               this.drawShopPanel(g);
               break;
            case 5:
               this.drawMainMenu(g);
               break;
            case 8:
               this.drawTomePanel(g);
               break;
            default:
               break;
         }
      } else if (GameCanvas.mapOpen) {
         this.drawMapView(g);
      } else if (GameCanvas.systemMenuOpen) {
         this.drawMainMenu(g);
      } else if (forgeOpen) {
         // Forge drawing happens here, and drawShopPanel also takes the forge keys, since update
         // has no forge branch.
         if (forgeMode) {
            this.drawFrame(g, 32, 58, 176, 204);
            this.drawShopPanel(g);
         }
      } else if (GameCanvas.rewardDialogOpen) {
         // A reward flow waiting on confirmPending is resumed before the dialog is painted.
         if (this.confirmPending) {
            this.showPostAction();
         }

         this.panelRenderer.paintDialog(g);
      } else if (GameCanvas.generalPanelOpen) {
         this.drawBattlePanel(g);
      }
   }
}
