import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// GameView.java, part 4 of 11 of the class. This part covers the menu stack, key handling,
// item and list layout, and the start and confirm-dialog flow. Members declared in other parts
// are listed below with the signatures this code uses.
// Used here, declared in other parts:
//   setPendingPage(int page, boolean flag)
//   playSound(int sound, int volume, int loops)
//   replacePlaceholder(String text, String value, int index)
//   layoutBox(int font, String text, int x, int y, int w, int h, int a1, int a2, int a3, boolean wrap)
//   measureString(int font, String text)
//   drawStyledString(int font, String text, int x, int y, int anchor)
//   loadChunk(int id, int offset, int size, byte[] buffer)
//   drawPageArrows(boolean first, boolean second)
//   stopAllSounds()
//   loadOptions()
//   loadSpriteGroup(int index)
//   unloadSpriteGroup(int index)
//   loadStrings(int index)
//   clearStrings(int index)
//   requestSoundGroup(int group)
//   clearKeys()
//   resetGameState()
//   computePageCount()
//   buildItemText()
//   buildListText()
//   getLongText(int id)
//   deleteAllRecords()
//   resetScoreTables()
//   refresh()
//   setVolume(int volume)
//   loadSounds()
//   resetSaveFlag()
//   adjustVolume(int index, int delta)
//   matchesKey(int key, int mask)
//   isPastPageEnd(int index)
//   getItemHeight()
//   getFontHeight(int index)
public final class GameView extends GameCanvas implements Runnable{

	private static short[][] levelData;
	private static byte[] frameData = new byte[446550];
	private static int[] frameTypes = new int[2*406];
	private static int frameHeight;
	private static int[] enemyStats;
	private static int lastElapsedTotal = 0;
	private static int frameDelta = 0;
	private static byte[] imageBytes;
	private static Object[] resources;
	private static boolean cursorVisible = false;
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int frameCounter;
	private static int gameState = -1;
	private static int previousGameState = -1;
	private static int frameTicks;
	private static int averageFrameTime;
	private static int elapsedTotal;
	private static int lastInputTime;
	private static int counter;
	private static boolean selectionChanged;
	private static int selectionTime;
	private static boolean frameReady;
	private static int frame;
	private static int lastFrame;
	private static int gradeTime;
	private static byte[] saveData;
	private static short[] config;
	private static int[] configValues;
	private static byte defaultNameChar;
	private static boolean dialogFlagH;
	private static int animSpeed;
	private static String[] stringTable = new String[146];
	private static Graphics graphics2;
	private static boolean inGame;
	private static boolean gameStarted;
	private static Script midlet;
	public static Thread gameThread;
	private static boolean doorOpen;
	private static boolean canPause;
	private static boolean inMenu2;
	private static boolean canStartGame;
	private static boolean isGameInitialized;
	private static int cameraX;
	private static String dialogText;
	private static int[] menuStack = new int[5];
	private static int[] selectionStack = new int[5];
	private static int[] entryOrder = new int[20];
	private static int activeIndex;
	private static int selectedIndex;
	private static int experience;
	private static int maxHealth;
	private static int attack;
	private static int scrollTop;
	private static int pendingMenu;
	private static int initialMenu;
	private static int itemCount;
	private static int cursorY;
	private static int cursorRow;
	private static int score;
	private static int currentPage;
	private static int savedPage;
	private static short[] animationTable = new short[210];
	private static int menuTime;
	private static int colCount;
	private static int[] decodedTable;
	private static boolean pendingSound;
	private static int hiScoreFlag;
	private static int fadeStep;
	private static int pageStart;
	private static int onesDigit;
	private static int extraDigit;
	private static int flashColor;
	private static int fadeTime;
	private static int fadeAlpha;
	private static int flashTime;
	private static int optionA;
	private static int highScore;
	private static int lastScore;
	private static int bonusCount;
	private static int dialogReturnIndex;
	private static int subEvent;
	private static int batchWidth;
	private static int sessionStartTime;
	private static boolean bossActive;
	private static int levelNo;
	private static boolean battleActive;
	private static boolean hasBonusLevel;
	private static boolean needContinueWarning;
	
	public static void stopThread() {
		gameThread = null;
		stopAllSounds();
		loadOptions();
	}
	
	private static void exitApp() {
		Script midlet2;
		(midlet2 = midlet).destroyApp(false);
	}
	
	private static void restartGame() {
		stopAllSounds();
		gameStarted = false;
		initGame();
	}	
		
	private static void initGame() {
		
		if (canPause) {
			loadSpriteGroup(1);
			loadStrings(1);
			saveData[0] = 0;
			showTitle(9);
			return;
		}
		doorOpen = false;
		activeIndex = -1;
		if (inGame) {
			// initialMenu is used once and then reset to -1.
			if (initialMenu != -1) {
				pushMenu(initialMenu);
				initialMenu = -1;
			} else {
				pushMenu(2);
			}
			stopAllSounds();
			return;
		}
		loadStrings(2);
		requestSoundGroup(1);
		// One-time setup; isGameInitialized keeps later calls from resetting this state.
		if (!isGameInitialized) {
			needContinueWarning = true;
			sessionStartTime = elapsedTotal;
			dialogReturnIndex = -1;
			resetGameState();
			subEvent = -1;
			batchWidth = 0;
			if (levelNo < 1) {
				levelNo = 1;
			}
			hiScoreFlag = 0;
			fadeStep = 0;
			pageStart = 0;
			onesDigit = 0;
			extraDigit = 0;
			flashColor = 1;
			fadeTime = 0;
			fadeAlpha = 0;
			flashTime = 0;
			optionA = 0;
			highScore = 0;
			lastScore = 0;
			bonusCount = 0;
			bossActive = false;
			computePageCount();
			if (decodedTable == null) {
				int chunkId = configValues[79];
				int chunkOffset = configValues[80];
				int chunkSize = configValues[81];
				int[] values = new int[chunkSize >> 2];
				byte[] bytes = loadChunk(chunkId, chunkOffset, chunkSize, null);
				// pack every four bytes into one big-endian int
				for (int i = 0; i < chunkSize; i += 4) {
					values[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8)
							+ (bytes[i + 3] & 0xff);
				}
				decodedTable = values;
			}
			if (saveData[36] == 1) {
				hasBonusLevel = true;
				doorOpen = true;
			}
			playSound(4, 200, 0);
			isGameInitialized = true;
		}
		pushMenu(0);
		// pendingMenu is pushed on top of menu 0 and then cleared.
		if (pendingMenu != -1) {
			pushMenu(pendingMenu);
			pendingMenu = -1;
		}
	}

	// Opens the confirm dialog for an item that needs one; returns true when the action may go on.
	private static boolean showTitle(int titleId) {
		short slot = config[2156 + ((titleId << 2) + 1)];
		if (!inMenu2 && slot == 1) {
			inMenu2 = true;
			cameraX = titleId;
			savedPage = currentPage;
			dialogReturnIndex = -1;
			String str1 = null;
			if ( titleId == 1 ) {
				str1 = stringTable[96];
			} else {
				str1 = titleId == 24 ? stringTable[97] : null;
			}
			dialogText = str1;
			if ( dialogText == null ) {
				dialogText = replacePlaceholder( stringTable[3], stringTable[config[2156 + ( ( titleId << 2 ) + 3 )]], 1 );
			}
			layoutBox( 3, "\u0016" + dialogText, 11, getItemHeight(), 330, 408 - getFontHeight(3) - 1 - getItemHeight(),
					inMenu2 ? 23 : 0, inMenu2 ? 44 : 0, 15, false );
			setPendingPage(-1, false);
			cursorRow = 0;
			return false;
		} else {
			return true;
		}
	}

	private static void handleAction(int titleId, int action) {
		short slot = config[2156 + (titleId << 2)];
		short kind = config[2156 + ((titleId << 2) + 1)];
		if (slot == 1 && action == 1) {
			pushMenu(kind);
		}
		if (slot == 4 && action == 1) {
			// Flips a 0/1 option byte: 0 becomes 1 and 1 becomes 0.
			saveData[kind] = (byte) (1 - saveData[kind]);
			loadOptions();
			if (kind == 0)
				stopAllSounds();
		}
		// Action 1 adds 100, action 2 adds 1, action 3 subtracts 1. When option 0 ends at 0, all
		// sounds stop.
		if (slot == 5) {
			if (action == 1) {
				adjustVolume(kind, 100);
			}
			if (action == 2) {
				adjustVolume(kind, 1);
			}
			if (action == 3) {
				adjustVolume(kind, -1);
			}
			if (kind == 0 && saveData[kind] == 0)
				stopAllSounds();
			loadOptions();
		}
		if (slot == 2 && action == 1 && showTitle(titleId)) {
			if (titleId == 11) doorOpen = true;
			if (titleId == 5) exitApp();
			if (titleId == 13) popMenu();
			if (titleId == 14) {
				// inMenu2 is still true here, so showTitle returns true and the confirmed item's
				// action runs instead of reopening the dialog; clearing the flag before this call
				// would show the dialog again.
				handleAction( cameraX, 1 );
				inMenu2 = false;
				setPendingPage(savedPage, false);
			}
			if (titleId == 15) {
				inMenu2 = false;
				setPendingPage(savedPage, false);
			}
			if ( titleId == 10 ) {
				deleteAllRecords();
			}
			if ( titleId == 7 ) {
				resetScoreTables();
			}
			if ( titleId == 9 ) {
				saveData[1] = defaultNameChar;
				// A zero value is replaced by 32.
				if (saveData[1] == 0) {
					saveData[1] = 32;
				}
				saveData[0] = 1;
				setVolume( saveData[ 1 ] );
				loadSounds();
			}
		}
		if (slot == 3 && action == 1 && showTitle(titleId)) {
			bossActive = false;
			if ( titleId == 1 ) {
				// For example saveData[3] = 23 allows 3 pages in menu 9.
				flashColor = saveData[ 3 ] / 10 + 1;
				pushMenu(9);
			}
			if (titleId == 0) {
				battleActive = false;
				hasBonusLevel = true;
				doorOpen = true;
			}
			if (titleId == 19) {
				battleActive = true;
				hasBonusLevel = false;
				doorOpen = true;
			}
			if (titleId == 12) {
				doorOpen = true;
				refresh();
			}
			if ( titleId == 24 ) {
				// Clears saveData[3] through saveData[35].
				for ( int i = 0; i < 33; i++ ) {
					saveData[ i + 3 ] = 0;
				}
				resetScoreTables();
				levelNo = 1;
				resetSaveFlag();
				computePageCount();
				loadOptions();
				return;
			}
		}
	}

	private static void handleKey(int keyCode) {
		// While doorOpen is set, all key input is ignored.
		if (doorOpen) {
			return;
		}
		if (inMenu2) {
			if (matchesKey(keyCode, 262162)) {
				playSound(1, 128, 1);
				handleAction(14, 1);
			}
			if (matchesKey(keyCode, 43)) {
				playSound(1, 128, 1);
				handleAction(15, 1);
			}
			if (matchesKey(keyCode, 131086) && --cursorRow < 0) {
				cursorRow = 0;
			}
			// Keeps cursorRow within 0 to colCount-1.
			if (matchesKey(keyCode, 131088) && ++cursorRow >= colCount - 1) {
				cursorRow = colCount - 1;
			}
			return;
		}
		if (canPause) {
			if (canStartGame && matchesKey(keyCode, 327704)) {
				// canPause is cleared first; otherwise initGame would take the title branch again.
				canPause = false;
				unloadSpriteGroup(1);
				clearStrings(1);
				initGame();
				clearKeys();
			}
			return;
		}
		switch (maxHealth) {
			case 0:
			case 5: {
				int movement = 0;
				if (matchesKey(keyCode, 131086)) {
					movement = -1;
					playSound(2, 128, 1);
				}
				if (matchesKey(keyCode, 131088)) {
					movement = 1;
					playSound(2, 128, 1);
				}
				// skip disabled entries
				while (movement != 0) {
					selectionChanged = true;
					selectionTime = elapsedTotal;
					if ((selectedIndex += movement) < 0) {
						selectedIndex = experience - 1;
					}
					if (selectedIndex >= experience) {
						selectedIndex = 0;
					}
					short flag = config[2156 + ((entryOrder[selectedIndex] << 2) + 2)];
					if (flag == 0) {
						movement = 0;
					}
				}
				int itemIndex = entryOrder[selectedIndex];
				if (!matchesKey(keyCode, 262162) && !matchesKey(keyCode, 131101) && !matchesKey(keyCode, 131103)) {
					break;
				}
				int action = 1;
				if (matchesKey(keyCode, 262162)) {
					playSound(1, 128, 1);
				} else if (matchesKey(keyCode, 131101)) {
					action = 2;
				} else if (matchesKey(keyCode, 131103)) {
					action = 3;
				}
				handleAction(itemIndex, action);
				break;
			}
			case 2: {
				int menuId = menuStack[activeIndex];
				pageInput: {
					switch (menuId) {
						case 9:
						case 10:
							if (matchesKey(keyCode, 262152)) {
								if (menuId == 10 && isPastPageEnd(onesDigit)) {
									break;
								}
								playSound(1, 1, 1);
								if (menuId == 9) {
									if (onesDigit + extraDigit >= flashColor) {
										// Leaves the whole labelled block, so none of the shared
										// key sounds below play; the plain breaks in this switch
										// leave only the switch, so those sounds still run.
										break pageInput;
									}
									pageStart = onesDigit + extraDigit;
									pushMenu(10);
								} else {
									battleActive = false;
									hasBonusLevel = false;
									// The picked entry is page times ten plus the row; for example
									// page 2 with onesDigit 3 and extraDigit 1 gives 24.
									fadeStep = pageStart * 10 + onesDigit + extraDigit;
									doorOpen = true;
								}
							}
							if (matchesKey(keyCode, 43)) {
								if (menuId == 10) {
									// Leaving menu 10 sets bossActive, so layoutMenu puts menu 9's
									// cursor back on the page the player came from instead of on
									// saveData[35].
									bossActive = true;
								} else {
									bossActive = false;
								}
								popMenu();
							}
							if (matchesKey(keyCode, 131074)) {
								int limit = 10;
								if (menuId == 9) {
									limit = 6;
								}
								// With R as the number of visible rows (font heights 16 and 20
								// give (416-24-88-2)/19 = 15), the list scrolls while the cursor
								// sits in the last two rows and R + extraDigit is still below
								// limit; otherwise the cursor row moves.
								if (extraDigit + (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2)
										/ (getFontHeight(3) + 3) < limit && onesDigit >= (416 - (8 + getFontHeight(3))
										- (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) - 2) {
									extraDigit++;
								} else {
									onesDigit++;
								}
							}
							if (matchesKey(keyCode, 131072)) {
								if (extraDigit > 0 && onesDigit <= 1) {
									extraDigit--;
									break;
								}
								onesDigit--;
							}
							break;
						case 11:
						case 12:
							if (matchesKey(keyCode, 43)) {
								popMenu();
								setPendingPage(0, true);
							}
							if (matchesKey(keyCode, 131078)) {
								// Only a press after an earlier one (highScore already above 0)
								// sets lastScore to 400 past the current elapsedTotal.
								if (highScore > 0) lastScore = elapsedTotal + 400;
								bonusCount++;
								highScore = 1;
							}
							if (matchesKey(keyCode, 131076)) {
								if (highScore > 0) lastScore = elapsedTotal + 400;
								bonusCount--;
								highScore = 3;
							}
							break;
						default:
							break;
					}
					if (matchesKey(keyCode, 43)) {
						playSound(0, 1, 1);
					}
					if (matchesKey(keyCode, 131076) || matchesKey(keyCode, 131078)
							|| matchesKey(keyCode, 131074) || matchesKey(keyCode, 131072)) {
						playSound(2, 1, 1);
					}
				}
				if (matchesKey(keyCode, 131086) || matchesKey(keyCode, 131088)) {
					selectionChanged = true;
					selectionTime = elapsedTotal;
				}
				return;
			}
			default:
				break;
		}
		// On the first menu level Back runs item 5 outside a game and item 11 inside one; on
		// deeper levels it runs item 13.
		if (matchesKey(keyCode, 43)) {
			playSound(0, 128, 1);
			if (activeIndex == 0) {
				if (!inGame) {
					handleAction(5, 1);
					return;
				}
				handleAction(11, 1);
			} else {
				handleAction(13, 1);
			}
		}
	}

	private static void layoutMenu() {
		int titleId = menuStack[activeIndex];
		short plusOffset = config[titleId + 2140];
		maxHealth = config[plusOffset + 2067];
		attack = config[2067 + (plusOffset + 1)];
		experience = 0;
		scrollTop = 0;
		setPendingPage(0, false);
		int itemHeight = getFontHeight(3) + 3;
		if ( maxHealth == 5 ) {
			itemHeight = getFontHeight( 3 ) + 3;
		}

		//to fill screen
		itemCount = (408 - getFontHeight(3) - 1 - getItemHeight()) / itemHeight;
		
		// Keeps selectedIndex inside rows scrollTop to scrollTop+itemCount-1; for example 18 rows
		// with selectedIndex 20 give scrollTop 3.
		while ( scrollTop > selectedIndex ) {
			scrollTop--;
		}
		while ( scrollTop + itemCount <= selectedIndex ) {
			scrollTop++;
		}
		
		itemCount = (408 - getFontHeight(3) - 1 - getItemHeight()) / (getFontHeight(3) + 3);
		if (maxHealth == 0 || maxHealth == 5) {
			int firstAvailItem = -1;

			// Items with id -1, or whose third field is 2, are left out. entryOrder has room for
			// 20 entries.
			for (int i = 3; i < config[2067 + (plusOffset + 2)] + 3; i++) {
				
				short menuId = config[2067 + (plusOffset + i)];
				if (menuId != -1 && config[2156 + ((menuId << 2) + 2)] != 2) {
					entryOrder[experience] = menuId;
					if (firstAvailItem == -1 && config[2156 + ((menuId << 2) + 2)] == 0) 
					firstAvailItem = experience;
					experience++;
				}                       
			}
			// If the restored selection lands on an entry whose third field isn't 0, it moves to
			// the first entry whose third field is 0, when one exists.
			if (config[2156 + ((entryOrder[selectedIndex] << 2) + 2)] != 0 && firstAvailItem > -1) {
				selectedIndex = firstAvailItem;
			}
		} else if (maxHealth == 1) {
			String combinedText = "";
			
			short textType = config[2067 + (plusOffset + 2)];
			short labelId = config[2067 + (plusOffset + 3)];
			
			switch (textType) {
				case 1:
					combinedText = stringTable[labelId];
					if ( titleId == 3 ) {
						combinedText = combinedText + "\n\n" + stringTable[ 52 ];
					}
					break;
				case 2: 
					if (labelId < 256) {
						combinedText = getLongText( labelId );
					}
					break;
				default:
					break;
			}
			layoutBox( 3, combinedText, 11, getItemHeight(), 330, 408 - getFontHeight(3) - 1 - getItemHeight(), 0, 0, 15, false );
			setPendingPage( -1, false );
			experience++;
		} else if (maxHealth == 2) {
			int menuId = titleId;
			dialogReturnIndex = -1;
                        
			switch (menuId) {
				case 9:
				case 10: {
	                int limit = 10;                         
	                byte lastLevel = saveData[35];
	                if (menuStack[activeIndex] == 9) {                                
	                    // For example saveData[35] = 23 opens menu 9 on page (23-1)/10 = 2 and
	                    // menu 10 on row (23-1)%10 = 2.
	                    if ( !bossActive )                                                                                            
	                        onesDigit = ( lastLevel - 1 ) / 10;
	                    else {
		                    onesDigit = ( pageStart * 10 + extraDigit + onesDigit ) / 10;                
	                    }                           
	                    limit = 6;
	                } else if (( bossActive ) && 
	                    	( ( lastLevel - 1 ) / 10 != onesDigit + extraDigit )) {
	                        onesDigit = 0;
	                        extraDigit = 0;
	                } else onesDigit = ( lastLevel - 1 ) % 10;
	
	                extraDigit = 0;
	                // keep the selected row inside the visible rows
	                if (onesDigit >= ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 ) / 
	                        ( getFontHeight(3) + 3 ) - 1) {
	                    extraDigit = onesDigit - ( ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 )
	                            / ( getFontHeight(3) + 3 ) - 2 );
	                    if ( ( onesDigit = ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 )
	                            / ( getFontHeight(3) + 3 ) - 2 ) + extraDigit >= limit - 1 ) {
	                        onesDigit = ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 ) / ( getFontHeight(3) + 3 )
	                                - 1;
	                        extraDigit = limit - ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 )
	                                / ( getFontHeight(3) + 3 );
	                    }
	                }
	                computePageCount();
					break;
				}
				case 11:
	                buildItemText();
					break;
                                        
				case 12:
	                buildListText();
					break;

				default:
					break;
			}
		}
		if (pendingSound) {
			pendingSound = false;	
			playSound(4, 200, 0);
		}
		updateCursorPosition();
	}
        
	/**
	 * menuStack and selectionStack hold 5 levels. initGame sets activeIndex to -1, so the first
	 * push lands at 0. The current selection is saved before moving up a level.
	 */
	private static void pushMenu(int newState) {
		if (activeIndex >= 0) {
			selectionStack[activeIndex] = selectedIndex;
		}
		activeIndex++;
		menuStack[activeIndex] = newState;
		selectedIndex = 0;
		layoutMenu();
	}

	/**
	 * Restores the selection saved when the level above was pushed; handleKey pops through item 13
	 * only when activeIndex isn't 0.
	 */
	private static void popMenu() {
		activeIndex--;
		selectedIndex = selectionStack[activeIndex];
		layoutMenu();
	}
	
	/**
	 * Returns the item's position within the menu's item list, or -1 when it isn't listed.
	 */
	private static int findItemIndex( int titleId, int itemId ) {
		short offset = config[titleId + 2140];
		for ( int i = 0; i < config[2067 + (offset + 2)]; i++ ) {
			if ( config[2067 + (offset + 3 + i)] == itemId ) {
				return i;
			}
		}
		return -1;
	}
	
	private static int measureItemWidth( int index ) {
		int strW = 0;
		int n = entryOrder[ selectedIndex ] << 2;
		short u = config[2156 + (n + 1)];
		StringBuffer str1;
		(str1 = new StringBuffer()).append( stringTable[ config[ 2156 + (n + 3)] ] );
		if ( config[n + 2156] == 4 ) {
			str1.append( " : " );                        
			str1.append( saveData[ u ] != 0 ? stringTable[ 9 ] : stringTable[ 10 ] );
		} else if ( config[n + 2156] == 5 ) {
			str1.append( " : " );
			int w = measureString( 3, str1.toString()) + 88 + 2 + 5;
			int h;
			// The half font height is forced odd; for example height 16 gives 9, adding 18 to the
			// width.
			if ( ( ( h = getFontHeight( 3 ) >> 1 ) & 1 ) == 0 ) h++;
			return w + h * 2;
		}
		strW = measureString( 3, str1.toString());
		return strW;        
	}
	
	/**
	 * cursorY is -1 (no cursor) for layouts other than 0 and 5 and while a dialog is open. For
	 * example header 40, row 3, scrollTop 1 and row height 19 give 40 + 2*19 = 78.
	 */
	private static void updateCursorPosition() {
		if (maxHealth != 0 && maxHealth != 5) {
			cursorY = -1;
		} else {
			int itemHeight = getFontHeight(3) + 3;
			if ( maxHealth == 5 ) {
				itemHeight = getFontHeight( 3 ) + 3;
			}
			cursorY = getItemHeight() + (selectedIndex - scrollTop) * itemHeight;
		}
		if ( inMenu2 ) {
			cursorY = -1;
		}               
	}
	
	private static void repaintArea(boolean force, boolean fill) {
		if(dialogFlagH) return;       
	    drawPageArrows( force, fill );
	}

	
	/**
	 * A label of -1 is skipped. Anchor 20 is TOP|LEFT at x 5 and anchor 24 is TOP|RIGHT at x 347.
	 */
	private static void drawLabels( int left, int right ) {
	    if ( dialogFlagH ) return;       
	    frameCounter = 0;
	    graphics2.setColor(0xF7D384);
	    if ( left != -1 ) {
	        drawStyledString( 3, stringTable[ left ], 5, 416 - getFontHeight(3), 20);
	    }                
	    if ( right != -1 ) {
	        drawStyledString( 3, stringTable[ right ], 347, 416 - getFontHeight(3), 24);
	    }
	}

	
}
