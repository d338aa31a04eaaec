import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * This is a full-screen canvas whose state is all static. All resource reads share the single
 * dataStream.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	private static short[][] spriteData;
	private static boolean loaded = false;
	/**
	 * Each entry is pixels followed by width, height and alpha flag. It stays null until its group
	 * is loaded.
	 */
	private static short[][] frameData = new short[323][];
	private static int soundStartTick = 0;
	private static int mode = 0;
	private static int phase = 0;
	private static int frameStep = 1;
	private static boolean[] keyDown;
	private static Sound[] sounds;
	private static int soundId;
	private static boolean paused = false;
	private static Font fontSmallBold = Font.getFont(64, 1, 8);
	private static Font fontMediumBold = Font.getFont(64, 1, 0);
	private static Font fontLarge = Font.getFont(64, 0, 16);
	private static Font fontSystem = Font.getFont(0, 0, 8);
	private static int lastFontId = -1;
	private static int lastFontFrame = -1;
	private static Graphics lastFontGraphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int frameCounter;
	private static int currentTime;
	private static int accumulatedTime;
	private static int frameDelta;
	private static boolean blinkState;
	private static int blinkTimer;
	private static int cursorX2;
	private static int cursorY;
	private static int lineHeight;
	private static int averageFrameTime;
	private static int pageHeight;
	private static int[] frameTimes = new int[4];
	private static byte[] achievementFlags;
	private static byte[] dataBlock;
	private static short[] indexTable;
	private static int[] offsetTable;
	private static boolean loadingScreen;
	private static boolean shortLoadingCycle;
	private static boolean loadingDone;
	private static int loadProgress;
	private static DataInputStream dataStream;
	private static boolean backlightAllowed = true;
	private static long elapsedMillis = 0L;
	private static String[] strings = new String[148];
	private static int[] valueSlots = new int[20];
	private static boolean[] eventFlags = new boolean[80];
	private static boolean[] slotFlags = new boolean[20];
	private static int eventCount = 0;
	private static boolean repaintPending;
	private static Graphics graphics;
	private static boolean drawing = false;
	private static boolean offscreen;
	private static ByteArrayOutputStream saveBytesOut;
	private static DataOutputStream saveDataOut;
	private static ByteArrayInputStream saveBytesIn;
	private static DataInputStream saveDataIn;
	private static boolean initialized;
	private static boolean frameSkip;
	private static boolean running;
	private static boolean firstFrame;
	private static boolean justResumed;
	private static MainMidlet host;
	public static Thread gameThread;
	private static GameCanvas instance;
	private static boolean loading;
	private static boolean hasBackKey;
	private static boolean backKeyHandled;
	private static boolean saveLoc;
	private static boolean quitting;
	private static int dialogId;
	private static String pendingText;
	private static int[] comboCounts = new int[5];
	private static int[] comboTimers = new int[5];
	private static int[] itemIndexes = new int[20];
	private static int curMenu;
	private static int curSlot;
	private static int cursorX;
	private static int cursorBank;
	private static int cellSize;
	private static int dragY;
	private static int dragMode;
	private static int columnCount;
	private static int gridRow;
	private static int comboCount;
	private static int dialogScroll;
	private static int hitCount;
	private static int[] itemIndices;
	private static String[] itemNames;
	private static int focusIndex;
	private static int dialogReturn;
	private static int hudX;
	private static String currentText;
	private static short[] glyphRuns = new short[1260];
	private static short[] layoutOffsets = new short[210];
	private static short[] cellRuns = new short[16];
	private static short[] backBuffer = new short[210];
	private static int hudY;
	private static int cellCount;
	private static int pageCount;
	private static int hudY2;
	private static int cellPitch;
	private static int boardHeight;
	private static int scrollY;
	private static int cellWidth;
	private static int maxStage;
	private static int extraCount;
	private static int maxPage;
	private static int playerX;
	private static int playerY;
	private static int playerState;
	private static String levelName;
	private static boolean messageCenter;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int bonus;
	private static int enemyCount;
	private static int enemyIndex;
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	private static int anchorX;
	private static int anchorY;
	private static int maxLineWidth;
	private static int align;
	private static int pageIndex;
	private static boolean layoutReady;
	private static String dialogText;
	private static int dialogIndex;
	private static boolean active;
	private static int lineSpacing;
	private static int lastChoice;
	private static int lastKeyTime;
	private static int charCycleIndex;
	private static byte[] charRanges;
	private static byte[] charTable;
	private static boolean exitRequested2;
	private static Random random;
	private static boolean introDone;
	private static int activeSlot2;
	private static int[] heightTable;
	private static boolean confirmPending2;
	private static int gameMode;
	private static int hudY3;
	private static int hudWidth;
	private static int hudHeight;
	private static int firstVisibleRow;
	private static int hudOffset;
	private static int hintState;
	private static int detailHeight;
	private static int flagA;
	private static int flagB;
	private static int arrowState;
	private static int arrowTimeout;
	private static int arrowCount;
	private static int hudTimer;
	private static int hudStep;
	private static int actionArg;
	private static int hudBase;
	private static boolean confirmPending;
	private static int activeSlot;
	private static int activeIndex;
	private static boolean bonusSpawned;
	private static int[] pickupTable;
	private static int slotCount;
	private static int startFrame;
	private static int trailLength;
	private static int trailIndex;
	private static int comboCount2;
	private static int comboTimer;
	private static int comboBonus;
	private static int lastMatch;
	private static int bonusTimer;
	private static int shotDelay;
	private static int colorA;
	private static int colorB;
	private static int fgColor;
	private static int bgColor;
	private static int healCount;
	private static int dialogTimer;
	private static int armor;
	private static int flashSound;
	private static int ammo;
	private static int flashIntensity;
	private static int[] ammoTable;
	private static int effectCount;
	private static int doorIndex;
	private static String doorName;
	private static int bonusIndex;
	private static int posX;
	private static int exitX;
	private static int exitY;
	private static int spawnX;
	private static int endX;
	private static int checkpointIndex;
	private static int flashTimer;
	private static boolean dropping;
	private static boolean flooding;
	private static int baseHeight;
	private static int alarmTimer;
	private static int bonusPoints;
	private static int jumpPower;
	private static int comboTimer2;
	private static int bonusAccum;
	private static int energy;
	private static int actionCount;
	private static int bounceIndex;
	private static int[] cellGrid;
	private static int[] cellAges;
	private static int[] cellFlags;
	private static boolean[] achievementUnlocked;
	private static int[] nextPieces;
	private static int[] despawnTable;
	private static int[] colorPool;
	private static int bombs;
	private static int bagSize;
	private static int difficulty;
	private static int gridPos;
	private static int bossY;
	private static int bossSpeed;
	private static int bossRange;
	private static int bossCount;
	private static int screenId;
	private static boolean fromLoad;
	private static int baseFallSpeed;
	private static int elapsedBonus;
	private static boolean roundOver;
	private static boolean roundStarted;
	private static int levelBumps;
	private static int levelBumpTimer;
	private static int[] pieceTypesA;
	private static int[] bottomRowTiles;
	private static int[] bottomRowAlt;
	private static int[] rotationsB;
	private static int cameraX;
	private static int bestPieces;
	private static int cameraZoom;
	private static boolean goBack;
	private static int lastInputTime;
	private static int hitCounter;
	private static int comboMultiplier;
	private static int bannerY;
	private static int bannerX;
	private static boolean frameBufferReady;
	private static byte[] frameBuffer;
	private static int alarmThreshold;
	private static boolean bonusStage;
	private static int arrowY;
	private static boolean locked;
	private static boolean isTransitioning;
	private static int stackCount;
	private static int pendingSpeed;
	private static int lastShownScore;
	private static boolean extraSpawnPending;
	private static boolean extraSpawnDone;
	private static int mixLevel;
	private static byte bannerState;
	private static int[] hits;
	private static byte[] bonusTable;
	private static byte lastCellIndex;
	private static boolean spawnedRow;
	private static int fadeStep;
	private static int avgX;
	private static int avgY;
	private static int fadeSpeed;
	private static int backgroundColor;
	private static int bgColorCur;
	private static int cellOffsetX;
	private static int cellOffsetY;
	private static int scrollX;
	private static int noteOffset;
	private static int ballCountX;
	private static int ballOffsetY;
	private static int channelIndex;
	private static int bonusScale;
	private static int bonusBase;
	private static int channelPan;
	private static int channelTimer;
	private static int channelState;
	private static int brightness;
	private static int anchorX2;
	private static int anchorY2;
	private static int cursorBlink;
	private static int bottomEdge;
	private static int comboFade;
	private static boolean needsRedraw;
	private static int alertLevel;
	private static int alertOffset;
	private static int alertStep;
	private static int alertAcc;
	private static int[] ballPositions;
	private static int ballsLeft;
	private static int aimAngle;
	private static int aimTarget;
	private static int beatPattern;
	private static int beatResetPattern;
	private static int beatAltPattern;
	private static boolean altBeat;
	private static int bgScrollA;
	private static int bgScrollB;
	private static int hintIndex;
	private static int bannerX2;
	private static int bannerY2;
	private static int bannerW;
	private static int bannerH;
	private static boolean bannerDismissed;
	private static int flashY;
	private static boolean isDialogMode;
	private static int dialogW;
	private static int dialogH;
	private static int dialogX0;
	private static int dialogTarget;
	private static int dialogLeft;
	private static int dialogTitleGap;
	private static boolean compact;
	private static boolean hasDialog;
	private static int cursorAnim;
	private static int cursorRow;
	private static boolean pendingPopup;
	private static boolean hasHeaderText;
	private static boolean hudVisible;
	private static String headerText;
	private static int closeTimer;
	private static int cursorCol;
	private static int focusStep;
	private static int lastTickTime;
	private static int cursor;
	private static int introPhase;
	private static int phaseTimer;
	private static int scrollPos;
	private static int scrollVel;
	private static int frameAccum;

	private static void loadGraphicsGroup(int group) {
		if (!loaded) {
			try {
				openStream("p", 0L);
				int paletteCount;
				// Counts are stored as single bytes and read as unsigned values from 0 to 255.
				if ((paletteCount = dataStream.readByte()) < 0) {
					paletteCount += 256;
				}
				spriteData = new short[paletteCount][];
				for (int palette = 0; palette < paletteCount; palette++) {
					int colorCount;
					if ((colorCount = dataStream.readByte()) < 0) {
						colorCount += 256;
					}
					spriteData[palette] = new short[colorCount];
					// entry 0 is not stored: colour index 0 always gives a zero pixel
					for (int color = 1; color < colorCount; color++) {
						spriteData[palette][color] = dataStream.readShort();
					}
				}
				// This is set only after every palette is read, so a failure makes the next call
				// read the palettes again.
				loaded = true;
			} catch (Exception ex) {}
		}
		int image = indexTable[group + 566];
		// Groups are loaded and freed as a whole, so a present first image stands for the whole
		// group.
		if (frameData[image] != null) {
			return;
		}
		try {
			openStream(new StringBuffer("g").append(group).toString(), 0L);
			// indexTable from 566 holds each group's first image, and the next group's entry is
			// the exclusive end. tick keeps the loading screen animating between images.
			for (; image < indexTable[566 + (group + 1)]; image++) {
				tick();
				readImage(image);
			}
			closeStream();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * This drops every image of the group, so the next loadGraphicsGroup rereads it from resource
	 * "g" plus the group number.
	 */
	private static void freeGraphicsGroup(int group) {
		for (int image = indexTable[group + 566]; image < indexTable[566 + (group + 1)]; image++) {
			frameData[image] = null;
		}
		System.gc();
	}

	private static void readImage(int image) {
		try {
			short width = dataStream.readShort();
			short height = dataStream.readShort();
			int pixelCount = width * height;
			int palette = dataStream.readUnsignedByte();
			frameData[image] = new short[pixelCount + 3];
			int hasAlpha = 0;
			for (int pixel = 0; pixel < pixelCount; pixel++) {
				int colorIndex = dataStream.readUnsignedByte();
				short color = 0;
				if (colorIndex < 0) {
					colorIndex += 256;
				}
				if (colorIndex != 0) {
					color = spriteData[palette][colorIndex];
				}
				// Pixels are ARGB 4444. Any colour whose top four bits are not all set marks the
				// image for the transparent 4444 draw instead of opaque 444. This includes the
				// zero given by index 0.
				if ((color & 0xf000) != 61440) {
					hasAlpha = 1;
				}
				frameData[image][pixel] = color;
			}
			// width, height and the alpha flag are kept after the pixels
			frameData[image][pixelCount] = width;
			frameData[image][pixelCount + 1] = height;
			frameData[image][pixelCount + 2] = (short) hasAlpha;
			// One trailing byte follows each image. It is discarded so the stream sits at the next
			// image's header.
			dataStream.readUnsignedByte();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Example: a 10 by 4 image takes 43 shorts. Pixels are at 0 to 39, width at 40, height at 41
	 * and the alpha flag at 42.
	 */
	private static int imageHeight(int image) {
		int dataEnd = frameData[image].length - 3;
		return frameData[image][dataEnd + 1];
	}

	private static int imageWidth(int image) {
		int dataEnd = frameData[image].length - 3;
		return frameData[image][dataEnd];
	}

	private static void drawImage(int image, int x, int y, int anchor, int transform) {
		// The transform picks a DirectGraphics manipulation from indexTable. Its bit 2 marks a
		// quarter turn.
		short manipulation = indexTable[transform + 573];
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		int dataEnd = frameData[image].length - 3;
		int width = imageWidth(image);
		int height = imageHeight(image);
		boolean transparent = false;
		// a 90 or 270 degree rotation swaps width and height on screen
		int left = x - anchorOffsetX(anchor, (manipulation & 2) == 0 ? width : height);
		int top = y - anchorOffsetY(anchor, (manipulation & 2) == 0 ? height : width);
		int format = 444;
		if (frameData[image][dataEnd + 2] != 0) {
			transparent = true;
			format = 4444;
		}
		directGraphics.drawPixels(frameData[image], transparent, 0, width, left, top, width, height, manipulation, format);
	}

	/**
	 * Nothing plays when option byte 0 is off or the sound's play mode is 0. Only mode 2 starts a
	 * Sound, but any other nonzero mode still stops current sounds and restarts the timing.
	 */
	private static void playSound(int sound, int arg1, int arg2) {
		byte playMode = dataBlock[sound + 1550];
		if (achievementFlags[0] != 0 && playMode != 0) {
			// While mode is above 1, a new sound is dropped until frameStep * phase ms have passed
			// since the last one started. A frameStep of zero or less drops it outright.
			if (1 < mode && (frameStep <= 0 || currentTime < soundStartTick + frameStep * phase)) {
				return;
			}
			stopAllSounds();
			soundStartTick = currentTime;
			mode = 1;
			phase = offsetTable[sound + 18];
			frameStep = 1;
			short soundSlot = indexTable[sound + 583];
			if (playMode == 2) {
				if (soundId != -1) {
					stopSound(soundId);
				}
				try {
					// Sound.play(1) plays once. A playback error is ignored, and soundId is still
					// set.
					sounds[soundSlot].play(1);
				} catch (Exception ex) {}
				soundId = sound;
			}
			return;
		}
	}

	private static void stopSound(int sound) {
		short soundSlot = indexTable[sound + 583];
		// Only the mode 2 sound that is currently playing resets the timing and is stopped; any
		// other id is ignored.
		if (dataBlock[sound + 1550] == 2 && sound == soundId) {
			soundStartTick = 0;
			mode = 0;
			phase = 0;
			soundId = -1;
			try {
				sounds[soundSlot].stop();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	private static void stopSounds(int bank) {
		if (keyDown[0]) {
			short first = indexTable[582];
			short count = indexTable[581];
			// Sound ids run from indexTable[582] for indexTable[581] entries.
			for (int sound = first; sound < first + count; sound++) {
				stopSound(sound);
			}
			return;
		}
	}

	private static void stopAllSounds() {
		if (paused) {
			for (int bank = 0; bank < 1; bank++) {
				stopSounds(0);
			}
			return;
		}
	}

	/**
	 * Anchor bits follow Graphics. HCENTER (1) subtracts half the width and RIGHT (8) all of it;
	 * anything else leaves x as the left edge. A 30 pixel width centred gives 15.
	 */
	private static int anchorOffsetX(int anchor, int width) {
		if ((anchor & 1) != 0) {
			return width >> 1;
		}
		if ((anchor & 8) != 0) {
			return width;
		}
		return 0;
	}

	/**
	 * VCENTER (2) and BOTTOM (0x20) work the same way on the height.
	 */
	private static int anchorOffsetY(int anchor, int height) {
		if ((anchor & 2) != 0) {
			return height >> 1;
		}
		if ((anchor & 0x20) != 0) {
			return height;
		}
		return 0;
	}

	private static void drawText(int font, String text, int x, int y, int anchor) {
		// fonts 3 and up are bitmap fonts and are anchored here
		if ((font & 0x7f) >= 3) {
			x -= anchorOffsetX(anchor, textWidth(font, text));
			y -= anchorOffsetY(anchor, fontHeight(font));
		}
		Graphics target = graphics;
		int fontId = font & 0x7f;
		Graphics fontGraphics = target;
		int cacheId = fontId & 0x7f;
		// setFont is skipped only when the same Graphics, frame and font id repeat. A new frame
		// always sets it again because frameCounter changes.
		if (lastFontGraphics != fontGraphics || lastFontFrame != frameCounter || lastFontId != cacheId) {
			lastFontGraphics = fontGraphics;
			lastFontFrame = frameCounter;
			lastFontId = cacheId;
			fontGraphics.setFont(fontFor(cacheId));
		}
		int color = graphics.getColor();
		graphics.setColor(0);
		// flag 0x400 draws a black outline first
		if ((font & 0x400) != 0) {
			if ((font & 0x7f) >= 3) {
				drawBitmapText(font & 0x7f, text, x - 1, y);
			} else {
				graphics.drawString(text, x - 1, y, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawBitmapText(font & 0x7f, text, x, y - 1);
			} else {
				graphics.drawString(text, x, y - 1, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawBitmapText(font & 0x7f, text, x + 1, y);
			} else {
				graphics.drawString(text, x + 1, y, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawBitmapText(font & 0x7f, text, x, y + 1);
			} else {
				graphics.drawString(text, x, y + 1, anchor);
			}
		}
		// The caller's colour is restored so the main text lands on top of the black outline.
		graphics.setColor(color);
		if ((font & 0x7f) >= 3) {
			drawBitmapText(font & 0x7f, text, x, y);
			return;
		}
		// For system fonts, Graphics.drawString applies the anchor itself.
		graphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int font, String text) {
		if ((font & 0x7f) >= 3) {
			int bitmapFont = font & 0x7f;
			int width = 0;
			for (int index = 0; index < text.length(); index++) {
				int glyph = glyphIndex(bitmapFont, text.charAt(index));
				// Glyph widths are single bytes in dataBlock, starting at a per-font offset of
				// indexTable[33 + font - 3]. An empty string is 0 wide.
				width += dataBlock[indexTable[33 + (bitmapFont - 3)] + glyph];
			}
			return width;
		}
		return fontFor(font).stringWidth(text);
	}

	private static Font fontFor(int font) {
		switch (font & 0x7f) {
			case 0:
				return fontSmallBold;
			case 1:
				return fontMediumBold;
			case 2:
				return fontLarge;
			case 16:
				return fontSystem;
			default:
				return null;
		}
	}

	private static int fontHeight(int font) {
		int fontId;
		if ((fontId = font & 0x7f) >= 3) {
			return dataBlock[1548 + (fontId - 3)];
		}
		switch (fontId) {
			case 0:
				return fontSmallBold.getHeight();
			case 1:
				return fontMediumBold.getHeight();
			case 2:
				return fontLarge.getHeight();
			case 16:
				return fontSystem.getHeight();
			default:
				// An unknown system font id gives -1.
				return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void resetTimer() {
		frameCounter = 0;
		lineHeight = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		// All game times are int milliseconds taken from currentTimeMillis minus pageHeight. Int
		// subtraction keeps differences correct when the truncated value wraps.
		currentTime = (int) System.currentTimeMillis() - pageHeight;
		for (int slot = 0; slot < 4; slot++) {
			frameTimes[slot] = 0;
		}
		elapsedMillis = 0L;
		blinkState = true;
		blinkTimer = 0;
	}

	private static void updateTimer() {
		frameCounter++;
		cursorY = currentTime;
		int step = (cursorX2 = (int) System.currentTimeMillis() - pageHeight) - cursorY;
		for (int slot = 0; slot < 3; slot++) {
			frameTimes[slot] = frameTimes[slot + 1];
		}
		frameTimes[3] = cursorX2;
		if (lineHeight < 4) {
			lineHeight++;
		}
		if (lineHeight > 1) {
			// This averages the gaps between up to four stored stamps. For 100, 140, 180 and 220
			// it gives (220 - 100) / 3 = 40. With a single sample there is no gap, so the average
			// is 0.
			averageFrameTime = (cursorX2 - frameTimes[4 - lineHeight]) / (lineHeight - 1);
		} else {
			averageFrameTime = 0;
		}
		frameDelta = currentTime;
		// advance by the average frame time, then pull a quarter of the way towards the real clock
		frameDelta = (currentTime = (currentTime += averageFrameTime) + (cursorX2 - currentTime >> 2)) - frameDelta;
		// A real clock jump of more than two seconds either way, such as after a suspension, is
		// replaced by a fixed 10 ms step.
		if (step < -2000 || step > 2000) {
			frameDelta = 10;
		}
		// frameDelta is never negative, even when the correction pulls the smoothed clock back.
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (frameSkip) {
			accumulatedTime += frameDelta;
		}
		if (currentTime - blinkTimer > 300) {
			blinkState = !blinkState;
			blinkTimer = currentTime;
		}
	}

	private static void saveOptions() {
		saveRecord("ropt", achievementFlags);
	}

	private static void tick() {
		// Loaders call this for each stream and image. Outside the loading screen it does nothing.
		if (!loadingScreen) {
			return;
		}
		updateTimer();
		// After a timer reset, the stamp can lie in the future. Moving it 1000 ms back forces a
		// redraw on this tick.
		if (lastTickTime > currentTime) {
			lastTickTime = currentTime - 1000;
		}
		if (currentTime - lastTickTime > 500) {
			if (shortLoadingCycle) {
				// The loading animation has 4 frames in the short cycle and 6 otherwise. It
				// advances at most once every 500 ms.
				if (++cursor > 3) {
					cursor = 0;
				}
			} else if (++cursor > 5) {
				cursor = 0;
			}
			drawLoadingScreen();
			lastTickTime = currentTime;
		}
		justResumed = true;
	}

	public final void hideNotify() {
		if (hasBackKey && !backKeyHandled) {
			// While hasBackKey is set and backKeyHandled is not, a key code from indexTable[18] is
			// sent to keyPressed. showNotify does the same.
			instance.keyPressed(indexTable[18] - 20);
		}
		justResumed = true;
		stopAllSounds();
		if (frameSkip) {
			restartGame();
		}
	}

	public final void showNotify() {
		clearKeyQueue();
		justResumed = true;
		firstFrame = true;
		if (hasBackKey && !backKeyHandled) {
			instance.keyPressed(indexTable[18] - 20);
		}
	}

	private static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			// Only record 1 is used. A missing store makes the open throw, so null is returned.
			// The store is closed in every case.
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		} catch (Exception ex) {}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {}
		return data;
	}

	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean saved = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			// The first save adds record 1, and later saves overwrite it. Any failure, including
			// null data, returns false.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			saved = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {}
		return saved;
	}

	private static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {}
			dataStream = null;
		}
	}

	private static void openStream(String resourcePath, long skip) {
		try {
			tick();
			// Only one resource stream is open at a time. Opening one closes the previous, so
			// loaders must not nest.
			closeStream();
			DataInputStream stream = new DataInputStream(((Object) instance).getClass()
					.getResourceAsStream(new StringBuffer("/").append(resourcePath).toString()));
			// InputStream.skip may skip fewer bytes than asked, so it repeats until the offset is
			// reached.
			for (; skip > 0L; skip -= stream.skip(skip)) {}
			dataStream = stream;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void readFully(int offset, int length, byte[] buffer) throws IOException {
		int read;
		// read may return fewer bytes than requested, so this loops until length bytes are in.
		for (; length > 0; length -= read) {
			read = dataStream.read(buffer, offset, length);
			offset += read;
		}
	}

	private static byte[] loadBytes(int resource, int offset, int length, byte[] buffer) {
		// A caller's buffer is reused when it is large enough, so the result may be longer than
		// length. After a read failure it holds only the bytes read so far.
		if (buffer == null || buffer.length < length) {
			buffer = new byte[length];
		}
		try {
			openStream(new StringBuffer("b").append(resource).toString(), offset);
			readFully(0, length, buffer);
			closeStream();
		} catch (IOException ex) {}
		return buffer;
	}

	private static int[] loadInts(int resource, int offset, int length, int[] buffer) {
		// length is in bytes and readInt is big-endian. A length of 10 reads two ints and ignores
		// the last two bytes. Slots not read stay 0 on failure.
		int[] values = new int[length >> 2];
		try {
			openStream(new StringBuffer("b").append(resource).toString(), offset);
			for (int index = 0; index < length >> 2; index++) {
				values[index] = dataStream.readInt();
			}
			closeStream();
			return values;
		} catch (IOException ex) {}
		return values;
	}

	private static void updateBacklight() {
		int enabled = 0;
		if (backlightAllowed && achievementFlags[1] != 0) {
			enabled = 1;
		}
		int lightsOn = enabled;
		try {
			// Light 0 is the display backlight. It is fully on only when backlightAllowed and
			// option byte 1 are both set. Errors are ignored.
			DeviceControl.setLights(0, lightsOn != 0 ? 100 : 0);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void freeStrings(int group) {
		for (int index = indexTable[group + 561]; index < indexTable[561 + (group + 1)]; index++) {
			strings[index] = null;
		}
	}

	private static void loadStrings(int group) {
		// Only the group's first string is checked, since a group is read and freed as a whole.
		if (strings[indexTable[group + 561]] != null) {
			return;
		}
		try {
			// Each group's strings start at offsetTable[group] in resource "l". They fill indexes
			// from indexTable[561 + group] up to the next group's entry.
			openStream("l", offsetTable[group]);
			for (int index = indexTable[group + 561]; index < indexTable[561 + (group + 1)]; index++) {
				strings[index] = dataStream.readUTF();
			}
			closeStream();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	// replaces the first "%n" placeholder in text with value
	private static String replaceParam(String text, String value, int index) {
		// Example: "%1 pts" with value "50" and index 1 gives "50 pts". Text without the
		// placeholder is returned unchanged.
		String placeholder = new StringBuffer("%").append(index).toString();
		int position;
		if ((position = text.indexOf(placeholder)) == -1) {
			return text;
		}
		return new StringBuffer().append(text.substring(0, position)).append(value)
				.append(text.substring(position + placeholder.length(), text.length())).toString();
	}
}
