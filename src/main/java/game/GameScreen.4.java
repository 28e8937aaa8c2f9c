/*
 * Draws the menu and dialog screens, keeps the sound volume setting, stores a ten-row high-score
 * table as a record, and lays text out into pages for drawing. Text goes through layoutText,
 * either directly or through layoutTextBox. It fills the static line arrays and page counts that
 * drawTextRows, paintMenu and the two scroll methods then read. canRender stays false while layout
 * runs, so drawing skips half-built lines. The score table is held for one table id at a time:
 * insertScore and serializeScoreTable load it on demand, and each change is written back through
 * saveScoreTable.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All state below is static and shared by the helpers; instance is the canvas that receives
 * text-box commands and is put back on the display after text entry.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public static int[]                intTable;
    public static int                  counter;
    public static final byte[]         TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[]         IEND_CHUNK = "IEND".getBytes();
    public static byte[]               chunkBuffer = new byte[4096];
    public static byte[]               imageData = new byte[32183];
    public static int                  bufferPos;
    public static int                  bufferLength;
    public static int                  bufferMark;
    public static Player               player;
    public static VolumeControl        volumeControl;
    public static Font                 largeFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
    public static int                  shadowColor;
    public static int                  _lastPressedkey  = -1;
    public static int                  cursorPos;
    public static int                  textCount;
    public static boolean              keybMode;
    public static int                  visibleHint;

    // Settings: [0] sound on/off, [1] sound volume
    public static byte[]               settings;
    /**
     * Menu item data starts at offset 172, with four shorts per item: kind, argument, disabled
     * flag and label index (see paintMenu).
     */
    public static short[]              indexTable;

    public static boolean              wrongOrientation;
    public static boolean              loadingPaint;

    public static DataInputStream      resourceStream;
    /**
     * Label strings looked up by index from the item data; labels[10] and labels[11] are the two
     * values shown for a toggle item.
     */
    public static String[]             labels = new String[71];
    public static boolean[]            keyDownQueue = new boolean[20];
    public static int                  keyQueueLength = 0;
    public static Graphics             graphics;

    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream     saveOutput;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream      dataStream;
    public static boolean              gameStarted;
    public static boolean              playing;
    public static GameScreen           instance;
    public static int                  tick;
    public static boolean              menuIdle;
    public static boolean              introShowing;
    public static boolean              dialogOpen;
    public static int                  menuState;
    /**
     * Menu ids as a stack; stackPointer indexes the current top, which menuType 2 hands to
     * paintScreen.
     */
    public static int[]                menuStack = new int[5];
    public static int[]                visibleItems = new int[7];
    public static int                  stackPointer;
    public static int                  selectedIndex;
    public static int                  itemCount;
    public static int                  menuType;
    public static int                  firstVisible;
    public static int                  scrollPos;
    public static int                  visibleRows;
    public static int                  dialogPage;

    // Score table
    public static int                  scoreTableId;
    /**
     * Fifty ints as five columns of ten rows: [0..9] score, [10..19] rank, [20..29] score type,
     * [30..39] time in seconds, [40..49] id (0 for an anonymous row).
     */
    public static int[]                scoreValues;
    /**
     * Twenty strings as two columns of ten rows: [0..9] name and [10..19] date text.
     */
    public static String[]             scoreLabels;

    // Text layout
    public static int                  linesPerPage;
    public static int                  lineCount;
    public static int                  pageCount;
    public static int                  maxScroll;
    /**
     * The per-line arrays hold at most 140 lines; lineStyles holds an anchor mask, or 0xFFFF0001
     * for a line split into a left head and a right-aligned tail.
     */
    public static int[]                lineStyles = new int[140];
    public static String[]             lineTexts = new String[140];
    public static String[]             splitTexts = new String[140];
    public static byte[]               lineParagraphs = new byte[140];
    public static int                  highlightParagraph;
    public static int                  highlightColor;
    public static boolean              canRender;
    public static int                  boxX;
    public static int                  boxY;
    public static int                  boxWidth;
    public static int                  boxHeight;
    public static int                  txtX;
    public static int                  txtY;
    public static int                  maxLineWidth;
    public static int                  boxFont;
    public static int                  scrollRow;
    public static int                  maxPanelWidth;
    public static int                  cachedFont;
    public static int                  cachedWidth;
    public static int                  cachedHeight;
    public static String               cachedText;

    public static boolean              textInputActive = false;
    public static Command              exitCommand;
    public static Random               random;

/**
 * Takes one of three paths: an open dialog shows the current page of laid-out text, the intro
 * draws itself, and otherwise the menu is drawn according to menuType. In each path the soft-key
 * labels are chosen from what is on screen.
 */
private static void paintMenu(){
    setClipRect( 0, 0, 800, 480 );
    if ( dialogOpen ){
        render();
        int y = 0;

        graphics.setColor( 16772642 );
        drawTextRows( 512, 25, 70, dialogPage * linesPerPage );


        boolean up = false;
        boolean down = false;

        if (dialogPage > 0) {
            up = true;
        }

        if (dialogPage < (pageCount-1)) {
            down = true;
        }

        drawScrollArrows( up, down );

        drawSoftKeys( 2, 3 );
        return; //do nothing else
    }

    if ( introShowing ) {
        drawIntro();
        drawSoftKeys( 36, -1 );
        return;
    } else {menuIdle = true;}


    render();
    int y = 70;
    drawTitle();

    //draw the menu
    int rightMenu = -1;
    int leftMenu = 0;
    boolean up = false, down = false;

    int midMenu=8;
    // The middle soft-key label depends on menu depth and on whether a game is under way.
    if (stackPointer>0)midMenu=6;
    else if (gameStarted)midMenu=9;

    switch ( menuType ) { 
        case 0: 
            // Draw menu
            int rowheight = fontHeight(512);
            // Draws at most visibleRows items, starting at firstVisible, and stops early when
            // itemCount is reached.
            for ( int i = firstVisible; i < itemCount && i - firstVisible < visibleRows; i++ ) {
                int t = visibleItems[i];
                // Each item takes four shorts, so item t's data sits at 172 + 4t through 172 + 4t
                // + 3.
                int j = t * 4; //actual array index for the constants
                short c = indexTable[ 172 + j ];

                short arg = indexTable[ 172 + j +1 ];

                short disabled = indexTable[ 172 + j+2 ];



                short l = indexTable[ 172 + j+3 ];
                String txt = labels[l];
                int c2 = 16772642;
                int x = 400;
                // Kind 4 is a toggle: labels[10] is appended when settings[arg] is 1, and
                // labels[11] otherwise.
                if ( c == 4 ) {
                    txt = txt + " : ";
                    if ( settings[ arg ] == 1 ) {
                        txt += labels[10];
                    } else {
                        txt += labels[11];
                    }
                } else if(c==5) {
                    txt = txt + " : ";

                    int width=textWidth( 512, txt );

                    // Center the label and the volume bars together around x = 400
                    int barX = 400 - ( ( width + volumeBarWidth() ) >> 1 ) + width;
                    // Example with a label 120 wide: barX = 400 - (320 >> 1) + 120 = 360 and x =
                    // 300. The centred label then covers 240..360 and the bars cover 360..560, so
                    // the pair is centred on 400.
                    x = barX - ( width >> 1 );

                    // Argument 0 reads settings[1], the volume byte, because settings[0] holds
                    // only the on/off flag.
                    if (arg==0){
                        drawVolumeBars(barX, y, volumeBarWidth(),  fontHeight(512), settings[ 1 ]);
                    } else {
                        drawVolumeBars(barX, y, volumeBarWidth(),  fontHeight(512), settings[ arg]);
                    }
                }


                // A disabled row is greyed and never selected. For the selected row the right soft
                // key depends on kind: 7 for a toggle, 10 or 11 for a volume item depending on
                // whether the level is zero, and 5 otherwise.
                if ( disabled ==1 ) {
                    c2 = 0x555555;                                 //colour = disabled
                } else if ( i == selectedIndex ) {

                    c2 = 0xFFFFFF;
                    if ( c == 4 ) {                                      //toggle switch
                        rightMenu = 7;
                    } else if ( c == 5 ) {
                        if (arg==0){
                            rightMenu = (settings[ 1 ] ==0 ? 10 : 11) ;
                        }else{
                            rightMenu = (settings[ arg ] ==0 ? 10 : 11) ;
                        }

                    } else {
                        rightMenu = 5;
                    }
                }

                // Apply text colour
                shadowColor = 0;
                graphics.setColor( c2 );
                drawText( 512, txt, x, y, Graphics.TOP | Graphics.HCENTER );


                //indicate additional stuff
                if ((c == 5)||(c == 6) ) {
                    if ( i == selectedIndex ) {

                        // j >> 2 gives back t, so this reads the same label index as l. The width
                        // is measured again because txt may already carry the toggle value.
                        String label=labels[indexTable[ 172+(4*(j>>2)) + 3 ]];
                        if (c==5){label+=" : ";}
                        int labelWidth=textWidth( 512, label );

                        // The arrows are spaced from the label width, plus the bar width for a
                        // volume item (1 for kind 6), plus 14 pixels.
                        drawSideArrows( true,true, labelWidth + (c==5?volumeBarWidth():1) +2+12 , y );
                    }
                }

                y += rowheight;
            }

            // Up and down arrows show only when items are hidden above or below the visible
            // window.
            if ( firstVisible > 0 ) {
                up = true;
            }

            if ( firstVisible < ( itemCount - visibleRows ) ) {
                down = true;
            }

            drawScrollArrows( up, down );
            drawSoftKeys( rightMenu, midMenu );
            break;

        case 1:                                     // Confirmation dialog - just draw text
            graphics.setColor( 16772642 );
            // Reads scrollPos as the first visible laid-out line; maxScroll is negative when the
            // text fits, so the down arrow then stays hidden.
            drawTextRows( 512, 25, 70, scrollPos );
            if ( scrollPos > 0 ) {                 // Draw arrows
                up = true;
            }

            if ( scrollPos < maxScroll ) {
                down = true;
            }

            drawScrollArrows( up, down );
            drawSoftKeys( -1, midMenu );
            break;
            case 2:
                paintScreen( menuStack[stackPointer] );
            break;
            }
        }

    //SOUND VOLUME 
    private static void adjustVolume(int volume, int change) {
        // Acts only on volume slot 0, which is kept in settings[1]. A change of 100 toggles
        // between 0 and 64. Other positive changes step up by 8 and wrap past 64 to 0 (64 + 8 =
        // 72, which becomes 0). Negative changes step down by 8 and wrap below 0 to 64. The on/off
        // flag in settings[0] is then derived from whether the level is zero.
        if (volume == 0) {
            //when the int is 100, it means the user has just toggled via x
            if (change==100){
                if (settings[ 1 ] > 0) settings[ 1 ] = 0;
                else settings[ 1 ] =64;
            }

            else if (change > 0) {
                settings[ 1 ] += 8;
                if (settings[ 1 ] > 64)settings[ 1 ] = 0;
            } else if (change < 0) {
                settings[ 1 ] -= 8;
                if (settings[ 1 ] <0)settings[ 1 ] = 64 ;
            }

            //set the ON/OFF
            if (settings[ 1 ] == 0) {
                settings[ 0 ] = 0;
            } else {
                settings[ 0 ] = 1;
            }

            //change the BGM's volume
            setVolume(settings[ 1 ]);
        }
    }

    private static int volumeBarWidth(){
        // A fixed width, used both to centre the volume row and to place its side arrows.
        return 200;
    }

    /**
     * Splits w into 8 slots using 8-bit fixed point: w = 200 gives 6400 >> 8 = 25 px per slot and
     * 24 px bars. The lit count is (level * 8) >> 6, so level 64 lights all 8 bars and level 32
     * lights 4. Bar i is (i + 1) * (h - 2) / 9 tall, at least 1, and all bars share the bottom
     * line y + h - 1.
     */
    private static void drawVolumeBars(int x, int y, int w, int h, int level){
        int numBars=8;
        int spaceBetweenBars=(w<<8)/numBars;
        int drawHeight;
        //draw 8 bars
        for (int i=0;i<numBars;i++){
            if (((level*8)>>6)>i)	graphics.setColor( 0xFFFFFF );
            else graphics.setColor( 0x444444 );

            if ((drawHeight=(((i+1)*(h-2))/9))<=0)drawHeight=1;
            graphics.fillRect(x + ((i*(spaceBetweenBars>>8))), y + 1 + ((h-2)-(drawHeight)), ((spaceBetweenBars>>8)-1), drawHeight);
        }
    }



    /**
     * Finds the first row whose score is strictly lower, so an equal new score lands below
     * existing ones. For id 0 it shifts that row and those below down one, dropping row 9. For a
     * nonzero id already in the table, it gives up when that entry ranks higher. Otherwise it
     * shifts only the rows between the new slot and the old entry, which the shift overwrites.
     * Returns the new row index 0..9, or -1 when nothing was written.
     */
    private static int insertScore( int col, String name, int score, int scoreType, int scoreId, String dateStr ) {

        // make sure we have a table to work with
        if ( scoreTableId != col || scoreValues == null ) {

            loadScoreTable( col );
        }

        int pos = -1;
        boolean brk = false;
        int i = 0;

        // found not taken position for new score
        for ( ; i < 10; i++) {
            if ( score <= scoreValues[i] ) {

                continue;
            }
            // shift existing scores
            if ( scoreId == 0 ) {

                for (int j = 8; j >= i; j--) {

                    for (int k = 0; k < 5; k++) {
                        scoreValues[j+1+10*k] = scoreValues[j+10*k];
                    }

                    for (int k = 0; k < 2; k++) {
                        scoreLabels[j+1+10*k] = scoreLabels[j+10*k];
                    }
                }
            } else {

                int existPos = -1;

                for (int t = 0; t < 10; t++) {

                    if (scoreValues[t+40] == scoreId) {

                        existPos = t;
                    }
                }

                if (existPos == -1) {

                    for (int j = 8; j >= i; j--) {
                        for (int k = 0; k < 5; k++) {
                            scoreValues[j+1+10*k] = scoreValues[j+10*k];
                        }

                        for (int k = 0; k < 2; k++) {
                            scoreLabels[j+1+10*k] = scoreLabels[j+10*k];
                        }
                    }
                } else {

                    if (existPos < i) {

                        // Leaves the outer row loop with brk still false, so the method returns -1
                        // and nothing is saved.
                        break;
                    }

                    if (existPos > i) {
                        for ( int j = existPos - 1; j >= i; j-- ) {
                            for ( int k = 0; k < 5; k++ ) {
                                scoreValues[j+1+10*k] = scoreValues[j+10*k];
                            }

                            for (int k = 0; k < 2; k++) {
                                scoreLabels[j+1+10*k] = scoreLabels[j+10*k];
                            }
                        }
                    }
                }
            }

            // write new score at current position
            scoreValues[i] = score;
            // The rank written here is only provisional; the re-rank pass below overwrites every
            // rank.
            scoreValues[i+10] = i;
            scoreValues[i+20] = scoreType;
            scoreValues[i+30] = (int)( System.currentTimeMillis() / 1000 );
            scoreValues[i+40] = scoreId;
            scoreLabels[i] = name;
            scoreLabels[i+10] = ( dateStr == null ? "" : dateStr );

            pos = i;
            brk = true;
            break;
            }

        if ( !brk ) {

            return -1;
        }

        // Consecutive equal scores with nonzero ids share the first row's rank, so scores 500,
        // 500, 300 get ranks 1, 1, 3. A row with id 0 always takes its own position as its rank.
        int pre = 1;
        int last = -1;
        // re-rank the scores
        for ( i = 0; i < 10; i++ ) {
            if ( scoreValues[i] != last || scoreValues[i+40] == 0 ) {
                scoreValues[i+10] = i+1;
                pre = i+1;
                last = scoreValues[i];
            } else {
                scoreValues[i+10] = pre;
            }
        }

        saveScoreTable();

        return pos;
    }



    /**
     * The record name is "420" followed by the table id. Values are read in the order
     * saveScoreTable writes them: all 50 ints, then all 20 strings. When no record exists,
     * defaults are created and saved instead, and the method returns false.
     */
    private static boolean loadScoreTable( int col ) {
        if ( scoreValues == null ) {
            scoreValues = new int[50];
            scoreLabels = new String[20];
        }

        scoreTableId = col;
        byte[] data = null;

        if ( ( data = loadRecord( "420" + scoreTableId ) ) != null ) {

            try {

                loadBuffer = new ByteArrayInputStream( data );
                dataStream = new DataInputStream( loadBuffer );

                // Ints
                for ( int i = 0; i < scoreValues.length; i++ ) {
                    scoreValues[i] = dataStream.readInt();
                }

                // Strings
                for ( int i = 0; i < scoreLabels.length; i++ ) {
                    scoreLabels[i] = dataStream.readUTF();
                }

                // Drops the stream references once reading is done.
                loadBuffer = null;
                dataStream = null;
                return true;
            } catch ( Exception e ) {
            }
            return true;
        } else {

            createDefaultScores( col );
            return false;
        }
    }


    /*
     * Saves the score table.
     * Returns: True on success, false otherwise
     */
    private static boolean saveScoreTable() {

        // A negative table id is never written; false is returned without touching storage.
        if ( scoreTableId < 0 ) {

            return false;
        }

        boolean ok = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveOutput = new DataOutputStream( saveBuffer );

            // Ints

            for ( int k = 0; k < scoreValues.length; k++ ) {
                saveOutput.writeInt( scoreValues[k] );
            }

            for ( int k = 0; k < scoreLabels.length; k++ ) {
                saveOutput.writeUTF( scoreLabels[k] );
            }

            byte[] data = saveBuffer.toByteArray();

            saveBuffer = null;
            saveOutput = null;

            // Returns what saveRecord reports; any exception while building the bytes leads to
            // false below.
            return saveRecord( "420" + scoreTableId, data );
        } catch ( Exception e ) {
        }
        return ok;
    }



    /**
     * The loop covers table 0 only. The previous scoreTableId is restored afterwards, but the
     * arrays are left holding table 0's defaults.
     */
    private static void resetScoreTable() {

        int lastCol = scoreTableId;
        for (int i = 0; i < 1; i++) {

            createDefaultScores( i );
        }

        scoreTableId = lastCol;
    }



    /**
     * Gives every row a rank equal to its position, id 0, the current time and an empty date. The
     * result is written out at once, so a later load finds a record.
     */
    private static void createDefaultScores( int col ) {

        if ( scoreValues == null ) {

            scoreValues = new int[50];
            scoreLabels = new String[20];
        }

        scoreTableId = col;
        for ( int i = 0; i < 10; i++ ) {

            scoreValues[i+10] = i + 1;
            scoreValues[i] = getDefaultCount();
            scoreValues[i+20] = getDefaultIndex();
            scoreLabels[i] = getTitleText();
            scoreValues[i+40] = 0;
            scoreValues[i+30] = (int)( System.currentTimeMillis() / 1000 );
            scoreLabels[i+10] = "";
        }

        saveScoreTable();
    }


    // ---
    //     UTIL
    // ---

    /*
     * Releases the score table.
     */
    private static void releaseScoreTable() {

        // After this, insertScore and serializeScoreTable see null arrays and reload the table
        // from storage.
        if ( scoreValues != null ) {

            for ( int i = 0; i < 20; i++ ) {

                scoreLabels[i] = null;
            }

            scoreValues = null;
            scoreLabels = null;
        }
    }




    private static String serializeScoreTable(int col) {

        if( scoreTableId != col || scoreValues == null ) {

            loadScoreTable( col );
        }

        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < 10; i++) {

            buf.append( '\u0014' );            // left-aligned row marker
            buf.append( scoreValues[i+10] );  // place
            buf.append( ' ' );             // space
            buf.append( scoreLabels[i] );   // player name
            buf.append( '\u0015' );            // column separator
            buf.append( scoreValues[i] );     // score
        }

        return buf.toString();
    }




    private static void layoutText( int font, String str, int maxWidth, int maxHeight, boolean cache ) {

        // Cache information
        if ( cache ) {
            cachedFont = font;
            cachedText = str;
            cachedWidth = maxWidth;
            cachedHeight = maxHeight;
        }

        char c;
        int lineStart = -1, st = Graphics.TOP | Graphics.HCENTER, lastSpace = -1;

        // Destroy prev content
        for ( int i = 0; i < 140; i++ ) {
            lineTexts[i] = null;
            splitTexts[i] = null;
        }

        // Old line strings were just released, so a collection is requested before new substrings
        // are made.
        System.gc();

        maxPanelWidth = maxWidth;
        // Calc how many lines fit in the given height
        linesPerPage = maxHeight / fontHeight( font );
        if ( linesPerPage < 1 ) {
            linesPerPage = 1;
        }
        lineCount = 0;

        String splitHead = null;
        int splitPos = -1;
        boolean hasText = false;
        highlightParagraph = -1;
        int paragraph = 0;
        int lastFlush = (int)System.currentTimeMillis();
        canRender = false;

        // Start layout
        for ( int i = 0; i < str.length(); i++ ) {

            // Long strings take a while, so keep the screen updated
            if ( ( !gameStarted || !playing && gameStarted ) && (int)(System.currentTimeMillis() - lastFlush) > 250 ) {
                // The condition equals !gameStarted || !playing, so flushing is skipped only while
                // a started game is being played.
                flush();
                lastFlush = (int)System.currentTimeMillis();
            }

            boolean retar = true;
            boolean brokenWord = false;
            int end = i;
            int branch = -1;

            // Check the char at the current position
            if ( ( c = str.charAt( i ) ) == '\n' ) {                 // Newline ends the line and starts a new paragraph
                paragraph++;
            } else if ( c == '\u0014' ) {
                branch = Graphics.TOP | Graphics.LEFT;
            } else if ( c == '\u0016' ) {
                branch = Graphics.TOP | Graphics.HCENTER;
            } else if ( c == '\u0015' ) {
                if ( st == (Graphics.TOP | Graphics.LEFT) && splitPos < 0 ) {
                    splitHead = str.substring( lineStart + 1, i );
                    splitPos = i;
                    retar = false;
                    c = ' ';
                } else {
                    branch = Graphics.TOP | Graphics.RIGHT;
                }
            } else {

                hasText = true;
                retar = false;
            }

            // A formatting char before any text only changes the style
            if ( !hasText && branch != -1 ) {
                st = branch;
                retar = false;
                branch = -1;
                lineStart++;
            } else if ( !retar && textWidth( font, str.substring( lineStart + 1, i + 1 ) ) >= maxPanelWidth ) {
                retar = true;

                if ( splitPos >= 0 ) {				// Split line content is too wide
                    end = splitPos;
                    splitPos = -1;
                    branch = Graphics.TOP | Graphics.RIGHT;
                } else if ( lastSpace != -1 ) {	// Break at the last space
                    end = lastSpace;
                } else {                                // Long word, break in the middle of it
                    // Breaks one character early; the substring then excludes characters i - 1 and
                    // i.
                    end = i - 1;
                    brokenWord = true;
                }
            }

            // Keep track of last space
            if ( c == ' ' ) {

                lastSpace = i;
            }

            // Flush line if the paragraph is finished
            if ( !retar && i == str.length() - 1 ) {
                retar = true;
                end = str.length();
            }

            // Add the text
            if ( retar ) {
                if ( splitPos >= 0 ) {
                    lineTexts[ lineCount ] = splitHead;
                    splitTexts[ lineCount ] = str.substring( splitPos + 1, end );
                    // drawTextRows recognises this marker and draws the head left-aligned and
                    // splitTexts right-aligned on one row.
                    lineStyles[ lineCount ] = 0xFFFF0001;
                    splitPos = -1;
                } else {
                    lineTexts[ lineCount ] = str.substring( lineStart + 1, end );
                    lineStyles[ lineCount ] = st;
                }
                // The next line starts after end, which skips the space or control character that
                // caused the break. For a broken word, lineStart moves back one so the character
                // at end begins the next line.
                lineStart = end;
                i = end;
                if ( brokenWord ) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                // A style picked up from a mark applies from the next line on.
                if ( branch != -1 ) {
                    st = branch;
                }

                lineParagraphs[lineCount]=(byte)paragraph;

                int width;
                // Tracks the widest line for layoutTextBox's horizontal alignment; only
                // layoutTextBox resets it to zero.
                if ( ( width = textWidth( font, lineTexts[lineCount-1] ) ) > maxLineWidth ) {
                    maxLineWidth = width;
                }
            }
        }

        // Calc the number of pages needed for all lines
        pageCount = 0;
        // Rounds up: 25 lines at 12 per page give 3 pages, and 0 lines give 0.
        while ( pageCount * linesPerPage < lineCount ) {
            pageCount++;
        }

        // Negative when everything fits on one page; the scroll methods clamp it.
        maxScroll = lineCount - linesPerPage;
        canRender = true;
        loadingPaint = false;
        // Request GC to try and save some more memory
        System.gc();
    }

    /*
     * Draws several lines of text with split text support.
     */
    private static void drawTextRows( int style, int x, int y, int start ) {

        // Lines are not drawn until layout has finished.
        if ( !canRender ) {

            return;
        }


        // Draw all shown lines
        int j = start;
        int fgColour = graphics.getColor();
        // Draws up to one page of lines from start; indices outside the 140-line arrays are
        // skipped.
        while( j < start + linesPerPage && j < lineCount ) {

            if ( j < 0 || j >= 140 ) {
                j++;
                continue;
            }

            int st = lineStyles[j];
            int tx = x;
            boolean split = false;

            // Correct the style if the supplied string is only the first half of a split
            if ( st == 0xFFFF0001 ) {
                split = true;
                st = Graphics.TOP | Graphics.LEFT;
            }

            // x is the left edge of the panel: centred lines anchor at its middle and
            // right-anchored lines at its right edge.
            if ( ( st & Graphics.HCENTER ) != 0 ) {
                tx = x + ( maxPanelWidth >> 1 );
            }

            if ( ( st & Graphics.RIGHT ) != 0 ) {
                tx = x + maxPanelWidth;
            }

            // Lines whose paragraph matches highlightParagraph use highlightColor; the others keep
            // the colour in effect on entry, which is restored at the end.
            if ( lineParagraphs[j] == highlightParagraph ) {
                graphics.setColor( highlightColor );
            } else {

                graphics.setColor( fgColour );
            }

            drawText( style, lineTexts[j], tx, y, st );

            if ( split ) {
                // tx is still x here because split lines use left anchoring, so the tail's right
                // edge lands on the panel's right edge.
                drawText( style, splitTexts[j], tx + maxPanelWidth, y, Graphics.TOP | Graphics.RIGHT );
            }

            y += fontHeight( style );
            j++;
        }

        graphics.setColor( fgColour );
    }

    /**
     * Lays text out inside w by h minus a margin of minw and minh on each side, then sets the box
     * and text origins. Align bits: 1 and 2 are horizontal, 4 and 8 are vertical; both bits of a
     * pair centre. Vertical alignment applies only when the text fits on one page. Example: w =
     * 400 with minw = 10 gives a layout width of 380.
     */
    private static void layoutTextBox( int font, String text, int x, int y, int w, int h, int minw, int minh, int align, boolean cache ) {
        // Check available width and height
        maxLineWidth = 0;
        layoutText( font, text, w - ( minw << 1 ), h - ( minh << 1 ), cache );

        int height;

        boxX = x + minw;
        boxY = y + minh;
        boxWidth = w - ( minw << 1 );
        boxHeight = h - ( minh << 1 );

        txtX = boxX;
        txtY = boxY;
        // Text shorter than the box is centred vertically by default; height is always assigned
        // here because the assignment sits in the condition.
        if ( ( height = lineCount * fontHeight( font ) ) < boxHeight ) {

            txtY += ( boxHeight >> 1 ) - ( height >> 1 );
        }

        // Align according to the supplied mask
        if ( align != 0 ) {

            // Vertical
            if ( pageCount == 1 ) {

                int diff = h - ( minh << 1 ) - height;
                if ( ( align & 4 ) != 0 && ( align & 8 ) != 0 ) { // Both => center

                    boxY += diff >> 1;
                    boxHeight -= diff;
                } else if ( ( align & 4 ) != 0 ) {

                    // Bit 4 alone moves the text and the box to the bottom, and shrinks the box to
                    // the text height.
                    txtY = boxY + boxHeight - height;
                    boxY = txtY;
                    boxHeight = height;
                } else if ( ( align & 8 ) != 0 ) {

                    txtY = boxY;
                    boxHeight = height;
                }
            }

            // Horizontal
            int diff = w - ( minw << 1 ) - maxLineWidth;
            // Shrinks the box to the widest line. Both bits centre it; bit 1 alone moves it right
            // by half the gap and takes off half; bit 2 alone keeps the left edge and takes off
            // half.
            if ( ( align & 1 ) != 0 && ( align & 2 ) != 0 ) { // Both => center

                boxX += diff >> 1;
                boxWidth -= diff;
            } else if ( ( align & 1 ) != 0 ) {

                boxX += diff >> 1;
                boxWidth -= diff >> 1;
            } else if ( ( align & 2 ) != 0 ) {

                boxWidth -= diff >> 1;
            }
        }

        // Adds the margins back so the box includes its padding around the text.
        boxX -= minw;
        boxY -= minh;
        boxWidth += minw << 1;
        boxHeight += minh << 1;

        // Set start of the first visible block
        boxFont = font;
        scrollRow = 0;
    }

    /*
     * Scrolls vertical in a multi row block.
     */
    private static boolean moveCursorRow( int dir ) {

        // Direction 2 moves down one row and direction 4 moves up one. At either limit the row is
        // clamped and false is returned; with maxScroll -3 the row stays 0.
        if ( dir == 2 ) {

            if ( ++scrollRow > maxScroll ) {

                scrollRow = ( maxScroll < 0 ) ? 0 : maxScroll;
                return false;
            }
        }

        if ( dir == 4 ) {

            if ( --scrollRow < 0 ) {

                scrollRow = 0;
                return false;
            }
        }

        return true;
    }

    /*
     * Scrolls one block vertical.
     */
    private static boolean moveCursorPage( int dir ) {

        // Direction 1 moves one page forward and direction 3 moves one page back; a move out of
        // range is undone and false is returned. Example: 25 lines at 12 per page give maxScroll
        // 13, so 12 becomes 24 (allowed, since 24 ≤ 24), but 24 would become 36, which is refused.
        if ( dir == 1 ) {
            scrollRow += linesPerPage;

            if ( scrollRow > maxScroll + linesPerPage - 1 ) {
                scrollRow -= linesPerPage;
                return false;
            }
        }

        if ( dir == 3 ) {

            scrollRow -= linesPerPage;

            if ( scrollRow < 0 ) {

                scrollRow += linesPerPage;
                return false;
            }
        }

        return true;
    }


    private static String promptForText( String title, String text, int labelIndex, int maxSize ) {

        textInputActive = true;
        // Constraint 0 is TextField.ANY; maxSize limits the number of characters that can be
        // entered.
        TextBox tb = new TextBox( title, text, maxSize, 0 );
        exitCommand = new Command( labels[labelIndex], Command.OK, 0 );
        tb.addCommand( exitCommand );
        tb.setCommandListener( instance );

        // Swaps the text box onto the display, then waits on exitCommand's monitor until the
        // command listener calls notify on it.
        MainMidlet.display.setCurrent( tb );
        try {
            // Block until the command listener notifies the command
            synchronized ( exitCommand ) {exitCommand.wait();}
        } catch( InterruptedException e ) {
            textInputActive = false;
            return "";
        }
        // Puts this canvas back on the display and clears the pending command and input state
        // before returning the typed text.
        MainMidlet.display.setCurrent( instance );
        exitCommand = null;
        textInputActive = false;
        resetInput();
        return tb.getString();
    }


    private static int absoluteValue( int x ) {

        return ( x < 0 ) ?  -x : x ;
    }

    private static int nextRandomPositive() {
        // The Random is created on first use and then reused.
        if (random==null)random = new Random();
        //nextInt may return a negative value, so flip it to positive; the mask maps the
        //minimum value, which has no positive counterpart, to 0
        return absoluteValue(random.nextInt()) & 0x7FFFFFFF;
    }

    /**
     * Fills a rectangle with a vertical gradient drawn in the given number of steps.
     */
    private static void fillGradientRect( int x, int y, int w, int h, int start, int end, int steps ) {

        // Returns early when the rectangle is fully off the 800x480 screen or has a negative size.
        // steps must be above zero, since it is a divisor.
        if ( x >= 800 || x + w < 0 || y >= 480 || y + h < 0 || w < 0 || h < 0 ) {

            return;
        }

        int redStep;
        // Stripe height in 8-bit fixed point. Example: h = 100 with 8 steps gives 3200 (12.5 px).
        // Each stripe is drawn 13 px tall, so rounding leaves no gaps.
        int baseStep = ( h << 8 ) / ( steps );

        int t1 = ( baseStep >> 8) + 1;

        int red = ( start >> 16 ) & 0xff;
        int green = ( start >> 8 ) & 0xff;
        int blue = start & 0xff;

        // Per-stripe colour changes, also in 8-bit fixed point, so small differences spread over
        // many steps are not lost.
        redStep = ( ( ( end >> 16 ) & 0xff ) - red << 8 ) / steps;
        int greenStep = ( ( ( end >> 8 ) & 0xff ) - green << 8 ) / steps;
        int blueStep = ( ( end & 0xff ) - blue << 8 ) / steps;

        int redAcc = red << 8;
        int greenAcc = green << 8;
        int blueAcc = blue << 8;

        int scanEnd = ( y + h ) << 8 ;
        for ( int i = y << 8; i < scanEnd; i += baseStep ) {

            // Stops once a stripe would start below the screen; no horizontal clipping is done
            // here.
            if ( i >> 8 >= 480 ) {
                return;
            }

            // Takes the integer part of each channel: redAcc is red * 256, so shifting left by 8
            // puts red in bits 16..23; greenAcc is already in bits 8..15, and blue is shifted back
            // down.
            int colour = ( redAcc << 8 ) & 0xff0000 | ( greenAcc ) & 0x00ff00 | ( blueAcc >> 8 ) & 0x0000ff;
            graphics.setColor( colour );
            graphics.fillRect( x, i >> 8, w, t1 );

            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
        }
    }




    /**
     * Sums the width of a string drawn with number images. Digit d uses image 36 + d, '.' counts 8
     * px, and every other character adds nothing. So "12.5" measures image 37 + image 38 + 8 +
     * image 41.
     */
    private static int measureText( String txt ) {

        int width = 0;
        boolean isSpace;
        char cVal;
        for ( int i = 0; i < txt.length(); i++ ) {

            cVal = txt.charAt( i );


            isSpace = false;

            if ( cVal == ' ' ) {

                isSpace = true;
            }

            if ( cVal >= '0' && cVal <= '9' ) {
                width += imageWidth( 36 + ( cVal - '0' ) );
            } else if ( cVal == '.' ) {

                width += 8;
            } else if ( isSpace ) {

                width += 0;
            }


            // Padding
            if ( !isSpace && i < txt.length() - 1 ) {

                width += 0;
            }
        }

        return width;
    }


}
