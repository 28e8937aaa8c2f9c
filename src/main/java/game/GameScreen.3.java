/*
 * Runs the game's menu system on an 800 by 480 canvas. It builds menus from records in indexTable,
 * moves and activates the selection from key codes, turns touches into key presses, and draws the
 * arrows, soft-key labels and title. Key and pointer handlers lead to activateItem, which acts on
 * the item's type: it opens a submenu, toggles or adjusts a setting, or runs a command, sometimes
 * after a confirmation dialog. Navigation keeps a stack in menuStack and selectionStack indexed by
 * stackPointer, so resetMenuStack must run before the first openMenu, and buildMenu reruns
 * whenever the top entry changes. Every field shown is static, so all of this state is shared
 * across the class.
 */
package game;

import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int[] tableData;
    public static int currentState;
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] resourceData = new byte[32183];
    public static int resourceOffset;
    public static int resourceLength;
    public static Image[] icons = new Image[49];
    public static int[] iconRefs = new int[49];
    public static boolean[] iconLoaded;
    public static int loadedIcons;
    public static byte[][] menuTable;
    public static Player player;
    public static VolumeControl volumeControl;
    public static int currentTrack;
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int shadowColor;
    public static int slideKey = -1;
    public static int lastKey = -1;
    public static int frameCount;
    public static int lastFrameTime;
    public static int currentTime;
    public static int frameDelay;
    public static int tickCount;
    /**
     * Set with selectionTime whenever the highlighted row changes; drawSideArrows draws
     * edge-clipped arrows only while this is set.
     */
    public static boolean selectionMoved;
    public static int selectionTime;
    public static int fpsFrames;
    public static int fpsValue;
    public static int fpsTime;
    public static int pauseTime;
    public static int[] osdLefts = new int[4];
    /**
     * Index 0 is the sound flag that items toggle and updateSound follows; index 1 holds the music
     * volume, which the slider sets in steps of 8 up to 64.
     */
    public static byte[] settings;
    /**
     * Entry 161+m gives menu m's offset o. The menu record at 109+o holds type, title label, item
     * count, then item ids. Each item i has four entries at 172+4i: type, value, state and label
     * index.
     */
    public static short[] indexTable;
    public static boolean suspended;
    public static byte savedVolume;
    public static boolean dontDrawScreen;
    public static int pointerAction;
    public static int pointerX;
    public static int pointerY;
    public static int pressX;
    public static int pressY;
    public static String[] labels = new String[71];
    public static boolean dragging;
    public static int dragDeltaY;
    public static boolean[] flags = new boolean[211];
    public static int unloadCount = 0;
    public static Graphics graphics;
    public static boolean gameStarted;
    public static MainMidlet app;
    public static GameScreen instance;
    public static boolean menuDone;
    public static boolean introShowing;
    public static boolean dialogOpen;
    public static boolean introStarted;
    public static int confirmItem;
    public static String dialogText;
    /**
     * Menu ids from the root to the current menu; selectionStack keeps each parent's selected row,
     * and both hold five levels.
     */
    public static int[] menuStack = new int[5];
    public static int[] selectionStack = new int[5];
    /**
     * Item ids of the current list in display order; selectedIndex and pointer rows index into it.
     */
    public static int[] visibleItems = new int[7];
    /**
     * Slot of the current menu in menuStack; -1 means no menu is open.
     */
    public static int stackPointer;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuTitle;
    public static int firstVisible;
    public static int scrollPos;
    public static int visibleRows;
    public static int dialogPage;
    public static int scrollStart;
    public static int pageCount;
    public static int maxScroll;
    public static int scrollRow;
    public static boolean[] keyStates;
    public static byte languageId;
    public static short versionId;

    // Selects the menu row under the pointer; dragging on the volume slider changes the volume.
    private static boolean handlePointerOnMenu() {
        int y = pointerY;
        int row;
        // The row is (y-70)/lineHeight plus firstVisible; with 32-pixel lines, y 140 and
        // firstVisible 0 give row 2. It counts only inside the visible rows and item count, below
        // y 70, and when the item's state entry is 0.
        if ((row = (y - 70) / fontHeight(512) + firstVisible) >= firstVisible && row < visibleRows + firstVisible
                && row < itemCount && y - 70 > 0
                && indexTable[172 + (visibleItems[row] * 4 + 2)] == 0) {
            selectedIndex = row;
            if (indexTable[172 + visibleItems[row] * 4] == 5 && visibleItems[row] == 8) {
                if (isKeyDown(97)) {
                    int labelWidth;
                    // Label and bar are centered on x 400, so the bar starts at 400 minus half
                    // their combined width, plus the label width.
                    int sliderX = 400 - ((labelWidth = textWidth(512,
                            new StringBuffer().append(labels[indexTable[172 + (visibleItems[row] * 4 + 3)]]).append(" : ").toString()))
                            + volumeBarWidth() >> 1) + labelWidth;
                    byte oldVolume = settings[1];
                    int volume = 0;
                    if (pointerX > sliderX && pointerX < sliderX + volumeBarWidth()) {
                        // Inside the bar the volume is 8 times a step from 1 to 8; a touch halfway
                        // across gives (4+1)*8 = 40. Left of the bar gives 0, and at or past its
                        // right end gives 64.
                        volume = ((pointerX - sliderX) * 8 / volumeBarWidth() + 1) * 8;
                    } else if (pointerX >= sliderX + volumeBarWidth()) {
                        volume = 64;
                    }
                    // Only a changed value is stored and applied through adjustVolume.
                    if (volume != oldVolume) {
                        settings[1] = (byte) volume;
                        adjustVolume(0, 0);
                    }
                }
                // The slider returns false so the caller sends no select key for it.
                return false;
            }
            // True tells handlePointer to send the select key for this row.
            return true;
        }
        return false;
    }

    private static void updateDragScroll() {
        // Without a drag, scrollStart follows scrollPos so the next drag begins from the current
        // position.
        if (!dragging) {
            scrollStart = scrollPos;
            return;
        }
        if (menuType == 1) {
            // Only whole lines move the text; a 70-pixel drag with 32-pixel lines moves 2. Each
            // clamp also resets scrollStart, and a negative maxScroll counts as 0.
            int lines = dragDeltaY / fontHeight(512);
            scrollPos = scrollStart + lines;
            if (scrollPos < 0) {
                scrollPos = 0;
                scrollStart = 0;
            }
            if (scrollPos > maxScroll) {
                scrollPos = maxScroll < 0 ? 0 : maxScroll;
                scrollStart = scrollPos;
            }
        }
    }

    // Returns false when the item first needs a confirmation, which is then shown.
    private static boolean checkConfirm(int item) {
        // For these items the value entry is the confirm flag. A value of 1 asks first unless a
        // dialog is already open, and that open dialog is what lets the confirmed second pass
        // through.
        short needsConfirm = indexTable[172 + (item * 4 + 1)];
        if (!dialogOpen && needsConfirm == 1) {
            dialogOpen = true;
            confirmItem = item;
            dialogText = getConfirmText(item);
            if (dialogText == null) {
                // Without item-specific text, labels[4] is used with its placeholder replaced by
                // the item's label.
                dialogText = replacePlaceholder(labels[4], labels[indexTable[172 + (item * 4 + 3)]], 1);
            }
            // Lays the text out 750 wide in the list area between y 70 and the soft-key bar,
            // starting on its first page.
            layoutText(512, dialogText, 750, 470 - fontHeight(0) - 2 - 2 - 70, false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        // Action 1 is select, and actions 2 and 3 matter only for sliders. Type 1 opens the
        // submenu whose id is the value, 4 flips setting[value], 5 changes a volume setting, and 2
        // and 3 run menu or game commands once any confirmation has passed.
        short type = indexTable[172 + item * 4];
        short value = indexTable[172 + (item * 4 + 1)];
        if (!beforeActivate(item, action)) {
            return;
        }
        if (type == 1 && action == 1) {
            openMenu(value);
        }
        if (type == 4 && action == 1) {
            // Flips between 0 and 1 and saves at once; setting 0 also refreshes the sound.
            settings[value] = (byte) (1 - settings[value]);
            saveSettings();
            if (value == 0) {
                updateSound();
            }
        }
        if (type == 5) {
            if (action == 1) {
                // Select passes 100, and the other two actions step by +1 or -1.
                adjustVolume(value, 100);
            }
            if (action == 2) {
                adjustVolume(value, 1);
            }
            if (action == 3) {
                adjustVolume(value, -1);
            }
            // If setting 0 ends at 0, the sound state is refreshed before saving.
            if (value == 0 && settings[value] == 0) {
                updateSound();
            }
            saveSettings();
        }
        if (type == 2 && action == 1 && checkConfirm(item)) {
            executeMenuCommand(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            executeGameCommand(item);
        }
    }

    private static void executeMenuCommand(int item) {
        // Item ids act as command codes: 10 ends the menu, 5 exits, 12 goes back a level, 13 and
        // 14 confirm or cancel the dialog, 7 starts a new game and 9 turns sound on.
        if (item == 10) {
            menuDone = true;
        }
        if (item == 5) {
            exitApp();
        }
        if (item == 12) {
            closeMenu();
        }
        if (item == 13) {
            activateItem(confirmItem, 1);
            // dialogOpen is cleared only after the item has run, so checkConfirm lets it through
            // instead of asking again.
            dialogOpen = false;
        }
        if (item == 14) {
            dialogOpen = false;
        }
        if (item == 7) {
            startNewGame();
        }
        if (item == 9) {
            // Restores savedVolume, or 64 when it is 0, so switching sound on here never leaves
            // the volume at 0.
            settings[1] = savedVolume;
            if (settings[1] == 0) {
                settings[1] = 64;
            }
            settings[0] = 1;
            startMusic(settings[1]);
        }
    }

    private static void handleMenuKey(int key) {
        // Input is ignored once the menu has finished.
        if (menuDone) {
            return;
        }
        if (dialogOpen) {
            // With a dialog open, keys only confirm (item 13), cancel (item 14) or page the text;
            // the page is clamped to 0..pageCount-1.
            if (containsKey(key, 262168)) {
                activateItem(13, 1);
            }
            if (containsKey(key, 131100)) {
                activateItem(14, 1);
            }
            if (containsKey(key, 262160) && --dialogPage < 0) {
                dialogPage = 0;
            }
            if (containsKey(key, 262164) && ++dialogPage >= pageCount - 1) {
                dialogPage = pageCount - 1;
            }
            return;
        }
        if (introShowing) {
            // While the intro shows, any key leaves the menu, but only once loading has ended.
            if (introStarted && !isLoading()) {
                introShowing = false;
                changeState(1);
                setMode(1);
                resetInput();
                refresh();
            }
            return;
        }
        // Type 0 is a selectable list, 1 a scrolling text page and 2 a custom menu with its own
        // handler.
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (containsKey(key, 262160)) {
                        step = -1;
                    }
                    if (containsKey(key, 262164)) {
                        step = 1;
                    }
                    // Skip over disabled items.
                    while (step != 0) {
                        selectionMoved = true;
                        selectionTime = currentTime;
                        // Moving wraps: up from row 0 goes to itemCount-1, and down from the last
                        // row goes to 0.
                        selectedIndex += step;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                        if (indexTable[172 + (visibleItems[selectedIndex] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = visibleItems[selectedIndex];
                    // Key code 262168 gives action 1, 262181 gives 2 and 262185 gives 3; when
                    // several match, 262168 wins.
                    if (!containsKey(key, 262168) && !containsKey(key, 262181) && !containsKey(key, 262185)) {
                        break;
                    }
                    int action = 1;
                    if (!containsKey(key, 262168)) {
                        if (containsKey(key, 262181)) {
                            action = 2;
                        } else if (containsKey(key, 262185)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 1:
                // Menu 6 takes its keys through handleOptionsKey; other text pages scroll one line
                // per key, clamped to 0..maxScroll.
                if (handleMenuTypeKey(key, menuStack[stackPointer])) {
                    return;
                }
                if (containsKey(key, 262164)) {
                    scrollPos++;
                }
                if (containsKey(key, 262160)) {
                    scrollPos--;
                }
                if (scrollPos > maxScroll) {
                    scrollPos = maxScroll;
                }
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
                break;
            case 2:
                handleCustomMenuKey(key, menuStack[stackPointer]);
                if (containsKey(key, 262160) || containsKey(key, 262164)) {
                    selectionMoved = true;
                    selectionTime = currentTime;
                }
                // Returning here skips the back-key handling below, so custom menus are never left
                // through it.
                return;
            default:
                break;
        }
        // At the root, back leaves the menu when a game is running (item 10) and exits otherwise
        // (item 5); deeper, it pops one level (item 12).
        if (containsKey(key, 131100)) {
            if (stackPointer == 0) {
                if (gameStarted) {
                    activateItem(10, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(12, 1);
        }
    }

    // Translates a touch into the matching key press.
    private static void handlePointer(int event) {
        // In the soft-key bar, a touch left of a center gap one line height wide each way becomes
        // key 62 and one right of it becomes key 63; arrow zones become keys 60, 61, 58 and 59.
        if (containsKey(event, 97)) {
            if (pointerY > 470 - fontHeight(0) - 2) {
                if (pointerX < 400 - fontHeight(512)) {
                    instance.keyPressed(62);
                } else if (pointerX > 400 + fontHeight(512)) {
                    instance.keyPressed(63);
                }
                // Custom menus get no arrow keys from touches in the bar.
                if (menuType != 2) {
                    if (isArrowTouched(1)) {
                        instance.keyPressed(61);
                    }
                    if (isArrowTouched(0)) {
                        instance.keyPressed(60);
                    }
                    if (isArrowTouched(2)) {
                        instance.keyPressed(58);
                    }
                    if (isArrowTouched(3)) {
                        instance.keyPressed(59);
                    }
                }
                return;
            }
            if (isArrowTouched(1)) {
                instance.keyPressed(61);
                return;
            }
            if (isArrowTouched(0)) {
                instance.keyPressed(60);
                return;
            }
            // A tap on a selectable list row selects it and sends the key code stored at
            // indexTable[24] minus 50.
            if (!dialogOpen && menuType == 0 && handlePointerOnMenu()) {
                instance.keyPressed(indexTable[24] - 50);
                return;
            }
        }
    }

    private static void resetMenuStack() {
        // Must run before the first openMenu so the root menu lands in slot 0.
        stackPointer = -1;
    }

    private static void buildMenu() {
        int menu = menuStack[stackPointer];
        short menuOffset = indexTable[161 + menu];
        menuType = indexTable[109 + menuOffset];
        menuTitle = indexTable[109 + (menuOffset + 1)];
        itemCount = 0;
        firstVisible = 0;
        int lineHeight = fontHeight(512);
        // With fontHeight(0) 28 and 32-pixel lines, the area is 470-28-4-70 = 368 pixels, which
        // gives 11 rows.
        visibleRows = (470 - fontHeight(0) - 2 - 2 - 70) / lineHeight;
        if (isCustomMenu(menu)) {
            return;
        }
        if (menuType == 0) {
            int firstEnabled = -1;
            // Item slots start at record position 3. Empty slots (-1) and items in state 2 are
            // left out, so state 2 hides an item, while other non-zero states show it but make it
            // unselectable.
            for (int index = 3; index < indexTable[109 + (menuOffset + 2)] + 3; index++) {
                short item;
                if ((item = indexTable[109 + (menuOffset + index)]) != -1 && indexTable[172 + (item * 4 + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstEnabled == -1 && indexTable[172 + (item * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // A kept selection on an unselectable item moves to the first selectable one; if there
            // is none, it stays.
            if (indexTable[172 + (visibleItems[selectedIndex] * 4 + 2)] != 0 && firstEnabled > -1) {
                selectedIndex = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            // On a text page, record entries 2 and 3 give the text source and id: 1 is a label, 2
            // help text and 3 about text.
            short textType = indexTable[109 + (menuOffset + 2)];
            short textId = indexTable[109 + (menuOffset + 3)];
            switch (textType) {
                case 1:
                    text = labels[textId];
                    if (menu == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(labels[39]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = getHelpText(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        text = getAboutText();
                    }
                    break;
                default:
                    break;
            }
            layoutText(512, text, 750, 470 - fontHeight(0) - 2 - 2 - 70, false);
            scrollPos = 0;
            // A text page counts as a single item.
            itemCount++;
        } else if (menuType == 2) {
            buildCustomMenu(menu);
        }
        updateLayout();
    }

    private static void openMenu(int menu) {
        if (stackPointer >= 0) {
            // The parent's row is saved so closeMenu can restore it; the new menu starts at row 0.
            selectionStack[stackPointer] = selectedIndex;
        }
        stackPointer++;
        menuStack[stackPointer] = menu;
        selectedIndex = 0;
        buildMenu();
    }

    private static void closeMenu() {
        // Must not be called at the root: it pops to the parent, restores that menu's row and
        // rebuilds it.
        stackPointer--;
        selectedIndex = selectionStack[stackPointer];
        buildMenu();
    }

    private static int findItemIndex(int menu, int item) {
        // Returns item's slot in menu's item list counting from 0, or -1 when the item is absent.
        short menuOffset = indexTable[161 + menu];
        for (int index = 0; index < indexTable[109 + (menuOffset + 2)]; index++) {
            if (indexTable[109 + (menuOffset + 3 + index)] == item) {
                return index;
            }
        }
        return -1;
    }

    // Shifts the menu's items from the position on one slot down and puts the item there.
    private static void insertItem(int menu, int item, int position) {
        short menuOffset = indexTable[161 + menu];
        // Copies from the end down so no entry is overwritten before it moves. The item count
        // stays the same, so the entry in the last slot is shifted out.
        for (int index = indexTable[109 + (menuOffset + 2)] - 1; index > position; index--) {
            indexTable[109 + (menuOffset + index + 3)] = indexTable[109 + (menuOffset + index + 2)];
        }
        indexTable[109 + (menuOffset + position + 3)] = (short) item;
    }

    private static void insertItemBefore(int menu, int item, int existing) {
        insertItem(menu, item, findItemIndex(menu, existing));
    }

    private static void insertItemAfter(int menu, int item, int existing) {
        // Inserts before whatever follows existing: with existing in slot 2, the item in slot 3
        // (offset+4+2) is found and the new item takes its place.
        int position = findItemIndex(menu, existing);
        short menuOffset = indexTable[161 + menu];
        insertItemBefore(menu, item, indexTable[109 + (menuOffset + 4 + position)]);
    }

    // Arrow 0 is left, 1 right, 2 up and 3 down.
    private static boolean isArrowTouched(int arrow) {
        int leftTouched = 0;
        int rightTouched = 0;
        int upTouched = 0;
        int downTouched = 0;
        if (menuTitle != -1) {
            int item = visibleItems[selectedIndex];
            short type = indexTable[172 + item * 4];
            // Side arrows exist only for type 5 and type 6 items, and only for touches at or above
            // the soft-key bar top.
            if (pointerY <= 470 - fontHeight(0) - 2 && (type == 5 || type == 6)) {
                int labelWidth = textWidth(512,
                        new StringBuffer().append(labels[indexTable[172 + (item * 4 + 3)]]).append(type == 5 ? " : " : "")
                        .toString());
                int controlWidth = 1;
                if (type == 5) {
                    controlWidth = volumeBarWidth();
                }
                // Half of the label, control and 14 pixels of padding: a 200-pixel label with a
                // 100-pixel bar gives (200+100+14)>>1 = 157.
                int halfWidth = labelWidth + controlWidth + 2 + 12 >> 1;
                int x = pointerX;
                int left = 0;
                // The left zone is half a line wide just outside the control. When the control
                // reaches the screen edge, touches within half a line of that edge count as well.
                if ((x < 400 - halfWidth || x < fontHeight(512) + 1 >> 1)
                        && x >= 400 - halfWidth - (fontHeight(512) + 1 >> 1)) {
                    left = 1;
                }
                leftTouched = left;
                int right = 0;
                if ((x > 400 + halfWidth || x > 800 - (fontHeight(512) + 1 >> 1))
                        && x <= 400 + halfWidth + (fontHeight(512) + 1 >> 1)) {
                    right = 1;
                }
                rightTouched = right;
            }
        }
        // Up and down share a strip one line wide, centered in the bar. The upper half line is up,
        // lower is down, and the exact midpoint is neither.
        if (pointerY > 470 - fontHeight(0) - 2 && pointerX > 400 - (fontHeight(512) >> 1)
                && pointerX < 400 + (fontHeight(512) >> 1)) {
            if (pointerY < 470 - fontHeight(0) - 2 + (fontHeight(512) >> 1)) {
                upTouched = 1;
            }
            if (pointerY > 470 - fontHeight(0) - 2 + (fontHeight(512) >> 1)) {
                downTouched = 1;
            }
        }
        if (arrow == 0 && leftTouched != 0) {
            return true;
        }
        if (arrow == 1 && rightTouched != 0) {
            return true;
        }
        if (arrow == 2 && upTouched != 0) {
            return true;
        }
        if (arrow == 3 && downTouched != 0) {
            return true;
        }
        return false;
    }

    private static boolean handleMenuTypeKey(int key, int menu) {
        // Returns true when the menu handles the key itself, which happens only for menu 6.
        if (menu == 6) {
            handleOptionsKey(key, menuStack[stackPointer]);
            return true;
        }
        return false;
    }

    private static boolean beforeActivate(int item, int action) {
        // Selecting item 15 also opens the link; activation is never blocked.
        if (action == 1) {
            if (item == 15) {
                onMoreGamesSelected();
            }
            return true;
        }
        return true;
    }

    private static void handleOptionsKey(int key, int menu) {
        // Row moves stop at 0 and maxScroll; key 131100 goes back, and 262168 runs the menu's
        // action.
        if (containsKey(key, 262164)) {
            if (scrollRow < maxScroll) {
                moveCursorRow(2);
            }
            return;
        }
        if (containsKey(key, 262160)) {
            if (scrollRow > 0) {
                moveCursorRow(4);
            }
            return;
        }
        if (containsKey(key, 131100)) {
            closeMenu();
            return;
        }
        if (containsKey(key, 262168)) {
            runMenuAction(menu);
        }
    }

    private static void runMenuAction(int menu) {
        if (menu == 6) {
            openMoreGames();
            return;
        }
        defaultMenuAction();
    }

    private static boolean isCustomMenu(int menu) {
        // No menu is custom here, so buildMenu never returns early.
        return false;
    }

    private static void defaultMenuAction() {
        exitApp();
    }

    private static void openMoreGames() {
        // Exits only when openUrl reports success; otherwise the menu stays open.
        if (openUrl(app.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApp();
        }
    }

    private static void onMoreGamesSelected() {
        openMoreGames();
    }

    // Hides item 15 when no URL is configured, then adds it to the main menu after item 3.
    private static void setupMoreGamesItem() {
        try {
            String appProperty;
            if ((appProperty = app.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                // Entry 234 is 172 + 15*4 + 2, the state of item 15, and 2 hides it in buildMenu;
                // a failing property lookup hides it too.
                indexTable[234] = 2;
            }
        } catch (Exception e1) {
            indexTable[234] = 2;
        }
        insertItemAfter(0, 15, 3);
    }

    private static void updateLayout() {
        if (menuType == 0) {
            fontHeight(512);
        }
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (dontDrawScreen) {
            return;
        }
        // Size is half the gap below the soft-key bar top: fontHeight(0) 26 puts the bar at 442,
        // so the gap is 38, size 19 and centerY 461.
        int size = 480 - (470 - fontHeight(0) - 2) >> 1;
        int centerY = 480 - size;
        int halfWidth = size;
        // Each arrow is drawn in black first, then redrawn one pixel right and up in color, which
        // leaves a shadow.
        graphics.setColor(0);
        if (up) {
            // DirectUtils takes an ARGB color, so the alpha bits are forced to opaque.
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(400 - halfWidth, centerY - 1, 400, centerY - size - 1, 400 + halfWidth, centerY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(400 - halfWidth, centerY + 1, 400, centerY + size + 1, 400 + halfWidth, centerY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        centerY--;
        boolean upTouched = isArrowTouched(2);
        boolean downTouched = isArrowTouched(3);
        // A touched arrow is drawn white; otherwise it uses the normal arrow color.
        if (upTouched) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16772642);
        }
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(401 - halfWidth, centerY - 1, 401, centerY - size - 1, 401 + halfWidth, centerY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (downTouched) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16772642);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(401 - halfWidth, centerY + 1, 401, centerY + size + 1, 401 + halfWidth, centerY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (dontDrawScreen) {
            return;
        }
        int centerY = y + (fontHeight(512) >> 1);
        int halfHeight = fontHeight(512) >> 1;
        int halfWidth = width >> 1;
        int leftX = 400 - halfWidth;
        int rightX = 400 + halfWidth;
        // Arrow width is made odd: a halfHeight of 15 stays 15, and 16 becomes 17.
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        int clipped = 0;
        // Arrows that would cross the 0 or 800 edge are pulled inside and are then drawn only
        // while selectionMoved is set.
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clipped = 1;
        }
        if (rightX + arrowWidth >= 800) {
            rightX = 800 - arrowWidth;
            clipped = 1;
        }
        if (clipped == 0 || selectionMoved) {
            graphics.setColor(isArrowTouched(0) ? 16777215 : 16772642);
            if (left) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
            graphics.setColor(isArrowTouched(1) ? 16777215 : 16772642);
            if (right) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (dontDrawScreen) {
            return;
        }
        shadowColor = 0;
        int leftTouched = 0;
        int rightTouched = 0;
        // A touch in the bar left or right of the center gap marks that side as touched.
        if (pointerY > 470 - fontHeight(0) - 2 && pointerY < 480) {
            if (pointerX < 400 - fontHeight(512)) {
                leftTouched = 1;
            } else if (pointerX > 400 + fontHeight(512)) {
                rightTouched = 1;
            }
        }
        graphics.setColor(16777215);
        if (leftTouched != 0) {
            graphics.setColor(16777215);
        }
        if (leftLabel != -1) {
            drawText(1024, labels[leftLabel], 12, 470 - fontHeight(0) - 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(16777215);
        if (rightTouched != 0) {
            graphics.setColor(16777215);
        }
        if (rightLabel != -1) {
            drawText(1024, labels[rightLabel], 788, 470 - fontHeight(0) - 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawTitle() {
        shadowColor = 0;
        graphics.setColor(16772642);
        // Centered at x 400 and y 30 in font 513, using the current menu's title label.
        drawText(513, labels[menuTitle], 400, 30, Graphics.TOP | Graphics.HCENTER);
    }
}
