import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;
    private static int bufferPosition;
    private static int bufferLimit;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static int auxValue;
    private static int auxIndex;
    private static int stepIndex = 0;
    private static VolumeControl volumeControl;
    private static int gameTime;
    private static boolean stateFlag;
    private static boolean secondaryFlag;
    private static int[] valueTable;
    private static String[] texts = new String[148];
    private static boolean[] flags = new boolean[20];
    private static int[] slots = new int[5];
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int selection;
    private static short[] tileData = new short[210];
    private static short[] tileDataBackup;
    private static int[] spriteSlots;
    private static int blinkTimer;
    private static int countdown;
    private static int score;
    private static int scoreHighlight;
    private static int level;
    private static int[] board;
    private static int[] cellAnimY;
    private static int[] cellAnimX;
    private static int[] nextPieces;
    private static int gaugeLevel;
    private static int rowStep;
    private static int gameMode;
    private static boolean borderScrolling;
    private static boolean timedMode;
    private static int elapsedMillis;
    private static int[] leftBorder;
    private static int[] rightBorder;
    private static int[] nextRightBorder;
    private static int[] nextLeftBorder;
    private static int extraRows;
    private static int comboCount;
    private static boolean flashEnabled;
    private static int warningTime;
    private static boolean cellMoved;
    private static int comboTimer;
    private static byte matchedColor;
    private static int primaryColor;
    private static int secondaryColor;
    private static int colorShade;
    private static int scrollOffset;
    private static int bonusCount;
    private static int powerGauge;
    private static int gaugeIconX;
    private static int gaugeIconY;
    private static int scoreX;
    private static int scoreY;
    private static int[] decorations;
    private static int decorationCount;
    private static int borderPattern;
    private static int borderPatternDefault;
    private static int borderPatternAlt;
    private static boolean useAltPattern;
    private static int gaugeAnimX;
    private static int gaugeAnimY;
    private static int gaugeAnimFrame;

    // The board has 16 columns and 15 rows; 100 marks a wall cell.
    private static boolean isCellStuck(int cell) {
        // Columns outside 2..14 count as stuck before the board is touched.
        if ((cell & 0xf) > 14) {
            return true;
        }
        if ((cell & 0xf) < 2) {
            return true;
        }
        boolean stuck = false;
        for (int row = 0; row < 240; row += 16) {
            board[row] = 0;
            if ((cell & 0xf) < 8 && row + 16 + 1 < 240 && board[row + 16 + 1] == 100) {
                board[row] = 100;
            }
            if ((cell & 0xf) == 14 && row + 16 + 1 < 240 && board[row + 16 - 1] == 100) {
                board[row] = 100;
            }
        }
        for (int row = 16; row < 240; row += 32) {
            int col = 8;
            while (col >= 0) {
                if (board[row + col] != 100) {
                    col--;
                    continue;
                }
                if (isAlternateCell(row + col)) {
                    board[row + col] = 0;
                }
                if (row + col + 16 + 1 < 240 && board[row + col + 16 + 1] == 100) {
                    board[row + col] = 100;
                }
                break;
            }
        }
        // The cell, its row neighbours and five cells one row away in the direction of rowStep
        // must all be empty; with rowStep 1 and cell 35 those are 49..53. Cells in the last row
        // always count as stuck.
        if (cell + 16 + 1 >= 240 || board[cell] != 0 || board[cell + 1] != 0 || board[cell - 1] != 0 || board[cell + rowStep * 15] != 0
                || board[cell + rowStep * 17] != 0 || board[cell + (rowStep << 4)] != 0 || board[cell + rowStep * 14] != 0
                || cell + rowStep * 18 < 240 && board[cell + rowStep * 18] != 0) {
            stuck = true;
        }
        for (int row = 16; row < 240; row += 32) {
            board[row] = 100;
        }
        for (int row = 16; row < 240; row += 32) {
            int col = 8;
            while (col >= 0) {
                if (board[row + col] != 100) {
                    col--;
                    continue;
                }
                if (isAlternateCell(row + col + 1)) {
                    board[row + col + 1] = 100;
                }
                break;
            }
        }
        return stuck;
    }

    // Flood fill over same-coloured neighbours; visited cells are marked by negation.
    private static int countConnectedTiles(int cell, int color) {
        int count = 1;
        // Negating marks the cell visited before recursing, so the > 0 and >= 33 tests skip it and
        // the fill cannot loop. Visited cells stay negated on return.
        board[cell] = -board[cell];
        int colorIndex = color % 8;
        // Reaching a 36 stores the fill colour in matchedColor. Colour 0 is stored as 8, so the
        // field is non-zero after any such hit.
        if (abs(board[cell]) == 36 && (matchedColor = (byte) colorIndex) == 0) {
            matchedColor = 8;
        }
        int left;
        // Left and right neighbours are two columns apart; diagonals are one column and one row
        // away. Values 1..32 match when value % 8 equals the colour; 33..36 match any colour.
        if ((cell & 0xf) > 1 && ((left = board[cell - 2]) % 8 == colorIndex && left > 0 && left < 33 || left >= 33 && left < 37)) {
            count = 1 + countConnectedTiles(cell - 2, colorIndex);
        }
        int right;
        if ((cell & 0xf) < 14 && ((right = board[cell + 2]) % 8 == colorIndex && right > 0 && right < 33 || right >= 33 && right < 37)) {
            count += countConnectedTiles(cell + 2, colorIndex);
        }
        int upLeft;
        if ((cell & 0xf) > 0 && cell > 17
                && ((upLeft = board[cell - 1 - 16]) % 8 == colorIndex && upLeft > 0 && upLeft < 33 || upLeft >= 33 && upLeft < 37)) {
            count += countConnectedTiles(cell - 1 - 16, colorIndex);
        }
        int upRight;
        if ((cell & 0xf) < 15 && cell > 15
                && ((upRight = board[cell + 1 - 16]) % 8 == colorIndex && upRight > 0 && upRight < 33 || upRight >= 33 && upRight < 37)) {
            count += countConnectedTiles(cell + 1 - 16, colorIndex);
        }
        int downLeft;
        if ((cell & 0xf) > 0 && cell < 225
                && ((downLeft = board[cell - 1 + 16]) % 8 == colorIndex && downLeft > 0 && downLeft < 33 || downLeft >= 33 && downLeft < 37)) {
            count += countConnectedTiles(cell - 1 + 16, colorIndex);
        }
        int downRight;
        if ((cell & 0xf) < 15 && cell < 223
                && ((downRight = board[cell + 1 + 16]) % 8 == colorIndex && downRight > 0 && downRight < 33 || downRight >= 33 && downRight < 37)) {
            count += countConnectedTiles(cell + 1 + 16, colorIndex);
        }
        return count;
    }

    /**
     * Directions: -2 down-left, -1 left, 0 down, 1 right, 2 down-right. A target is free only if
     * it and both its horizontal neighbours are empty.
     */
    private static boolean canMoveCell(int cell, int direction) {
        int target = 0;
        switch (direction) {
            case -2:
                if ((cell & 0xf) == 0) {
                    return false;
                }
                target = cell - 1 + 16;
                break;
            case -1:
                if ((cell & 0xf) == 0) {
                    return false;
                }
                target = cell - 1;
                break;
            case 0:
                target = cell + 16;
                break;
            case 1:
                if ((cell & 0xf) == 15) {
                    return false;
                }
                target = cell + 1;
                break;
            case 2:
                if ((cell & 0xf) == 15) {
                    return false;
                }
                target = cell + 1 + 16;
                break;
            default:
                break;
        }
        // Only the bottom edge needs a check, since no direction moves up.
        if (target >= 240) {
            return false;
        }
        if (board[target] != 0) {
            return false;
        }
        // The moving cell is cleared for the neighbour test so it does not block its own target;
        // moving left, target + 1 is the cell itself. It is restored before returning.
        int saved = board[cell];
        board[cell] = 0;
        boolean free = true;
        if ((target & 0xf) > 0 && board[target - 1] != 0) {
            free = false;
        }
        if ((target & 0xf) < 15 && board[target + 1] != 0) {
            free = false;
        }
        board[cell] = saved;
        return free;
    }

    /**
     * No bounds or occupancy check is made here; whatever is at the target is overwritten.
     */
    private static void moveCell(int cell, int direction) {
        cellMoved = true;
        int dy = 0;
        int dx = 0;
        int target;
        switch (direction) {
            case -2:
                target = cell - 1 + 16;
                dx = 1;
                dy = 1;
                break;
            case -1:
                target = cell - 1;
                dx = 1;
                break;
            case 0:
                target = cell + 16;
                dy = 1;
                break;
            case 1:
                target = cell + 1;
                dx = -1;
                break;
            case 2:
                target = cell + 1 + 16;
                dx = -1;
                dy = 1;
                break;
            default:
                return;
        }
        board[target] = board[cell];
        // The new offset points back to where the tile was drawn and adds to any offset still
        // pending, so chained moves slide from the on-screen position: 150 per row, 112 per
        // column, with sign opposite to the move.
        cellAnimY[target] = cellAnimY[cell] + dy * 150;
        cellAnimX[target] = cellAnimX[cell] + dx * 112;
        board[cell] = 0;
        cellAnimY[cell] = 0;
        cellAnimX[cell] = 0;
    }

    private static boolean isAlternateCell(int cell) {
        // True when row and column parity differ: cell 16 (row 1, col 0) gives true, cell 17 gives
        // false.
        if ((cell >> 4 & 1) == 0 && (cell & 1) == 0 || (cell >> 4 & 1) == 1 && (cell & 1) == 1) {
            return false;
        }
        return true;
    }

    private static void updateColors() {
        // The colour set cycles every 10 levels: levels 1–10 give 1, 11–20 give 2, 21–30 give 0.
        // The same formula appears in drawSideIcons and drawFrameSprite and must stay in step.
        switch (((level - 1) / 10 % 3 + 1) % 3) {
            case 0:
                primaryColor = 13106765;
                secondaryColor = 5151751;
                break;
            case 1:
                primaryColor = 16775563;
                secondaryColor = 15949824;
                break;
            case 2:
                primaryColor = 16634706;
                secondaryColor = 16760491;
                break;
            default:
                break;
        }
        colorShade = 64;
    }

    // Slots hold triples (sprite, x, y << 14); even sprites are drawn first.
    private static void drawSpriteSlots() {
        // Six triples; sprite 0 means an empty slot. Odd sprites are drawn second so they sit on
        // top.
        for (int i = 0; i < 18; i += 3) {
            if ((spriteSlots[i] & 1) == 0 && spriteSlots[i] != 0) {
                drawSprite(spriteSlots[i], spriteSlots[i + 1], spriteSlots[i + 2] >> 14, 17, 0);
            }
        }
        for (int i = 0; i < 18; i += 3) {
            if ((spriteSlots[i] & 1) == 1) {
                drawSprite(spriteSlots[i], spriteSlots[i + 1], spriteSlots[i + 2] >> 14, 17, 0);
            }
        }
    }

    private static boolean isFlashPhase() {
        boolean flashing = false;
        if (isPulsePhase() && flashEnabled) {
            flashing = true;
        }
        return flashing;
    }

    private static void drawScoreBar() {
        if (15 == gameMode) {
            return;
        }
        if (powerGauge >= 50) {
            if (isWarningPhase()) {
                drawSprite(45, 55, 6, 24, 0);
            } else {
                drawSprite(44, 55, 6, 24, 0);
            }
        } else if (isFlashPhase()) {
            drawSprite(46, 55, 6, 24, 0);
        } else {
            drawSprite(43, 55, 6, 24, 0);
        }
        for (int i = 0; i < 10; i++) {
            if (isFlashPhase()) {
                drawSprite(50, i * 5, 6, 20, 0);
            } else {
                drawSprite(47, i * 5, 6, 20, 0);
            }
        }
        if (isFlashPhase()) {
            drawSprite(50, 50, 6, 24, 0);
        } else {
            drawSprite(47, 50, 6, 24, 0);
        }
        // powerGauge is a pixel length: one 5 px segment per full 5 and the end cap at x =
        // powerGauge. A value of 23 gives 4 segments and a cap at 23; from 50 up the full icon is
        // shown.
        for (int i = 0; i < powerGauge / 5; i++) {
            if (isWarningPhase()) {
                drawSprite(49, i * 5, 6, 20, 0);
            } else {
                drawSprite(48, i * 5, 6, 20, 0);
            }
        }
        if (isWarningPhase()) {
            drawSprite(49, powerGauge, 6, 24, 0);
            return;
        }
        drawSprite(48, powerGauge, 6, 24, 0);
    }

    private static void drawSideIcons() {
        int colorSet = ((level - 1) / 10 % 3 + 1) % 3;
        int offsetY = 0;
        if (gameMode == 2) {
            // In mode 2 decorations shift down by one section height, 140 for extraRows 0.
            offsetY = 128 + 14 * (extraRows + 1) - 2;
        }
        for (int i = 0; i < decorationCount * 3; i += 3) {
            // Decoration x carries 9 fractional bits.
            drawSprite(decorations[i + 2] + colorSet, decorations[i] >> 9, decorations[i + 1] + offsetY, 20, 0);
        }
    }

    private static boolean isWarningPhase() {
        if (countdown > 0 && gameTime >= warningTime && warningTime != 0) {
            boolean on = false;
            // Lit in the upper half of each 200-tick gameTime period; warningTime 0 disables it.
            if (gameTime % 200 > 100) {
                on = true;
            }
            return on;
        }
        return false;
    }

    private static boolean isPulsePhase() {
        // comboTimer takes precedence over blinkTimer, which blinks with a 256-tick period.
        if (comboTimer > 0) {
            boolean on = false;
            if (comboTimer % 200 > 100) {
                on = true;
            }
            return on;
        }
        if (blinkTimer > 0) {
            boolean on = false;
            if ((blinkTimer & 0xff) > 128) {
                on = true;
            }
            return on;
        }
        return false;
    }

    private static void drawHud() {
        if (15 == gameMode) {
            return;
        }
        if (timedMode) {
            drawSprite(65, 55, 28, 40, 0);
        } else {
            drawSprite(51, 55, 28, 40, 0);
        }
        drawSprite(65, 73, 28, 36, 4);
        int barX = 50;
        if (!timedMode) {
            barX = 51;
        }
        for (int i = 0; i < 11; i++) {
            if (!timedMode) {
                drawSprite(52, barX - i * 5, 28, 40, 0);
            } else {
                drawSprite(66, barX - i * 5, 28, 40, 0);
            }
            drawSprite(66, 78 + i * 5, 28, 36, 0);
        }
        scoreX = barX;
        scoreY = 20;
        // The score is hidden during the flash phase while flashEnabled is set.
        if (!isPulsePhase() || !flashEnabled) {
            if (scoreHighlight > 0) {
                drawText(3, formatNumber(score, texts[22]), scoreX,
                        scoreY - getFontHeight(3) / 2 - (getFontHeight(3) - getFontHeight(5)) / 2, 24);
            } else {
                drawText(5, formatNumber(score, texts[22]), scoreX, scoreY - getFontHeight(5) / 2, 24);
            }
        }
        int shownCombo;
        // There are only 4 pips, so longer combos are capped. At 4 or more every lit pip blinks;
        // otherwise only the newest does.
        if ((shownCombo = comboCount) >= 4) {
            shownCombo = 4;
        }
        int i;
        // gaugeLevel 8 lights every pip, then bonusCount decides, then the combo. Pips sit 6 px
        // apart from x 78, so endX is 102 after the loop and gaugeIconX is 106.
        for (i = 0; i < 4; i++) {
            if (gaugeLevel == 8) {
                drawSprite(68, 78 + i * 5 + i, scoreY, 6, 0);
            } else if (bonusCount > 0) {
                if (bonusCount > i) {
                    if (blinkTimer > 0 && isPulsePhase()) {
                        drawSprite(69, 78 + i * 5 + i, scoreY, 6, 0);
                    } else {
                        drawSprite(68, 78 + i * 5 + i, scoreY, 6, 0);
                    }
                } else {
                    drawSprite(67, 78 + i * 5 + i, scoreY, 6, 0);
                }
            } else if (shownCombo > i) {
                if (isPulsePhase() && comboTimer > 0 && (i == shownCombo - 1 || shownCombo == 4)) {
                    drawSprite(69, 78 + i * 5 + i, scoreY, 6, 0);
                } else {
                    drawSprite(68, 78 + i * 5 + i, scoreY, 6, 0);
                }
            } else {
                drawSprite(67, 78 + i * 5 + i, scoreY, 6, 0);
            }
        }
        int endX = 78 + i * 5 + i;
        drawSprite(61, endX, scoreY + 3, 36, 0);
        endX -= 3;
        gaugeIconX = endX + 7;
        gaugeIconY = scoreY + getFontHeight(5) / 2;
        // Gauge icons start at sprite 53 for gaugeLevel 1. While gaugeAnimFrame is not −1 the
        // previous and current icons are both drawn, which needs gaugeLevel of at least 2.
        if (gaugeAnimFrame > -1) {
            drawSprite(53 + gaugeLevel - 2, gaugeAnimX, gaugeIconY, 36, 0);
            drawSprite(53 + gaugeLevel - 1, gaugeIconX, gaugeAnimY, 36, 0);
        } else {
            drawSprite(53 + gaugeLevel - 1, gaugeIconX, gaugeIconY, 36, 0);
        }
        if (timedMode) {
            // 125000 ms shows minutes 2 and seconds 05; seconds below 10 are zero-padded, minutes
            // are not.
            int seconds = elapsedMillis / 1000 % 60;
            String minutesText;
            String timeText = replaceParam(minutesText = replaceParam(texts[145], new StringBuffer().append(elapsedMillis / 1000 / 60).toString(), 1),
                    seconds < 10 ? new StringBuffer("0").append(seconds).toString() : new StringBuffer().append(seconds).toString(), 2);
            getFontHeight(5);
            drawText(5, timeText, 1, 127, 36);
        }
    }

    private static void drawNextPieces() {
        int x = 60;
        int y = 10;
        for (int i = 0; i < 3; i++) {
            // Offsets apply only to pieces that are present, so an empty second slot puts the
            // third piece at (69, 10).
            if (nextPieces[i + 3] != 0) {
                if (i == 1) {
                    x -= 5;
                    y += 7;
                } else if (i == 2) {
                    x += 9;
                }
                drawGlyph(nextPieces[i + 3], x, y);
            }
        }
    }

    // Tiles above 6 / 12 select the second / third variant; 4..6 are mirrored.
    private static void drawFrameSprite(int tile, int x, int y) {
        int colorSet;
        // In mode 2, sprites at or above the seam keep the previous level's colour set when the
        // level has just crossed a 10-level boundary. The seam is scrollOffset >> 10 plus 128 + 14
        // × (extraRows + 1) − 2, which is 140 for extraRows 0.
        if ((colorSet = ((level - 1) / 10 % 3 + 1) % 3) != ((level - 2) / 10 % 3 + 1) % 3 && gameMode == 2
                && y <= (scrollOffset >> 10) + (128 + 14 * (extraRows + 1) - 2)) {
            colorSet = ((level - 2) / 10 % 3 + 1) % 3;
        }
        int base = colorSet * 12;
        int step = 9;
        int anchor = 20;
        int transform = 0;
        int variant = 0;
        // Tile 8 becomes 2 with variant 1; tile 17 becomes 5 with variant 2, then mirrored to 2.
        if (tile > 12) {
            tile = (tile - 1) % 6 + 1;
            variant = 2;
        } else if (tile > 6) {
            tile = (tile - 1) % 6 + 1;
            variant = 1;
        }
        if (tile > 3) {
            tile -= 3;
            anchor = 24;
            step = -9;
            transform = 4;
        }
        switch (tile) {
            case 1:
                drawSprite(base + 540 + variant, x, y, anchor, transform);
                break;
            case 2:
                drawSprite(base + 546 + variant, x, y, anchor, transform);
                break;
            case 3:
                drawSprite(base + 548 + variant, x, y, anchor, transform);
                break;
            default:
                return;
        }
        // Filler is drawn outward from the end piece in 9 px steps until past 0..128; the mirrored
        // side walks right. borderPattern gives up one bit per filler and carries over between
        // calls, so drawBorderTiles resets it for each pass.
        for (int fillX = x - step; fillX >= -step && fillX <= 128 - step; fillX -= step) {
            int frame = borderPattern % 3;
            if ((borderPattern >>= 1) == 0) {
                if (gameMode == 2 && useAltPattern) {
                    borderPattern = borderPatternAlt;
                } else {
                    borderPattern = borderPatternDefault;
                }
            }
            drawSprite(base + 543 + frame, fillX, y, anchor, transform);
        }
    }

    private static void drawBorderTiles() {
        int rowCount = 0;
        borderPattern = borderPatternDefault;
        int passes = 1;
        // A second pass draws the border again one section height lower. In mode 2, pass 0 shows
        // the next border with the alt pattern.
        if (gameMode == 2 || borderScrolling && !timedMode) {
            passes = 2;
        }
        for (int pass = 0; pass < passes; pass++) {
            if (pass == 0 && gameMode == 2) {
                borderPattern = borderPatternAlt;
                useAltPattern = true;
            }
            int topY = 3;
            // Straight rows are added above y 3 until off the top; starting at 3 this draws one
            // row, at −11.
            while (topY + 10 > 0) {
                topY -= 14;
                drawFrameSprite(1, 20, topY + (scrollOffset >> 10) + (128 + 14 * (extraRows + 1) - 2) * pass);
                drawFrameSprite(4, 108, topY + (scrollOffset >> 10) + (128 + 14 * (extraRows + 1) - 2) * pass);
                rowCount++;
            }
            int leftX = 20;
            int rightX = 108;
            int rowY = 3;
            for (int i = 0; i < 8; i++) {
                int leftTile;
                if (gameMode == 2 && pass == 0) {
                    leftTile = nextLeftBorder[i];
                } else {
                    leftTile = leftBorder[i];
                }
                // Kind 3 moves the left wall out before drawing, and kind 2 moves it in after.
                // Kinds 6 and 5 do the same on the right.
                if ((leftTile - 1) % 6 + 1 == 3) {
                    leftX -= 9;
                }
                drawFrameSprite(leftTile, leftX, rowY + (scrollOffset >> 10) + (128 + 14 * (extraRows + 1) - 2) * pass);
                if ((leftTile - 1) % 6 + 1 == 2) {
                    leftX += 9;
                }
                int rightTile;
                if (gameMode == 2 && pass == 0) {
                    rightTile = nextRightBorder[i];
                } else {
                    rightTile = rightBorder[i];
                }
                if ((rightTile - 1) % 6 + 1 == 6) {
                    rightX += 9;
                }
                drawFrameSprite(rightTile, rightX, rowY + (scrollOffset >> 10) + (128 + 14 * (extraRows + 1) - 2) * pass);
                if ((rightTile - 1) % 6 + 1 == 5) {
                    rightX -= 9;
                }
                rowY += 14;
                rowCount++;
            }
            int passOffset = (128 + 14 * (extraRows + 1) - 2) * pass;
            // Extra rows step the walls back 9 px per row toward home columns 20 and 108. A wall
            // left of 20 or right of 108 is not drawn here.
            for (int i = 0; i < extraRows + 1; i++) {
                if (20 == leftX) {
                    drawFrameSprite(1, leftX, rowY + (scrollOffset >> 10) + passOffset);
                } else if (20 < leftX) {
                    leftX -= 9;
                    drawFrameSprite(3, leftX, rowY + (scrollOffset >> 10) + passOffset);
                }
                if (108 == rightX) {
                    drawFrameSprite(4, rightX, rowY + (scrollOffset >> 10) + passOffset);
                } else if (108 > rightX) {
                    rightX += 9;
                    drawFrameSprite(6, rightX, rowY + (scrollOffset >> 10) + passOffset);
                }
                rowY += 14;
                rowCount++;
            }
            borderPattern = borderPatternDefault;
            useAltPattern = false;
        }
        // Scroll the border and wrap once a full cycle has passed.
        if (borderScrolling && !timedMode && -(scrollOffset -= 1000) >= rowCount * 7 << 10) {
            scrollOffset += rowCount * 7 << 10;
        }
    }
}
