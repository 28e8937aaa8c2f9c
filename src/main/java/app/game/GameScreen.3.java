/*
 * Runs the game's worker thread on a full-screen canvas and drives the table-based menu system
 * that sits in front of play. run() polls input each pass, hands the frame to either updateGame or
 * updateMenu, and moves between menu and play whenever one of them returns false. Menus come from
 * records in the shared gameData table: pushMenu and popMenu keep a small stack of menu ids and
 * saved selections, and loadMenu rebuilds the visible item list from the record on top. Key and
 * touch handlers turn input into activateItem calls, which open submenus, toggle or step settings,
 * run commands or ask for confirmation through a dialog. Nearly all state is held in static fields
 * shared with the rest of the class.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
   public static int viewX;
   public static int viewY;
   /**
    * Four-byte PNG chunk type tags, kept as bytes so they can be matched against raw image data.
    */
   public static final byte iendType[] = "IEND".getBytes();
   public static final byte idatType[] = "IDAT".getBytes();
   public static boolean pngLoaded = false;
   public static byte buffer[] = new byte[4096];
   /**
    * Working buffer for raw image bytes, with a same-sized backup copy beside it.
    */
   public static byte imageData[] = new byte[173700];
   public static int imageDataLength;
   public static byte imageDataBackup[] = new byte[173700];
   public static int imageDataOffset;
   public static Image hud[] = new Image[339];
   public static int loadIndex = 0;
   public static int loadStep = 0;
   public static int loadTotal = 0;
   public static int level = 1;
   public static int gameMode;
   public static byte soundData[][];
   public static PlayerListener playerListener = new PlayerListener()
   {
      public final void playerUpdate(Player player, String event, Object eventData)
      {
      }
   };
   public static Player player;
   public static int width;
   public static int height;
   public static Font fontDefaultLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font fontDefaultLarge2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font fontDefaultSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int score;
   public static int currentMusic = -1;
   public static int nextMusic = -1;
   public static int touchStartX;
   public static int touchStartY;
   public static int keyFlags;
   public static int keysPressed;
   public static int keysReleased;
   public static int frameCount;
   public static int lastFrameTime;
   public static int frameDelay;
   public static boolean selectionChanged;
   public static int selectionFrame;
   public static int cameraX;
   public static int cameraY;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int shakeTime;
   public static int counters[] = new int[4];
   /**
    * Settings as bytes: activateItem flips a toggle between 0 and 1, index 0 is the sound switch
    * that enables or stops sound, and index 1 is the volume, which the slider sets to 0 or a
    * multiple of 8 up to 64.
    */
   public static byte settings[];
   /**
    * Shared data table; from offset 681 it holds the menu record offsets, from 609 the menu
    * records and from 695 four shorts per menu item.
    */
   public static short gameData[];
   public static int palette[];
   public static boolean soundLoaded;
   public static boolean initialized;
   public static boolean ready;
   public static byte defaultVolume;
   public static boolean arrowsHidden;
   public static int pointerStartX;
   public static int pointerX;
   public static int pointerY;
   public static int pointerStartY;
   public static boolean pointerPressed;
   public static String strings[] = new String[214];
   public static boolean saveLoaded = false;
   public static boolean dragging;
   public static int dragDistance;
   public static boolean eventDone[] = new boolean[211];
   public static boolean achievements[] = new boolean[20];
   public static boolean paintPending;
   public static Graphics g;
   public static boolean paintDone;
   public static boolean gameStarted;
   public static boolean inPlay;
   public static boolean resumed;
   public static boolean suspended;
   public static boolean repaintNeeded;
   public static boolean redrawAll;
   public static GameMidlet midlet;
   public static Thread gameThread;
   public static GameScreen instance;
   public static int lastActiveTime;
   /**
    * Monitor the worker thread waits on while the menu has been idle, so another thread can wake
    * it early.
    */
   public static Object idleLock = new Object();
   public static boolean idle;
   public static boolean exitRequested;
   public static boolean introActive;
   public static boolean dialogActive;
   public static boolean introShown;
   public static boolean menusPrepared;
   public static int dialogItem;
   public static String dialogText;
   /**
    * Menu ids by depth plus the selection saved at each depth; menuDepth is -1 when the stack is
    * empty, so at most five menus can be open.
    */
   public static int menuStack[] = new int[5];
   public static int selectionStack[] = new int[5];
   /**
    * Item ids of the plain menu being shown, filled by loadMenu; itemCount says how many are
    * valid.
    */
   public static int menuItems[] = new int[13];
   public static int menuDepth;
   public static int selectedIndex;
   public static int itemCount;
   public static int menuType;
   public static int menuParam;
   public static int firstVisible;
   public static int pendingMenu;
   public static int pendingGameMenu;
   public static int textScroll;
   public static int visibleCount;
   public static int dialogScroll;
   public static int textScrollStart;
   public static int pendingAction;
   public static int pageCount;
   public static int popupX;
   public static int dialogLineCount;
   public static int textScrollMax;
   public static int popupY;
   public static int popupWidth;
   public static int popupHeight;
   public static String popupText;
   public static boolean popupCentered;
   public static int scrollPos;
   /**
    * Monitor that commandAction notifies when this command fires, releasing any thread blocked on
    * it.
    */
   public static Command okCommand;
   public static int hiScore;
   public static int bestLevel;
   public static int bestTime;

   /**
    * One-time startup: loads data, strings and the first images, resets menu state, starts sound
    * and music, then marks the screen initialized and ready; later calls return at once.
    */
   private static void initialize()
   {
      if (initialized)
      {
         return;
      }

      loadData();
      loadStrings();
      loadImages(0);
      resetMenuState();
      initSound();
      playMusic(0);
      initialized = true;
      setScene(0);
      ready = true;
   }

   /**
    * Worker thread body; it ends as soon as gameThread is found null, which shutdown arranges, and
    * it is checked after every step that could run for a while.
    */
   public final void run()
   {
      width = getWidth();
      height = getHeight();
      initialized = false;
      pendingAction = -1;
      paintDone = true;
      initScreen();
      initialize();
      gameStarted = false;
      inPlay = false;
      resumed = false;
      repaintNeeded = false;
      redrawAll = true;
      arrowsHidden = false;
      suspended = false;
      // Starts in menu mode with input cleared so a key held during startup does not act on the
      // first menu.
      enterMenu();
      clearKeys();

      mainLoop:
      while (true)
      {
         if (gameThread == null)
         {
            return;
         }

         // Cleared at the start of every pass; only code run later in the same pass can set it
         // again and allow the idle wait below.
         idle = false;
         do
         {
            if (!suspended)
            {
               readInput();
               updateFrame();
               if (gameThread == null)
               {
                  return;
               }

               if (inPlay)
               {
                  // A false result means play has finished: the game is ended, the screen reset
                  // and control goes back to the menu with gameStarted cleared, so the next exit
                  // from the menus starts a fresh game.
                  if (!updateGame())
                  {
                     if (gameThread == null)
                     {
                        return;
                     }

                     endGame();
                     resetScreen();
                     gameStarted = false;
                     inPlay = false;
                     redrawAll = true;
                     repaintNeeded = false;
                     enterMenu();
                     clearKeys();
                  }
               }
               else if (!updateMenu())
               {
                  if (gameThread == null)
                  {
                     return;
                  }

                  repaintNeeded = false;
                  redrawAll = true;
                  inPlay = true;
                  if (!gameStarted)
                  {
                     prepareGame();
                     resetScreen();
                     gameStarted = true;
                     startGame();
                  }
                  else if (popupText != null)
                  {
                     showPopup(popupX, popupY, popupText, popupWidth, popupHeight, false, popupCentered);
                  }

                  clearKeys();
               }

               if (gameThread == null)
               {
                  return;
               }

               if (repaintNeeded)
               {
                  // After asking for a repaint, polls in 20 ms steps until the paint has finished
                  // and no new paint request came in meanwhile, so the next frame never updates
                  // state while it is being drawn.
                  instance.repaintNow();
                  do
                  {
                     paintPending = false;

                     try
                     {
                        Thread.sleep(20L);
                     }
                     catch (Exception e)
                     {
                     }
                  }
                  while ((!paintDone) || (paintPending));

                  repaintNeeded = false;
               }
               else
               {
                  if (gameThread == null)
                  {
                     return;
                  }

                  try
                  {
                     Thread.sleep(20L);
                  }
                  catch (Exception e)
                  {
                  }
               }

               // Sleeps while the menu is idle until notified or the timeout runs out
               if ((!inPlay) & idle & (lastActiveTime + 10000 < (int) (System.currentTimeMillis())))
               {
                  synchronized (idleLock)
                  {
                     try
                     {
                        // Waits at most 10 seconds per pass; if the wait is interrupted, the
                        // activity time is reset so the loop does not go straight back to waiting.
                        idleLock.wait(10000L);
                     }
                     catch (Exception e)
                     {
                        lastActiveTime = (int) (System.currentTimeMillis());
                     }
                  }
               }

               continue mainLoop;
            }

            // While suspended, nothing is read or updated; the thread just checks again every 100
            // ms.
            try
            {
               Thread.sleep(100L);
            }
            catch (Exception e)
            {
            }
         }
         while (gameThread != null);

         return;
      }
   }

   /**
    * Clearing gameThread makes run() return at its next check; sound is stopped and settings saved
    * right away on the calling thread.
    */
   public static void shutdown()
   {
      gameThread = null;
      stopSound();
      saveSettings();
   }

   private static void quit()
   {
      midlet.exit();
   }

   /**
    * Returns from play to the menus; the flag decides whether sound is stopped first.
    */
   private static void leaveGame(boolean flag)
   {
      if (flag)
      {
         stopSound();
      }

      inPlay = false;
      redrawAll = true;
      enterMenu();
   }

   private static void leaveGame()
   {
      leaveGame(true);
   }

   /**
    * Only okCommand is handled: every thread waiting on its monitor is woken.
    */
   public final void commandAction(Command command, Displayable displayable)
   {
      if (command == okCommand)
      {
         synchronized (okCommand)
         {
            okCommand.notifyAll();
         }
      }
   }

   /**
    * Returns to the intro state with no pending menus, so enterMenu shows the intro first and
    * menus are prepared again when next needed.
    */
   private static void resetMenuState()
   {
      introActive = true;
      pendingMenu = -1;
      introShown = false;
      menusPrepared = false;
      menuParam = -1;
      pendingGameMenu = -1;
      dialogActive = false;
   }

   private static void setPendingMenu(int v)
   {
      pendingMenu = v;
   }

   /**
    * During the intro it opens the sound question instead of a menu: sound is switched off and
    * item 9 is offered through confirmItem, whose confirmation turns sound back on. Otherwise the
    * stack is rebuilt from empty: the in-game menu (or a pending one) while a game is running, or
    * menu 0 plus an optional pending submenu on top of it.
    */
   private static void enterMenu()
   {
      if (introActive)
      {
         setScene(1);
         playMusic(1);
         settings[0] = 0;
         confirmItem(9);
         return;
      }
      exitRequested = false;

      clearMenuStack();

      if (gameStarted)
      {
         if (pendingGameMenu != -1)
         {
            pushMenu(pendingGameMenu);
            pendingGameMenu = -1;
         }
         else
         {
            pushMenu(2);
         }

         stopSound();
      }
      else
      {
         playMusic(2);
         if (!menusPrepared)
         {
            // checkLinkItem inserts an item into menu 0, so it has to run once before menu 0 is
            // first pushed.
            checkLinkItem();
            if (!menusPrepared)
            {
               initMenus();
               menusPrepared = true;
            }
         }

         pushMenu(0);
         if (pendingMenu != -1)
         {
            pushMenu(pendingMenu);
            pendingMenu = -1;
         }
      }
   }

   private static void prepareGame()
   {
      setPhase(2);
      dialogText = null;
   }

   /**
    * Returns false only after exitRequested is set, which tells run() to switch into play; every
    * other path asks for a repaint and stays in the menus.
    */
   private static boolean updateMenu()
   {
      if (introActive)
      {
         // The intro is started once, and not while the sound dialog is open.
         if (!(introShown) & !(dialogActive))
         {
            showIntro();
            introShown = true;
         }

         repaintNeeded = true;
         return true;
      }

      if (exitRequested)
      {
         return false;
      }

      if (pointerPressed)
      {
         handleMenuPointer();
      }

      updateTextScroll();

      // Scrolls the window just far enough to keep the selection in view; for example with
      // visibleCount 5, firstVisible 0 and selectedIndex 7, firstVisible rises to 3 so rows 3 to 7
      // are shown.
      while (firstVisible > selectedIndex)
      {
         firstVisible--;
      }

      while (firstVisible + visibleCount <= selectedIndex)
      {
         firstVisible++;
      }

      refreshMenu();
      repaintNeeded = true;
      return true;
   }

   // Selects the touched row; on the volume slider row it also sets the volume from the touch position
   private static boolean handleMenuPointer()
   {
      int touchY = pointerY;
      int row;
      // The list starts at y = 117. The row is the touch offset divided by the line height plus
      // firstVisible, e.g. y 177 with 30-pixel lines gives row firstVisible + 2. The separate
      // check that the offset is positive is needed because integer division maps touches just
      // above the list to row 0. Only rows in the visible window, inside itemCount and with item
      // state 0 count.
      if ((row = (touchY - 117) / getFontHeight(8195) + firstVisible) >= firstVisible && row < visibleCount + firstVisible
            && row < itemCount && touchY - 117 > 0 && gameData[695 + (menuItems[row] * 4 + 2)] == 0)
      {
         selectedIndex = row;
         if (gameData[695 + menuItems[row] * 4] == 5 && menuItems[row] == 8)
         {
            if (isKeyDown(97))
            {
               int labelWidth;
               // Label and slider are centred together on x = 400, so the slider starts at the
               // centre minus half their joint width plus the label width.
               int sliderX = 400 - ((labelWidth = measureText(8195, strings[gameData[695 + (menuItems[row] * 4 + 3)]] + " : ")) + getPanelWidth() >> 1) + labelWidth;
               byte oldVolume = settings[1];
               int volume = 0;
               if ((pointerX > sliderX) && (pointerX < sliderX + getPanelWidth()))
               {
                  // The slider is split into eight steps giving volume 8 to 64; e.g. a 160-pixel
                  // slider touched 50 pixels in gives 50 * 8 / 160 + 1 = 3, so volume 24. Touches
                  // left of it give 0, at or past its right end give 64.
                  int step = (pointerX - sliderX) * 8 / getPanelWidth() + 1;
                  volume = step * 8;
               }
               else if (pointerX >= sliderX + getPanelWidth())
               {
                  volume = 64;
               }

               if (volume != oldVolume)
               {
                  settings[1] = (byte) volume;
                  changeSetting(0, 0);
               }
            }

            // A touch on the slider row returns false so the caller does not also send a select
            // key for it.
            return false;
         }

         return true;
      }
      return false;
   }

   /**
    * While dragging on a text page, scroll moves one line per line height of drag from where the
    * drag began; at either limit the start point is moved to the limit so reversing the drag takes
    * effect at once. When not dragging, the start follows the current scroll.
    */
   private static void updateTextScroll()
   {
      if (!dragging)
      {
         textScrollStart = textScroll;
         return;
      }

      if (menuType == 1)
      {
         int i = dragDistance / getFontHeight(8195);
         textScroll = textScrollStart + i;
         if (textScroll < 0)
         {
            textScroll = 0;
            textScrollStart = 0;
         }

         if (textScroll > textScrollMax)
         {
            textScroll = textScrollMax;
            textScrollStart = textScrollMax;
         }
      }
   }

   // Opens a confirmation dialog for items that need one; returns true when the item may run directly
   private static boolean confirmItem(int i)
   {
      short s = gameData[695 + (i * 4 + 1)];
      if ((!dialogActive) && (s == 1))
      {
         dialogActive = true;
         dialogItem = i;
         dialogText = getButtonLabel(i);

         if (dialogText == null)
         {
            // Without a specific label, the generic question text has its placeholder replaced by
            // the item's label.
            dialogText = replacePlaceholder(strings[4], strings[gameData[695 + (i * 4 + 3)]], 1);
         }

         // The text is laid out 600 pixels wide in the list area height, and its scroll starts at
         // the top.
         layoutList(8195, dialogText, 600, 480 - getFontHeight(0) - 40 - 117, false);
         dialogScroll = 0;
         return false;
      }
      return true;
   }

   /**
    * The item record gives the kind (1 submenu, 4 toggle, 5 stepped value, 2 command, 3 action)
    * and a sub type that is the submenu id or the settings index. Action 1 is select, 2 and 3 are
    * the two value-step keys; toggles, submenus, commands and actions react only to select.
    */
   private static void activateItem(int menuItem, int actionType)
   {
      short deviceType = gameData[695 + menuItem * 4];
      short subType = gameData[695 + (menuItem * 4 + 1)];
      if (!checkItem(menuItem, actionType))
      {
         return;
      }
      if ((deviceType == 1) && (actionType == 1))
      {
         pushMenu(subType);
      }
      if ((deviceType == 4) && (actionType == 1))
      {
         // Flips between 0 and 1, so the stored value must already be 0 or 1.
         settings[subType] = (byte) (1 - settings[subType]);
         saveSettings();
         if (subType == 0)
         {
            stopSound();
         }
      }
      if (deviceType == 5)
      {
         if (actionType == 1)
         {
            // Select passes a step of 100, the side keys +1 and -1; changeSetting applies them.
            changeSetting(subType, 100);
         }
         if (actionType == 2)
         {
            changeSetting(subType, 1);
         }
         if (actionType == 3)
         {
            changeSetting(subType, -1);
         }
         if ((subType == 0) && (settings[subType] == 0))
         {
            stopSound();
         }
         saveSettings();
      }
      if ((deviceType == 2) && (actionType == 1))
      {
         if (confirmItem(menuItem))
         {
            runCommand(menuItem);
         }
      }
      if ((deviceType == 3) && (actionType == 1))
      {
         if (confirmItem(menuItem))
         {
            runAction(menuItem);
         }
      }
   }

   /**
    * Fixed item ids: 10 leaves the menus for play, 5 quits, 12 goes back one menu, 13 and 14
    * answer the dialog yes and no, 7 shows the about text and 9 turns sound on.
    */
   private static void runCommand(int i)
   {
      if (i == 10)
      {
         exitRequested = true;
      }
      if (i == 5)
      {
         quit();
      }
      if (i == 12)
      {
         popMenu();
      }
      if (i == 13)
      {
         // The dialog is still marked open here, so confirmItem lets the remembered item run
         // instead of asking again; it is closed only afterwards.
         activateItem(dialogItem, 1);
         dialogActive = false;
      }
      if (i == 14)
      {
         dialogActive = false;
      }
      if (i == 7)
      {
         showAbout();
      }
      if (i == 9)
      {
         settings[1] = defaultVolume;
         // A zero default volume would leave sound on but silent, so 64, the top of the slider
         // range, is used instead.
         if (settings[1] == 0)
         {
            settings[1] = 64;
         }

         settings[0] = 1;
         setVolume(settings[1]);
      }
   }

   /**
    * Input goes first to an open dialog, then to the intro, then by menu type; only plain and text
    * menus reach the back key handling at the end.
    */
   private static void handleMenuKey(int keyState)
   {
      if (exitRequested)
      {
         return;
      }

      if (dialogActive)
      {
         if (isKey(keyState, 262182))
         {
            activateItem(13, 1);
         }

         if (isKey(keyState, 131114))
         {
            activateItem(14, 1);
         }

         if (isKey(keyState, 262174))
         {
            if (--dialogScroll < 0)
            {
               dialogScroll = 0;
            }
         }

         if (isKey(keyState, 262178))
         {
            // Dialog scroll stays between 0 and the last laid-out line.
            if (++dialogScroll >= dialogLineCount - 1)
            {
               dialogScroll = dialogLineCount - 1;
            }
         }

         return;
      }

      if (introActive)
      {
         if (introShown)
         {
            // Once the intro has been shown, this key ends it, turns sound on and opens the main
            // menu with keys cleared so the same press is not used again.
            if (isKey(keyState, 458796))
            {
               introActive = false;
               enableSound(1);
               setPhase(1);
               enterMenu();
               clearKeys();
            }
         }

         return;
      }
      switch (menuType)
      {
         case 0:
         {
            int i = 0;

            if (isKey(keyState, 262174))
            {
               i = -1;
            }
            if (isKey(keyState, 262178))
            {
               i = 1;
            }

            // Moves the selection, skipping items that are not selectable
            while (i != 0)
            {
               selectionChanged = true;
               selectionFrame = frameCount;
               selectedIndex += i;

               if (selectedIndex < 0)
               {
                  selectedIndex = itemCount - 1;
               }
               if (selectedIndex >= itemCount)
               {
                  selectedIndex = 0;
               }
               if (gameData[695 + (menuItems[selectedIndex] * 4 + 2)] == 0)
               {
                  i = 0;
               }
            }

            int actionType = menuItems[selectedIndex];

            if ((isKey(keyState, 262182)) || (isKey(keyState, 262195)) || (isKey(keyState, 262199)))
            {
               int actionVal = 1;

               if (isKey(keyState, 262182))
               {
                  actionVal = 1;
               }
               else if (isKey(keyState, 262195))
               {
                  actionVal = 2;
               }
               else if (isKey(keyState, 262199))
               {
                  actionVal = 3;
               }

               activateItem(actionType, actionVal);
            }

            break;
         }
         case 1:
         {
            if (handleSpecialKey(keyState, menuStack[menuDepth]))
            {
               return;
            }
            if (isKey(keyState, 262178))
            {
               scrollPos = textScroll;
               scrollText(1);
               textScroll = scrollPos;
            }
            if (isKey(keyState, 262174))
            {
               scrollPos = textScroll;
               scrollText(3);
               textScroll = scrollPos;
            }

            if (textScroll > textScrollMax)
            {
               textScroll = textScrollMax;
            }

            if (textScroll < 0)
            {
               textScroll = 0;
            }

            break;
         }
         case 2:
         {
            handleCustomMenuKey(keyState, menuStack[menuDepth]);

            if ((isKey(keyState, 262174)) || (isKey(keyState, 262178)))
            {
               selectionChanged = true;
               selectionFrame = frameCount;
            }

            return;
         }
         default:
            break;
      }

      // Back at the top level leaves the menus: into play when a game is running (item 10),
      // otherwise the quit item (5); deeper down it returns to the parent menu.
      if (isKey(keyState, 131114))
      {
         if (menuDepth == 0)
         {
            if (gameStarted)
            {
               activateItem(10, 1);
            }
            else
            {
               activateItem(5, 1);
            }
         }
         else
         {
            activateItem(12, 1);
         }
      }
   }

   // Translates a touch into the key codes of the soft keys and arrows
   private static void handlePointerPress(int keyState)
   {
      if (isKey(keyState, 97))
      {
         if (pointerY > 479 - getFontHeight(1024))
         {
            if (pointerX < 400 - getFontHeight(8195))
            {
               instance.keyPressed(62);
            }
            else if (pointerX > 400 + getFontHeight(8195))
            {
               instance.keyPressed(63);
            }

            // Custom menus do not get the up and down arrow keys from the bottom bar.
            if (menuType != 2)
            {
               if (isArrowTouched(1))
               {
                  instance.keyPressed(61);
               }

               if (isArrowTouched(0))
               {
                  instance.keyPressed(60);
               }

               if (isArrowTouched(2))
               {
                  instance.keyPressed(58);
               }

               if (isArrowTouched(3))
               {
                  instance.keyPressed(59);
               }
            }
            return;
         }
         if (isArrowTouched(1))
         {
            instance.keyPressed(61);
            return;
         }
         if (isArrowTouched(0))
         {
            instance.keyPressed(60);
            return;
         }

         if ((!dialogActive) && (menuType == 0))
         {
            // A touch on a selectable row sends the key code stored in gameData[38], minus 50, as
            // a select press.
            if (handleMenuPointer())
            {
               instance.keyPressed(gameData[38] - 50);
               return;
            }
         }
      }
   }

   /**
    * With depth -1 the next pushMenu writes slot 0 and saves no selection.
    */
   private static void clearMenuStack()
   {
      menuDepth = -1;
   }

   // Menu table layout: gameData[681 + menu] is the menu record offset, gameData[609 + ...] holds
   // type, parameter, item count and item ids, gameData[695 + item * 4] holds type, sub type, state and label
   private static void loadMenu()
   {
      // The record's first two shorts give the menu type and a parameter; for plain menus the
      // third is the slot count and the slots follow it.
      int menu = menuStack[menuDepth];
      short record = gameData[681 + menu];

      menuType = gameData[609 + record];
      menuParam = gameData[609 + (record + 1)];
      itemCount = 0;
      firstVisible = 0;
      int lineHeight = getFontHeight(8195);

      // Rows that fit between the list top at 117 and the bottom bar with a 40-pixel margin.
      visibleCount = (480 - getFontHeight(0) - 40 - 117) / lineHeight;

      if (isCustomMenu(menu))
      {
         return;
      }
      int m = 0;
      int k;
      if (menuType == 0)
      {
         k = -1;

         for (m = 3; m < gameData[609 + (record + 2)] + 3; m++)
         {
            short item;
            if ((item = gameData[609 + (record + m)]) != -1)
            {
               // State 2 hides an item and -1 marks an empty slot; both are left out, and k
               // remembers the first item with state 0.
               if (gameData[695 + (item * 4 + 2)] != 2)
               {
                  menuItems[itemCount] = item;
                  if ((k == -1) && (gameData[695 + (item * 4 + 2)] == 0))
                  {
                     k = itemCount;
                  }

                  itemCount++;
               }
            }
         }

         // If the restored selection lands on an item that is not selectable, it moves to the
         // first one that is.
         if ((gameData[695 + (menuItems[selectedIndex] * 4 + 2)] != 0) && (k > -1))
         {
            selectedIndex = k;
         }
      }
      else if (menuType == 1)
      {
         String text = "";
         int textType = gameData[609 + (record + 2)];

         k = gameData[609 + (record + 3)];

         switch (textType)
         {
            case 1:
               text = strings[k];
               if (menu == 3)
               {
                  text = text + "\n\n" + strings[109];
               }
               break;
            case 2:
               if (k < 256)
               {
                  // Type 2 text is produced by serialize from the id, only for ids below 256;
                  // other cases keep the empty text.
                  text = serialize(k);
               }
               break;
            default:
               break;
         }
         layoutList(8195, text, 600, 480 - getFontHeight(0) - 40 - 117, false);

         textScroll = 0;
         // A text page counts as a single item.
         itemCount++;
      }
      else if (menuType == 2)
      {
         initCustomMenu(menu);
      }

      refreshMenu();
   }

   /**
    * The selection at the current depth is saved so popMenu can put it back; the new menu starts
    * on its first row.
    */
   private static void pushMenu(int menu)
   {
      if (menuDepth >= 0)
      {
         selectionStack[menuDepth] = selectedIndex;
      }

      menuStack[++menuDepth] = menu;
      selectedIndex = 0;

      loadMenu();
   }

   /**
    * Needs depth 1 or more; it restores the parent's saved selection and reloads that menu.
    */
   private static void popMenu()
   {
      selectedIndex = selectionStack[--menuDepth];

      loadMenu();
   }

   /**
    * Returns the slot index of the item in the menu's record, or -1 if the item is not there.
    */
   private static int indexOfItem(int menu, int item)
   {
      short record = gameData[681 + menu];
      for (int index = 0; index < gameData[609 + (record + 2)]; index++)
      {
         if (gameData[609 + (record + 3 + index)] == item)
         {
            return index;
         }
      }

      return -1;
   }

   /**
    * Shifts the slots after position one place to the right and writes the item at position. The
    * slot count is not changed, so whatever was in the last slot is overwritten; e.g. with 5 slots
    * and position 2, slots 4 and 3 take the values of 3 and 2, then slot 2 gets the item.
    */
   private static void insertItem(int menu, int item, int position)
   {
      short record = gameData[681 + menu];

      for (int slot = gameData[609 + (record + 2)] - 1; slot > position; slot--)
      {
         gameData[609 + (record + slot + 3)] = gameData[609 + (record + slot + 2)];
      }

      gameData[609 + (record + position + 3)] = (short) item;
   }

   private static void insertItemBefore(int menu, int item, int before)
   {
      int position = indexOfItem(menu, before);

      insertItem(menu, item, position);
   }

   private static void insertItemAfter(int menu, int item, int after)
   {
      int position = indexOfItem(menu, after);
      short record = gameData[681 + menu];
      // Slot position + 1 holds the item following after, so inserting before it places the new
      // item right after after.
      insertItemBefore(menu, item, gameData[609 + (record + 4 + position)]);
   }

   // Checks whether the touch lies on the left/right value arrows (0, 1) or the up/down arrows (2, 3)
   private static boolean isArrowTouched(int i)
   {
      // k and l mark the left and right value arrows, i1 and k1 the upper and lower half of the
      // centre of the bottom bar.
      int k = 0;
      int l = 0;
      int i1 = 0;
      int k1 = 0;

      if (menuParam != -1)
      {
         int m = menuItems[selectedIndex];
         short s = gameData[695 + m * 4];
         if ((pointerY <= 479 - getFontHeight(1024)) && (s == 5 || s == 6))
         {
            int n = measureText(8195, strings[gameData[695 + (m * 4 + 3)]] + (s == 5 ? " : " : ""));

            int j = 1;
            if (s == 5)
            {
               j = getPanelWidth();
            }
            // Half the width of the label plus value (slider width, or 1 for other value rows)
            // plus a margin; the arrow zones are strips half a line height wide just outside it on
            // either side of x = 400.
            int l1 = n + j + 2 + 12 >> 1;
            if ((pointerX < 400 - l1 || pointerX < getFontHeight(8195) + 1 >> 1) && pointerX >= 400 - l1 - (getFontHeight(8195) + 1 >> 1))
            {
               k = 1;
            }
            if ((pointerX > 400 + l1 || pointerX > 800 - (getFontHeight(8195) + 1 >> 1)) && pointerX <= 400 + l1 + (getFontHeight(8195) + 1 >> 1))
            {
               l = 1;
            }
         }
      }

      // The centre square of the bottom bar is one line height wide; its upper half is the up
      // arrow and its lower half the down arrow, and the middle line belongs to neither.
      if ((pointerY > 479 - getFontHeight(1024)) && (pointerX > 400 - (getFontHeight(8195) >> 1)) && (pointerX < 400 + (getFontHeight(8195) >> 1)))
      {
         if (pointerY < 479 - getFontHeight(1024) + (getFontHeight(8195) >> 1))
         {
            i1 = 1;
         }
         if (pointerY > 479 - getFontHeight(1024) + (getFontHeight(8195) >> 1))
         {
            k1 = 1;
         }
      }

      if ((i == 0) && (k != 0))
      {
         return true;
      }
      if ((i == 1) && (l != 0))
      {
         return true;
      }
      if ((i == 2) && (i1 != 0))
      {
         return true;
      }
      if ((i == 3) && (k1 != 0))
      {
         return true;
      }
      return false;
   }

   /**
    * Menu 6 is paged: all its keys go to handlePageKey and the normal text-scroll handling is
    * skipped.
    */
   private static boolean handleSpecialKey(int keyState, int i)
   {
      if (i == 6)
      {
         handlePageKey(keyState, menuStack[menuDepth]);
         return true;
      }

      return false;
   }

   /**
    * Selecting item 15 opens the link before the item's normal handling; the result is true in
    * every case.
    */
   private static boolean checkItem(int i, int j)
   {
      if (j == 1)
      {
         if (i == 15)
         {
            openLinkFromMenu();
         }
         return true;
      }
      return true;
   }

   /**
    * Down and up change page within 0 to pageCount - 1, back leaves the menu and select confirms
    * the page.
    */
   private static void handlePageKey(int keyState, int i)
   {
      if (isKey(keyState, 262178))
      {
         if (scrollPos < pageCount - 1)
         {
            changePage(2);
         }
         return;
      }

      if (isKey(keyState, 262174))
      {
         if (scrollPos > 0)
         {
            changePage(4);
         }
         return;
      }

      if (isKey(keyState, 131114))
      {
         popMenu();
         return;
      }

      if (isKey(keyState, 262182))
      {
         confirmPage(i);
      }
   }

   private static void confirmPage(int i)
   {
      if (i == 6)
      {
         openLink();
         return;
      }

      leavePage();
   }

   /**
    * Returns false in every case, so loadMenu always builds items from the menu record.
    */
   private static boolean isCustomMenu(int i)
   {
      return false;
   }

   private static void leavePage()
   {
      quit();
   }

   private static void openLink()
   {
      String url = midlet.getAppProperty("X-Mrg-GMG-URL");
      boolean flag;
      // The application quits when the platform request returns true.
      if (flag = platformOpen(url))
      {
         quit();
      }
   }

   private static void openLinkFromMenu()
   {
      openLink();
   }

   // Hides the link item when the application descriptor gives no URL
   private static void checkLinkItem()
   {
      try
      {
         String appProperty;
         if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals(""))
         {
            gameData[757] = 2;
         }
      }
      catch (Exception e)
      {
         gameData[757] = 2;
      }

      insertItemAfter(0, 15, 3);
   }

   private static void refreshMenu()
   {
      if (menuType == 0)
      {
         getFontHeight(8195);
      }
   }

   private static void drawArrows(boolean drawUp, boolean drawDown)
   {
      if (arrowsHidden)
      {
         return;
      }

      // j is half the bottom bar's height and i its vertical centre, so the up and down triangles
      // sit just above and below that line around x = 401.
      int j = 480 - (479 - getFontHeight(1024)) >> 1;
      int i = 480 - j;
      int k = j;
      i--;
      boolean flag2 = isArrowTouched(2);
      boolean flag3 = isArrowTouched(3);
      // A touched arrow is filled in a highlight colour, otherwise in the normal colour; both get
      // a black outline afterwards.
      if (flag2)
      {
         g.setColor(16777147);
      }
      else
      {
         g.setColor(16759603);
      }
      if (drawUp)
      {
         DirectUtils.getDirectGraphics(g).fillTriangle(401 - k, i - 1, 401, i - j - 1, 401 + k, i - 1, g.getColor() & 0xffffff | 0xff000000);
      }
      if (flag3)
      {
         g.setColor(16777147);
      }
      else
      {
         g.setColor(16759603);
      }
      if (drawDown)
      {
         DirectUtils.getDirectGraphics(g).fillTriangle(401 - k, i + 1, 401, i + j + 1, 401 + k, i + 1, g.getColor() & 0xffffff | 0xff000000);
      }
      g.setColor(0);
      if (drawUp)
      {
         DirectUtils.getDirectGraphics(g).drawTriangle(401 - k, i - 1, 401, i - j - 1, 401 + k, i - 1, g.getColor() & 0xffffff | 0xff000000);
      }
      if (drawDown)
      {
         DirectUtils.getDirectGraphics(g).drawTriangle(401 - k, i + 1, 401, i + j + 1, 401 + k, i + 1, g.getColor() & 0xffffff | 0xff000000);
      }
   }
}
