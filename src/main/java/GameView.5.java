import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static. The board has 240 cells in 16 columns and 15 rows: cell >> 4 is the row and
 * cell & 15 the column.
 */
public final class GameView extends GameCanvas implements Runnable {
    private static short[][] levelData;
    private static boolean paused = false;
    private static int[] pixelBuffer2;
    private static int frameCounter = 0;
    private static Font font = Font.getFont(0, 0, 8);
    private static int selectedIndex2 = -1;
    private static Graphics graphics = null;
    private static int elapsedTotal;
    private static int frameTicks;
    private static int cursorRow;
    private static byte[] saveData2;
    private static short[] config;
    private static boolean needsRedraw;
    private static String[] stringTable = new String[146];
    private static int[] menuStack = new int[5];
    private static int attack;
    private static int scrollTop;
    private static int gold;
    private static int magic;
    private static int itemCount;
    private static String[] dialogLines;
    private static int bestScore2;
    private static int barY;
    private static int barH;
    private static int[] milestones;
    private static int bossPhase;
    private static int bossTimer;
    private static int bitShift;
    private static boolean bossDead;
    private static int[] enemyTable;
    private static int enemyTimer;
    private static int enemyDelay;
    private static int enemySpeed;
    private static int enemyRange;
    private static int enemyHp;
    private static int enemyScore;
    private static int bonusX;
    private static int bonusY;
    private static boolean enemyAlive;
    private static int bulletX;
    private static int bulletY;
    private static int bulletSpeed;
    private static int bulletTimer;
    private static int playerX;
    private static int playerY;
    private static int playerSpeed;
    private static int effectCount;
    private static int[] enemies;
    private static int[] itemData;
    private static int cameraWidth;
    private static int levelIndex;
    private static int levelTimer;
    private static int levelScore;
    private static int levelBonus;
    private static int levelStars;
    private static int forceX;
    private static int forceY;
    private static int comboCount;
    private static boolean hitPending;
    private static boolean fadeOut;
    private static int maxDepth;
    private static int bossActive2;
    private static int bonusValue;
    private static int baseBonus;
    private static int levelTimer2;
    private static int bonusCount2;
    private static int levelNo;
    private static int[] boardCells;
    private static int[] cellOffsetY;
    private static int[] cellOffsetX;
    private static int[] directions;
    private static int[] colorIds;
    private static int clearedCount;
    private static int colorCount;
    private static int coins;
    private static int columnPos;
    private static int expTotal;
    private static int animationState;
    private static boolean hasExtra;
    private static int shopPage;
    private static int dropCounter;
    private static boolean battleActive;
    private static int buyCount;
    private static int lastTileY;
    private static int[] rowA;
    private static int[] bottomRowTypes;
    private static int[] rowC;
    private static int[] bottomRowBonus;
    private static int maxRowCount;
    private static boolean hasBonusLevel;
    private static int cooldown2;
    private static int charIndex;
    private static int animB;
    private static boolean hideHint;
    private static byte[] compressedData;
    private static boolean bonusRound;
    private static boolean busy;
    private static boolean isBlinking;
    private static int flashTimer;
    private static boolean isLocked;
    private static byte cooldown;
    private static int backgroundId;
    private static int backgroundX;
    private static int backgroundY;
    private static int scrollOffset;
    private static int clipW;
    private static int clipH;
    private static int fillColor;
    private static int hitCount2;
    private static int dashLength;
    private static int bonusStep;
    private static int labelX;
    private static int labelY;
    private static int cursorX2;
    private static int bgKind;
    private static int[] bonusTimers;
    private static int bonusCount3;
    private static int dropX;
    private static int dropY;
    private static int blurRadius;
    private static int lastSeed;
    private static int glowAlpha;

    
    private static int computeSlope(int x1, int y1, int x2, int y2, int unused1, int unused2) {
      int scale = 166;
      // When x1 and x2 differ, the result is (x2 - x1)·65536 / ((x2 - x1)·166), about 394 at any
      // distance; for example, 10 apart gives 655360 / 1660 = 394. dy is used only when the x
      // values match.
      int dx = (x2 - x1) * scale;
      int dy = (y2 - y1) * scale;
      int slope;
      if (dx != 0) {
         slope = -((x1 << 16) - (x2 << 16)) / (dx);
      } else {
         // Identical points return 0 without emitting a particle.
         if (dy == 0)
            return 0;
         slope = -((y1 << 16) - (y2 << 16)) / (dy);
      }
      addParticle(x1, y1, dx, dy, 0, 0, 739, slope, 9);
      return slope;
   }

    private static void emitParticle(int x, int y, int vx, int vy, int unused, int scale, int duration) {
      addParticle(x, y, vx, vy, 0, scale, duration, duration, 7);
   }

    private static void emitBurst(int x, int y, int duration) {
      // When nextRandom is non-negative the jitter is -6..5. emitSpray uses -3..2 and
      // emitSprayScaled -3..3.
      addParticle(x + nextRandom() % 12 - 6, y + nextRandom() % 12 - 6, 0, 0, 0, 1024, duration, duration, 8);
   }

    private static void emitSpray(int x, int y, int vx, int vy, int duration) {
      addParticle(x + nextRandom() % 6 - 3, y + nextRandom() % 6 - 3, vx, vy, 0, 1024, duration, duration, 8);
   }

    private static void emitSprayScaled(int x, int y, int vx, int vy, int unused, int scale, int duration) {
      addParticle(x + nextRandom() % 7 - 3, y + nextRandom() % 7 - 3, vx, vy, 0, scale, duration, duration, 8);
   }

    private static void flashAnnouncement() {
      if (bonusRound) {
         stopAllSounds();
         // The theme index changes every ten levels: levels 1-10 give 1 (sound 7), 11-20 give 2
         // (sound 8) and 21-30 give 0 (sound 6).
         if ((((levelNo - 1) / 10) % 3 + 1) % 3 == 0)
            playSound(6, 200, 0);
         else if ((((levelNo - 1) / 10) % 3 + 1) % 3 == 1)
            playSound(7, 200, 0);
         else if ((((levelNo - 1) / 10) % 3 + 1) % 3 == 2)
            playSound(8, 200, 0);
         // Cleared so the announcement plays once per bonus round.
         bonusRound = false;
      }
   }

    private static void resetLevel() {
      hideHint = false;

      // Slots 0, 3 and 6 are the first fields of three triples.
      for(int slot = 0; slot < 9; slot += 3)
         enemyTable[slot] = -1;

      glowAlpha = -1;
      levelIndex = -1;
      enemyTimer = 0;
      clearedCount = 0;
      dropX = 416;
      dropY = -1;
      bgKind = 0;
      bonusX = 0;
      bonusY = -1;
      dropCounter = 0;
      hideDialog();
      bossDead = false;
      effectCount = 0;
      bossTimer = 0;
      hasExtra = false;
      cameraWidth = 0;
      cursorX2 = 0;
      fadeOut = false;
      tickCooldown(true);
      cooldown = 0;
      flashTimer = 0;
      // << binds looser than +, so this is 100 + 4·(levelNo + 1), e.g. 120 for levelNo 4.
      maxDepth = 100 + (levelNo + 1 << 2);
      lastSeed = blurRadius;
      blurRadius = Integer.MAX_VALUE - nextRandom() % 65535;
      baseBonus = maxDepth;
      dashLength = maxDepth;
      bonusStep = 133;
      charIndex = 0;
      bonusValue = 0;
      bossActive2 = 0;
      levelTimer2 = 0;

      // Snapshot the previous level's wall rows before they are reloaded. The depth count further
      // down compares them with the new ones.
      for(int col = 0; col < 8; ++col) {
         bottomRowBonus[col] = rowA[col];
         rowC[col] = bottomRowTypes[col];
      }

      if (hasBonusLevel && !battleActive) {
         loadGame();
         hasBonusLevel = false;

         for(int cell = 0; cell < 240; ++cell)
            if (boardCells[cell] > 0 && boardCells[cell] < 100) {
               hasBonusLevel = true;
               break;
            }

         // Saved cells in 1..99 mean an unfinished level. Decrementing here cancels the ++levelNo
         // at the end, so the same level number comes back.
         if (hasBonusLevel)
            --levelNo;
         maxDepth = 100 + (levelNo + 1 << 2);
         if (hasBonusLevel) {
            // Scales the step by the share left, e.g. dashLength 60 of maxDepth 120 gives 66.
            bonusStep = dashLength * 133 / maxDepth;
            baseBonus = dashLength;
         } else {
            baseBonus = maxDepth;
            dashLength = maxDepth;
            bonusStep = 133;
         }
      }

      if (!battleActive) {
         int level = levelNo % 60 + 1;

         for(int cell = 0; cell < 240; ++cell) {
            if (!hasBonusLevel)
               boardCells[cell] = 0;

            cellOffsetX[cell] = 0;
            cellOffsetY[cell] = 0;
         }

         for(int color = 0; color < 8; ++color)
            colorIds[color] = color + 1;

         // Each level is a 140-byte record. Bytes 0-2 are expTotal, colorCount and shopPage, bytes
         // 4-123 are the 120 tile cells, 124-131 are the left wall types and 132-139 the right
         // ones. levelNo % 60 + 1 cycles through 60 records.
         expTotal = compressedData[(level - 1) * 140];
         colorCount = compressedData[(level - 1) * 140 + 1];
         shopPage = compressedData[(level - 1) * 140 + 2];
         int dataIndex = 1;
         if (!hasBonusLevel)
            for(int cell = 0; cell < 240; ++cell)
               // only cells whose row and column parity differ hold tiles
               if (((cell >> 4 & 1) != 0 || (cell & 1) != 0) && ((cell >> 4 & 1) != 1 || (cell & 1) != 1)) {
                  // dataIndex starts at 1, so tiles are read from record offset 4. A negative byte
                  // becomes 1000 minus it (-5 gives 1005), and values 9-16 or 17-24 fold down to
                  // 0-7.
                  boardCells[cell] = compressedData[(level - 1) * 140 + 3 + dataIndex];
                  if (boardCells[cell] < 0)
                     boardCells[cell] = 1000 - boardCells[cell];
                  if (boardCells[cell] < 17 && boardCells[cell] >= 9)
                     boardCells[cell] -= 9;
                  if (boardCells[cell] < 25 && boardCells[cell] >= 17)
                     boardCells[cell] -= 17;
                  ++dataIndex;
               }

         int rowDataIndex = 121;
         for(int row = 0; row < 8; ++row) {
            rowA[row] = compressedData[(level - 1) * 140 + 3 + rowDataIndex];
            bottomRowTypes[row] = compressedData[(level - 1) * 140 + 3 + rowDataIndex + 8];
            ++rowDataIndex;
         }

         int leftShift = 0;
         int rightShift = 0;

         for(int row = 0; row < 8; ++row) {
            if (rowA[row] == 1 && leftShift != 0) {
               // Each wall row covers two board rows: row·32, and the row above it, hence -16.
               // leftShift is the current inset; type 2 raises it and type 3 lowers it.
               fillWallCells((row << 1 << 4) - 16 + (leftShift << 1) - 1, -1);
               fillWallCells((row << 1 << 4) + (leftShift << 1) - 1, -1);
            }

            if (rowA[row] == 2) {
               fillWallCells((row << 1 << 4) - 16 + (leftShift << 1), -1);
               fillWallCells((row << 1 << 4) + (leftShift << 1) + 1, -1);
               ++leftShift;
            }

            if (rowA[row] == 3) {
               --leftShift;
               if (leftShift != 0) {
                  fillWallCells((row << 1 << 4) - 16 + (leftShift << 1), -1);
                  fillWallCells((row << 1 << 4) + (leftShift << 1) - 1, -1);
               }
            }

            if (bottomRowTypes[row] == 4 && rightShift != 0) {
               fillWallCells((row << 1 << 4) - 16 + (rightShift << 1) - 1, 1);
               fillWallCells((row << 1 << 4) + (rightShift << 1) - 1, 1);
            }

            if (bottomRowTypes[row] == 5) {
               fillWallCells((row << 1 << 4) - 16 + (rightShift << 1), 1);
               fillWallCells((row << 1 << 4) + (rightShift << 1) + 1, 1);
               ++rightShift;
            }

            if (bottomRowTypes[row] == 6) {
               --rightShift;
               if (rightShift != 0) {
                  fillWallCells((row << 1 << 4) - 16 + (rightShift << 1), 1);
                  fillWallCells((row << 1 << 4) + (rightShift << 1) - 1, 1);
               }
            }
         }

         // each row picks a wall variant different from the row before
         int prevVariant = 0;
         int variant = 0;

         for(int row = 0; row < 8; ++row) {
            // prevVariant == variant holds on entry, so each row redraws at least once. Type 1
            // rows pick from three variants and other rows from two; the variant is added as 6 per
            // step.
            if (rowA[row] == 1)
               while(prevVariant == variant)
                  variant = nextRandom() % 3;
            else
               while(prevVariant == variant)
                  variant = nextRandom() % 2;

            rowA[row] += variant * 6;
            prevVariant = variant;
         }

         prevVariant = 0;
         variant = 0;

         for(int row = 0; row < 8; ++row) {
            if (bottomRowTypes[row] == 4)
               while(prevVariant == variant)
                  variant = nextRandom() % 3;
            else
               while(prevVariant == variant)
                  variant = nextRandom() % 2;

            bottomRowTypes[row] += variant * 6;
            prevVariant = variant;
         }

         if (!hasBonusLevel) {
            for(int cell = 16; cell < 240; cell += 32)
               boardCells[cell] = 100;

            // Offset 0 was just set to 100, so the scan always stops. It finds the rightmost wall
            // cell in columns 0-8 and extends it by one when the next cell is an edge cell.
            for(int cell = 16; cell < 240; cell += 32) {
               int offset = 8;
               while (offset >= 0) {
                  if (boardCells[cell + offset] != 100) {
                     offset--;
                     continue;
                  }

                  if (isEdgeCell(cell + offset + 1))
                     boardCells[cell + offset + 1] = 100;
                  break;
               }
            }
         }

         assignSpawns();
         // Records ending in 4, 5 or 6 force expTotal to 2. On a fresh board they also put tile 39
         // at cell 40, which is board row 2, column 8.
         if (level % 10 == 4 || level % 10 == 5 || level % 10 == 6) {
            if (!hasBonusLevel && expTotal != 2)
               boardCells[40] = 39;
            expTotal = 2;
         }

         int color = 0;

         for(int cell = 0; cell < 240; ++cell)
            if (boardCells[cell] >= 40 && boardCells[cell] <= 43) {
               if (colorCount >= 4) {
                  // redraw until no neighbour shares the color
                  int matches = 4;

                  while(matches > 0) {
                     color = colorIds[nextRandom() % colorCount];
                     matches = 0;
                     // Neighbours are cell - 2 on the same row, and cell - 17 and cell - 15 on the
                     // row above. Colours are compared modulo 8, so the +24 variant counts as its
                     // base colour.
                     if ((boardCells[cell - 2] - 1) % 8 == (color - 1) % 8)
                        ++matches;
                     if ((boardCells[cell - 1 - 16] - 1) % 8 == (color - 1) % 8)
                        ++matches;
                     if ((boardCells[cell + 1 - 16] - 1) % 8 == (color - 1) % 8)
                        ++matches;
                  }
               } else
                  color = colorIds[nextRandom() % colorCount];

               // Placeholder 43 keeps a +24 offset on its colour; 40-42 become plain colours.
               if (boardCells[cell] == 43)
                  color += 24;

               boardCells[cell] = color;
            }
      } else {
         lastSeed = blurRadius;
         blurRadius = Integer.MAX_VALUE - nextRandom() % 65535;
         buyCount = 0;
         lastTileY = 0;

         for(int cell = 0; cell < 240; ++cell) {
            boardCells[cell] = 0;
            cellOffsetX[cell] = 0;
            cellOffsetY[cell] = 0;
         }

         expTotal = 0;
         colorCount = 5;
         shopPage = 64;

         for(int index = 0; index < 8; ++index)
            colorIds[index] = 0;

         for(int index = 0; index < colorCount; ++index)
            colorIds[index] = index + 1;

         int color = 0;

         // Battle boards fill only rows 11-14 (cells 176-239), from five colours, with exact-match
         // neighbour checks.
         for(int cell = 176; cell < 240; ++cell) {
            if (((cell >> 4 & 1) != 0 || (cell & 1) != 0) && ((cell >> 4 & 1) != 1 || (cell & 1) != 1)) {
               int matches = 4;

               while(matches > 0) {
                  color = colorIds[nextRandom() % colorCount];
                  matches = 0;
                  if (boardCells[cell - 2] == color)
                     ++matches;
                  if (boardCells[cell - 1 - 16] == color)
                     ++matches;
                  if (boardCells[cell + 1 - 16] == color)
                     ++matches;
               }

               boardCells[cell] = color;
            }
         }

         for(int row = 0; row < 8; ++row) {
            rowA[row] = 1;
            bottomRowTypes[row] = 4;
         }

         for(int cell = 16; cell < 240; cell += 32)
            boardCells[cell] = 100;
      }

      if (bottomRowBonus != null) {
         int leftDepth = 0;
         int rightDepth = 0;

         for(int row = 0; row < 8; ++row) {
            if (bottomRowBonus[row] == 2)
               ++leftDepth;
            else if (bottomRowBonus[row] == 3)
               --leftDepth;

            if (rowC[row] == 5)
               ++rightDepth;
            else if (rowC[row] == 6)
               --rightDepth;
         }

         // maxRowCount is the larger of the two depths, raised to at least 1 just below.
         if (rightDepth > leftDepth)
            maxRowCount = rightDepth;
         else
            maxRowCount = leftDepth;

         fillColor = 1;
         if (fillColor > maxRowCount)
            maxRowCount = fillColor;

         // Adds 12 when levelNo starts a new block of ten, i.e. its theme index differs from the
         // previous level's; levelNo 10 gives 2 against 1.
         if ((levelNo / 10 % 3 + 1) % 3 != ((levelNo - 1) / 10 % 3 + 1) % 3)
            maxRowCount += 12;

         int leftShift = 0;
         int rightShift = 0;

         for(int row = 0; row < 8; ++row) {
            if (rowA[row] == 2)
               ++leftShift;
            if (rowA[row] == 3)
               --leftShift;

            if (bottomRowTypes[row] == 5)
               ++rightShift;
            else if (bottomRowTypes[row] == 6)
               --rightShift;
         }

         clipW = leftShift << 5;
         clipH = -rightShift << 5;
         int frameWidth = getFrameWidth(702);
         int x = clipW + 52 - frameWidth - frameWidth / 2;
         int maxX = clipH + 52 + 248 - frameWidth / 2;
         bonusCount3 = 0;

         // Entries are triples of x << 9, 396 and a frame id that alternates 702 and 705. One tile
         // is placed past maxX before the loop stops.
         for(int slot = 0; slot < bonusTimers.length; slot += 3) {
            bonusTimers[slot] = x << 9;
            bonusTimers[slot + 1] = 396;
            ++bonusCount3;

            if ((slot & 1) == 0)
               bonusTimers[slot + 2] = 702;
            else
               bonusTimers[slot + 2] = 705;

            if (x > maxX)
               break;
            x += frameWidth;
         }
      }

      byte bestLevel = saveData2[3];
      if (levelNo > bestLevel)
         saveData2[3] = (byte)levelNo;

      // The increment comes after the best-level record, so saveData2[3] holds the index that was
      // just prepared.
      ++levelNo;
      // Guards the modulo below, which would throw ArithmeticException when there are zero
      // colours.
      if (colorCount < 1) {
         directions[3] = 0;
         directions[4] = 0;
         directions[5] = 0;
         hasBonusLevel = false;
      } else {
         directions[3] = colorIds[nextRandom() % colorCount];
         directions[4] = colorIds[nextRandom() % colorCount];
         directions[5] = colorIds[nextRandom() % colorCount];
      }

      cooldown2 = 0;
      columnPos = -1;
      coins = 1;
      isBlinking = false;
      isLocked = true;
      busy = true;
      // Saved only after every field above is set.
      saveGame();
   }

    private static void fillWallCells(int start, int dir) {
      if (start < 0)
         return;

      if (dir == -1) {
         // Fills toward column 1 and never writes column 0. A negative start, which comes from row
         // 0 minus 16, is ignored.
         for(int cell = start; (cell & 15) > 0; --cell)
            boardCells[cell] = 100;
         return;
      }

      if (dir == 1) {
         int count = 0;

         // mirror the fill from the right end of the row
         for(int cell = start; (cell & 15) > 0; --cell) {
            // Fills as many cells as start lies from column 0, counted from column 15 inward; a
            // start in column 3 fills columns 15, 14 and 13.
            boardCells[(start / 16 << 4) + 15 - count] = 100;
            ++count;
         }
         return;
      }
   }

    private static void applyTheme(int theme) {
      playerSpeed = 1;
      switch(theme) {
      case 1:
         // Theme 1 returns before the background and colour setup, so it changes only playerSpeed.
         return;
      case 2:
         bulletSpeed = 2738688;
         bulletTimer = 14221124;
         break;
      case 3:
         bulletSpeed = 2555903;
         bulletTimer = 10959;
         bulletY = 1016;
         break;
      case 4:
         bulletSpeed = 2555903;
         bulletTimer = 10959;
         bulletY = 1016;
         break;
      case 5:
         bulletSpeed = 16739793;
         bulletTimer = 16385032;
         bulletY = 1200;
         break;
      case 6:
         switch((levelNo / 10 % 3 + 1) % 3) {
         case 0:
            bulletSpeed = 13106765;
            bulletTimer = 5151751;
            break;
         case 1:
            bulletSpeed = 16775563;
            bulletTimer = 15949824;
            break;
         case 2:
            bulletSpeed = 16634706;
            bulletTimer = 16760491;
            break;
         default:
            break;
         }

         playerSpeed = 2;
         bulletY = 3000;
         break;
      case 7:
         bulletSpeed = 16776960;
         bulletTimer = 16580515;
         bulletY = 300;
         playerSpeed = 3;
         break;
      default:
         break;
      }

      backgroundId = bulletY;
      setThemeColors();
      playerX = backgroundX;
      playerY = backgroundY;
      bulletX = 0;
   }

    private static void tickCooldown(boolean reset) {
      hitPending = false;
      hitCount2 = 0;
      comboCount = 0;
      if (!reset) {
         // Decays by 4 per call and is floored at 0.
         cooldown2 -= 4;
         if (cooldown2 < 0)
            cooldown2 = 0;

         // Returns after the first unlock, so one call grants at most one.
         if (coins == milestones[6]) {
            tryUnlock(28, coins);
            return;
         }
         if (coins == milestones[7])
            tryUnlock(29, coins);
      }
   }

    private static void drawItems() {
      if (!hideHint) {
         for(int index = 0; index < cameraWidth; ++index)
            drawStyledString(6, formatGrouped(itemData[index + 60], stringTable[20]), itemData[index + 20] >> 16, (itemData[index + 40] >> 16) + (scrollOffset >> 10), 17);
      }

   }

    private static void spawnEnemies(boolean initial) {
      int theme = ((levelNo - 1) / 10 % 3 + 1) % 3;
      if (animationState == 2) {
         // In state 2 the scroll distance is 416 + 52·(maxRowCount + 1). The first half keeps the
         // previous block's theme, and nothing spawns until three quarters; for 520 the marks are
         // 260 and 390.
         if (abs(scrollOffset >> 10) <= 4 * (416 + 52 * (maxRowCount + 1)) / 8)
            theme = ((levelNo - 2) / 10 % 3 + 1) % 3;
         else if (abs(scrollOffset >> 10) <= 6 * (416 + 52 * (maxRowCount + 1)) / 8)
            return;
      }

      int nextY = 0;

      // Six slots, each holding a sprite id, x, and y << 14.
      for(int slot = 0; slot < 18; slot += 3)
         if (enemies[slot] == 0 || initial) {
            int variant = 0;
            if ((nextRandom() & 1) == 0)
               variant = 1;

            switch(theme) {
            case 0:
               enemies[slot] = variant + 744;
               break;
            case 1:
               enemies[slot] = variant + 756;
               break;
            case 2:
               enemies[slot] = variant + 768;
               break;
            default:
               break;
            }

            if (!initial) {
               enemies[slot + 1] = nextRandom() % 248 + 52;
               // 6815744 is 416 << 14, the bottom edge in the same fixed point.
               enemies[slot + 2] = 6815744;

               // drop the new one if it overlaps an identical sprite near the top
               for(int other = 0; other < 18; other += 3)
                  if (other != slot && enemies[other] != 0 && enemies[other] == enemies[slot] && enemies[other + 2] > 416 - 2 * getFrameHeight(enemies[slot]) << 14
                        && enemies[other + 1] > enemies[slot + 1] - getFrameWidth(enemies[slot]) && enemies[other + 1] < enemies[slot + 1] + getFrameWidth(enemies[slot]))
                     enemies[slot] = 0;

               enemyAlive = !enemyAlive;
               continue;
            }

            int height = getFrameHeight(enemies[slot]);
            // Initial spawns stack downward, each starting within half a frame height of the last.
            int y = nextY + nextRandom() % (height >> 1);
            enemies[slot + 1] = nextRandom() % 248 + 52;
            enemies[slot + 2] = y << 14;
            nextY = y + (height >> 1);
         }

   }

    private static void setupTrajectory(int startX, int startY, int endX, int endY, int target) {
      levelIndex = target;
      levelTimer = startX << 16;
      levelScore = startY << 16;
      levelBonus = startX;
      levelStars = startY;
      forceX = endX;
      forceY = endY;
      // Both middle control points share one random x in 0..351 and one random y in 0..415.
      enemyRange = enemySpeed = nextRandom() % 352;
      enemyScore = enemyHp = nextRandom() % 416;
      enemyDelay = elapsedTotal;
   }

    private static void updateTrajectory() {
      long t;
      if ((t = elapsedTotal - enemyDelay) < 1024L) {
         // cubic Bezier over 1024 ticks
         long t2 = t * t;
         long t3 = t2 * t;
         long inv = 1024L - t;
         long inv2 = inv * inv;
         long inv3 = inv2 * inv;
         // t runs 0..1023, so the four weights sum to 1024^3 = 2^30. Shifting by 8 and then 6
         // leaves 2^16, which gives the same 16.16 fixed point that setupTrajectory sets; at t = 0
         // the result is levelBonus << 16. long is needed because 2^30 times a coordinate
         // overflows int.
         levelTimer = (int)((inv3 * levelBonus >> 8) + (3 * t * inv2 * enemySpeed >> 8)
               + (3 * t2 * inv * enemyRange >> 8) + (t3 * forceX >> 8) >> 6);
         levelScore = (int)((inv3 * levelStars >> 8) + (3 * t * inv2 * enemyHp >> 8) + (3 * t2 * inv * enemyScore >> 8) + (t3 * forceY >> 8) >> 6);
      } else {
         levelIndex = -1;
         int value;
         if (animationState == 20) {
            bonusValue *= coins;
            value = labelX + (measureString(3, new StringBuffer().append(bonusValue).toString()) >> 1);

            for(int index = 0; index < 12; ++index)
               emitParticle(value, labelY + (getFontHeight(4) >> 1), nextRandom() % 7 - 3 << 11, nextRandom() % 7 - 4 << 11, 0, 512, 600 + nextRandom() % 300);

            for(int index = 0; index < 16; ++index)
               emitSpray(value, labelY + (getFontHeight(4) >> 1), nextRandom() % 5 - 2 << 9, nextRandom() % 5 - 3 << 11, 700 + nextRandom() % 100);

            setState(21);
         } else if (animationState == 22) {
            bonusCount2 += bonusValue;
            accumulateScore(true);
         } else if (animationState == 25) {
            // Nothing happens while enemyTimer is 0, and levelIndex stays -1.
            if (enemyTimer == 0) {
               return;
            }

            animationState = 0;
            --enemyTimer;
            directions[bossTimer + 3] = enemyTable[bossTimer * 3];
            enemyTable[bossTimer * 3] = 0;
            if (enemyTimer < 1) {
               bossDead = false;
            }

            animationState = 0;
            playSound(18, 1, 1);
            // + binds tighter than <<, so this is 1 << (bitShift + 1). Adding it when the bit is
            // clear sets that bit, so state 28 is entered only the first time.
            value = 1 << bitShift + 1;
            if ((saveData2[11] & value) != value) {
               saveData2[11] += (byte)value;
               setState(28);
            }
         }

      }
   }

    private static void startRound() {
      animationState = 22;
      levelIndex = -1;
      animB = 0;
      bonusCount2 += baseBonus;
      bonusValue = baseBonus;
      // The bonus is added and passed to accumulateScore before bonusCount2 and baseBonus are
      // zeroed.
      accumulateScore(true);
      baseBonus = 0;
      bonusCount2 = 0;
      bossPhase = 0;
      bonusStep = 0;
      bossActive2 = 0;
   }
}
