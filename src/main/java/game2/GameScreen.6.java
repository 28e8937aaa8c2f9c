package game2;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int paletteSize;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] imageBuffer = new byte[16607];
    private static int imageLength;
    private static int imageOffset;
    private static byte[] imageWorkBuffer = new byte[16607];
    private static int workLength;
    private static int keyStates = 0;
    private static int keyPresses = 0;
    private static boolean soundOn = false;
    private static Font smallFont = Font.getFont(64, 0, 8);
    private static Font boldFont = Font.getFont(32, 1, 0);
    private static int tickCount;
    private static int menuIndex;
    private static int menuTop;
    private static int menuSize;
    private static int frameCount;
    private static boolean vibrationOn;
    private static short[] gameVars;
    private static boolean layoutDirty;
    private static String[] strings = new String[212];
    private static boolean repaintPending;
    private static Graphics graphics;
    private static boolean frameDone;
    private static boolean gameRunning;
    private static boolean tickerEnabled;
    public static boolean paused;
    private static boolean firstFrame;
    private static boolean needsFullRedraw;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static String currentText;
    // Text runs: six shorts each (start, length, x, y, width, height); negative entries switch font or colour.
    private static short[] textRuns = new short[1500];
    private static short[] lineOffsets = new short[250];
    // Inline icons: four shorts each (icon id, x, y, height).
    private static short[] iconRuns = new short[92];
    private static int runCount;
    private static int iconCount;
    private static int lastPageLine;
    private static int lineCount;
    private static int viewHeight;
    private static int textHeight;
    private static int layoutBaseFont;
    private static int savedBaseFont;
    private static int fitHeight;
    private static int maxScrollLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int contentWidth;
    private static int boxFont;
    private static int scrollLine;
    private static boolean layoutReady;
    private static String inputText;
    private static int inputScreen;
    private static boolean inInput;
    private static int maxTextLength;
    private static int lastKey;
    private static int inputStartFrame;
    private static int inputTick;
    private static byte[] charRanges;
    private static byte[] charTable;
    private static boolean inputDone;
    private static Random random;
    private static int scoreSlot;

    /**
     * Lays out text into textRuns, iconRuns and lineOffsets for later drawing; width and height
     * are in pixels. When remember is set the arguments are kept in the saved fields so the same
     * layout can be rebuilt later.
     */
    private static void layoutText(int baseFont, int font, String text, int width, int height, boolean remember, boolean centered) {
        scrollLine = 0;
        lineCount = 0;
        int lastRefresh = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedBaseFont = baseFont;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutBaseFont = baseFont;
        currentText = null;
        currentText = text;
        viewHeight = height;
        runCount = 0;
        lastPageLine = 0;
        contentWidth = 0;
        int runEnd = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineFontHeight = fontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconEnd = 0;
        int wrapLeft = 0;
        int wrapRight = rightEdge;
        int wrapBottom = -1;
        int iconCenterStart = 0;
        int iconAlignStart = 0;
        int wordWidth = 0;
        int runCenterStart = 0;
        int alignChanged = 0;
        int runAlignStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        // Each pass consumes one character, tag or word and may finish a line; pos can be rewound
        // to a tag start so the tag is retried on the next line.
        while (pos < length) {
            // Long layouts keep the screen alive every 250 ms.
            if ((!gameRunning || !tickerEnabled && gameRunning) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                layoutDirty = true;
                refreshScreen();
                lastRefresh = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int lineDone = 0;
            int hardBreak = 0;
            switch (ch) {
                case '\n':
                    // A hard break below a wrapped icon first drops the line to the icon's bottom
                    // so the next text does not overlap it.
                    if (lineY < wrapBottom - lineHeight) {
                        lineY = wrapBottom - lineHeight;
                    }
                    wrapBottom = -1;
                    lineDone = 1;
                    hardBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // Tags have the form control character, decimal digits, ':'. A tag with no
                        // ':' before the end of the text throws StringIndexOutOfBoundsException.
                        int tagStart = pos - 1;
                        int tagValue = 0;
                        for (; text.charAt(pos) != ':'; pos++) {
                            tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        // Codes 0x13 and 0x1b become a single negative entry in textRuns. Colour
                        // tags are offset by 16383 so drawLayout can tell them apart from font
                        // tags.
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                textRuns[runEnd++] = (short) -(tagValue + 1 + 16383);
                                break;
                            }
                            textRuns[runEnd++] = (short) -(tagValue + 1);
                            spaceWidth = textWidth(font = fontByIndex(tagValue), " ");
                            lineFontHeight = fontHeight(font);
                            // A font change at the start of a line sets that line's height to the
                            // new font; in the middle of a line, only taller words raise it.
                            if (cursorX == lineStartX) {
                                lineHeight = lineFontHeight;
                            }
                            break;
                        }
                        // Icon size packed as width << 16 | height.
                        int iconSize;
                        switch (tagValue) {
                            case 0:
                                iconSize = 2818091;
                                break;
                            case 1:
                                iconSize = 2818091;
                                break;
                            case 2:
                                iconSize = 2883618;
                                break;
                            case 3:
                                iconSize = 2949153;
                                break;
                            case 4:
                                iconSize = 2818080;
                                break;
                            case 5:
                                iconSize = 3276838;
                                break;
                            case 6:
                                iconSize = 2162723;
                                break;
                            case 7:
                                iconSize = 2424870;
                                break;
                            case 8:
                                iconSize = 3014698;
                                break;
                            case 9:
                                iconSize = 2293795;
                                break;
                            case 10:
                                iconSize = 3211300;
                                break;
                            case 11:
                                iconSize = 2621482;
                                break;
                            case 12:
                                iconSize = 2228262;
                                break;
                            case 13:
                                iconSize = 2097188;
                                break;
                            case 14:
                                iconSize = 2293798;
                                break;
                            case 15:
                                iconSize = 2424866;
                                break;
                            case 16:
                                iconSize = 2621476;
                                break;
                            case 17:
                                iconSize = 2293795;
                                break;
                            case 18:
                                iconSize = 2424868;
                                break;
                            case 19:
                                iconSize = 2097189;
                                break;
                            case 20:
                                iconSize = 2555943;
                                break;
                            case 21:
                                iconSize = 2097186;
                                break;
                            case 22:
                                iconSize = 1966114;
                                break;
                            default:
                                iconSize = 0;
                                break;
                        }
                        // For example, 2818091 is 43 << 16 | 43, giving a 43 by 43 icon. Unknown
                        // ids give 0 by 0.
                        int iconWidth = iconSize >> 16 & 0xffff;
                        int iconHeight = iconSize & 0xffff;
                        // 0x19 is an inline icon that flows like a word. When it overflows the
                        // line, pos goes back to the tag so it starts the next line, unless the
                        // icon is wider than the whole width.
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            if ((cursorX += iconWidth) > rightEdge && width >= iconWidth) {
                                pos = tagStart;
                                lineDone = 1;
                                break;
                            }
                            iconRuns[iconEnd++] = (short) tagValue;
                            iconRuns[iconEnd++] = (short) itemX;
                            iconRuns[iconEnd++] = (short) lineY;
                            iconRuns[iconEnd++] = (short) iconHeight;
                            if (lineHeight < iconHeight) {
                                lineHeight = iconHeight;
                            }
                            lineEndX = cursorX;
                            if (pos == length) {
                                lineDone = 1;
                            }
                            break;
                        }
                        // 0x1c is a floating icon and is only placed at the start of a line;
                        // anywhere else, the line is ended and the tag retried. Left alignment
                        // narrows the wrap area from the left, right alignment narrows it from the
                        // right, and centring gives the icon a line of its own.
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    wrapLeft = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int left = width - iconWidth;
                                        itemX = left;
                                        wrapRight = left;
                                        rightEdge = left;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - iconWidth) / 2;
                                    lineHeight = iconHeight;
                                    lineDone = 1;
                                    hardBreak = 1;
                                    // A centred icon taller than one text line adds extra line
                                    // offsets, so page scrolling can stop inside it.
                                    for (int extra = lineFontHeight; extra < iconHeight; extra += lineFontHeight) {
                                        lineOffsets[lineIndex] = (short) (lineY + extra);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            // Text wraps beside the icon until lineY passes wrapBottom, which
                            // includes a 2 pixel gap.
                            wrapBottom = lineY + iconHeight + 2;
                            iconRuns[iconEnd++] = (short) tagValue;
                            iconRuns[iconEnd++] = (short) itemX;
                            iconRuns[iconEnd++] = (short) lineY;
                            iconRuns[iconEnd++] = (short) iconHeight;
                            iconCenterStart = iconEnd;
                            iconAlignStart = iconEnd;
                            break;
                        }
                        lineDone = 1;
                        hardBreak = 1;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    // Codes 0x14 to 0x16 map to align 0, 1 and 2 (left, right, centre). Leaving
                    // right or centre alignment partway through a line ends that line.
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineDone = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineDone = 1;
                    }
                    break;
                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    while (pos < length && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastFit = -1;
                        // Scans forward to the next delimiter: space, newline, tab, a tag code
                        // from 19 to 28, or the end of the text. It stops at the last delimiter
                        // that still fits in room.
                        int room = rightEdge - cursorX;
                        int breakAfter = 0;
                        int wrapWidth = wrapRight - wrapLeft;
                        for (; pos <= length; pos++) {
                            int code;
                            if ((code = pos == length ? -1 : (int) text.charAt(pos)) == 32 || code == 10 || code == 9
                                    || code >= 19 && code <= 28 || code == -1) {
                                int measured;
                                if ((measured = textWidth(font, text.substring(wordStart, pos))) > room) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        // A break after a fitted word ends the line only when the
                                        // rest would fit on a fresh line.
                                        if (code == 32 && measured - wordWidth < wrapWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // A word that doesn't fit here but would fit a full line moves
                                    // to the next line unsplit.
                                    if (room < wrapWidth && measured < wrapWidth) {
                                        pos = wordStart;
                                        lineDone = 1;
                                        break;
                                    }
                                    // Word is wider than the line: split it where it stops fitting.
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < room; partWidth = textWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // If not even one character fits, the line is ended and
                                    // retried, unless it could never fit; in that case one
                                    // character is forced so the loop still makes progress.
                                    if (wordStart == --pos) {
                                        if (partWidth < wrapWidth) {
                                            lineDone = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = textWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastFit = pos;
                                wordWidth = measured;
                                if (code != 32) {
                                    // Trailing spaces before a non-space delimiter are excluded
                                    // from the run so they add no width.
                                    while (text.charAt(pos - 1) == ' ') {
                                        pos--;
                                    }
                                    wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (lineDone == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            // Run layout: start, length, x, y, width, height. There is no bounds
                            // check, so textRuns caps a layout at 250 words, lineOffsets at 249
                            // lines, and iconRuns at 23 icons.
                            textRuns[runEnd++] = (short) wordStart;
                            textRuns[runEnd++] = (short) (pos - wordStart);
                            textRuns[runEnd++] = (short) itemX;
                            textRuns[runEnd++] = (short) lineY;
                            textRuns[runEnd++] = (short) wordWidth;
                            textRuns[runEnd++] = (short) lineFontHeight;
                            if (breakAfter != 0) {
                                lineDone = 1;
                            }
                            if (lineHeight < lineFontHeight) {
                                lineHeight = lineFontHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                lineDone = 1;
            }
            if (alignChanged != 0 || lineDone != 0) {
                if (contentWidth < cursorX) {
                    contentWidth = cursorX;
                }
                if (align != 0) {
                    // Right and centre alignment shift every run added since the last alignment
                    // point. Centre rounds half the spare space up; for example, 7 spare pixels
                    // give a shift of 4.
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (runAlignStart < runEnd) {
                        if (textRuns[runAlignStart] >= 0) {
                            textRuns[runAlignStart + 2] += shift;
                            runAlignStart += 6;
                            continue;
                        }
                        runAlignStart++;
                    }
                    for (; iconAlignStart < iconEnd; iconAlignStart += 4) {
                        iconRuns[iconAlignStart + 1] += shift;
                    }
                    if (align == 1) {
                        contentWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    runAlignStart = runEnd;
                    iconAlignStart = iconEnd;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineDone != 0) {
                // Centre every item of the finished line vertically.
                while (runCenterStart < runEnd) {
                    if (textRuns[runCenterStart] >= 0) {
                        // Smaller items are offset by half the height difference so they sit
                        // centred within the tallest item of the line.
                        textRuns[runCenterStart + 3] += (lineHeight - textRuns[runCenterStart + 5]) / 2;
                        runCenterStart += 6;
                        continue;
                    }
                    runCenterStart++;
                }
                for (; iconCenterStart < iconEnd; iconCenterStart += 4) {
                    iconRuns[iconCenterStart + 2] += (lineHeight - iconRuns[iconCenterStart + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = lineFontHeight;
                // Once below a floating icon, the full width is restored; otherwise the next line
                // stays beside the icon.
                if (lineY > wrapBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    wrapLeft = 0;
                    wrapRight = width;
                } else {
                    cursorX = wrapLeft;
                    rightEdge = wrapRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Adds blank lines until the layout clears the last floating icon, so it is never cut off.
        while (lineY <= wrapBottom) {
            lineY += lineFontHeight;
            lineOffsets[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        runCount = runEnd;
        iconCount = iconEnd;
        lineCount = lineIndex;
        // Searches backward for the first line from which the rest of the text fits in height;
        // lastPageLine stores that line.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        lastPageLine = lineIndex;
        layoutReady = true;
        layoutDirty = false;
    }

    /**
     * Draws the last layout from line firstLine at x, y, clipped to viewHeight. Runs are ordered
     * top to bottom, so drawing stops at the first run below the view.
     */
    private static void drawLayout(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int color = GameScreen.graphics.getColor();
        int baseFont = font;
        int index = 0;
        short top = lineOffsets[firstLine];
        while (index < runCount) {
            if (textRuns[index] >= 0) {
                int rowY;
                if ((rowY = textRuns[index + 3] - top) >= 0 && rowY <= viewHeight - textRuns[index + 5]) {
                    int drawY = rowY + y;
                    int drawX = x + textRuns[index + 2];
                    short start = textRuns[index];
                    drawString(font, currentText.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int tag;
            // A negative entry is a tag: values below 16383 choose a font, where 0 means the base
            // font; higher values set a colour, where 0 restores the colour in effect on entry.
            if ((tag = -textRuns[index] - 1) < 16383) {
                font = tag == 0 ? baseFont : fontByIndex(tag);
            } else {
                tag -= 16383;
                Graphics target = GameScreen.graphics;
                int newColor;
                if (tag == 0) {
                    newColor = color;
                } else {
                    switch (tag) {
                        case 1:
                            newColor = 16759603;
                            break;
                        case 2:
                            newColor = 16777147;
                            break;
                        case 3:
                            newColor = 16777215;
                            break;
                        case 4:
                            newColor = 0;
                            break;
                        case 5:
                            newColor = 0;
                            break;
                        case 10:
                            newColor = 8775679;
                            break;
                        case 11:
                            newColor = 15658547;
                            break;
                        case 12:
                            newColor = 16729156;
                            break;
                        case 13:
                            newColor = 4521796;
                            break;
                        case 14:
                            newColor = 1170943;
                            break;
                        case 15:
                            newColor = 15632401;
                            break;
                        case 20:
                            newColor = 16720384;
                            break;
                        default:
                            newColor = 16759603;
                            break;
                    }
                }
                target.setColor(newColor);
            }
            index++;
        }
        for (int icon = 0; icon < iconCount; icon += 4) {
            int rowY;
            // Icons partly above the top are still drawn, and clipped to the text box area.
            if ((rowY = iconRuns[icon + 2] - top) >= -iconRuns[icon + 3] && rowY < viewHeight) {
                int drawX = x + iconRuns[icon + 1];
                short iconId = iconRuns[icon];
                int drawY = rowY + y;
                setClip(30, 90, 180, 320 - fontHeight(0) - 20 - 90);
                switch (iconId) {
                    case 0:
                        drawImage(11, drawX, drawY, 20, 0);
                        break;
                    case 1:
                        drawImage(12, drawX, drawY, 20, 0);
                        break;
                    case 2:
                        drawImage(13, drawX, drawY, 20, 0);
                        break;
                    case 3:
                        drawImage(14, drawX, drawY, 20, 0);
                        break;
                    case 4:
                        drawImage(15, drawX, drawY, 20, 0);
                        break;
                    case 5:
                        drawImage(16, drawX, drawY, 20, 0);
                        break;
                    case 6:
                        drawImage(17, drawX, drawY, 20, 0);
                        break;
                    case 7:
                        drawImage(18, drawX, drawY, 20, 0);
                        break;
                    case 8:
                        drawImage(19, drawX, drawY, 20, 0);
                        break;
                    case 9:
                        drawImage(20, drawX, drawY, 20, 0);
                        break;
                    case 10:
                        drawImage(21, drawX, drawY, 20, 0);
                        break;
                    case 11:
                        drawImage(22, drawX, drawY, 20, 0);
                        break;
                    case 12:
                        drawImage(23, drawX, drawY, 20, 0);
                        break;
                    case 13:
                        drawImage(24, drawX, drawY, 20, 0);
                        break;
                    case 14:
                        drawImage(25, drawX, drawY, 20, 0);
                        break;
                    case 15:
                        drawImage(26, drawX, drawY, 20, 0);
                        break;
                    case 16:
                        drawImage(27, drawX, drawY, 20, 0);
                        break;
                    case 17:
                        drawImage(28, drawX, drawY, 20, 0);
                        break;
                    case 18:
                        drawImage(29, drawX, drawY, 20, 0);
                        break;
                    case 19:
                        drawImage(30, drawX, drawY, 20, 0);
                        break;
                    case 20:
                        drawImage(31, drawX, drawY, 20, 0);
                        break;
                    case 21:
                        drawImage(32, drawX, drawY, 20, 0);
                        break;
                    case 22:
                        drawImage(33, drawX, drawY, 20, 0);
                        break;
                    default:
                        break;
                }
                // The full-screen clip is restored after each icon.
                setClip(0, 0, 240, 320);
            } else if (rowY >= 0) {
                break;
            }
        }
        GameScreen.graphics.setColor(color);
    }

    /**
     * Lays out text inside the padding. fitFlags then shrinks the box to its content: 1 and 2
     * horizontally, 4 and 8 vertically (vertically only when fitHeight is 1). Padding is added
     * back to the box afterwards.
     */
    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int fitFlags, boolean remember) {
        layoutTextArea(1024, text, width - (padX << 1), height - (padY << 1), true);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int totalHeight;
        if ((totalHeight = textHeight) < boxHeight) {
            // Text shorter than the box is centred vertically; for example, 40 pixels of text in a
            // 100 pixel box starts 30 pixels down.
            textY = textY + (boxHeight >> 1) - (totalHeight >> 1);
        }
        if (fitFlags != 0) {
            if (fitHeight == 1) {
                int spareHeight = height - (padY << 1) - totalHeight;
                if ((fitFlags & 4) != 0 && (fitFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((fitFlags & 4) != 0) {
                    boxY = textY = boxY + boxHeight - totalHeight;
                    boxHeight = totalHeight;
                } else if ((fitFlags & 8) != 0) {
                    textY = boxY;
                    boxHeight = totalHeight;
                }
            }
            int spareWidth = width - (padX << 1) - contentWidth;
            if ((fitFlags & 1) != 0 && (fitFlags & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((fitFlags & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((fitFlags & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxFont = 1024;
        scrollLine = 0;
    }

    /**
     * Key 2 scrolls one line down and key 4 scrolls one line up, clamped to 0 through
     * maxScrollLine. Returns false when already at a limit.
     */
    private static boolean scrollByLine(int key) {
        if (key == 2 && ++scrollLine > maxScrollLine) {
            scrollLine = maxScrollLine;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Key 1 pages down to the last line that keeps the current top line in view, moving at least
     * one line. Key 3 pages up by the same rule.
     */
    private static boolean scrollByPage(int key) {
        if (key == 1) {
            for (int line = scrollLine + 1; line < lineCount; line++) {
                if (lineOffsets[line] - lineOffsets[scrollLine] > viewHeight) {
                    line--;
                    if (scrollLine != line) {
                        scrollLine = line;
                    } else {
                        scrollLine++;
                    }
                    return true;
                }
            }
        }
        if (key == 3) {
            if (scrollLine == 0) {
                return false;
            }
            int startLine = scrollLine;
            while (scrollLine > 0) {
                scrollLine--;
                if (lineOffsets[startLine] - lineOffsets[scrollLine] > viewHeight) {
                    scrollLine++;
                    if (startLine == scrollLine) {
                        scrollLine--;
                    }
                    return true;
                }
            }
            scrollLine = 0;
            return true;
        }
        return false;
    }

    /**
     * Runs a modal text entry loop on the calling thread until input is done or the game thread
     * stops. The ticker is turned off while it runs and restored afterwards. maxTextLength is
     * always 8, whatever maxLength is.
     */
    private static String promptInput(String title, String initialText, int maxLength, int mode) {
        inputScreen = 101;
        charTable = readResource(0, 0, 51, (byte[]) null);
        charRanges = readResource(0, 51, 11, (byte[]) null);
        maxTextLength = 8;
        inputText = initialText;
        inputTick = 0;
        inInput = true;
        inputDone = false;
        lastKey = -1;
        inputStartFrame = frameCount;
        boolean prevTicker = tickerEnabled;
        tickerEnabled = false;
        resetKeys();
        firstFrame = true;
        needsFullRedraw = true;
        while (!inputDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ignored) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            // Waits until the requested frame has been painted, with no newer repaint pending,
            // before the next key pass.
            do {
                repaintPending = false;
                try {
                    Thread.yield();
                }
                catch (Exception ignored) {
                }
            } while (!frameDone || repaintPending);
            firstFrame = false;
        }
        charTable = null;
        charRanges = null;
        inInput = false;
        tickerEnabled = prevTicker;
        return inputText;
    }

    /**
     * Integer.MIN_VALUE stays negative, so nextRandom can return a negative value.
     */
    private static int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return absoluteValue(random.nextInt());
    }

    private static void showHighScores() {
        loadScores(scoreSlot);
        StringBuffer buffer = new StringBuffer();
        // Each of the 10 rows fills strings[119]. Argument 1 comes from the second half of
        // highScores (entries 10 to 19), argument 2 is the name, and argument 3 is the score.
        for (int i = 0; i < 10; ++i) {
            String str;
            str = replaceArg(strings[119], "" + highScores[i + 10], 1);
            str = replaceArg(str, highScoreNames[i], 2);
            str = replaceArg(str, "" + highScores[i], 3);
            buffer.append(str);
        }
        clearScores();
        setupTextBox(1024, buffer.toString(), 30, 90, 180, 320 - fontHeight(0) - 20 - 90, 0, 0, 8, true);
    }

    private static void toggleOption() {
        if (readInt(4) == 0) {
            gameVars[499] = (short) 2;
            gameVars[494] = (short) 0;
        }
        else {
            gameVars[499] = (short) 0;
            gameVars[494] = (short) 1;
        }
    }

    private static void drawHeader() {
        // Two 64-step gradients fill the top 160 pixels, and the rest is filled with the end
        // colour so there is no visible seam.
        fillVerticalGradient(0, 0, 240, 40, 0, 151948, 64);
        fillVerticalGradient(0, 40, 240, 120, 151948, 574453, 64);
        graphics.setColor(574453);
        graphics.fillRect(0, 160, 240, 160);
    }
}
