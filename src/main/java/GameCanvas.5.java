import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static short[][] mAniArrays;
    private static boolean bInitResource = false;
    private static short[][] gameInfo = new short[323][];
    private static int sys_returnMainMenu = 0;
    private static int sys_cursorID = 0;
    private static int sys_stage = 1;
    /**
     * The MIDP constants select a proportional face, plain style and large size.
     */
    private static Font sys_font = Font.getFont(64, 0, 16);
    private static Graphics g = null;
    private static int up_targetX;
    private static int sys_SCREEN_H;
    private static boolean script_downpressed;
    private static int sys_countPressedTime;
    private static int[] sys_nownearKeys = new int[4];
    private static boolean sys_downPressed;
    private static boolean current_ispressed;
    private static String[] SCREEN_TXTS = new String[148];
    private static int[] sys_nearKeys = new int[20];
    private static Graphics offGra;
    private static ByteArrayOutputStream baos;
    private static DataOutputStream dos;
    private static ByteArrayInputStream bais;
    private static DataInputStream dis;
    private static boolean hasCustomBox;
    private static boolean sys_fpsset;
    private static int[] stateStack = new int[5];
    private static int stateStackTop;
    private static int curScoreRankTab;
    /**
     * Five blocks of five ints, one slot per row: score, shown place, a field written as 0, save
     * time in seconds, and tie flag. Rows are kept in descending score order.
     */
    private static int[] curScoreRank;
    /**
     * Two blocks of five: the player name, then a string written as "".
     */
    private static String[] curScoreRankName;
    private static int curScoreRankIndex;
    private static int curScoreFocus;
    private static String showingString;
    // per word: start, length, x, y, width, height
    private static short[] showingIndex = new short[1260];
    // y position where each line starts
    private static short[] ystartindex = new short[210];
    // per picture: id, x, y, height
    private static short[] smallPics = new short[16];
    // per marked span: line, y, height
    private static short[] yIndexs = new short[210];
    /**
     * Counts shorts, six per word entry.
     */
    private static int showingIndexCount;
    /**
     * Counts shorts, four per picture.
     */
    private static int smallPicsCount;
    private static int lastPageStartLine;
    /**
     * Counts shorts, three per span.
     */
    private static int yIndexsCount;
    private static int lineStartIndexsCount;
    /**
     * The page height of the text box, in pixels.
     */
    private static int txtScrollY;
    private static int textHeight;
    private static int savedStyle;
    private static int totalLineCount;
    private static int pageCount;
    private static int showingByMode;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCenterAlign;
    private static int savedShowingX;
    private static int savedShowingY;
    private static int savedShowingW;
    private static int savedShowingH;
    private static int savedTextStartX;
    private static int savedTextStartY;
    private static int showingX;
    private static int showingY;
    private static int showingW;
    private static int showingH;
    private static int textStartX;
    private static int textStartY;
    private static int textMaxWidth;
    private static int showingFont;
    /**
     * The first line shown.
     */
    private static int txtPageIndex;
    private static boolean bash_keysoundon;
    private static int doorItemID;
    private static int mExplainID;
    private static boolean useOldFont;
    
    /**
     * Returns the row a score would take, or -1 when it does not beat row 4; a score equal to an
     * entry goes below it. Example: 30000 against 50000,30000,20000,… gives row 2.
     */
    private static int getScoreRank(final int tab, final int score) {
        if (GameCanvas.curScoreRankTab != tab || GameCanvas.curScoreRank == null) {
            jbInitScoreRank(tab);
        }
        for (int i = 0; i < 5; ++i) {
            if (score > GameCanvas.curScoreRank[i]) {
                return i;
            }
        }
        return -1;
    }
    
    private static int addScoreRank(final int tab, final String name, final int score, final int screen, final int quest, final String complete) {
        if (GameCanvas.curScoreRankTab != tab || GameCanvas.curScoreRank == null) {
            jbInitScoreRank(tab);
        }
        int rank = -1;
        for (int i = 0; i < 5; ++i) {
            if (score > GameCanvas.curScoreRank[i]) {
                // Rows 3 down to i move down by one with all their blocks together, and row 4 is
                // dropped.
                for (int j = 3; j >= i; --j) {
                    for (int m = 0; m < 5; ++m) {
                        GameCanvas.curScoreRank[j + 1 + m * 5] = GameCanvas.curScoreRank[j + m * 5];
                    }
                    for (int m = 0; m < 2; ++m) {
                        GameCanvas.curScoreRankName[j + 1 + m * 5] = GameCanvas.curScoreRankName[j + m * 5];
                    }
                }
                GameCanvas.curScoreRank[i] = score;
                // This place is provisional; the loop below recomputes the places of all rows.
                GameCanvas.curScoreRank[i + 5] = i;
                GameCanvas.curScoreRank[i + 10] = 0;
                GameCanvas.curScoreRank[i + 15] = (int)(System.currentTimeMillis() / 1000L);
                GameCanvas.curScoreRank[i + 20] = 0;
                GameCanvas.curScoreRankName[i] = name;
                GameCanvas.curScoreRankName[i + 5] = "";
                rank = i;
                break;
            }
        }
        if (rank < 0) {
            return -1;
        }
        int lastRank = 1;
        int lastScore = -1;
        for (int i = 0; i < 5; ++i) {
            // A row whose tie flag (block 20) is nonzero and whose score equals the row above
            // takes that row's place. A flag of 0, which this method and the reset write, gives
            // each row its position. Example: two rows of 900 with flags set get places 1 and 1.
            if (GameCanvas.curScoreRank[i] != lastScore || GameCanvas.curScoreRank[i + 20] == 0) {
                lastRank = (GameCanvas.curScoreRank[i + 5] = i + 1);
                lastScore = GameCanvas.curScoreRank[i];
            }
            else {
                GameCanvas.curScoreRank[i + 5] = lastRank;
            }
        }
        // The table is written back on every insert; a score that does not place leaves the record
        // untouched.
        jbSaveScoreRank();
        return rank;
    }
    
    private static boolean jbInitScoreRank(final int tab) {
        if (GameCanvas.curScoreRank == null) {
            GameCanvas.curScoreRank = new int[5 * 5];
            GameCanvas.curScoreRankName = new String[2 * 5];
        }
        GameCanvas.curScoreRankTab = tab;
        // Each tab has its own record, named "420" plus the tab number, e.g. "4201" for tab 1.
        final byte[] data = loadRecord("420" + GameCanvas.curScoreRankTab);
        if (data != null) {
            try {
                GameCanvas.bais = new ByteArrayInputStream(data);
                GameCanvas.dis = new DataInputStream(GameCanvas.bais);
                // The field order must match jbSaveScoreRank: 25 ints, then 10 UTF strings. A
                // record written in another layout does not read back correctly.
                for (int i = 0; i < GameCanvas.curScoreRank.length; ++i) {
                    GameCanvas.curScoreRank[i] = GameCanvas.dis.readInt();
                }
                for (int i = 0; i < GameCanvas.curScoreRankName.length; ++i) {
                    GameCanvas.curScoreRankName[i] = GameCanvas.dis.readUTF();
                }
                GameCanvas.bais = null;
                GameCanvas.dis = null;
                return true;
            }
            catch (Exception ex) {
                return true;
            }
        }
        // With no record yet, defaults are built and saved, and false tells the caller the table
        // is new.
        jbResetScoreRank(tab);
        return false;
    }
    
    private static boolean jbSaveScoreRank() {
        // A negative tab means no table is selected, so nothing is written.
        if (GameCanvas.curScoreRankTab < 0) {
            return false;
        }
        boolean bSuccess = false;
        try {
            GameCanvas.baos = new ByteArrayOutputStream();
            GameCanvas.dos = new DataOutputStream(GameCanvas.baos);
            for (int i = 0; i < GameCanvas.curScoreRank.length; ++i) {
                GameCanvas.dos.writeInt(GameCanvas.curScoreRank[i]);
            }
            for (int i = 0; i < GameCanvas.curScoreRankName.length; ++i) {
                GameCanvas.dos.writeUTF(GameCanvas.curScoreRankName[i]);
            }
            final byte[] data = GameCanvas.baos.toByteArray();
            GameCanvas.baos = null;
            GameCanvas.dos = null;
            // Returns saveRecord's result. Any exception while encoding, such as writeUTF on a
            // null name, yields false.
            bSuccess = saveRecord("420" + GameCanvas.curScoreRankTab, data);
        }
        catch (Exception ex) {}
        return bSuccess;
    }
    
    private static void jbResetSystemData() {
        // Each reset selects and saves its own tab, so the previously selected index is put back
        // afterwards.
        final int savedTabIndex = GameCanvas.curScoreRankTab;
        for (int i = 0; i < 2; ++i) {
            jbResetScoreRank(i);
        }
        GameCanvas.curScoreRankTab = savedTabIndex;
    }
    
    private static void jbResetScoreRank(final int tab) {
        if (GameCanvas.curScoreRank == null) {
            GameCanvas.curScoreRank = new int[25];
            GameCanvas.curScoreRankName = new String[2 * 5];
        }
        GameCanvas.curScoreRankTab = tab;
        for (int i = 0; i < 5; ++i) {
            GameCanvas.curScoreRank[i + 5] = i + 1;
            final int[] ranks = GameCanvas.curScoreRank;
            final int slot = i;
            final int place = i;
            final int tabIndex = tab;
            int defaultScore = 0;
            // Tab 0 defaults run from 50000 down to 5000 and tab 1 defaults from 600000 down to
            // 100000. The labelled break keeps tab 0 out of the tab 1 switch, and any other tab
            // gets 0 for every row.
            pickScore: {
                if (tab == 0) {
                    switch (place) {
                        case 0: {
                            defaultScore = 50000;
                            break pickScore;
                        }
                        case 1: {
                            defaultScore = 30000;
                            break pickScore;
                        }
                        case 2: {
                            defaultScore = 20000;
                            break pickScore;
                        }
                        case 3: {
                            defaultScore = 10000;
                            break pickScore;
                        }
                        case 4: {
                            defaultScore = 5000;
                            break pickScore;
                        }
                    }
                }
                if (tabIndex == 1) {
                    switch (place) {
                        case 0: {
                            defaultScore = 600000;
                            break;
                        }
                        case 1: {
                            defaultScore = 500000;
                            break;
                        }
                        case 2: {
                            defaultScore = 325000;
                            break;
                        }
                        case 3: {
                            defaultScore = 200000;
                            break;
                        }
                        case 4: {
                            defaultScore = 100000;
                            break;
                        }
                    }
                }
            }
            ranks[slot] = defaultScore;
            GameCanvas.curScoreRank[i + 10] = 0;
            // The default names come from SCREEN_TXTS[44..48], one per row.
            GameCanvas.curScoreRankName[i] = SCREEN_TXTS[44 + i];
            GameCanvas.curScoreRank[i + 20] = 0;
            GameCanvas.curScoreRank[i + 15] = (int)(System.currentTimeMillis() / 1000L);
            GameCanvas.curScoreRankName[i + 5] = "";
        }
        jbSaveScoreRank();
    }
    
    private static String getScoreRankInfo(final int tab) {
        if (GameCanvas.curScoreRankTab != tab) {
            jbInitScoreRank(tab);
        }
        final StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < 5; ++i) {
            stringBuffer.append('\u0014');
            stringBuffer.append(GameCanvas.curScoreRank[i + 5]);
            stringBuffer.append(' ');
            stringBuffer.append(GameCanvas.curScoreRankName[i]);
            stringBuffer.append('\u0015');
            stringBuffer.append(GameCanvas.curScoreRank[i]);
        }
        return stringBuffer.toString();
    }
    
    private static void setCurScoreFocus(final int nFocus, final boolean bDisplay) {
        // The index always follows nFocus; the displayed focus changes only when bDisplay is true.
        if (bDisplay) {
            GameCanvas.curScoreFocus = nFocus;
        }
        GameCanvas.curScoreRankIndex = nFocus;
    }
    
    // Lays the text out into words, pictures and lines for a box of the given width and page height.
    private static void showingText(final int style, final int font, final String strings, final int width, final int height, final boolean setparas, final boolean centeralign) {
        // The arrays are fixed and unchecked, so the text must stay within 210 word entries, 210
        // line starts, 70 marked spans and 4 pictures. Positions and sizes are stored as shorts.
        GameCanvas.txtPageIndex = 0;
        GameCanvas.lineStartIndexsCount = 0;
        int lastYieldTime = (int)System.currentTimeMillis();
        GameCanvas.bash_keysoundon = false;
        if (setparas) {
            GameCanvas.savedStyle = style;
            GameCanvas.savedFont = font;
            GameCanvas.savedWidth = width;
            GameCanvas.savedHeight = height;
            GameCanvas.savedText = strings;
            GameCanvas.savedCenterAlign = centeralign;
        }
        GameCanvas.showingString = null;
        GameCanvas.showingString = strings;
        GameCanvas.txtScrollY = height;
        GameCanvas.showingIndexCount = 0;
        GameCanvas.lastPageStartLine = 0;
        GameCanvas.textMaxWidth = 0;
        int indexCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        final int lineHeight = getFontHeight(font);
        final int spaceWidth = textWidth(font, " ");
        int lineMaxHeight = 0;
        // Alignment codes are 0 left, 1 right and 2 centre; centeralign only sets the starting
        // alignment.
        int align = centeralign ? 2 : 0;
        GameCanvas.ystartindex[0] = 0;
        int lineCount = 1;
        int curX = 0;
        int rightBound = width;
        int picCount = 0;
        int leftMargin = 0;
        int rightMargin = rightBound;
        int floatBottom = -1;
        int vAlignPicStart = 0;
        int hAlignPicStart = 0;
        int wordWidth = 0;
        int vAlignWordStart = 0;
        boolean alignChanged = false;
        int hAlignWordStart = 0;
        int segmentStartX = 0;
        int segmentEndX = 0;
        int nextAlign = align;
        final int strlen = strings.length();
        GameCanvas.yIndexsCount = 0;
        boolean markOpen = false;
        short markLine = 0;
        short markY = 0;
        while (pos < strlen) {
            // long texts give the rest of the game a frame now and then
            if ((!GameCanvas.hasCustomBox || !GameCanvas.sys_fpsset && GameCanvas.hasCustomBox) && (int)(System.currentTimeMillis() - lastYieldTime) > 250) {
                // The yield runs unless a custom box is up with sys_fpsset set. current_ispressed
                // stays true from the first yield until layout ends.
                GameCanvas.current_ispressed = true;
                waitForFrame();
                lastYieldTime = (int)System.currentTimeMillis();
            }
            final char charr = strings.charAt(pos);
            ++pos;
            boolean checkIfBreak = false;
            switch (charr) {
                case '\n': {
                    // A newline ends any float: lineY is pushed so the next line starts at the
                    // float's bottom. With floatBottom reset, the margins return to full width at
                    // this break.
                    if (lineY < floatBottom - lineMaxHeight) {
                        lineY = floatBottom - lineMaxHeight;
                    }
                    floatBottom = -1;
                    checkIfBreak = true;
                    break;
                }
                // alignment: left, right, centre
                case '\u0014':
                case '\u0015':
                case '\u0016': {
                    alignChanged = true;
                    nextAlign = charr - 20;
                    // A switch from right to left inside centred text, or away from centre, ends
                    // the line when the segment already holds items, so the two segments never
                    // share a line.
                    if (centeralign && align == 1 && nextAlign == 0 && curX > segmentStartX) {
                        checkIfBreak = true;
                    }
                    if (align == 2 && nextAlign != 2 && curX > segmentStartX) {
                        checkIfBreak = true;
                    }
                    break;
                }
                // opens or closes a marked span
                case '\u0018': {
                    if (markOpen) {
                        GameCanvas.yIndexs[GameCanvas.yIndexsCount++] = (short)markLine;
                        GameCanvas.yIndexs[GameCanvas.yIndexsCount++] = (short)markY;
                        // The span height runs from the top of the opening line to the bottom of
                        // the current line, plus 2. Example: opened at y 20 and closed on a line
                        // at y 40 with height 12 gives 34.
                        GameCanvas.yIndexs[GameCanvas.yIndexsCount++] = (short)(lineY - markY + lineMaxHeight + 2);
                        markOpen = false;
                        break;
                    }
                    markLine = (short)(lineCount - 1);
                    markY = (short)lineY;
                    markOpen = true;
                    break;
                }
                // inline picture (0x19) or floating picture (0x1c), id given as digits up to ':'
                case '\u0019':
                case '\u001c': {
                    final int labelIndex = pos - 1;
                    int charrIDd = 0;
                    // The id must be decimal digits ended by ':'. Without the ':' the scan runs
                    // past the end of the string and throws.
                    for (; strings.charAt(pos) != ':'; ++pos) {
                        charrIDd = charrIDd * 10 + (strings.charAt(pos) - '0');
                    }
                    ++pos;
                    if (charr != '\u0019' && charr != '\u001c') {
                        break;
                    }
                    // Width sits in the high 16 bits and height in the low 16. In state 6, 851976
                    // unpacks to 13×8 for id 1, and 983048 unpacks to 15×8 for any other id.
                    // Outside the listed cases only id 10 gets a size; any other picture is laid
                    // out as 0×0.
                    final int size = (GameCanvas.stateStack[GameCanvas.stateStackTop] == 6) ? ((charrIDd == 1) ? 851976 : 983048)
                            : ((GameCanvas.mExplainID != 28 && GameCanvas.mExplainID != 17 && GameCanvas.stateStack[GameCanvas.stateStackTop] != 7 && (!GameCanvas.useOldFont || GameCanvas.mExplainID != 3))
                            ? ((charrIDd == 10) ? (getSpriteWidth(50) << 16 | getSpriteHeight(50)) : 0)
                            : (getSpriteWidth(50) << 16 | getSpriteHeight(50)));
                    final int w = size >> 16 & 0xFFFF;
                    final int h = size & 0xFFFF;
                    if (charr == '\u0019') {
                        itemX = curX;
                        // An inline picture that overflows moves to the next line by re-reading
                        // its marker. A picture wider than the whole box stays where it is, since
                        // moving it would loop forever.
                        if ((curX += w) > rightBound && width >= w) {
                            pos = labelIndex;
                            checkIfBreak = true;
                            break;
                        }
                        GameCanvas.smallPics[picCount++] = (short)charrIDd;
                        GameCanvas.smallPics[picCount++] = (short)itemX;
                        GameCanvas.smallPics[picCount++] = (short)lineY;
                        GameCanvas.smallPics[picCount++] = (short)h;
                        if (lineMaxHeight < h) {
                            lineMaxHeight = h;
                        }
                        segmentEndX = curX;
                        if (pos == strlen) {
                            checkIfBreak = true;
                        }
                        break;
                    }
                    // A float is placed only at the start of a line; otherwise the line is ended
                    // and the marker is re-read.
                    if (curX == 0) {
                        switch (align) {
                            case 0: {
                                itemX = 0;
                                leftMargin = w;
                                curX = w;
                                break;
                            }
                            case 1: {
                                final int floatX = width - w;
                                itemX = floatX;
                                rightMargin = floatX;
                                rightBound = floatX;
                                break;
                            }
                            case 2: {
                                itemX = (width - w) / 2;
                                lineMaxHeight = h;
                                checkIfBreak = true;
                                // A centred float takes lines of its own, adding one line start
                                // for each lineHeight step the picture covers. Example: h 20 and
                                // lineHeight 8 add starts at +8 and +16.
                                for (int lineOffset = lineHeight; lineOffset < h; lineOffset += lineHeight) {
                                    GameCanvas.ystartindex[lineCount] = (short)(lineY + lineOffset);
                                    ++lineCount;
                                }
                                break;
                            }
                        }
                        segmentStartX = curX;
                        // The margins stay in force until a line break leaves lineY below this
                        // point, 2 pixels under the picture.
                        floatBottom = lineY + h + 2;
                        GameCanvas.smallPics[picCount++] = (short)charrIDd;
                        GameCanvas.smallPics[picCount++] = (short)itemX;
                        GameCanvas.smallPics[picCount++] = (short)lineY;
                        GameCanvas.smallPics[picCount++] = (short)h;
                        // Both start indices move past the float, so neither segment alignment nor
                        // vertical centring ever shifts it.
                        vAlignPicStart = picCount;
                        hAlignPicStart = picCount;
                        break;
                    }
                    checkIfBreak = true;
                    pos = labelIndex;
                    break;
                }
                case ' ': {
                    // A run of spaces counts as one space width, and none is added at the start of
                    // a segment.
                    if (curX > segmentStartX) {
                        curX += spaceWidth;
                    }
                    while (pos < strlen && strings.charAt(pos) == ' ') {
                        ++pos;
                    }
                    break;
                }
                default: {
                    --pos;
                    final int nowIndex = pos;
                    int lastFitIndex = -1;
                    final int lastrightbound = rightBound - curX;
                    boolean overrun = false;
                    final int lineRoom = rightMargin - leftMargin;
                    for (; pos <= strlen; ++pos) {
                        int newpstyle;
                        // The delimiters are space, newline, tab, control codes 19 to 28 and the
                        // end of the text. The scan carries on across spaces, so several words
                        // that fit are stored as one entry; it stops at the first delimiter that
                        // is not a space.
                        if ((newpstyle = (pos == strlen) ? -1 : (int)strings.charAt(pos)) == 32 || newpstyle == 10 || newpstyle == 9 || (newpstyle >= 19 && newpstyle <= 28) || newpstyle == -1) {
                            int strWidth;
                            if ((strWidth = textWidth(font, strings.substring(nowIndex, pos))) > lastrightbound) {
                                // Back off to the last space where the run still fitted.
                                if (lastFitIndex >= 0) {
                                    pos = lastFitIndex;
                                    // overrun ends the line after this run when the part that did
                                    // not fit is narrower than a full line.
                                    if (newpstyle == 32 && strWidth - wordWidth < lineRoom) {
                                        overrun = true;
                                    }
                                    break;
                                }
                                // Even the first word does not fit in the room left but would fit
                                // on a full line, so the line ends and the word is re-read there.
                                if (lastrightbound < lineRoom && strWidth < lineRoom) {
                                    pos = nowIndex;
                                    checkIfBreak = true;
                                    break;
                                }
                                // the word does not fit on any line: cut it
                                pos = nowIndex + 1;
                                int cutWidth;
                                wordWidth = cutWidth = textWidth(font, strings.substring(nowIndex, pos));
                                for (; cutWidth < lastrightbound; cutWidth = textWidth(font, strings.substring(nowIndex, pos))) {
                                    ++pos;
                                    wordWidth = cutWidth;
                                }
                                // If not even one character fits, the line is ended when a new
                                // line has more room. At full line width one character is taken
                                // anyway, so layout always advances.
                                if (nowIndex == --pos) {
                                    if (cutWidth < lineRoom) {
                                        checkIfBreak = true;
                                        break;
                                    }
                                    ++pos;
                                    wordWidth = textWidth(font, strings.substring(nowIndex, pos));
                                }
                                break;
                            }
                            lastFitIndex = pos;
                            wordWidth = strWidth;
                            if (newpstyle != 32) {
                                // Trailing spaces before a non-space delimiter are dropped from
                                // the entry and its width.
                                while (strings.charAt(pos - 1) == ' ') {
                                    --pos;
                                }
                                int trimmedWidth = 0;
                                if (pos > nowIndex) {
                                    trimmedWidth = textWidth(font, strings.substring(nowIndex, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!checkIfBreak) {
                        itemX = curX;
                        segmentEndX = curX += wordWidth;
                        GameCanvas.showingIndex[indexCount++] = (short)nowIndex;
                        GameCanvas.showingIndex[indexCount++] = (short)(pos - nowIndex);
                        GameCanvas.showingIndex[indexCount++] = (short)itemX;
                        GameCanvas.showingIndex[indexCount++] = (short)lineY;
                        GameCanvas.showingIndex[indexCount++] = (short)wordWidth;
                        GameCanvas.showingIndex[indexCount++] = (short)lineHeight;
                        if (overrun) {
                            checkIfBreak = true;
                        }
                        if (lineMaxHeight < lineHeight) {
                            lineMaxHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            // The end of the text always closes the last line.
            if (pos == strlen) {
                checkIfBreak = true;
            }
            // close the current segment and shift it for right or centre alignment
            if (alignChanged || checkIfBreak) {
                if (GameCanvas.textMaxWidth < curX) {
                    GameCanvas.textMaxWidth = curX;
                }
                if (align != 0) {
                    // Right alignment moves the segment by the free space up to rightBound; centre
                    // moves it by half of that, rounded up. Example: rightBound 100 and a segment
                    // ending at 61 give a shift of 39 for right, 20 for centre.
                    int shift = rightBound - segmentEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignWordStart < indexCount) {
                        if (GameCanvas.showingIndex[hAlignWordStart] >= 0) {
                            GameCanvas.showingIndex[hAlignWordStart + 2] += shift;
                            hAlignWordStart += 6;
                            continue;
                        }
                        ++hAlignWordStart;
                    }
                    for (; hAlignPicStart < picCount; hAlignPicStart += 4) {
                        GameCanvas.smallPics[hAlignPicStart + 1] += shift;
                    }
                    if (align == 1) {
                        // After a right-aligned segment, rightBound becomes that segment's new
                        // left edge, so the next segment is laid out to its left.
                        GameCanvas.textMaxWidth = rightBound;
                        curX = segmentStartX;
                        rightBound = segmentStartX + shift;
                    }
                    else if (nextAlign == 1) {
                        curX = segmentEndX;
                    }
                    else {
                        curX = segmentStartX;
                        rightBound -= segmentEndX;
                    }
                }
                else {
                    // Left segments need no shift; the start indices just move past them.
                    hAlignWordStart = indexCount;
                    hAlignPicStart = picCount;
                }
                segmentStartX = curX;
                alignChanged = false;
                align = nextAlign;
            }
            // finish the line: centre its items vertically and start the next one
            if (checkIfBreak) {
                while (vAlignWordStart < indexCount) {
                    if (GameCanvas.showingIndex[vAlignWordStart] >= 0) {
                        // Items are centred within the line's tallest item. Example: lineMaxHeight
                        // 16 and a picture of height 8 move the picture down 4.
                        GameCanvas.showingIndex[vAlignWordStart + 3] += (lineMaxHeight - GameCanvas.showingIndex[vAlignWordStart + 5]) / 2;
                        vAlignWordStart += 6;
                        continue;
                    }
                    ++vAlignWordStart;
                }
                for (; vAlignPicStart < picCount; vAlignPicStart += 4) {
                    GameCanvas.smallPics[vAlignPicStart + 2] += (lineMaxHeight - GameCanvas.smallPics[vAlignPicStart + 3]) / 2;
                }
                lineY += lineMaxHeight;
                // Each new line starts at least one text line high, so an empty line still
                // advances.
                lineMaxHeight = lineHeight;
                if (lineY > floatBottom) {
                    curX = 0;
                    rightBound = width;
                    leftMargin = 0;
                    rightMargin = width;
                }
                else {
                    curX = leftMargin;
                    rightBound = rightMargin;
                }
                segmentStartX = curX;
                segmentEndX = curX;
                // ystartindex[n] is where line n starts; the entry after the last line holds the
                // end of the text.
                GameCanvas.ystartindex[lineCount] = (short)lineY;
                ++lineCount;
            }
        }
        // The extra lines keep a float from hanging below textHeight.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            GameCanvas.ystartindex[lineCount] = (short)lineY;
            ++lineCount;
        }
        GameCanvas.textHeight = lineY;
        GameCanvas.showingIndexCount = indexCount;
        GameCanvas.smallPicsCount = picCount;
        GameCanvas.lineStartIndexsCount = lineCount;
        // find the first line of the last page
        while (lineCount > 1) {
            // Walks back while the lines from lineCount-1 to the end fit in height;
            // lastPageStartLine ends one past the first line of the last page. Example: line
            // starts 0,10,20,30, end 40 and height 25 give 3, so the last page starts at line 2.
            --lineCount;
            if (GameCanvas.ystartindex[GameCanvas.lineStartIndexsCount - 1] - GameCanvas.ystartindex[lineCount - 1] > height) {
                ++lineCount;
                break;
            }
        }
        GameCanvas.lastPageStartLine = lineCount;
        // Drawing is skipped while this is false, so a frame drawn from waitForFrame in the middle
        // of layout never reads half-built arrays.
        GameCanvas.bash_keysoundon = true;
        GameCanvas.current_ispressed = false;
    }
    
    private static void showingTextShowing(final int style, final int textX, final int textY, final int pageStartIndex) {
        // Nothing is drawn until a layout has finished.
        if (!GameCanvas.bash_keysoundon) {
            return;
        }
        final int textfillcolor = offGra.getColor();
        // pageStartIndex is a line number, and items are placed relative to that line's start.
        final int pageStartYVal = GameCanvas.ystartindex[pageStartIndex];
        for (int sb = 0; sb < GameCanvas.showingIndexCount; sb += 6) {
            int sbLeft;
            // A word is drawn only when it lies fully within the page. Entries run in line order,
            // so the first one below the page ends the loop.
            if ((sbLeft = GameCanvas.showingIndex[sb + 3] - pageStartYVal) >= 0 && sbLeft <= GameCanvas.txtScrollY - GameCanvas.showingIndex[sb + 5]) {
                final int txtRY = sbLeft + textY;
                final int txtRX = textX + GameCanvas.showingIndex[sb + 2];
                final short sRI = GameCanvas.showingIndex[sb];
                drawText(style, GameCanvas.showingString.substring((int)sRI, sRI + GameCanvas.showingIndex[sb + 1]), txtRX, txtRY, 20);
            }
            else if (sbLeft >= 0) {
                break;
            }
        }
        for (int sb = 0; sb < GameCanvas.smallPicsCount; sb += 4) {
            int sbLeft;
            // A picture is drawn while any part of it overlaps the page, so a picture starting
            // above the page still shows its lower part.
            if ((sbLeft = GameCanvas.smallPics[sb + 2] - pageStartYVal) >= -GameCanvas.smallPics[sb + 3] && sbLeft < GameCanvas.txtScrollY) {
                final int picRX = textX + GameCanvas.smallPics[sb + 1];
                final short picId = GameCanvas.smallPics[sb];
                final int picRY = sbLeft + textY;
                final int drawX = picRX;
                final short id = picId;
                // Each picture is clipped to the text box, and the clip is set back to 0,0,128,128
                // afterwards.
                setClipRect(GameCanvas.showingX, GameCanvas.showingY, GameCanvas.showingW, GameCanvas.showingH);
                if (id == 10) {
                    drawItemIcon(33 + GameCanvas.doorItemID - 1, drawX, picRY);
                }
                if (GameCanvas.stateStack[GameCanvas.stateStackTop] == 6) {
                    // In state 6 the layout reserves 13×8 for id 1 and 15×8 for other ids, so
                    // those sizes must stay in step with sprites 21 and 22.
                    if (id == 1) {
                        drawSprite(21, drawX, picRY, 20, 0);
                    }
                    else {
                        drawSprite(22, drawX, picRY, 20, 0);
                    }
                    setClipRect(0, 0, 128, 128);
                }
                else {
                    if (mExplainID == 28 || mExplainID == 28 || GameCanvas.stateStack[GameCanvas.stateStackTop] == 7 || (useOldFont && mExplainID == 3)) {
                        if (GameCanvas.pageCount > 0 && ((useOldFont && mExplainID == 3) || mExplainID == 28)) {
                            // This clip leaves out 16 pixels at both the top and the bottom of the
                            // box.
                            setClipRect(GameCanvas.showingX, GameCanvas.showingY + 9 + 7, GameCanvas.showingW, GameCanvas.showingH - 18 - 14);
                        }
                        drawItemIcon((int)(id + 33), drawX, picRY);
                    }
                    setClipRect(0, 0, 128, 128);
                }
            }
            else if (sbLeft >= 0) {
                break;
            }
        }
        // The colour in use on entry is restored.
        offGra.setColor(textfillcolor);
    }
    
    private static void showingTextStart(final int style, final String text, final int _x, final int _y, final int _w, final int _h, final int leftpadding, final int toppadding, final int alignFlags, final boolean resetvars) {
        // Layout always uses font 3 and centre alignment, and the width loses both paddings plus
        // 2. Example: _w 120 with leftpadding 4 gives 110.
        showingText(-1, 3, text, _w - (leftpadding << 1) - 2, _h - (toppadding << 1), resetvars, true);
        getFontHeight(3);
        GameCanvas.totalLineCount = GameCanvas.lineStartIndexsCount;
        GameCanvas.pageCount = 1;
        // A new page begins at line i-1 whenever line i starts a full page height below the
        // current page start. txtPageIndex serves as the page-start cursor here and is reset to 0
        // below.
        for (int i = 1; i < GameCanvas.lineStartIndexsCount; ++i) {
            if (GameCanvas.ystartindex[i] - GameCanvas.ystartindex[GameCanvas.txtPageIndex] >= GameCanvas.txtScrollY) {
                GameCanvas.txtPageIndex = i - 1;
                ++GameCanvas.pageCount;
            }
        }
        // This is the highest line txtPageIndex may scroll to: the first line of the last page.
        GameCanvas.showingByMode = GameCanvas.lastPageStartLine - 1;
        GameCanvas.showingX = _x + leftpadding;
        GameCanvas.showingY = _y + toppadding;
        GameCanvas.showingW = _w - (leftpadding << 1);
        GameCanvas.showingH = _h - (toppadding << 1);
        GameCanvas.textStartX = GameCanvas.showingX;
        GameCanvas.textStartY = GameCanvas.showingY;
        int textHei;
        // Text shorter than the box is centred vertically in it.
        if ((textHei = GameCanvas.textHeight) < GameCanvas.showingH) {
            GameCanvas.textStartY += GameCanvas.showingH - textHei >> 1;
        }
        // flags 1/2 and 4/8 shrink the box horizontally and vertically to fit the text
        if (alignFlags != 0) {
            // Only single-page text can shrink the box vertically. With both 4 and 8 the box is
            // centred on the text; 4 alone keeps its bottom edge, 8 alone its top edge.
            if (GameCanvas.pageCount == 1) {
                final int mh = _h - (toppadding << 1) - textHei;
                if ((alignFlags & 0x4) != 0 && (alignFlags & 0x8) != 0) {
                    GameCanvas.showingY += mh >> 1;
                    GameCanvas.showingH -= mh;
                }
                else if ((alignFlags & 0x4) != 0) {
                    GameCanvas.showingY = (GameCanvas.textStartY = GameCanvas.showingY + GameCanvas.showingH - textHei);
                    GameCanvas.showingH = textHei;
                }
                else if ((alignFlags & 0x8) != 0) {
                    GameCanvas.textStartY = GameCanvas.showingY;
                    GameCanvas.showingH = textHei;
                }
            }
            // With 1 and 2 together the box is centred on the widest line; 1 alone trims half the
            // spare width from the left, 2 alone half from the right. Example: _w 120, padding 4
            // and a widest line of 60 give 52 spare; with both flags x moves 26 and the width
            // becomes 60, or 68 once padding is added back.
            final int mw = _w - (leftpadding << 1) - GameCanvas.textMaxWidth;
            if ((alignFlags & 0x1) != 0 && (alignFlags & 0x2) != 0) {
                GameCanvas.showingX += mw >> 1;
                GameCanvas.showingW -= mw;
            }
            else if ((alignFlags & 0x1) != 0) {
                GameCanvas.showingX += mw >> 1;
                GameCanvas.showingW -= mw >> 1;
            }
            else if ((alignFlags & 0x2) != 0) {
                GameCanvas.showingW -= mw >> 1;
            }
        }
        // Padding is added back so the box includes it, while textStartX and textStartY stay at
        // the text origin.
        GameCanvas.showingX -= leftpadding;
        GameCanvas.showingY -= toppadding;
        GameCanvas.showingW += leftpadding << 1;
        GameCanvas.showingH += toppadding << 1;
        GameCanvas.showingFont = 3;
        GameCanvas.txtPageIndex = 0;
        if (resetvars) {
            GameCanvas.savedShowingX = GameCanvas.showingX;
            GameCanvas.savedShowingY = GameCanvas.showingY;
            GameCanvas.savedShowingW = GameCanvas.showingW;
            GameCanvas.savedShowingH = GameCanvas.showingH;
            GameCanvas.savedTextStartX = GameCanvas.textStartX;
            GameCanvas.savedTextStartY = GameCanvas.textStartY;
        }
    }
    
    private static boolean showingTextKeyProcess(final int keyID) {
        // Key 2 scrolls forward one line and key 4 back one line. false means the limit was
        // already reached and the index stays clamped; any other key returns true.
        if (keyID == 2) {
            ++GameCanvas.txtPageIndex;
            if (GameCanvas.txtPageIndex > GameCanvas.showingByMode) {
                GameCanvas.txtPageIndex = GameCanvas.showingByMode;
                return false;
            }
        }
        else if (keyID == 4) {
            --GameCanvas.txtPageIndex;
            if (GameCanvas.txtPageIndex < 0) {
                GameCanvas.txtPageIndex = 0;
                return false;
            }
        }
        return true;
    }
    
    private static void showingTextUpdateLocation(final int nextLocationX, final int nextLocationY) {
        // Moves the text origin and the box by the same offset; width and height are unchanged.
        final int arrXIn = nextLocationX - GameCanvas.textStartX;
        final int arrYIn = nextLocationY - GameCanvas.textStartY;
        GameCanvas.textStartX = nextLocationX;
        GameCanvas.textStartY = nextLocationY;
        GameCanvas.showingX += arrXIn;
        GameCanvas.showingY += arrYIn;
    }
}
