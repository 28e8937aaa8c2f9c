/*
 * Holds the game canvas's shared static state and the routines that lay out, scroll and draw
 * tagged text, along with bitmap-font lookup, fixed-point maths, high-score text and the loading
 * screen. wrapText turns a string into word runs, tag runs, image runs and line offsets in static
 * arrays. drawLines draws from those arrays starting at a chosen line. drawPanel sizes a box
 * around the layout from iLayoutWidth and iLayoutHeight. changeSelection and moveCursor move
 * iLineOffset line by line or page by page. bRebuildLayout is false while a layout is being built
 * and true once it is complete, so drawLines draws nothing until wrapText has finished.
 */
package app.game;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * aMAIN is passed as the command listener of the text-input box in inputText, so the canvas also
 * receives its OK command.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   public static int iGameState;
   public static int iKeyCode;
   public static int iKeyPressed;
   public static int iKeyReleased;
   public static int iKeyHeld;
   public static int iMenuIndex = 0;
   public static int iMenuTop = 0;
   public static VolumeControl aVolumeControl;
   public static int iSoundId;
   public static int iShadowColor;
   public static int iScore;
   public static int iTime;
   public static byte[] gameBytes;
   public static short[] gameData;
   public static boolean bRunning;
   public static boolean bInitialised;
   public static boolean bShowLoadingText;
   public static boolean bBufIsDirty;
   public static int iLevel;
   /**
    * Strings are looked up by fixed index: labels start at 24, the loading label is 34 and the
    * high-score row template is 121.
    */
   public static String[] aSTRINGS = new String[214];
   public static int iLives;
   public static int[] aMenuItems = new int[20];
   public static int iMenuCount = 0;
   public static boolean bPaused;
   public static Graphics aGraphics;
   public static DataInputStream aDataStream;
   public static boolean bSoundOn;
   public static boolean bMenuFlag;
   public static boolean bDataSaved;
   public static boolean bVibrationOn;
   public static boolean bKeyLocked;
   public static GameScreen aMAIN;
   public static int iCameraX;
   public static int iCameraY;
   public static int[] aSoundIds = new int[5];
   public static int iPlayerIndex;
   public static int[] aHighScores;
   public static String[] aHighScoreNames;
   public static String sLayoutText;
   /**
    * Holds 1500 shorts, which is room for 250 six-short word runs. Tag shorts sit between the word
    * runs, so a negative value at a run start marks a tag.
    */
   public static short[] sLayoutRuns = new short[1500];
   /**
    * Entry i is the y of line i's top, relative to the layout top. Entry 0 is always 0.
    */
   public static short[] sLayoutLineOffsets = new short[250];
   /**
    * Holds 92 shorts, which is room for 23 four-short image runs.
    */
   public static short[] sImageRuns = new short[92];
   /**
    * Used length of sLayoutRuns after the last layout; iImageRunLen is the same for sImageRuns.
    */
   public static int iRunLen;
   public static int iImageRunLen;
   /**
    * Set by the backward scan at the end of wrapText.
    */
   public static int iLastPageLine;
   public static int iLineCount;
   public static int iVisibleHeight;
   public static int iLayoutHeight;
   public static int iLayoutStyle;
   public static int iStoredStyle;
   public static int iPanelAlign;
   /**
    * Upper bound that changeSelection clamps iLineOffset to.
    */
   public static int iMaxScrollLine;
   public static int iStoredFont;
   public static int iStoredWidth;
   public static int iStoredHeight;
   public static String sStoredText;
   public static boolean bStoredCentered;
   public static int iPanelBackX;
   public static int iPanelBackY;
   public static int iPanelWidth;
   public static int iPanelHeight;
   public static int iOutlineX;
   public static int iOutlineY;
   public static int iLayoutWidth;
   public static int iCurrentFont;
   /**
    * Index into sLayoutLineOffsets of the line shown at the top of the view.
    */
   public static int iLineOffset;
   /**
    * Stays false while wrapText builds the arrays, so drawLines never reads a half-built layout.
    */
   public static boolean bRebuildLayout;
   public static boolean bInputActive = false;
   public static Command aCMD_OK;
   public static Random aRandom;
   public static int iGameMode;
   public static boolean bNeedsRedraw;
   public static int iLoadStep;
   public static boolean bLoadingActive;
   public static int[] aLoadedTable;
   public static boolean bLoadComplete;
   public static int iLastLoadTick;
   public static int iLoadTicks;
   /**
    * Read with an index masked to 0..511, so the phase wraps around.
    */
   public static short[] sSineTable;
   public static byte[] aSaveData;
   public static int iConfigValue;
   public static int iSaveSize;

   // Lays out text into runs of 6 shorts (start, length, x, y, width, height), tag runs of one
   // negative short (font or colour change) and image runs of 4 shorts (id, x, y, height).
   private static void wrapText(int style, int font, String text, int width, int height, boolean store, boolean centered) {
      // A new layout always starts scrolled to its top line.
      iLineOffset = 0;
      iLineCount = 0;
      // Truncated to int; only the difference from later readings matters, for the 250 ms progress
      // check.
      int lastTick = (int) System.currentTimeMillis();
      bRebuildLayout = false;
      // With store the arguments are kept in statics.
      if (store) {
         iStoredStyle = style;
         iStoredFont = font;
         iStoredWidth = width;
         iStoredHeight = height;
         sStoredText = text;
         bStoredCentered = centered;
      }

      iLayoutStyle = style;
      sLayoutText = null;
      sLayoutText = text;
      iVisibleHeight = height;
      iRunLen = 0;
      iLastPageLine = 0;
      iLayoutWidth = 0;
      int runCount = 0;
      int pos = 0;
      int itemX = 0;
      int lineY = 0;
      // spaceWidth and fontHeight change whenever a font tag is met.
      int fontHeight = getFontHeight(font);
      int spaceWidth = measureText(font, " ");
      int lineHeight = 0;
      // Alignment codes are 0 for left, 1 for right and 2 for centre; they are the same values the
      // 0x14 to 0x16 control codes give through ch - 20.
      int align = centered ? 2 : 0;
      sLayoutLineOffsets[0] = 0;
      int lineCount = 1;
      int cursorX = 0;
      // lineRight is the right limit of the current line. indentLeft and indentRight are the
      // limits that apply while a floated image sits beside the text. imageBottom is the y where
      // that image ends, or -1 when there is none.
      int lineRight = width;
      int imageCount = 0;
      int indentLeft = 0;
      int indentRight = lineRight;
      int imageBottom = -1;
      int vAlignImage = 0;
      int hAlignImage = 0;
      int wordWidth = 0;
      // vAlignRun, hAlignRun, vAlignImage and hAlignImage each index the first run not yet aligned
      // on the current line.
      int vAlignRun = 0;
      int alignChanged = 0;
      int hAlignRun = 0;
      int lineStartX = 0;
      int lineEndX = 0;
      int nextAlign = align;
      int length = text.length();

      while (pos < length) {
         // keep the screen updated during long layouts
         if ((!bSoundOn || !bMenuFlag && bSoundOn) && (int) (System.currentTimeMillis() - lastTick) > 250) {
            startLoading();
            lastTick = (int) System.currentTimeMillis();
         }

         char ch = text.charAt(pos);
         pos++;
         int endLine = 0;
         int lineBreak = 0;
         switch (ch) {
            case '\n':
               // If a floated image reaches lower than this line, lineY is raised so that adding
               // lineHeight lands exactly on imageBottom, and the next line starts below the
               // image.
               if (lineY < imageBottom - lineHeight) {
                  lineY = imageBottom - lineHeight;
               }

               imageBottom = -1;
               endLine = 1;
               lineBreak = 1;
               break;
            case '\u0013':
            case '\u0019':
            case '\u001b':
            case '\u001c': {
               // tag with a decimal argument terminated by ':'
               int tagStart = pos - 1;
               int tagValue = 0;

               for (; text.charAt(pos) != ':'; pos++) {
                  tagValue = tagValue * 10 + (text.charAt(pos) - 48);
               }

               pos++;
               if (ch != '\u0019' && ch != '\u001c') {
                  if (ch == '\u001b') {
                     // Colour tags are offset by 16383 so drawLines can tell them apart. Value 5
                     // is stored as -16389, and drawLines turns that into 16388, which is 16383 or
                     // more, then subtracts 16383 to get 5.
                     sLayoutRuns[runCount++] = (short) -(tagValue + 1 + 16383);
                     break;
                  }

                  sLayoutRuns[runCount++] = (short) -(tagValue + 1);
                  // Line height takes the new font only when the line is still empty, so a font
                  // tag in the middle of a line does not shrink it.
                  spaceWidth = measureText(font = getTagFont(tagValue), " ");
                  fontHeight = getFontHeight(font);
                  if (cursorX == lineStartX) {
                     lineHeight = fontHeight;
                  }
                  break;
               }

               // iconSize packs the width in the high 16 bits and the height in the low 16.
               // 0x00200018 means 32 wide and 24 high.
               int size = iconSize(tagValue);
               int imageWidth = size >> 16 & 0xFFFF;
               int imageHeight = size & 0xFFFF;
               if (ch == '\u0019') {
                  itemX = cursorX;
                  // An inline image that overflows rewinds pos to the tag so it is placed again at
                  // the start of the next line. An image wider than the whole width is placed
                  // anyway, since rewinding it would never succeed.
                  if ((cursorX += imageWidth) > lineRight && width >= imageWidth) {
                     pos = tagStart;
                     endLine = 1;
                     break;
                  }

                  sImageRuns[imageCount++] = (short) tagValue;
                  sImageRuns[imageCount++] = (short) itemX;
                  sImageRuns[imageCount++] = (short) lineY;
                  sImageRuns[imageCount++] = (short) imageHeight;
                  if (lineHeight < imageHeight) {
                     lineHeight = imageHeight;
                  }

                  lineEndX = cursorX;
                  if (pos == length) {
                     endLine = 1;
                  }
                  break;
               }

               // A floated image is only taken at cursorX 0. Anywhere else the line is ended and
               // pos rewinds to the tag so it is handled on a later line.
               if (cursorX == 0) {
                  switch (align) {
                     case 0:
                        itemX = 0;
                        // A left float indents every following line by the image width until lineY
                        // passes imageBottom.
                        indentLeft = imageWidth;
                        cursorX = imageWidth;
                        break;
                     case 1: {
                        int right = width - imageWidth;
                        itemX = right;
                        indentRight = right;
                        lineRight = right;
                        break;
                     }
                     case 2:
                        itemX = (width - imageWidth) / 2;
                        lineHeight = imageHeight;
                        endLine = 1;
                        lineBreak = 1;

                        // A centred image gets its own line, and extra line offsets are added at
                        // each font height it covers so scrolling can stop inside it. fontHeight
                        // 10 and imageHeight 35 add offsets at lineY+10, +20 and +30.
                        for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
                           sLayoutLineOffsets[lineCount] = (short) (lineY + offset);
                           lineCount++;
                        }
                        break;
                     default:
                        break;
                  }

                  lineStartX = cursorX;
                  // The 2 added leaves a gap below the image before full-width lines resume.
                  imageBottom = lineY + imageHeight + 2;
                  sImageRuns[imageCount++] = (short) tagValue;
                  sImageRuns[imageCount++] = (short) itemX;
                  sImageRuns[imageCount++] = (short) lineY;
                  sImageRuns[imageCount++] = (short) imageHeight;
                  // Moving both align indices past this image stops line alignment from shifting
                  // or re-centring the floated image.
                  vAlignImage = imageCount;
                  hAlignImage = imageCount;
                  break;
               }

               endLine = 1;
               lineBreak = 1;
               pos = tagStart;
               break;
            }
            case '\u0014':
            case '\u0015':
            case '\u0016':
               // alignChanged runs the horizontal-alignment flush below without ending the line,
               // so text before the code keeps the old alignment and text after it continues on
               // the same line.
               alignChanged = 1;
               nextAlign = ch - 20;
               if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                  endLine = 1;
               }

               if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                  endLine = 1;
               }
               break;
            case '\u0017':
            case '\u0018':
            case '\u001a':
               // Control codes with no meaning here are skipped.
               break;
            case '\t':
            case ' ':
               // Spaces and tabs at a line start are dropped, and a run of spaces counts as one
               // space width.
               if (cursorX > lineStartX) {
                  cursorX += spaceWidth;
               }

               while (pos < length && text.charAt(pos) == ' ') {
                  ++pos;
               }
               break;
            default: {
               // Steps back so the scan starts at the word's first character.
               pos--;
               int wordStart = pos;
               int lastBreak = -1;
               int available = lineRight - cursorX;
               int splitAfter = 0;
               int indentWidth = indentRight - indentLeft;

               // The scan stops at each delimiter: space, newline, tab, codes 19 to 28, or the end
               // of the text, shown by -1. While the text keeps fitting, scanning goes on across
               // spaces, so one run can hold several words.
               for (; pos <= length; pos++) {
                  int next = pos == length ? -1 : (int) text.charAt(pos);
                  if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1) {
                     int textWidth;
                     if ((textWidth = measureText(font, text.substring(wordStart, pos))) > available) {
                        if (lastBreak >= 0) {
                           pos = lastBreak;
                           // If the remainder that overflowed would fit on an empty line, the line
                           // ends after this run. Otherwise it stays open and the remainder is
                           // later cut to fill the space left on this line.
                           if (next == 32 && textWidth - wordWidth < indentWidth) {
                              splitAfter = 1;
                           }
                           break;
                        }

                        // A single word that fits an empty line but not the remaining space is not
                        // stored. The line ends and the same word is scanned again on the next
                        // line.
                        if (available < indentWidth && textWidth < indentWidth) {
                           pos = wordStart;
                           endLine = 1;
                           break;
                        }

                        // the word alone is too long: cut it where it still fits
                        pos = wordStart + 1;
                        int partWidth;
                        int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));

                        // Grows the piece one character at a time until it reaches the available
                        // width. fitWidth keeps the last width that was under it, and the --pos
                        // below backs off the character that overflowed.
                        for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
                           pos++;
                           fitWidth = partWidth;
                        }

                        wordWidth = fitWidth;
                        // If not even one character fits, the line ends when a fresh line could
                        // hold that character. Otherwise one character is taken anyway so pos
                        // always advances.
                        if (wordStart == --pos) {
                           if (partWidth < indentWidth) {
                              endLine = 1;
                              break;
                           }

                           pos++;
                           wordWidth = measureText(font, text.substring(wordStart, pos));
                        }
                        break;
                     }

                     lastBreak = pos;
                     wordWidth = textWidth;
                     // At a newline, tab or tag the run ends here. Trailing spaces that were kept
                     // inside the run are trimmed, and the width is measured again.
                     if (next != 32) {
                        while (text.charAt(pos - 1) == ' ') {
                           --pos;
                        }

                        int trimmedWidth = 0;
                        if (pos > wordStart) {
                           trimmedWidth = measureText(font, text.substring(wordStart, pos));
                        }

                        wordWidth = trimmedWidth;
                        break;
                     }
                  }
               }

               if (endLine == 0) {
                  itemX = cursorX;
                  lineEndX = cursorX += wordWidth;
                  // A run records start, length, x, y, width and height. y is the line top until
                  // vertical centring adjusts it.
                  sLayoutRuns[runCount++] = (short) wordStart;
                  sLayoutRuns[runCount++] = (short) (pos - wordStart);
                  sLayoutRuns[runCount++] = (short) itemX;
                  sLayoutRuns[runCount++] = (short) lineY;
                  sLayoutRuns[runCount++] = (short) wordWidth;
                  sLayoutRuns[runCount++] = (short) fontHeight;
                  if (splitAfter != 0) {
                     endLine = 1;
                  }

                  if (lineHeight < fontHeight) {
                     lineHeight = fontHeight;
                  }
               }
               break;
            }
         }

         if (pos == length) {
            endLine = 1;
         }

         if (alignChanged != 0 || endLine != 0) {
            if (iLayoutWidth < cursorX) {
               iLayoutWidth = cursorX;
            }

            if (align != 0) {
               // shift the finished part of the line for right or centre alignment
               int shift = lineRight - lineEndX;
               if (align == 2) {
                  shift = (shift + 1) / 2;
               }

               while (hAlignRun < runCount) {
                  if (sLayoutRuns[hAlignRun] >= 0) {
                     sLayoutRuns[hAlignRun + 2] += shift;
                     hAlignRun += 6;
                     continue;
                  }

                  hAlignRun++;
               }

               for (; hAlignImage < imageCount; hAlignImage += 4) {
                  sImageRuns[hAlignImage + 1] += shift;
               }

               // After a right-aligned block, lineRight is pulled back to where that block starts.
               // Text that follows on the same line can then only use the space to its left.
               if (align == 1) {
                  iLayoutWidth = lineRight;
                  cursorX = lineStartX;
                  lineRight = lineStartX + shift;
               } else if (nextAlign == 1) {
                  cursorX = lineEndX;
               } else {
                  cursorX = lineStartX;
                  lineRight -= lineEndX;
               }
            } else {
               // Left-aligned content needs no shift, so it is just marked as done.
               hAlignRun = runCount;
               hAlignImage = imageCount;
            }

            lineStartX = cursorX;
            alignChanged = 0;
            align = nextAlign;
         }

         if (endLine != 0) {
            // centre every item of the line vertically
            while (vAlignRun < runCount) {
               if (sLayoutRuns[vAlignRun] >= 0) {
                  sLayoutRuns[vAlignRun + 3] += (lineHeight - sLayoutRuns[vAlignRun + 5]) / 2;
                  vAlignRun += 6;
                  continue;
               }

               vAlignRun++;
            }

            for (; vAlignImage < imageCount; vAlignImage += 4) {
               sImageRuns[vAlignImage + 2] += (lineHeight - sImageRuns[vAlignImage + 3]) / 2;
            }

            lineY += lineHeight;
            if (lineBreak != 0) {
               // hard line breaks add no extra spacing
               lineY += 0;
            }

            lineHeight = fontHeight;
            // Once lineY is below any floated image the line gets the full width again; otherwise
            // it keeps the indents beside the image.
            if (lineY > imageBottom) {
               cursorX = 0;
               lineRight = width;
               indentLeft = 0;
               indentRight = width;
            } else {
               cursorX = indentLeft;
               lineRight = indentRight;
            }

            lineStartX = cursorX;
            lineEndX = cursorX;
            sLayoutLineOffsets[lineCount] = (short) lineY;
            lineCount++;
         }
      }

      // If a floated image still reaches below the last text line, offsets are added one font
      // height at a time until they pass imageBottom, so the layout height covers the image.
      while (lineY <= imageBottom) {
         lineY += fontHeight;
         sLayoutLineOffsets[lineCount] = (short) lineY;
         lineCount++;
      }

      iLayoutHeight = lineY;
      iRunLen = runCount;
      iImageRunLen = imageCount;
      iLineCount = lineCount;

      // find the first line of the last visible page
      while (lineCount > 1) {
         lineCount--;
         // Walks back from the last line while the span to the last offset still fits, then steps
         // forward one. Offsets 0, 10, 20, 30, 40 with height 25 stop when the span reaches 30 at
         // lineCount 2, giving 3. If every span fits, the result is 1.
         if (sLayoutLineOffsets[iLineCount - 1] - sLayoutLineOffsets[lineCount - 1] > height) {
            lineCount++;
            break;
         }
      }

      iLastPageLine = lineCount;
      // Marks the layout as complete so drawLines will draw it.
      bRebuildLayout = true;
      bBufIsDirty = false;
   }

   /**
    * Draws the runs that lie wholly inside iVisibleHeight below line firstLine. Tags are applied
    * as they are passed, including those above the view, so font and colour are right for the
    * first visible run. This relies on runs being stored in line order, so the first run below the
    * view ends the loop.
    */
   private static void drawLines(int font, int x, int y, int firstLine) {
      if (bRebuildLayout) {
         int color = aGraphics.getColor();
         int baseFont = font;
         int run = 0;
         short top = sLayoutLineOffsets[firstLine];

         while (run < iRunLen) {
            if (sLayoutRuns[run] >= 0) {
               int runY;
               // A run is drawn when 0 <= runY <= iVisibleHeight minus its height. A view 100 high
               // shows a 16-high run only for runY 0 to 84.
               if ((runY = sLayoutRuns[run + 3] - top) >= 0 && runY <= iVisibleHeight - sLayoutRuns[run + 5]) {
                  int drawY = runY + y;
                  int drawX = x + sLayoutRuns[run + 2];
                  short start = sLayoutRuns[run];
                  drawText(font, sLayoutText.substring(start, start + sLayoutRuns[run + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
               } else if (runY >= 0) {
                  break;
               }

               run += 6;
               continue;
            }

            int tag;
            if ((tag = -sLayoutRuns[run] - 1) < 16383) {
               // Tag 0 restores the font or colour that was in use when drawing began.
               font = tag == 0 ? baseFont : getTagFont(tag);
            } else {
               tag -= 16383;
               aGraphics.setColor(tag == 0 ? color : getTextColor(tag));
            }

            run++;
         }

         for (int image = 0; image < iImageRunLen; image += 4) {
            int imageY;
            // Images are drawn while any part is in view: their top may lie up to their own height
            // above the view, or anywhere above its bottom edge.
            if ((imageY = sImageRuns[image + 2] - top) >= -sImageRuns[image + 3] && imageY < iVisibleHeight) {
               int drawX = x + sImageRuns[image + 1];
               drawItemIcon(sImageRuns[image], drawX, imageY + y);
            } else if (imageY >= 0) {
               break;
            }
         }

         // Restores the colour held before drawing, so colour tags do not leak to later drawing.
         aGraphics.setColor(color);
      }
   }

   private static void drawPanel(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean store) {
      // The layout width and height are the panel size minus padding on both sides.
      layoutList(font, text, width - (padX << 1), height - (padY << 1), store);
      iPanelBackX = x + padX;
      iPanelBackY = y + padY;
      iPanelWidth = width - (padX << 1);
      iPanelHeight = height - (padY << 1);
      iOutlineX = iPanelBackX;
      iOutlineY = iPanelBackY;
      int layoutHeight;
      // A layout shorter than the inner height has its text origin moved down by half the gap. A
      // 200-high panel with a 120-high layout moves it down 40.
      if ((layoutHeight = iLayoutHeight) < iPanelHeight) {
         iOutlineY += iPanelHeight - layoutHeight >> 1;
      }

      // Bits 4 and 8 act only when iPanelAlign is 1. Both together centre and shrink the box to
      // the layout, 4 alone puts it at the bottom, and 8 alone at the top.
      if (align != 0) {
         if (iPanelAlign == 1) {
            int spare = height - (padY << 1) - layoutHeight;
            if ((align & 4) != 0 && (align & 8) != 0) {
               iPanelBackY += spare >> 1;
               iPanelHeight -= spare;
            } else if ((align & 4) != 0) {
               iPanelBackY = iOutlineY = iPanelBackY + iPanelHeight - layoutHeight;
               iPanelHeight = layoutHeight;
            } else if ((align & 8) != 0) {
               iOutlineY = iPanelBackY;
               iPanelHeight = layoutHeight;
            }
         }

         int spare = width - (padX << 1) - iLayoutWidth;
         // Bits 1 and 2 together shrink the box to the layout width and centre it. Bit 1 alone
         // moves the box right by half the spare width and trims that half. Bit 2 alone trims half
         // from the right.
         if ((align & 1) != 0 && (align & 2) != 0) {
            iPanelBackX += spare >> 1;
            iPanelWidth -= spare;
         } else if ((align & 1) != 0) {
            iPanelBackX += spare >> 1;
            iPanelWidth -= spare >> 1;
         } else if ((align & 2) != 0) {
            iPanelWidth -= spare >> 1;
         }
      }

      // Adds the padding back so the box encloses the padded area around the text.
      iPanelBackX -= padX;
      iPanelBackY -= padY;
      iPanelWidth += padX << 1;
      iPanelHeight += padY << 1;
      iCurrentFont = font;
      iLineOffset = 0;
   }

   /**
    * Direction 2 moves down one line and 4 moves up one, clamped to 0..iMaxScrollLine. It returns
    * false when the move hit a limit and true otherwise, including for any other direction.
    */
   private static boolean changeSelection(int direction) {
      if (direction == 2 && ++iLineOffset > iMaxScrollLine) {
         iLineOffset = iMaxScrollLine;
         return false;
      } else if (direction == 4 && --iLineOffset < 0) {
         iLineOffset = 0;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Direction 1 pages forward to the last line that starts within one view of the current top.
    * With offsets every 10 and a view of 35, top 0 becomes 3. A line taller than the view still
    * advances by one. On the last page nothing changes and false is returned.
    */
   private static boolean moveCursor(int direction) {
      if (direction == 1) {
         for (int line = iLineOffset + 1; line < iLineCount; ++line) {
            if (sLayoutLineOffsets[line] - sLayoutLineOffsets[iLineOffset] > iVisibleHeight) {
               --line;
               if (iLineOffset != line) {
                  iLineOffset = line;
                  return true;
               }

               ++iLineOffset;
               return true;
            }
         }
      }

      if (direction == 3) {
         if (iLineOffset == 0) {
            return false;
         }

         int start = iLineOffset;
         // Steps back until the span from the old top exceeds the view, then forward one. Offsets
         // every 10 with a view of 35 take top 6 back to 3. If that gives no progress it goes back
         // one more.
         do {
            if (iLineOffset <= 0) {
               iLineOffset = 0;
               return true;
            }

            --iLineOffset;
         } while (sLayoutLineOffsets[start] - sLayoutLineOffsets[iLineOffset] <= iVisibleHeight);

         ++iLineOffset;
         if (start == iLineOffset) {
            --iLineOffset;
         }

         return true;
      } else {
         return false;
      }
   }

   private static String inputText(String title, String initialText, int labelIndex, int maxSize) {
      bInputActive = true;
      TextBox box;
      (box = new TextBox(title, initialText, maxSize, TextField.ANY)).addCommand(aCMD_OK = new Command(aSTRINGS[labelIndex], Command.OK, 0));
      box.setCommandListener(aMAIN);
      GameMidlet.aDISPLAY.setCurrent(box);

      try {
         // Blocks the calling thread until another thread calls notify on aCMD_OK. An interrupt
         // returns an empty string instead of the typed text.
         synchronized (aCMD_OK) {
            aCMD_OK.wait();
         }
      } catch (InterruptedException e) {
         bInputActive = false;
         return "";
      }

      // The canvas is shown again and the command cleared before the typed text is returned.
      GameMidlet.aDISPLAY.setCurrent(aMAIN);
      aCMD_OK = null;
      bInputActive = false;
      resetInput();
      return box.getString();
   }

   /**
    * Fonts are numbered from 3. gameData[67 + (font - 3)] and the next entry bound the font's
    * slice of character codes, stored from index 69. A character not found maps to glyph 0.
    */
   private static int glyphIndex(int font, char c) {
      int index = 0;

      // The slice length is the next font's start minus this font's start; starts of 0 and 40 give
      // 40 codes, searched one by one.
      for (int i = 0; i < gameData[67 + (font + 1 - 3)] - gameData[67 + (font - 3)]; ++i) {
         if (gameData[69 + gameData[67 + (font - 3)] + i] == c) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Sums each glyph's advance width from the font's table in gameBytes, whose start is given by
    * gameData[61 + font - 3].
    */
   private static int measureText2(int font, String text) {
      int width = 0;

      for (int i = 0; i < text.length(); ++i) {
         int glyph = glyphIndex(font, text.charAt(i));
         width += gameBytes[gameData[61 + (font - 3)] + glyph];
      }

      return width;
   }

   private static void drawGlyphs(int font, String text, int x, int y) {
      for (int i = 0; i < text.length(); ++i) {
         int glyph = glyphIndex(font, text.charAt(i));
         byte frame;
         // Frame 0 means the glyph has no image, but the pen still advances. Otherwise frame - 1
         // is drawn, shifted by the glyph's x and y offsets from the tables at 163 and 326.
         if ((frame = gameBytes[516 + (gameData[819 + (font - 3)] + glyph)]) > 0) {
            drawFrame(frame - 1, x + gameBytes[163 + (gameData[63 + (font - 3)] + glyph)], y + gameBytes[326 + (gameData[65 + (font - 3)] + glyph)], Graphics.TOP | Graphics.LEFT, 0);
         }

         x += gameBytes[gameData[61 + (font - 3)] + glyph];
      }
   }

   private static int absValue(int value) {
      if (value < 0) {
         return -value;
      }
      return value;
   }

   private static int nextRandom() {
      // The generator is created lazily on the first call.
      if (aRandom == null) {
         aRandom = new Random();
      }
      return absValue(aRandom.nextInt());
   }

   // Newton iteration for the square root of a value with 8 fractional bits
   private static int fixedSqrt(int value) {
      int guess = value;
      while (true) {
         // A zero guess becomes 1 so the division cannot divide by zero; value 0 then returns 0.
         if (guess == 0) {
            guess = 1;
         }

         // Averages guess and value·256/guess, so both input and result have 8 fractional bits. It
         // stops once a step changes by less than 256, one whole unit. Value 1024, which is 4.0,
         // goes 1024, 640, 524, and 524 is returned.
         int next = guess + (value << 8) / guess >> 1;
         if (guess - next < 256 && next - guess < 256) {
            return next;
         }

         guess = next;
      }
   }

   // 512-entry wave table built with the Chebyshev recurrence, scaled to the given number of bits
   private static short[] buildWaveTable(int bits, boolean sine) {
      short[] table = new short[512];
      // Values carry 30 fractional bits and are shifted down to bits. With bits 14 the shift is
      // 16, and 1073741824 becomes 16384.
      int shift = 30 - bits;
      // The sine table is the same curve rotated by a quarter turn of 128 entries, with indices
      // wrapped by & 0x1ff.
      int offset = sine ? 128 : 0;
      long previous = 1073741824L;
      long current = 1073660973L;
      table[offset] = (short) (previous >> shift);
      table[offset + 1] = (short) (current >> shift);

      // The recurrence fills only the first quarter, entries 0 to 127 from the offset.
      for (int i = 2; i < 128; i++) {
         long next = (current * 2147321946L >> 30) - previous;
         table[offset + i & 0x1ff] = (short) (next >> shift);
         previous = current;
         current = next;
      }

      // Fills entries 129 to 256 with the first quarter mirrored and negated. Entry offset+128 is
      // never written, so it keeps 0.
      for (int i = 127; i >= 0; i--) {
         table[offset + 256 - i & 0x1ff] = (short) -table[offset + i & 0x1ff];
      }

      // The second half, entries 257 to 511, is the negation of entries 1 to 255.
      for (int i = 255; i > 0; i--) {
         table[offset + 256 + i & 0x1ff] = (short) -table[offset + i & 0x1ff];
      }

      return table;
   }

   private static void showHighScores() {
      loadHighScores(iGameMode);
      StringBuffer buffer = new StringBuffer();

      // Fills tokens 1, 2 and 3 of the row template with aHighScores[i + 10], the name and
      // aHighScores[i]. The table must therefore hold at least 20 values.
      for (int i = 0; i < 10; i++) {
         String withValue = replaceToken(aSTRINGS[121], new StringBuffer().append(aHighScores[i + 10]).toString(), 1);
         String withName = replaceToken(withValue, aHighScoreNames[i], 2);
         buffer.append(replaceToken(withName, new StringBuffer().append(aHighScores[i]).toString(), 3));
      }

      resetPanel();
      // Align 8 puts the box at the top when iPanelAlign is 1, and the height leaves room for a
      // bottom line of font 0 text.
      drawPanel(8195, buffer.toString(), 100, 117, 600, 480 - getFontHeight(0) - 40 - 117, 0, 0, 8, true);
   }

   private static int defaultScore(int mode, int rank) {
      int score;
      // Modes 2 and 4 use fixed tables, where ranks above 9 get the last value. The other modes
      // step down per rank: mode 3 runs 100000 to 10000, mode 6 runs 750000 to 300000, and the
      // rest run 300000 to 30000. Rank 10 in mode 3 gives 0.
      if (mode == 2) {
         switch (rank) {
            case 0:
               score = 150000;
               break;
            case 1:
               score = 125000;
               break;
            case 2:
               score = 100000;
               break;
            case 3:
               score = 80000;
               break;
            case 4:
               score = 70000;
               break;
            case 5:
               score = 60000;
               break;
            case 6:
               score = 50000;
               break;
            case 7:
               score = 40000;
               break;
            case 8:
               score = 30000;
               break;
            default:
               score = 20000;
               break;
         }
      } else if (mode == 4) {
         switch (rank) {
            case 0:
               score = 80000;
               break;
            case 1:
               score = 70000;
               break;
            case 2:
               score = 65000;
               break;
            case 3:
               score = 60000;
               break;
            case 4:
               score = 55000;
               break;
            case 5:
               score = 50000;
               break;
            case 6:
               score = 45000;
               break;
            case 7:
               score = 40000;
               break;
            case 8:
               score = 35000;
               break;
            default:
               score = 30000;
               break;
         }
      } else if (mode == 3) {
         score = (10 - rank) * 10000;
      } else if (mode == 6) {
         score = (10 - rank) * 50000 + 250000;
      } else {
         score = (10 - rank) * 30000;
      }
      return score;
   }

   private static int zero() {
      return 0;
   }

   private static String getLabel(int index) {
      // Labels start at string 24.
      return aSTRINGS[24 + index];
   }

   // style 8192 draws wavy text, style 8193 underlined text
   private static void drawStyledText(int style, String text, int x, int y) {
      if (style == 8192) {
         // The wave amplitude is an eighth of the title font height. The phase advances with iTime
         // and by 60 per letter, so the letters ripple.
         int amplitude = getFontHeight(3) >> 3;
         for (int i = 0; i < text.length(); i++) {
            int wave = sSineTable[iTime + i * 60 & 0x1ff] >> 7;
            String letter = new StringBuffer().append(text.charAt(i)).toString();
            drawText(3, letter, x, y + (amplitude * wave >> 7), Graphics.TOP | Graphics.LEFT);
            x += measureText(3, letter);
         }
         return;
      }

      if (style == 8193) {
         drawText(3, text, x, y, Graphics.TOP | Graphics.LEFT);
         // The frame is centred at x 400. Styles other than these two draw nothing.
         drawFrame(70, 400, y + getFontHeight(3) / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
      }
   }

   private static int measureTitleText(String text) {
      return measureText(3, text);
   }

   private static int getTitleFontHeight() {
      return getFontHeight(3);
   }

   private static void updateLoadingTick() {
      // If the clock has gone backwards, the last tick is moved 1000 back so the next check
      // flushes at once.
      if (iLastLoadTick > iTime) {
         iLastLoadTick = iTime - 1000;
      }

      // Flushes when iTime has advanced more than 200 since the last flush. iLoadTicks counts the
      // flushes and drives the dots on the loading screen.
      if (iTime - iLastLoadTick > 200) {
         flushScreen();
         iLastLoadTick = iTime;
         iLoadTicks++;
      }
   }

   private static void drawLoadingScreen() {
      aGraphics.setColor(0);
      aGraphics.fillRect(0, 0, 800, 480);
      if (bShowLoadingText) {
         aGraphics.setColor(16759603);
         iShadowColor = 1118481;
         // The label's last three characters appear one by one. iLoadTicks 6 gives 2 and shows all
         // but the last. The x is centred on the full label width so the text does not move as
         // they appear.
         int dots = iLoadTicks % 4;
         String label = aSTRINGS[34];
         int labelWidth = measureText(8195, label);
         drawText(8195, label.substring(0, label.length() - 3 + dots), 400 - (labelWidth >> 1), 240, Graphics.BOTTOM | Graphics.LEFT);
         return;
      }

      aGraphics.setColor(16759603);
      // Without text, a 50-wide bar moves across the 800-wide screen; iTime 8000 puts it at 1000 %
      // 800 = 200.
      aGraphics.fillRect((iTime >> 3) % 800, 240, 50, 7);
   }

   private static void beginLoading() {
      bLoadComplete = false;
      bLoadingActive = true;
      iLoadStep = 0;
      iGameMode = 0;
      bNeedsRedraw = true;
      iConfigValue = getConfigValue(22);
      // A new save buffer of iSaveSize bytes is created and initialised only when no save data
      // exists, before finishLoading runs.
      aLoadedTable = loadInts(0, 3784, 176, null);
      if (!hasSaveData()) {
         aSaveData = new byte[iSaveSize];
         initSaveData();
      }

      finishLoading();
   }
}
