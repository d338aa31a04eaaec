import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * CRC-32 lookup table, built on the first updateCrc call.
     */
    private static int[] pixelBuffer;
    /**
     * Running CRC register for the chunk being written.
     */
    private static int pendingFrame;
    /**
     * Write position in imageBuffer while encodePng builds a PNG.
     */
    private static int frameTick;
    private static int bufferLimit;
    /**
     * True when pixels are 4 bytes (RGBA), false for 1-byte palette indices.
     */
    private static boolean soundEnabled;
    private static byte[] ihdrChunkType;
    private static byte[] plteChunkType;
    private static byte[] chunkTypeTrns;
    private static byte[] iendChunk;
    private static byte[] chunkTypeIdat;
    private static short[][] glyphTable;
    /**
     * True once the palettes have been loaded.
     */
    private static boolean dirty;
    private static byte[] buffer;
    private static byte[] imageBuffer;
    private static int colorType;
    /**
     * True when the last copy was transposed, which swaps the PNG width and height.
     */
    private static boolean soundOn;
    private static int cellSize;
    private static int frameHeight;
    private static byte[] auxBuffer;
    private static int dataOffset;
    private static Image[] frameImages;
    private static int[] codeTable;
    private static int actionLimit;
    private static int drawPos;
    private static int frameIndex;
    private static int count;
    private static int frameStep;
    private static boolean[] soundFlags;
    private static int soundCount;
    private static byte[][] soundData;
    private static PlayerListener playerListener;
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound[] sfxClips;
    private static int musicVolume;
    private static boolean audioInitialized;
    private static Font fontBoldSmall;
    private static Font largeFont;
    private static Font bodyFont;
    private static Font smallFont;
    private static int drawOffset;
    private static int lastFontStyle;
    private static int lastFontVersion;
    private static Graphics lastGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int lineSpacing;
    private static int contentWidth;
    private static int animCounter;
    private static int frameTick2;
    private static boolean isPaused;
    private static int currentTime;
    private static boolean isGameOver2;
    private static int elapsedAccum;
    private static int frameDelta;
    private static int lastBlinkTime;
    private static int clockMillis;
    private static int bonus;
    private static int[] bonusSlots;
    private static byte[] saveData;
    private static byte[] glyphData;
    private static short[] controlFlags;
    private static int[] cellFlags;
    private static boolean initialized;
    private static boolean fastMode;
    private static byte defaultCode;
    private static boolean bannerHidden;
    private static int comboCount;
    private static DataInputStream resourceStream;
    private static boolean active;
    private static long lastHudUpdate;
    private static String[] stringTable;
    private static int[] columns;
    private static boolean[] flags;
    private static boolean[] keyEventState;
    private static int bonusTimer;
    private static boolean inputLocked;
    private static Graphics graphics;
    private static boolean repaintRequested;
    private static boolean frameReady2;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream saveReader;
    private static boolean hasBonus;
    private static boolean accumulating;
    private static boolean fullRedraw;
    public static boolean exitRequested;
    private static boolean animating;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock;
    private static boolean introDone;
    private static boolean screenChanged;
    private static boolean fireOnHide;
    private static boolean autoFireDisabled;
    private static boolean dialogReady;
    private static boolean levelLoaded;
    private static int dialogId;
    private static String dialogText;
    private static int[] fontStyles;
    private static int[] bonusCounts;
    private static int[] menuItems;
    private static int score;
    private static int targetX;
    private static int targetY;
    private static int carryOver;
    private static int bestScore;
    private static int lives;
    private static int animPhase;
    private static int lastMenuIndex;
    private static int combo;
    private static int spawnTimer;
    private static int ammo;
    private static int cooldown;
    private static int[] scoreTable;
    private static String[] nameTable;
    private static int scrollPos;
    private static int combo2;
    private static int moveCount;
    private static int bestScore2;
    private static int levelLimit;
    private static int scrollSpeed;
    private static int scrollAccum;
    private static int cursorPosition;
    private static int pendingMoves;
    private static int pendingInput;
    private static String statusText;
    private static short[] lineRuns;
    private static short[] checkpoints;
    private static short[] glyphRuns;
    private static short[] pieceTypes;
    private static int lineRunCount;
    private static int glyphRunCount;
    private static int pageCount;
    private static int underlineCount;
    private static int lineCountTotal;
    private static int maxLineWidth;
    private static int totalHeight;
    private static int textX;
    private static int textY;
    private static int dialogX;
    private static int linesPerPage;
    private static int pageLimit;
    private static int dialogDepth;
    private static int maxPage;
    private static int anchorPos;
    private static int anchorY;
    private static String dialogText2;
    private static boolean centered;
    private static int introLeft;
    private static int introTop;
    private static int introWidth;
    private static int introHeight;
    private static int introAlpha;
    private static int introSpeed;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorState;
    private static int pageIndex;
    private static int anchorWidth;
    private static int maxScore;
    private static int currentScreen;
    private static int menuOffset;
    private static int menuCount;
    private static boolean laidOut;
    private static String nameInput;
    private static int menuScroll;
    private static boolean busy;
    private static int lastKey;
    private static int letterCycle;
    private static int letterIndex;
    private static int inputLength;
    private static byte[] fontCacheB;
    private static byte[] fontCache;
    private static boolean confirmed;
    private static Random random;
    private static boolean frameReady;
    private static int lastSelected;
    private static int[] levelStates;
    private static boolean backPressed;
    private static int currentLevel;
    private static int selectedEntry;
    private static int savedBest;
    private static int pageNumber;
    private static int visibleStart;
    private static int scrollOffset;
    private static int totalPages;
    private static int pageEnd;
    private static int rowHeight;
    private static int slideStart;
    private static int slideBase;
    private static int slideDirection;
    private static int slideLock;
    private static int slideTarget;
    private static int lastTarget;
    private static int animEnd;
    private static int lastValue;
    private static int animDelta;
    private static boolean hasPrevious;
    private static int[] particles;
    private static int particleCount;
    private static int lastSpawnTick;
    private static int activeSlot;
    private static int achievementTier;
    private static boolean hasPending;
    private static int[] hudSlots;
    private static int roundTimer;
    private static int comboCount2;
    private static int startTime;
    private static int curveX0;
    private static int curveX1;
    private static int curveY0;
    private static int curveY1;
    private static int moveCount2;
    private static boolean flipFlag;
    private static int holdTime;
    private static int fadeLevel;
    private static int fadeDuration;
    private static int colorPrimary;
    private static int colorSecondary;
    private static int centerX;
    private static int centerY;
    private static int fadeMode;
    private static int hintCounter;
    private static int rewardTick;
    private static int messageIcon;
    private static int messageIndex;
    private static short[] glyphWidths;
    private static int[] enemyStates;
    private static int[] effectData;
    private static int effectCount;
    private static int bonusTier;
    private static String pendingText;
    private static int direction;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int curveA;
    private static int curveB;
    private static int curveC;
    private static int curveD;
    private static int blinkTimer;
    private static boolean blinking;
    private static boolean isGameOver;
    private static int baseTimeLimit;
    private static int combo3;
    private static int bonusAmount;
    private static int comboDecay;
    private static int levelNumber;
    private static int bonusTotal;
    private static int livesLeft;
    private static int bonusLevel;
    private static int levelNumber2;
    private static int[] blocks;
    private static int[] blockOffsets;
    private static int[] blockSpeeds;
    private static boolean[] slotFlags;
    private static int[] nextPieces;
    private static int[] laneSpeeds;
    private static int[] laneColors;
    private static int pairsLeft;
    private static int colorCount;
    private static int difficulty;
    private static int cursorRow;
    private static int dropTimer;
    private static int fallDistance;
    private static int boardWidth;
    private static int gameMode2;
    private static int mode;
    private static int holdTimer;
    private static boolean dropActive;
    private static int fallSpeed;
    private static int baseFallSpeed;
    private static boolean dialogOpen;
    private static int lastBonusX;
    private static boolean fastDrop;
    private static int phase;
    private static int bonusColumn;
    private static int[] leftColumnIcons;
    private static int[] bottomRowTypes;
    private static int[] leftColumnIconsAlt;
    private static int[] prevTopTypes;
    private static int boardWidth2;
    private static int savedCount;
    private static int lastPiece;
    private static boolean hasCascade;
    private static int lastTouchX;
    private static int animFrame;
    private static int cascadeIndex;
    private static int animFrame2;
    private static int cooldown2;
    private static boolean compact;
    private static byte[] boardCells;
    private static int pendingScore;
    private static boolean isBonusRound;
    private static int cellScale;
    private static boolean blocksChanged;
    private static boolean isAnimating;
    private static int pieceCount;
    private static int scoreDrift;
    private static int flashTimer;
    private static boolean isPlaying;
    private static boolean wasPlaying;
    private static int shakeOffset;
    private static byte gameMode;
    private static int[] colorUsage;
    private static byte[] pieceQueue;
    private static byte lastDirection;
    private static boolean needsRedraw;
    private static int pendingDrop;
    private static int pendingSpawn;
    private static int stepCounter;
    private static int bgStyle;
    private static int bgShade;
    private static int bgTop;
    private static int alpha;
    private static int originX;
    private static int originY;
    private static int cameraOffset;
    private static int lookAhead;
    private static int offsetX;
    private static int offsetY;
    private static int minChain;
    private static int bonusCount;
    private static int sweepIndex;
    private static int initialTimeLimit;
    private static int progress;
    private static int labelX;
    private static int labelY;
    private static int startLaneX;
    private static int startLaneY;
    private static int endX;
    private static int endY;
    private static int streakCount;
    private static int endingMode;
    private static int scrollLimit;
    private static int scrollStep;
    private static int scrollTarget;
    private static int[] trailX;
    private static int chainLength;
    private static int cursorPos;
    private static int hintIndex;
    private static int blinkCounter;
    private static int blinkPeriod;
    private static int blinkPeriodAlt;
    private static boolean isAltPanel;
    private static int iconX;
    private static int iconY;
    private static int iconIndex;
    private static int doneCount;
    private static boolean dialogOpen2;
    private static int dialogW;
    private static int dialogH;
    private static int dialogLeft;
    private static int dialogPreviewIndex;
    private static int dialogTop;
    private static int dialogRowOffset;
    private static int dialogPad;
    private static boolean compact2;
    private static boolean helpOpen;
    private static int dialogRowY;
    private static int dialogColX;
    private static int dialogStep;
    private static int dialogSel;
    private static boolean hasNext;
    private static boolean hasMessage;
    private static boolean overlayVisible;
    private static String messageText;
    private static int pendingAction;
    private static int comboCount3;
    private static int menuStep;
    private static int menuSelect;
    private static int lastCheckTime;
    private static int dotIndex;
    private static int introPhase;
    private static int phaseTime;
    private static int introPosition;
    private static int introVelocity;
    private static int introAccumulator;

    // Feeds bytes into the running CRC-32, building the lookup table on first use.
    private static void updateCrc(byte[] data, int length) {
        // Uses the reflected CRC-32 polynomial 0xEDB88320, as PNG does. Entry n is the CRC of the
        // single byte n.
        if (pixelBuffer == null) {
            pixelBuffer = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                pixelBuffer[n] = c;
            }
        }
        for (int n = 0; n < length; ++n) {
            // The mask drops the sign extension of data[n].
            pendingFrame = (pixelBuffer[(pendingFrame ^ data[n]) & 0xFF] ^ pendingFrame >>> 8);
        }
    }

    /**
     * Writes big-endian, as PNG stores all integers.
     */
    private static void putInt(int offset, int value) {
        GameScreen.buffer[offset] = (byte) (value >> 24);
        GameScreen.buffer[offset + 1] = (byte) (value >>> 16);
        GameScreen.buffer[offset + 2] = (byte) (value >>> 8);
        GameScreen.buffer[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; ++i) {
            GameScreen.imageBuffer[GameScreen.frameTick++] = data[i];
        }
    }

    private static void appendInt(int value) {
        GameScreen.imageBuffer[GameScreen.frameTick++] = (byte) (value >> 24);
        GameScreen.imageBuffer[GameScreen.frameTick++] = (byte)(value >>> 16);
        GameScreen.imageBuffer[GameScreen.frameTick++] = (byte)(value >>> 8);
        GameScreen.imageBuffer[GameScreen.frameTick++] = (byte) value;
    }

    // Writes one PNG chunk (length, type, data from buffer, CRC).
    private static void writeChunk(byte[] chunkType, int length) {
        // The CRC register starts as all ones and is inverted when written. It covers the type and
        // data, not the length field.
        GameScreen.pendingFrame = -1;
        appendInt(length);
        appendBytes(chunkType, 4);
        appendBytes(GameScreen.buffer, length);
        updateCrc(chunkType, 4);
        updateCrc(GameScreen.buffer, length);
        appendInt(~GameScreen.pendingFrame);
    }

    // Builds a PNG (stored deflate blocks) at the start of imageBuffer from the raw pixels at sourcePos;
    // returns the position after the consumed pixels.
    private static int encodePng(int sourcePos) {
        // Output overwrites imageBuffer from index 0 while pixels are read from sourcePos in the
        // same array, so sourcePos must stay ahead of frameTick throughout.
        GameScreen.frameTick = 0;
        byte[] signature;
        appendBytes(signature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
        // soundOn is set by copyRegionReverse, which transposes the pixels, so width and height
        // swap here.
        int width = soundOn ? GameScreen.frameHeight : GameScreen.cellSize;
        int height = soundOn ? GameScreen.cellSize : GameScreen.frameHeight;
        int colorKind = GameScreen.colorType;
        putInt(0, width);
        putInt(4, height);
        // Bit depth is 8; bytes 10 to 12 set the compression, filter and interlace methods to 0.
        GameScreen.buffer[8] = 8;
        boolean isPalette = false;
        if (colorKind == 255) {
            isPalette = true;
        }
        // soundEnabled true means colour type 6 (8-bit RGBA, 4 bytes per pixel); otherwise colour
        // type 3, with one palette index per pixel. copyRegion and copyRegionReverse read it to
        // pick their pixel size.
        GameScreen.soundEnabled = isPalette;
        if (GameScreen.soundEnabled) {
            GameScreen.buffer[9] = 6;
        } else {
            GameScreen.buffer[9] = 3;
        }
        GameScreen.buffer[10] = 0;
        GameScreen.buffer[11] = 0;
        GameScreen.buffer[12] = 0;
        writeChunk(ihdrChunkType, 13);
        if (colorKind != 255) {
            // Entry 0 is never filled from the table. Its three bytes are whatever IHDR left in
            // buffer[0..2], the top three bytes of width.
            for (int entry = 1; entry < glyphTable[colorKind].length; ++entry) {
                short color;
                int red5 = (color = glyphTable[colorKind][entry]) >> 11 & 0x1F;
                // Widens the 5-bit and 6-bit RGB565 fields to 8 bits by copying their top bits
                // into the low end. For example, 31 becomes 255, 16 becomes 132, and green 63
                // becomes 255.
                GameScreen.buffer[entry * 3] = (byte)((red5 << 3) + (red5 >> 2));
                int green6 = color >> 5 & 0x3F;
                GameScreen.buffer[entry * 3 + 1] = (byte)((green6 << 2) + (green6 >> 4));
                int blue5 = color & 0x1F;
                GameScreen.buffer[entry * 3 + 2] = (byte)((blue5 << 3) + (blue5 >> 2));
            }
            writeChunk(plteChunkType, GameScreen.glyphTable[colorKind].length * 3 + 3);
            // The single tRNS byte is buffer[0], which still holds the top byte of width from
            // IHDR, so it is 0 for any width below 2^24. That makes palette entry 0 fully
            // transparent, while entries without a tRNS byte stay opaque.
            writeChunk(chunkTypeTrns, 1);
        }
        // Records the source offset relative to dataOffset; copyRegion and copyRegionReverse start
        // from it.
        GameScreen.actionLimit = sourcePos - GameScreen.dataOffset;
        // zlib header 0x78 0xDA, sent as its own 2-byte IDAT chunk. PNG decoders join all IDAT
        // data into one stream, so the header, each stored block and the Adler-32 may each sit in
        // separate chunks. The header check holds because 0x78DA = 30938 = 31 * 998.
        GameScreen.buffer[0] = 120;
        GameScreen.buffer[1] = -38;
        writeChunk(chunkTypeIdat, 2);
        // Adler-32 over the uncompressed bytes. The low sum starts at 1, and both sums are taken
        // mod 65521 after every byte, so neither can overflow.
        int adlerLow = 1;
        int adlerHigh = 0;
        int total;
        // Each row carries a leading filter-type byte, hence width + 1 units per row. For example,
        // a 16x16 image gives 272 units.
        int remaining = total = (width + 1) * height;
        int pixelIndex = 0;
        // This is a do-while so that a zero-height image still emits one empty final block; a zlib
        // stream must end with a block marked final.
        do {
            int chunk = remaining;
            // The caps keep each block inside the 4096-byte buffer after its 5-byte header: 4087 +
            // 5 = 4092 bytes, or 1015 * 4 + 5 = 4065 with four output bytes per pixel. A unit is
            // either a pixel or a row's filter byte.
            if (colorKind == 255 && chunk > 1015) {
                chunk = 1015;
            } else if (chunk > 4087) {
                chunk = 4087;
            }
            remaining -= chunk;
            if (colorKind == 255) {
                int outPos = 0;
                int filled = 0;
                while (filled < chunk) {
                    int value = 0;
                    // Unit 0 of each row is the filter byte, always 0 (no filter), so source bytes
                    // are only read for the other units.
                    if (pixelIndex % (width + 1) != 0) {
                        int first = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        int second = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        int third = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        int filter = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        if (filter < 0) {
                            filter += 256;
                        }
                        if (third < 0) {
                            third += 256;
                        }
                        if (second < 0) {
                            second += 256;
                        }
                        if (first < 0) {
                            first += 256;
                        }
                        // Each pixel is four source bytes, written out as 3rd, 2nd, 1st, then 4th
                        // (filter). With colour type 6, that puts the 3rd source byte in red and
                        // the 4th in alpha.
                        GameScreen.buffer[outPos + 5] = (byte) third;
                        int sumA1 = adlerLow + third;
                        int sumB1 = adlerHigh + sumA1;
                        int modA1 = sumA1 % 65521;
                        int modB1 = sumB1 % 65521;
                        ++outPos;
                        GameScreen.buffer[outPos + 5] = (byte) second;
                        int sumA2 = modA1 + second;
                        int sumB2 = modB1 + sumA2;
                        int modA2 = sumA2 % 65521;
                        int modB2 = sumB2 % 65521;
                        ++outPos;
                        GameScreen.buffer[outPos + 5] = (byte) first;
                        int sumA3 = modA2 + first;
                        int sumB3 = modB2 + sumA3;
                        adlerLow = sumA3 % 65521;
                        adlerHigh = sumB3 % 65521;
                        ++outPos;
                        value = filter;
                    }
                    ++pixelIndex;
                    GameScreen.buffer[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerLow += value;
                    adlerHigh += adlerLow;
                    adlerLow %= 65521;
                    adlerHigh %= 65521;
                    ++filled;
                    ++outPos;
                }
                // chunk now becomes the byte count for the block header: 4 per pixel plus 1 per
                // filter byte.
                chunk = outPos;
            } else {
                for (int i = 0; i < chunk; ++i) {
                    int raw = 0;
                    if (pixelIndex % (width + 1) != 0) {
                        raw = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                    }
                    ++pixelIndex;
                    GameScreen.buffer[i + 5] = (byte) raw;
                    if (raw < 0) {
                        raw += 256;
                    }
                    adlerLow += raw;
                    adlerHigh += adlerLow;
                    adlerLow %= 65521;
                    adlerHigh %= 65521;
                }
            }
            // In the stored-block header byte, bit 0 is BFINAL, set only on the last block. The
            // BTYPE bits stay 00 for an uncompressed block.
            if (remaining == 0) {
                GameScreen.buffer[0] = 1;
            } else {
                GameScreen.buffer[0] = 0;
            }
            GameScreen.buffer[1] = (byte) chunk;
            GameScreen.buffer[2] = (byte) (chunk >>> 8);
            // NLEN must be the one's complement of LEN. (char)-1 - chunk is 65535 - chunk, and
            // subtraction binds tighter than >>>. For chunk 4087 (0x0FF7), LEN is written F7 0F
            // and NLEN 08 F0.
            GameScreen.buffer[3] = (byte)((char)-1 - chunk);
            GameScreen.buffer[4] = (byte)((char)-1 - chunk >>> 8);
            writeChunk(chunkTypeIdat, chunk + 5);
        } while (remaining > 0);
        // The Adler-32 trailer is big-endian, high sum first.
        putInt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(chunkTypeIdat, 4);
        writeChunk(iendChunk, 0);
        // bufferLimit is the length of the PNG just built, which starts at index 0.
        GameScreen.bufferLimit = GameScreen.frameTick;
        return sourcePos;
    }

    private static Image createImageFrom(byte[] data, int offset, int length) {
        Image image;
        // Always decodes from index 0 of data; offset is not used.
        return image = Image.createImage(data, 0, length);
    }

    // Copies the pixels from auxBuffer into imageBuffer, optionally mirrored horizontally and/or vertically.
    private static void copyRegion(boolean flipX, boolean flipY) {
        // Not transposed, so encodePng keeps width cellSize and height frameHeight.
        soundOn = false;
        int step = 1;
        int skip = 0;
        int dst = GameScreen.dataOffset + GameScreen.actionLimit;
        int src = GameScreen.actionLimit;
        if (flipX) {
            step = -1;
            // With flipX, each row starts at its last pixel and steps back. skip = 2 * cellSize
            // jumps from one before the row start to the end of the next row. For example, with
            // cellSize 3 it writes 2, 1, 0, ends at -1, then moves to -1 + 6 = 5.
            dst += (soundEnabled ? GameScreen.cellSize - 1 << 2 : GameScreen.cellSize - 1);
            if (!flipY) {
                skip = GameScreen.cellSize << 1;
            }
        }
        // With flipY, copying starts at the last row, and skip = -2 * cellSize returns from the
        // end of a row to the start of the row above. With both flips the walk runs straight
        // backwards, so skip stays 0.
        if (flipY) {
            dst += (soundEnabled ? GameScreen.cellSize * (GameScreen.frameHeight - 1) << 2 : GameScreen.cellSize * (GameScreen.frameHeight - 1));
            if (!flipX) {
                skip = -GameScreen.cellSize << 1;
            }
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.cellSize; ++col) {
                GameScreen.imageBuffer[dst] = GameScreen.auxBuffer[src];
                if (soundEnabled) {
                    GameScreen.imageBuffer[dst + 1] = GameScreen.auxBuffer[src + 1];
                    GameScreen.imageBuffer[dst + 2] = GameScreen.auxBuffer[src + 2];
                    GameScreen.imageBuffer[dst + 3] = GameScreen.auxBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    ++src;
                }
            }
            dst += (soundEnabled ? skip << 2 : skip);
        }
    }

    // Like copyRegion, but transposes the pixels (rotated copy).
    private static void copyRegionReverse(boolean flipX, boolean flipY) {
        // Transposed: source row r, column c lands at output row c, column r. soundOn makes
        // encodePng use width frameHeight and height cellSize.
        soundOn = true;
        int colStep = GameScreen.frameHeight;
        // After a source row, dst has moved down cellSize output rows; rowSkip brings it back up
        // and one column right. For example, with cellSize 2 and frameHeight 3, it writes 0 and 3,
        // ends at 6, then moves to 6 - 6 + 1 = 1.
        int rowSkip = -GameScreen.cellSize * GameScreen.frameHeight + 1;
        int dst = GameScreen.dataOffset + GameScreen.actionLimit;
        int src = GameScreen.actionLimit;
        // flipX mirrors the output column: it starts at column frameHeight - 1 and moves left each
        // source row. flipY mirrors the output row: it starts on the bottom row and walks up. With
        // both, copying starts at the last output pixel.
        if (flipX && flipY) {
            colStep = -GameScreen.frameHeight;
            rowSkip = GameScreen.frameHeight * GameScreen.cellSize - 1;
            dst += (soundEnabled ? GameScreen.cellSize * GameScreen.frameHeight - 1 << 2 : GameScreen.cellSize * GameScreen.frameHeight - 1);
        } else if (flipX) {
            rowSkip = -GameScreen.frameHeight * GameScreen.cellSize - 1;
            dst += (soundEnabled ? GameScreen.frameHeight - 1 << 2 : GameScreen.frameHeight - 1);
        } else if (flipY) {
            rowSkip = GameScreen.frameHeight * GameScreen.cellSize + 1;
            colStep = -GameScreen.frameHeight;
            dst += (soundEnabled ? GameScreen.frameHeight * (GameScreen.cellSize - 1) << 2 : GameScreen.frameHeight * (GameScreen.cellSize - 1));
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.cellSize; ++col) {
                GameScreen.imageBuffer[dst] = GameScreen.auxBuffer[src];
                if (soundEnabled) {
                    GameScreen.imageBuffer[dst + 1] = GameScreen.auxBuffer[src + 1];
                    GameScreen.imageBuffer[dst + 2] = GameScreen.auxBuffer[src + 2];
                    GameScreen.imageBuffer[dst + 3] = GameScreen.auxBuffer[src + 3];
                    dst += colStep << 2;
                    src += 4;
                } else {
                    dst += colStep;
                    ++src;
                }
            }
            dst += (soundEnabled ? rowSkip << 2 : rowSkip);
        }
    }

    /**
     * With code 0, returns the first codeTable slot for baseCode. Otherwise it scans forward and
     * returns the slot after the first entry equal to code, or the slot of the first 15 entry if
     * that comes first.
     */
    private static int findCodeIndex(int baseCode, int code) {
        int index = GameScreen.controlFlags[baseCode + 835];
        if (code != 0) {
            int value;
            do {
                if ((value = GameScreen.codeTable[index]) == 15) {
                    return index;
                }
                ++index;
            } while (value != code);
            return index;
        }
        return index;
    }

    /**
     * Measures the first frame of id, so that frame must already be loaded by loadSpriteSet.
     */
    private static int getSpriteHeight(int id) {
        int index = findCodeIndex(id, 0);
        return GameScreen.frameImages[index].getHeight();
    }

    private static int getSpriteWidth(int id) {
        int index = findCodeIndex(id, 0);
        return GameScreen.frameImages[index].getWidth();
    }

    // Loads the palettes once, then all frames of the given sprite set unless already loaded.
    private static void loadSpriteSet(int set) {
        // The frames of set occupy slots from controlFlags[828 + set] up to, but not including,
        // controlFlags[829 + set].
        int start = GameScreen.controlFlags[set + 828];
        // Palettes are read only once. On any failure dirty stays false, and the next call tries
        // again.
        if (!GameScreen.dirty) {
            try {
                openResource("p", 0L);
                int glyphCount;
                // Counts are unsigned bytes, allowing up to 255 palettes of up to 255 entries.
                if ((glyphCount = GameScreen.resourceStream.readByte()) < 0) {
                    glyphCount += 256;
                }
                GameScreen.glyphTable = new short[glyphCount][];
                for (int p = 0; p < glyphCount; ++p) {
                    int len;
                    if ((len = GameScreen.resourceStream.readByte()) < 0) {
                        len += 256;
                    }
                    GameScreen.glyphTable[p] = new short[len];
                    // Entry 0 is left 0 and is not read, matching encodePng, which starts the PLTE
                    // at entry 1.
                    for (int q = 1; q < len; ++q) {
                        GameScreen.glyphTable[p][q] = GameScreen.resourceStream.readShort();
                    }
                }
                GameScreen.dirty = true;
            } catch (Exception ex) {}
        }
        // Only the first slot is checked, so a set counts as loaded once its first frame is.
        if (GameScreen.frameImages[start] != null) {
            return;
        }
        // A read failure stops the set where it is; frames already built stay in place.
        try {
            openResource(new StringBuffer("g").append(set).toString(), 0L);
            while (start < GameScreen.controlFlags[828 + (set + 1)]) {
                runAction(2, start);
                // loadFrame returns the next slot to fill.
                start = loadFrame(start);
            }
            closeResource();
        } catch (Exception ex2) {}
    }

    /**
     * Only frames are cleared and palettes stay, so a later loadSpriteSet re-reads just the
     * frames.
     */
    private static void unloadSpriteSet(int set) {
        for (int index = GameScreen.controlFlags[set + 828]; index < GameScreen.controlFlags[828 + (set + 1)]; ++index) {
            GameScreen.frameImages[index] = null;
        }
    }

    static {
        // Chunk type names as ASCII bytes, which writeChunk writes and includes in the CRC.
        GameScreen.ihdrChunkType = "IHDR".getBytes();
        GameScreen.plteChunkType = "PLTE".getBytes();
        GameScreen.chunkTypeTrns = "tRNS".getBytes();
        GameScreen.iendChunk = "IEND".getBytes();
        GameScreen.chunkTypeIdat = "IDAT".getBytes();
        GameScreen.dirty = false;
        // Chunk data buffer. Its largest use is a 4092-byte stored block: 4087 bytes plus 5 header
        // bytes.
        GameScreen.buffer = new byte[4096];
        GameScreen.imageBuffer = new byte[12000 + 17];
        GameScreen.auxBuffer = new byte[12000 + 17];
        GameScreen.frameImages = new Image[606];
        GameScreen.codeTable = new int[606];
        GameScreen.drawPos = 0;
        GameScreen.frameIndex = 0;
        GameScreen.count = 0;
        GameScreen.frameStep = 1;
        GameScreen.playerListener = new MusicPlayerListener();
        GameScreen.audioInitialized = false;
        // Font.getFont takes (face, style, size). Face 64 is FACE_PROPORTIONAL and 0 is
        // FACE_SYSTEM; style 1 is STYLE_BOLD; sizes 8, 0 and 16 are SIZE_SMALL, SIZE_MEDIUM and
        // SIZE_LARGE.
        GameScreen.fontBoldSmall = Font.getFont(64, 1, 8);
        GameScreen.largeFont = Font.getFont(64, 1, 0);
        GameScreen.bodyFont = Font.getFont(64, 0, 16);
        GameScreen.smallFont = Font.getFont(0, 0, 8);
        GameScreen.lastFontStyle = -1;
        GameScreen.lastFontVersion = -1;
        GameScreen.lastGraphics = null;
        GameScreen.bonusSlots = new int[4];
        GameScreen.active = true;
        GameScreen.lastHudUpdate = 0L;
        GameScreen.stringTable = new String[148];
        GameScreen.columns = new int[20];
        GameScreen.flags = new boolean[80];
        GameScreen.keyEventState = new boolean[20];
        GameScreen.bonusTimer = 0;
        GameScreen.repaintRequested = false;
        GameScreen.keyLock = new Object();
        GameScreen.fontStyles = new int[5];
        GameScreen.bonusCounts = new int[5];
        GameScreen.menuItems = new int[20];
        GameScreen.lineRuns = new short[1260];
        GameScreen.checkpoints = new short[210];
        GameScreen.glyphRuns = new short[16];
        GameScreen.pieceTypes = new short[210];
    }
}
