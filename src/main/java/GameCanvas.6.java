import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static short[][] spriteData;
	private static short[][] spriteData_mem = new short[323][];
	private static int touchFlag = 0;
	private static int _pulsing = 1;
	private static int screenMode;
	private static Font boldFont = Font.getFont(64, 1, 0);
	private static Font largeFont = Font.getFont(64, 0, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int ty1;
	private static int ty2;
	private static int ty3;
	private static int gx;
	private static int gy;
	private static int gameTime;
	private static boolean bgchange;
	private static int systemTime;
	private static int gwidth;
	private static int bgimg_count;
	private static byte[] achievementFlags;
	private static byte[] fontMetrics;
	private static short[] fontTable;
	private static boolean isBlackBox;
	private static boolean paint_bg;
	private static int etc_count;
	private static long lastTime = 0L;
	private static String[] strings = new String[148];
	private static int[] comboCounts = new int[20];
	private static int curAlphaFill = 0;
	private static boolean bKeyPressed;
	private static Graphics _graphics;
	private static boolean repaintCanvas;
	private static boolean dialogVisible;
	private static boolean frameSkip;
	private static boolean isFirstRun;
	private static boolean clearPauseTime;
	public static Thread mainGameThread;
	private static GameCanvas instance;
	private static boolean popupOnly;
	private static boolean popupVisible;
	private static int bgCount;
	private static int[] menuStack = new int[5];
	private static int[] menuCursorStack = new int[5];
	private static int[] menuItems = new int[20];
	private static int menuDepth;
	private static int selectedItem;
	private static int menuStyle;
	private static int titleStringId;
	private static int pendingMenu;
	private static int cursorY;
	private static int[] highScores;
	private static String[] highScoreNames;
	private static int pageCount;
	private static int tickDelay;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int textX;
	private static int textY;
	private static int textBlockId;
	private static int currentPage;
	private static String dialogText;
	private static int err_x01;
	private static boolean bRunMessage;
	private static int lineScrollOffset;
	private static int prevErrorState;
	private static int lastErrorTime;
	private static int scrollOffsetY;
	private static byte[] messageLayout;
	private static byte[] messageData;
	private static boolean exitRequested2;
	private static Random _random;
	private static boolean menuReady;
	private static int newRecordTable;
	private static int[] achievementTargets;
	private static int detailIndex;
	private static int levelPage;
	private static int listCursor;
	private static int listTop;
	private static int levelPageCount;
	private static int unlockedOnPage;
	private static int detailHeaderHeight;
	private static int slideStartTime;
	private static int slideOffset;
	private static int slideState;
	private static int slideHoldUntil;
	private static int slideTarget;
	private static int highlightedItem;
	private static int highlightWidth;
	private static int highlightDelta;
	private static int menuShowTime;
	private static int gameMode;
	private static boolean firstTableOnly;
	private static byte pendingUnlocks;

	//函数功能：显示消息并阻塞运行，直到消息被关闭
	private static String runModal(String header, String text) {
		err_x01 = 100;
		messageData = loadBytes(0, 0, 51, null);
		messageLayout = loadBytes(0, 51, 11, null);
		lineScrollOffset = 8;
		dialogText = text;
		scrollOffsetY = 0;
		bRunMessage = true;
		exitRequested2 = false;
		prevErrorState = -1;
		lastErrorTime = gameTime;
		// The caller's frameSkip setting is restored when the dialog closes.
		boolean savedFrameSkip = frameSkip;
		frameSkip = false;
		clearKeyQueue();
		isFirstRun = true;
		clearPauseTime = true;
		// Runs until the dialog asks to exit or the main thread is cleared. Each pass does one
		// timer, input and frame step.
		while (!exitRequested2 && mainGameThread != null) {
			// periodicUpdate runs at most once every 3000 ms of system time while the dialog is
			// open.
			if (systemTime - lastTime >= 3000L) {
				periodicUpdate();
				lastTime = systemTime;
			}
			updateTimer();
			processKeyQueue();
			instance.requestFrame();
			// Yields until a repaint has happened with no key press in between. bKeyPressed is
			// cleared on each pass, so a key press during the wait keeps it going.
			do {
				bKeyPressed = false;
				try {
					Thread.yield();
				} catch (Exception e) {
				}
			} while (!repaintCanvas || bKeyPressed);
			isFirstRun = false;
		}
		// The dialog buffers are dropped so they are only held while a dialog runs.
		messageData = null;
		messageLayout = null;
		bRunMessage = false;
		frameSkip = savedFrameSkip;
		return dialogText;
	}

	//函数功能：查找字符在指定字体中的字形序号，找不到时返回0
	private static int indexOfChar(int font, char chain) {
		// fontTable[42 + font - 3] is where this font's character list starts, and the next font's
		// entry is where it ends. Font ids therefore start at 3. Characters not found map to glyph
		// 0.
		for (int index = 0; index < fontTable[42 + (font + 1 - 3)] - fontTable[42 + (font - 3)]; ++index) {
			if (fontTable[45 + (fontTable[42 + (font - 3)] + index)] == chain) {
				return index;
			}
		}
		return 0;
	}

	//函数功能：绘制指定字符串
	private static void drawText(int font, String chain, int x, int y) {
		for (int index = 0; index < chain.length(); ++index) {
			int glyph = indexOfChar(font, chain.charAt(index));
			short sprite;
			// Sprite ids are stored plus one, so 0 means the glyph has no image. Its advance is
			// still applied below.
			if ((sprite = fontTable[794 + (fontTable[791 + (font - 3)] + glyph)]) > 0) {
				drawSprite(sprite - 1, x + fontMetrics[516 + (fontTable[36 + (font - 3)] + glyph)], y + fontMetrics[1032 + (fontTable[39 + (font - 3)] + glyph)], 20, 0);
			}
			x += fontMetrics[fontTable[33 + (font - 3)] + glyph];
		}
	}

	private static int abs(int value) {
		// Integer.MIN_VALUE negates to itself, so it comes back unchanged.
		if (value < 0) {
			return -value;
		}else{
			return value;
		}
	}

	//函数功能：获取一个绝对值（正整数）的随机数
	private static int randomInt() {
		if (_random == null) {
			_random = new Random();
		}
		return abs(_random.nextInt());
	}

	/**
	**绘制渐变矩形（宽度固定为整屏128）
	**x、width：未使用的
	**yoffset：绘制起点y坐标
	**rect_height：矩形高
	**color1，2：起始颜色，目标颜色
	**steps：插值次数
	**/
	private static void fillGradient(int x, int yoffset, int width, int rect_height, int color1, int color2, int steps) {
		if (yoffset >= 128 || yoffset + rect_height < 0 || rect_height < 0) {
			return;
		}
		int step;
		// The step is in 8.8 fixed point. For example, height 112 and 64 steps give step 448 (1.75
		// px) and a band height of 2, so bands overlap instead of leaving gaps. steps must be
		// nonzero or the division throws.
		int bandHeight = ((step = (rect_height << 8) / steps) >> 8) + 1; //间隔段新矩形的高度
		int startR = color1 >> 16 & 255; //起始色R
		int startG = color1 >> 8 & 255; //起始色G
		int startB = color1 & 255; //起始色B
		int deltaR = ((color2 >> 16 & 255) - startR << 8) / steps; //插值变化量一次性计算
		int deltaG = ((color2 >> 8 & 255) - startG << 8) / steps;
		int deltaB = ((color2 & 255) - startB << 8) / steps;
		int red = startR << 8; //预处理部分初始颜色
		int green = startG << 8;
		int blue = startB << 8;
		// + binds tighter than <<, so the end is (yoffset + rect_height) << 8.
		for (int pos = yoffset << 8; pos < yoffset + rect_height << 8; pos += step) { //插值部分
			// Stops once a band would start below the 128-pixel screen.
			if (pos >> 8 >= 128) {
				return;
			}
			// red, green and blue are 8.8 fixed point; the masks take each integer part into its
			// byte of the 0xRRGGBB colour.
			_graphics.setColor(red << 8 & 16711680 | green & 65280 | blue >> 8 & 255);
			_graphics.fillRect(0, pos >> 8, 128, bandHeight);
			red += deltaR;
			green += deltaG;
			blue += deltaB;
		}

	}

	//函数功能：从右往左每三位插入一个分隔符
	private static String insertAtOffset(String digits, String chain) {
		StringBuffer buffer = new StringBuffer();
		int length;
		// The leading group holds length % 3 digits. "1234567" gives "1", then ",234" and ",567".
		// When length is a multiple of 3, no separator goes in front.
		int pos = (length = digits.length()) % 3;
		buffer.append(digits.substring(0, pos));
		for (; pos < length; pos += 3) {
			if (pos > 0) {
				buffer.append(chain);
			}
			buffer.append(digits.substring(pos, pos + 3));
		}
		return buffer.toString();
	}

	private static String formatNumberSeparated(int value, String chain) {
		return insertAtOffset((new StringBuffer()).append(value).toString(), chain);
	}

	//函数功能：一局结束后的处理，有新纪录时切换到排行榜
	private static void finishGame() {
		// With achievementFlags[36] set, the result screen opens, and records are saved first only
		// when there are unlocks or the mode is 19 to 23. Otherwise the main menu opens.
		if (achievementFlags[36] != 0) {
			if (pendingUnlocks > 0 || gameMode >= 19 && gameMode <= 23) {
				saveRecords();
			}
			openResultScreen();
		} else {
			openMainMenu();
		}
		resetKeys();
		// -1 means no new record. Otherwise the score table menu 12 is queued, opening on that
		// table.
		if (newRecordTable > -1) {
			slideTarget = 1;
			if (firstTableOnly) {
				slideTarget = 0;
			}
			detailIndex = newRecordTable;
			pendingMenu = 12;
		}
		menuReady = true;
	}

	//函数功能：绘制菜单画面
	private static void paintMenuScreen() {
		if (popupOnly) {
			_graphics.setColor(1010612);
			_graphics.fillRect(0, 0, 128, 128);
			drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
		} else {
			paintMenuBackground();
			if (!popupVisible) {
				if (menuStack[menuDepth] == 0) {
					drawSprite(0, 64, 2, 17, 0);
				} else if (titleStringId != -1) {
					drawFontString(3, strings[titleStringId], 64, 1, 17);
				}
				// The highlight appears only 500 ms after the menu is shown.
				if ((menuStyle == 0 || menuStyle == 5) && gameTime - menuShowTime >= 500) {
					int highlightY = cursorY - 1;
					fontHeight(3);
					drawHighlight(highlightY);
				}
			}
		}
		drawBar(0);
	}

	//函数功能：绘制关卡列表（9、10）与分页文本（11、12）菜单
	private static void paintListMenu(int menuType) {
		int offsetX = 0;
		int offsetY = 0;
		int itemWidth = 0;
		int leftSoftKey = -1;
		int rightSoftKey = -1;
		Object selected = null;
		switch (menuType) {
		case 9:
		case 10:
			{
				// This is the number of rows between the list top and the bottom bar, minus one.
				// With a 12-pixel font: (128 - 15 - 45 - 2) / 12 = 5 rows, so maxCursor is 4.
				int maxCursor = (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 1;
				// Menu 9 has only 6 entries, so the cursor is capped at 5 when 7 or more rows fit.
				if (menuStack[menuDepth] == 9
						&& (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 1 >= 6) {
					maxCursor = 5;
				}
				if (listCursor > maxCursor) {
					listCursor = maxCursor;
				}
				// Menu 10 pages hold 10 levels.
				if (menuStack[menuDepth] == 10 && listCursor >= 10) {
					listCursor = 9;
				}
				if (listCursor < 0 || levelPage >= levelPageCount) {
					listCursor = 0;
				}
				int listEnd = (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) + listTop;
				// In menu 10 the last selectable row is the last unlocked one on this page. In
				// menu 9 it is the last unlocked page.
				int lastSelectable = unlockedOnPage;
				if (menuType == 10) {
					if (listEnd >= 10) {
						listEnd = 10;
					}
					drawBar(1);
					drawFontString(3, strings[61 + levelPage], 64, 6 + fontHeight(3) + ((3 + fontHeight(3) >> 1) - (fontHeight(3) >> 1)), 17);
				} else {
					if (listEnd >= 6) {
						listEnd = 6;
					}
					lastSelectable = levelPageCount - 1;
				}
				int highlightY = 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1 + listCursor * fontHeight(3) - 1;
				fontHeight(3);
				drawHighlight(highlightY);
				for (int row = listTop; row < listEnd; row++) {
					String label;
					if (menuType == 10) {
						label = replaceArg(strings[83], new StringBuffer().append(row + 1).toString(), 1);
					} else {
						label = strings[row + 61];
					}
					drawFontString(3, label, 64, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1 + (row - listTop) * fontHeight(3), 17);
				}
				boolean canScrollUp = false;
				boolean canScrollDown = false;
				if (listTop > 0) {
					canScrollUp = true;
				}
				if (menuType == 10) {
					if (listTop < 10 - (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3)) {
						canScrollDown = true;
					}
				} else if (listTop + (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) < 6) {
					canScrollDown = true;
				}
				showScrollArrows(canScrollUp, canScrollDown);
				// The select soft key only appears when the row under the cursor is unlocked.
				if (lastSelectable >= listTop + listCursor) {
					leftSoftKey = 5;
				}
				rightSoftKey = 6;
				break;
			}
		case 11:
		case 12:
			{
				if (menuType != 11) {
					int slide;
					setTextOrigin((slide = updateSlide(slideState)) + 4, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1);
					drawBar(1);
					drawFontString(3, strings[23 + detailIndex], 64, 6 + fontHeight(3) + ((3 + fontHeight(3) >> 1) - (fontHeight(3) >> 1)), 17);
					drawSideArrows(true, 6 + fontHeight(3) + ((3 + fontHeight(3) >> 1) - (fontHeight(3) >> 1)) + (fontHeight(3) >> 1) - 6, slide);
				}
				drawTextPage(textBlockId, textX, textY, currentPage);
				boolean canScrollUp = false;
				if (currentPage > 0) {
					canScrollUp = true;
				}
				boolean canScrollDown = false;
				if (currentPage < pageCount - 1) {
					canScrollDown = true;
				}
				showScrollArrows(canScrollUp, canScrollDown);
				rightSoftKey = 6;
				break;
			}
		default:
			break;
		}
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

	//函数功能：计算向上滚动箭头的y坐标
	private static int scrollArrowTop() {
		// The popup check comes first, because it overrides every menu position.
		if (popupVisible) {
			return 11;
		}
		if (menuStack[menuDepth] == 0 && !popupVisible) {
			return 45;
		}
		if (menuStack[menuDepth] == 11) {
			return 3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1;
		}
		if (menuStack[menuDepth] != 12 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
			return 1 + fontHeight(3) + 9 + 2;
		}
		return 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1;
	}

	private static void drawScrollArrows(boolean up, boolean down) {
		int topY = scrollArrowTop();
		// The down arrow is centred in the bottom bar, which is fontHeight(3) high; the arrow
		// sprite is 9 pixels.
		int bottomY = 128 - fontHeight(3) + (fontHeight(3) - 9) / 2;
		// Inside a dialog, both arrows sit within the panel edges.
		if (dialogVisible) {
			topY = dialogY + 3 + 9;
			bottomY = dialogY + dialogHeight - 3 - 9;
		}
		if (up) {
			drawSprite(2, 64, topY, 33, 0);
		}
		if (down) {
			drawSprite(3, 64, bottomY, 17, 0);
		}
	}

	//函数功能：绘制选中项的高亮条，未解锁的关卡使用另一组图块
	private static void drawHighlight(int y) {
		// The highlight is keyed by menu item id, or by absolute row in the level lists 9 and 10.
		int changed = 0;
		if (menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
			if (menuItems[selectedItem] != highlightedItem) {
				changed = 1;
			}
		} else if (listTop + listCursor != highlightedItem) {
			changed = 1;
		}
		if (changed != 0) {
			if (menuStack[menuDepth] == 9) {
				highlightDelta = 128 - highlightWidth;
			} else {
				highlightDelta = selectionWidth(3) - highlightWidth;
			}
			if (highlightWidth == -1) {
				highlightDelta = 0;
			}
			if (menuStack[menuDepth] == 9) {
				highlightWidth = textWidth(3, strings[61 + listTop + listCursor]);
			} else {
				highlightWidth = selectionWidth(3);
			}
			highlightDelta = 10;
			if (menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
				highlightedItem = menuItems[selectedItem];
			} else {
				highlightedItem = listTop + listCursor;
			}
		}
		int locked = 0;
		int width = selectionWidth(3);
		if (menuStack[menuDepth] == 9) {
			width = textWidth(3, strings[61 + listTop + listCursor]);
		}
		// In menu 9, rows at or beyond levelPageCount are shown as locked.
		if (menuStack[menuDepth] == 9 && listTop + listCursor >= levelPageCount) {
			locked = 1;
		}
		if (menuStack[menuDepth] == 10) {
			width = textWidth(3, replaceArg(strings[83], new StringBuffer().append(listTop + listCursor + 1).toString(), 1));
			if (isLevelLocked(listCursor)) {
				locked = 1;
			}
		}
		// Animates only while gameTime is between -399 and 0. With a delta of 10, the width offset
		// goes -9 at -399, +5 at -200, -5 at -100 and 0 at 0.
		if (0 - gameTime < 400 && 0 - gameTime >= 0) {
			if (gameTime < -200) {
				width = width + (highlightDelta >> 1) - (-200 - gameTime) * (highlightDelta + (highlightDelta >> 1)) / 200;
			} else if (gameTime < -100) {
				width = width + (highlightDelta >> 1) + (-200 - gameTime) * highlightDelta / 100;
			} else if (gameTime < 0) {
				width -= (0 - gameTime) * (highlightDelta >> 1) / 100;
			}
		}
		// The body is tiled every 2 pixels between the two ends, then caps are drawn at both
		// edges. Locked rows use tiles 9 to 11 instead of 6 to 8.
		for (int x = 64 - (width >> 1); x < 64 + (width >> 1); x += 2) {
			if (locked == 0) {
				drawSprite(8, x, y, 20, 0);
			} else {
				drawSprite(11, x, y, 20, 0);
			}
		}
		if (locked == 0) {
			drawSprite(8, 64 + (width >> 1), y, 24, 0);
			drawSprite(7, 64 + (width >> 1), y, 20, 0);
			drawSprite(6, 64 - (width >> 1), y, 24, 0);
			return;
		}
		drawSprite(11, 64 + (width >> 1), y, 24, 0);
		drawSprite(10, 64 + (width >> 1), y, 20, 0);
		drawSprite(9, 64 - (width >> 1), y, 24, 0);
	}

	//函数功能：绘制菜单背景
	private static void paintMenuBackground() {
		// The gradient background is used only for menu styles other than 0 and 5, outside the
		// level lists, and with no popup. Everything else gets a flat fill.
		if (menuStyle != 0 && menuStyle != 5 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9 && !popupVisible) {
			fillGradient(0, 0, 128, 128 - fontHeight(3), 1416637, 18788, 64);
			if (menuStack[menuDepth] == 11) {
				_graphics.setColor(0);
				_graphics.fillRect(0, fontHeight(3) + 2 - 1, 128, 1);
				for (int x = 0; x < 128; x += 3) {
					drawSprite(1, x, fontHeight(3) + 2, 20, 0);
				}
				fillGradient(0, 3 + (fontHeight(3) + 2), 128, detailHeaderHeight, 15705381, 15498279, 32);
				_graphics.setColor(0);
				_graphics.fillRect(0, 3 + (fontHeight(3) + 2) + detailHeaderHeight, 128, 2);
				if (achievementFlags[16 + detailIndex] > 0) {
					drawSprite(23, 64, fontHeight(3) + 2 + 3, 17, 0);
				} else {
					drawSprite(24, 64, fontHeight(3) + 2 + 3, 17, 0);
				}
				drawFontString(3, strings[25 + detailIndex], 64, fontHeight(3) + 2 + 3 + 20 + 2, 17);
				int slide;
				setTextOrigin((slide = updateSlide(slideState)) + 4, 3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1);
				drawSideArrows(true, fontHeight(3) + 2 + 3 + 20, slide);
			}
		} else {
			_graphics.setColor(7789778);
			_graphics.fillRect(0, 0, 128, 128);
		}
		if (popupVisible) {
			drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
		}
	}

	//函数功能：绘制横条，position为1时在标题下方，否则在屏幕底部
	private static void drawBar(int position) {
		int barHeight = fontHeight(3);
		int barY = 128 - barHeight;
		if (position == 1) {
			barY = 6 + fontHeight(3) + 3;
		}
		fillGradient(0, barY, 128, barHeight, 15705381, 15498279, 16);
		for (int x = 0; x < 128; x += 3) {
			drawSprite(1, x, barY, 36, 0);
		}
		if (position == 1) {
			_graphics.setColor(0);
			_graphics.fillRect(0, 6 + fontHeight(3) + (3 + fontHeight(3)), 128, 2);
		}
	}

	private static void updateLevelPage() {
		// For example, achievementFlags[3] = 23 gives 3 pages. On page 2, unlockedOnPage is 3, so
		// rows 0 to 3 can be chosen. Earlier pages allow all 10.
		levelPageCount = achievementFlags[3] / 10 + 1;
		int remaining = achievementFlags[3] + 1 - levelPage * 10;
		if (levelPage < levelPageCount - 1) {
			unlockedOnPage = 10;
			return;
		}
		unlockedOnPage = remaining - 1;
	}

	//函数功能：生成当前成就的说明文本
	private static void loadAchievementText() {
		StringBuffer buffer = new StringBuffer();
		String text = "";
		// Achievement indices wrap within 0 to 18.
		if (detailIndex >= 19) {
			detailIndex = 0;
		} else if (detailIndex < 0) {
			detailIndex = 18;
		}
		byte unlockFlag = achievementFlags[16 + detailIndex];
		int titleIndex;
		// Titles 25 to 30 use a level name. Titles 31 to 36 use a level name and a target. Titles
		// 37 to 42 use a target only. Title 43 uses fixed text. Targets are read at detailIndex -
		// 6, so achievementTargets needs indices 0 to 12.
		if ((titleIndex = 25 + detailIndex) >= 25 && titleIndex <= 30) {
			if (unlockFlag == 0) {
				text = replaceArg(strings[86], new StringBuffer().append(strings[61 + detailIndex]).toString(), 1);
			} else {
				text = replaceArg(strings[92], new StringBuffer().append(strings[61 + detailIndex]).toString(), 1);
			}
		} else if (titleIndex >= 31 && titleIndex <= 36) {
			if (unlockFlag == 0) {
				text = replaceArg(replaceArg(strings[87], new StringBuffer().append(strings[61 + (detailIndex - 6)]).toString(), 1),
						new StringBuffer().append(formatNumberSeparated(achievementTargets[detailIndex - 6], strings[22])).toString(), 2);
			} else {
				text = replaceArg(replaceArg(strings[93], new StringBuffer().append(formatNumberSeparated(achievementTargets[detailIndex - 6], strings[22])).toString(), 1),
						new StringBuffer().append(strings[61 + (detailIndex - 6)]).toString(), 2);
			}
		} else if (titleIndex >= 37 && titleIndex <= 38) {
			if (unlockFlag == 0) {
				text = replaceArg(strings[88], new StringBuffer().append(achievementTargets[detailIndex - 6]).toString(), 1);
			} else {
				text = replaceArg(strings[94], new StringBuffer().append(achievementTargets[detailIndex - 6]).toString(), 1);
			}
		} else if (titleIndex >= 39 && titleIndex <= 40) {
			if (unlockFlag == 0) {
				text = replaceArg(strings[89], new StringBuffer().append(achievementTargets[detailIndex - 6]).toString(), 1);
			} else {
				text = replaceArg(strings[95], new StringBuffer().append(achievementTargets[detailIndex - 6]).toString(), 1);
			}
		} else if (titleIndex >= 41 && titleIndex <= 42) {
			if (unlockFlag == 0) {
				text = replaceArg(strings[90], new StringBuffer().append(formatNumberSeparated(achievementTargets[detailIndex - 6], strings[22])).toString(), 1);
			} else {
				text = replaceArg(strings[96], new StringBuffer().append(formatNumberSeparated(achievementTargets[detailIndex - 6], strings[22])).toString(), 1);
			}
		} else if (titleIndex == 43) {
			if (unlockFlag == 0) {
				text = strings[91];
			} else {
				text = strings[97];
			}
		}
		buffer.append(text);
		detailHeaderHeight = 2 + fontHeight(3) + 20 + 2;
		int textTop = 3 + detailHeaderHeight + 2 + 4 + fontHeight(3) + 2;
		layoutText(3, buffer.toString(), 4, textTop + 1 + 9, 120, 128 - (3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1) - 3 - fontHeight(3) - 1, 0, 0, 0,
				true);
		setTextOrigin(4, 3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1);
		setCurrentLine(-1, true);
	}

	//函数功能：生成当前排行榜的文本
	private static void loadHighScoreText() {
		StringBuffer buffer = new StringBuffer();
		// Two score tables, wrapping within 0 to 1.
		if (detailIndex >= 2) {
			detailIndex = 0;
		} else if (detailIndex < 0) {
			detailIndex = 1;
		}
		loadHighScores(detailIndex);
		// Exactly five ranks are read, so both score arrays need at least five entries.
		for (int rank = 0; rank < 5; rank++) {
			buffer.append(replaceArg(replaceArg(replaceArg(strings[81], new StringBuffer().append(rank + 1).toString(), 1), highScoreNames[rank], 2),
					new StringBuffer().append(formatNumberSeparated(highScores[rank], strings[22])).toString(), 3));
		}
		layoutText(3, buffer.toString(), 4, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1, 120,
				128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 1, 0, 0, 0, true);
		setTextOrigin(4, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1);
		setCurrentLine(-1, true);
	}

	//函数功能：更新左右翻页的滑动动画，返回当前的水平偏移
	private static int updateSlide(int requestedState) {
		// State 0 returns no offset and leaves the slide state untouched.
		if (requestedState == 0) {
			return 0;
		}
		int lastIndex = 18;
		if (menuStack[menuDepth] == 12) {
			lastIndex = 1;
		}
		// The target wraps: 0 to 18 for achievements, 0 to 1 for score tables.
		if (slideTarget < 0) {
			slideTarget = lastIndex;
		} else if (slideTarget > lastIndex) {
			slideTarget = 0;
		}
		// A start time of 0 means no slide is in progress.
		if (slideStartTime == 0) {
			slideState = requestedState;
			slideOffset = 0;
			slideStartTime = gameTime;
		}
		int distance = 128 * (gameTime - slideStartTime) / 200;
		// If the clock went back during the slide-in phase, the slide is cancelled and the offset
		// reset.
		if (gameTime < slideStartTime && (slideState == 2 || slideState == 4)) {
			slideState = 0;
			slideStartTime = 0;
			slideOffset = 0;
			distance = 0;
		}
		if (gameTime > slideHoldUntil) {
			slideHoldUntil = 0;
		}
		if (slideHoldUntil == 0) {
			if (slideState == 1) {
				// Distance grows 128 px per 200 ms, so 100 ms in gives 64. Once it passes 128, the
				// new page is loaded and slides in from the opposite side.
				if (-distance < -128) {
					detailIndex = slideTarget;
					if (menuStack[menuDepth] == 12) {
						loadHighScoreText();
					} else {
						loadAchievementText();
					}
					slideState = 2;
					slideOffset = 128;
					distance = 0;
					slideStartTime = gameTime;
				}
			} else if (slideState == 2) {
				if (-distance < -128) {
					slideState = 0;
					slideStartTime = 0;
					slideOffset = 0;
					distance = 0;
				}
			} else if (slideState == 3) {
				if (distance > 128) {
					detailIndex = slideTarget;
					if (menuStack[menuDepth] == 12) {
						loadHighScoreText();
					} else {
						loadAchievementText();
					}
					slideState = 4;
					slideOffset = -128;
					distance = 0;
					slideStartTime = gameTime;
				}
			} else if (slideState == 4 && distance > 128) {
				slideState = 0;
				slideStartTime = 0;
				slideOffset = 0;
				distance = 0;
			}
		}
		// While the hold is active, detailIndex follows the target without animating.
		if (slideHoldUntil > 0) {
			detailIndex = slideTarget;
		}
		// States 1 and 2 move left (offset minus distance); states 3 and 4 move right.
		if (slideState != 1 && slideState != 2) {
			return slideOffset + distance;
		}
		return slideOffset - distance;
	}
}
