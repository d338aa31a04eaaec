import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. instance is the canvas used for repainting and for the key events sent from
 * hideNotify and showNotify.
 */
public final class GameView extends GameCanvas implements Runnable {
  private static short[][] shortTables;
  private static boolean running = false;
  private static Image[] images = new Image[812];
  private static int imageIndex;
  private static int[] pixelBuffer;
  private static int frameCounter = 0;
  private static Player musicPlayer;
  private static int gameSpeed = 100;
  private static Object[] menuItems;
  private static boolean dirty = false;
  private static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, 1, 8);
  private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, 1, 0);
  private static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, 1, 16);
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static int lastFrame;
  private static int currentFontId = -1;
  private static int lastAction = -1;
  private static Graphics graphics = null;
  private static int clipX;
  private static int clipY2;
  private static int clipWidth;
  private static int clipHeight;
  private static int cursorRow;
  private static int currentTime;
  private static int elapsedTotal;
  private static int frameDelta;
  private static boolean cursorVisible;
  private static int blinkTime;
  private static boolean timerFlag;
  private static int frameTicks;
  private static int row;
  private static int clipLeft;
  private static int averageFrameTime;
  private static int startTime;
  private static int[] frameHistory = new int[4];
  private static byte[] saveData;
  private static byte[] charWidths;
  private static short[] config;
  private static int[] configValues;
  private static boolean loadingVisible;
  private static boolean isScrolling;
  private static boolean flash;
  private static int dotPhase;
  private static DataInputStream resourceStream;
  private static String[] stringTable = new String[146];
  private static int[] keyTimestamps = new int[20];
  private static boolean[] keyState = new boolean[110];
  private static boolean[] keyPreviouslyDown = new boolean[20];
  private static int keyRepeatCount = 0;
  private static boolean inputReady;
  private static Graphics graphics2;
  private static boolean paused = false;
  private static boolean needsRedraw;
  private static boolean inGame;
  private static boolean busy;
  public static boolean busy2;
  private static boolean active;
  private static GameView instance;
  private static int lastKeyTime;
  private static Object lock = new Object();
  private static boolean canPause;
  private static boolean inMenu2;
  private static int maxHealth;
  private static int gold;
  private static int itemCount;
  private static int cursorY;
  private static int bestScore;
  private static int combo;
  private static int moveCount;
  private static int durationTicks;
  private static int pendingDelay;
  private static int scrollX;
  private static int panelY;
  private static int dialogReturnIndex;
  private static int barY;
  private static int lastState;
  private static int barW;
  private static int barH;
  private static short[] actionTable = new short[210];
  private static int statusX;
  private static int statusY;
  private static int abilityCount;
  private static String inputText;
  private static int scrollY;
  private static boolean confirmPending;
  private static int margin;
  private static int lastCharKey;
  private static int lastCharMillis;
  private static int charCycleIndex;
  private static byte[] charOffsets;
  private static byte[] charTable;
  private static boolean inputConfirmed;
  private static boolean fireRequested;
  private static int effectCount;
  private static int effectSprite;
  private static int effectTextIndex;
  private static int effectY;
  private static String levelName;
  private static int levelIndex;
  private static int levelTimer;
  private static int levelScore;
  private static int bonusCount2;
  private static int levelNo;
  private static int columnPos;
  private static int animationState;
  private static boolean hintVisible;
  private static boolean helpRequested;
  private static boolean battleActive;
  private static int lastPhase;
  private static int bannerY;
  private static boolean inputLocked;
  private static byte cooldown;
  private static int backgroundId;
  private static int backgroundX;
  private static int backgroundY;
  private static int backgroundZ;
  private static int bgKind;
  private static int bgColor;
  private static int fadeStep2;
  private static int dropX;
  private static int dropY;
  private static int drawIndex;
  private static boolean inMenu;
  private static int hintIndex;
  private static boolean overlayFirst;
  private static int pendingAction;
  private static int lastAnimTime;
  private static int animFrame;

  /**
   * Font ids below 3 in the low 7 bits are device fonts, and Graphics applies their anchor. Ids 3
   * and above are bitmap fonts, whose anchor is applied here by moving x and y first. Bit 1024
   * adds a black outline.
   */
  private static void drawStyledString(int flags, String text, int x, int y, int anchor) {
    if ((flags & 127) >= 3) {
      x -= getAlignOffsetX(anchor, measureString(flags, text));
      y -= getAlignOffsetY(anchor, getFontHeight(flags));
    }
    Graphics g = graphics2;
    int fontId = flags & 127;
    // The font is only set again when the target, the frame or the font changes.
    if (graphics != g || lastAction != cursorRow || currentFontId != fontId) {
      graphics = g;
      lastAction = cursorRow;
      currentFontId = fontId;
      Font f = getFont(fontId);
      {
        g.setFont(f);
      }
    }
    int oldColor = graphics2.getColor();
    graphics2.setColor(0);
    // Outline: the text is drawn in black one pixel off in each direction.
    if ((flags & 1024) != 0) {
      if ((flags & 127) >= 3) drawString(flags & 127, text, x - 1, y); else graphics2.drawString(text, x - 1, y, anchor);
      if ((flags & 127) >= 3) drawString(flags & 127, text, x, y - 1); else graphics2.drawString(text, x, y - 1, anchor);
      if ((flags & 127) >= 3) drawString(flags & 127, text, x + 1, y); else graphics2.drawString(text, x + 1, y, anchor);
      if ((flags & 127) >= 3) drawString(flags & 127, text, x, y + 1); else graphics2.drawString(text, x, y + 1, anchor);
    }
    graphics2.setColor(oldColor);
    if ((flags & 127) >= 3) {
      drawString(flags & 127, text, x, y);
      return;
    }
    graphics2.drawString(text, x, y, anchor);
  }

  private static int measureString(int flags, String str) {
    if ((flags & 127) >= 3) {
      int fontId = flags & 127;
      int width = 0;
      // Bitmap width is the sum of per-glyph widths. config[35 + fontId - 3] is where that font's
      // widths start in charWidths.
      for (int i = 0; i < str.length(); i++) width += charWidths[config[35 + (fontId - 3)] + glyphIndex(fontId, str.charAt(i))];
      return width;
    } else {
      Font f;
      return (f = getFont(flags)).stringWidth(str);
    }
  }

  private static Font getFont(int fontId) {
    int masked = fontId & 127;
    switch (masked) {
      case 0:
        return boldSmallFont;
      case 1:
        return boldFont;
      case 16:
        return font;
      case 2:
        return boldLargeFont;
      default:
        return null;
    }
  }

  private static int getFontHeight(int flags) {
    int fontId = flags & 127;
    // Bitmap font heights sit in charWidths from 3573 on, one per font from id 3. Ids below 3
    // other than 0, 1, 2 and 16 give -1.
    if (fontId >= 3) return charWidths[3573 + (fontId - 3)];
    switch (fontId) {
      case 0:
        return boldSmallFont.getHeight();
      case 1:
        return boldFont.getHeight();
      case 16:
        return font.getHeight();
      case 2:
        return boldLargeFont.getHeight();
    }
    return -1;
  }

  private static void setClipRect(int x, int y, int w, int h) {
    clipX = x;
    clipY2 = y;
    clipWidth = w;
    clipHeight = h;
    graphics2.setClip(clipX, clipY2, clipWidth, clipHeight);
  }

  /**
   * Restarts the smoothed clock at the real time since startTime and empties the history, so the
   * average builds up again from zero.
   */
  private static void resetTimer() {
    cursorRow = 0;
    clipLeft = 0;
    frameDelta = 0;
    elapsedTotal = 0;
    timerFlag = false;
    currentTime = (int) System.currentTimeMillis() - startTime;
    for (int i = 0; i < 4; i++) frameHistory[i] = 0;
    cursorVisible = true;
    blinkTime = 0;
  }

  private static void updateTimer() {
    cursorRow++;
    row = currentTime;
    frameTicks = (int) System.currentTimeMillis() - startTime;
    int diff = frameTicks - row;
    // frameHistory holds the last four real timestamps, and clipLeft counts how many are filled,
    // up to 4.
    for (int j = 0; j < 3; j++) frameHistory[j] = frameHistory[j + 1];
    frameHistory[3] = frameTicks;
    if (clipLeft < 4) clipLeft++;
    // Average over the filled span: timestamps 0, 30, 60, 90 give (90 - 0) / 3 = 30 ms per frame.
    // With one sample the average is 0.
    if (clipLeft > 1) averageFrameTime = (frameTicks - frameHistory[4 - clipLeft]) / (clipLeft - 1); else averageFrameTime = 0;
    // Advance by the average frame time, then pull a quarter of the way toward the real clock.
    frameDelta = currentTime;
    currentTime += averageFrameTime;
    currentTime += (frameTicks - currentTime) >> 2;
    // For example, currentTime 1000, an average of 30 and a real time of 1050 give 1030, then 1030
    // + (20 >> 2) = 1035, so frameDelta is 35.
    frameDelta = currentTime - frameDelta;
    // If the real time is more than a second away from the last smoothed time in either direction,
    // a fixed 10 ms step is used instead.
    if (diff < -1000 || diff > 1000) frameDelta = 10;
    // Smoothing can pull time back, but the step is never negative, and elapsedTotal only advances
    // while inGame.
    if (frameDelta < 0) frameDelta = 0;
    if (inGame) elapsedTotal += frameDelta;
    if (currentTime - blinkTime > 300) {
      cursorVisible = !cursorVisible;
      blinkTime = currentTime;
    }
  }

  private static void saveOptions() {
    writeRecord("ropt", saveData);
  }

  private static void tickFrame(int ticks, int step) {
    if (!loadingVisible) {
      return;
    }
    updateTimer();
    // If the clock restarted behind lastAnimTime, lastAnimTime is moved a second back so the next
    // check fires at once.
    if (lastAnimTime > currentTime) lastAnimTime = currentTime - 1000;
    if (currentTime - lastAnimTime > 500) {
      if (isScrolling) {
        // Frames cycle 0 to 3 while scrolling and 0 to 5 otherwise, one step per half second, and
        // waitForFrame draws each step.
        if (++animFrame > 3) animFrame = 0;
      } else {
        if (++animFrame > 5) animFrame = 0;
      }
      waitForFrame();
      lastAnimTime = currentTime;
    }
  }

  public final void hideNotify() {
    // config[18] - 50 cancels the shift that keyPressed adds, so the event is stored as
    // config[18]. The same event is sent on both hide and show.
    if (canPause && !inMenu2) instance.keyPressed(config[18] - 50);
    stopAllSounds();
    if (inGame) restartGame();
    busy2 = true;
  }

  public final void showNotify() {
    // Keys held when the canvas was hidden never get a release, so all key state is cleared on
    // return.
    clearKeys();
    active = true;
    if (canPause && !inMenu2) instance.keyPressed(config[18] - 50);
    busy2 = false;
  }

  /**
   * Reads record 1 only. A missing store is not created here; it and any other failure give null.
   */
  private static byte[] readRecord(String record) {
    RecordStore rs = null;
    byte[] ret = null;
    try {
      rs = RecordStore.openRecordStore(record, false);
      ret = rs.getRecord(1);
    } catch (Exception e) {
    }
    try {
      if (rs != null) rs.closeRecordStore();
    } catch (Exception e) {
    }
    return ret;
  }

  private static boolean writeRecord(String name, byte[] data) {
    RecordStore rs = null;
    boolean ok = true;
    try {
      rs = RecordStore.openRecordStore(name, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(data, 0, data.length);
      byte[] bytes = baos.toByteArray();
      // A new store gets its first record as id 1. Later writes overwrite record 1, so each store
      // holds one blob.
      if (rs.getNumRecords() == 0) rs.addRecord(bytes, 0, bytes.length); else rs.setRecord(1, bytes, 0, bytes.length);
    } catch (Exception e) {
      ok = false;
    }
    // The store is closed whether or not the write failed. ok is false on any failure.
    try {
      if (rs != null) rs.closeRecordStore();
    } catch (Exception e) {
    }
    return ok;
  }

  private static void deleteAllRecords() {
    String[] records = RecordStore.listRecordStores();
    for (int i = 0; i < records.length; i++) {
      try {
        RecordStore.deleteRecordStore(records[i]);
      } catch (Exception e) {
      }
    }
    exitApp();
  }

  private static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception e) {
      }
      resourceStream = null;
    }
  }

  private static void openResource(String file, long offset) {
    try {
      tickFrame(4, (int) offset);
      // Any previous stream is closed first. If opening fails, resourceStream is left null.
      closeResource();
      DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream('/' + file));
      while (offset > 0) offset -= is.skip(offset);
      resourceStream = is;
    } catch (Exception e) {
    }
  }

  private static void readFully(int offset, int length, byte[] data) {
    try {
      int len;
      // read may return fewer bytes than asked, so it loops until length bytes are in. Any error
      // is rethrown through rethrow.
      while (length > 0) {
        len = resourceStream.read(data, offset, length);
        offset += len;
        length -= len;
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static byte[] loadChunk(int id, int offset, int length, byte[] data) {
    // A buffer that is large enough is reused, so the result can be longer than length. Only the
    // first length bytes are filled, from file 'b' plus the id (id 7 reads "b7").
    if (data == null || data.length < length) {
      data = new byte[length];
    }
    try {
      if (false) {
        throw (IOException) null;
      }
      openResource('b' + String.valueOf(id), offset);
      readFully(0, length, data);
      closeResource();
    } catch (IOException e) {
    }
    return data;
  }

  private static void clearStrings(int groupId) {
    // A group's strings run from stringTable[config[1246 + g]] up to before config[1246 + g + 1].
    // Clearing them makes the next loadStrings read the group again.
    for (int i = config[1246 + groupId]; i < config[1246 + (groupId + 1)]; i++) {
      stringTable[i] = null;
    }
  }

  private static void loadStrings(int groupId) {
    // A group counts as loaded when its first string is present.
    if (stringTable[config[1246 + groupId]] != null) {
      return;
    }
    try {
      // The group's strings are stored one after another as UTF entries in "l", starting at
      // configValues[groupId].
      openResource("l", configValues[groupId]);
      for (int i = config[1246 + groupId]; i < config[1246 + (groupId + 1)]; i++) {
        stringTable[i] = resourceStream.readUTF();
      }
      closeResource();
    } catch (Exception e) {
    }
  }

  /**
   * Only the first "%" plus index is replaced, and a template without it comes back unchanged. "Hi
   * %1" with "Bo" and 1 gives "Hi Bo".
   */
  private static String replacePlaceholder(String template, String replacement, int index) {
    String needle = '%' + String.valueOf(index);
    int pos;
    if ((pos = template.indexOf(needle)) == -1) {
      return template;
    }
    String ret = template.substring(0, pos) + replacement + template.substring(pos + needle.length(), template.length());
    return ret;
  }

  private static void clearKeys() {
    keyRepeatCount = 0;
    for (int i = 0; i < 110; i++) keyState[i] = false;
  }

  public final void keyPressed(int keyCode) {
    lastKeyTime = (int) System.currentTimeMillis();
    synchronized (lock) {
      lock.notifyAll();
    }
    // Key codes are stored shifted by 50 so that negative device codes fit the tables.
    int tooHigh = 0;
    // Only codes -50 to 59 are kept. 59 + 50 = 109 is the last slot of keyState.
    if (keyCode + 50 >= 110) tooHigh = 1;
    int tooLow = 0;
    if (keyCode < -50) tooLow = 1;
    if ((tooHigh | tooLow) != 0) return;
    inputReady = true;
    // At 19 queued events, the queue and every held key are dropped before this event is stored,
    // so the 20-slot arrays never overflow.
    if (keyRepeatCount >= 19) {
      clearKeys();
    }
    keyCode += 50;
    // keyTimestamps holds the shifted code and keyPreviouslyDown holds whether it was a press, so
    // processKeys can replay presses and releases in arrival order.
    keyTimestamps[keyRepeatCount] = keyCode;
    keyPreviouslyDown[keyRepeatCount] = true;
    keyRepeatCount++;
  }

  public final void keyReleased(int keyCode) {
    int tooHigh = 0;
    if (keyCode + 50 >= 110) tooHigh = 1;
    int tooLow = 0;
    if (keyCode < -50) tooLow = 1;
    if ((tooHigh | tooLow) != 0) return;
    inputReady = true;
    if (keyRepeatCount >= 19) {
      clearKeys();
    }
    keyCode += 50;
    keyTimestamps[keyRepeatCount] = keyCode;
    keyPreviouslyDown[keyRepeatCount] = false;
    keyRepeatCount++;
  }

  /**
   * Applies the queued events in order and empties the queue. While a name is being typed, keys go
   * to text entry instead of the game.
   */
  private static void processKeys() {
    int key;
    for (int i = 0; i < keyRepeatCount; i++) {
      key = keyTimestamps[i];
      if (keyPreviouslyDown[i]) {
        keyState[key] = true;
        if (confirmPending) {
          // Multi-tap text entry on the number keys.
          if (matchesKey(key, 46)) {
            lastCharKey = -1;
          } else {
            int keyIndex;
            // Stored codes 98 to 107 are the digit keys 48 to 57 plus 50. Pressing '5' arrives as
            // 53, is stored as 103 and gives keyIndex 5.
            if ((keyIndex = ((keyIndex = key - 98) >= 0 && keyIndex <= 9 ? keyIndex : -1)) != -1) {
              // A different digit, or the same one after a second or more, starts a new character.
              // If the text is already margin long, its last character gives way, so the length
              // never passes margin.
              if ((lastCharKey != keyIndex) || (currentTime - lastCharMillis >= 1000)) {
                if ((lastCharKey != keyIndex) || (currentTime - lastCharMillis >= 1000)) {
                  charCycleIndex = 0;
                  if (inputText.length() == margin) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                  }
                  inputText += (char) charTable[charOffsets[keyIndex] + charCycleIndex];
                }
              } else {
                // The same digit within a second cycles through that key's letters, from
                // charTable[charOffsets[k]] up to before charOffsets[k + 1]. The result replaces
                // the last character typed.
                if (++charCycleIndex == charOffsets[keyIndex + 1] - charOffsets[keyIndex]) {
                  charCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                  inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) charTable[charOffsets[keyIndex] + charCycleIndex];
              }
              lastCharMillis = currentTime;
              lastCharKey = keyIndex;
            } else if (matchesKey(key, 262162)) {
              inputConfirmed = true;
            } else if (matchesKey(key, 131105)) {
              if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycleIndex = 0;
                cursorVisible = true;
              }
              // Deleting forgets the last key, so the next digit always starts a fresh character.
              lastCharMillis = currentTime;
              lastCharKey = -1;
            }
          }
        } else {
          if (lastState != 0) {
            if (lastState == 0) continue;
            boolean handled;
            if ((lastState & 1) == 1) {
              if (matchesKey(key, 131086)) {
                handleSoftKey(4);
                handled = true;
              } else if (matchesKey(key, 131088)) {
                handleSoftKey(2);
                handled = true;
              } else {
                handled = false;
              }
            } else {
              handled = false;
            }
            if (handled) continue;
          }
          if (!inGame) {
            handleInput(key);
          } else {
            if (inMenu) {
              if (animationState != 22 && animationState != 27) {
                if (animationState != 23 && (animationState < 19 || animationState > 22)) {
                  if (matchesKey(key, 262152)) {
                    hintIndex = -1;
                    pendingAction = 0;
                    if (animationState == 12) hintVisible = battleActive;
                  }
                  if (animationState == 12 && !battleActive && matchesKey(key, 43)) {
                    hintIndex = -1;
                    pendingAction = 0;
                    hintVisible = true;
                  }
                } else if (matchesKey(key, 262152)) {
                  startRound();
                }
              } else if (bonusCount2 == 0 && levelIndex == -1 && effectCount == 0) {
                hideDialog();
                setState(26);
              } else if (matchesKey(key, 262152)) {
                startRound();
              }
            }
            if (bgKind >= 3) {
              if (matchesKey(key, 262152)) {
                bgKind = 4;
              }
            } else if (matchesKey(key, 43) && 12 != animationState) {
              fireRequested = true;
              if (levelNo != 60 || (animationState < 18 || animationState > 23) && animationState != 27 && cooldown <= 0) {
                restartGame();
              }
            } else if (!inMenu && (animationState == 0 || 15 == animationState) && effectCount == 0) {
              if (11 != animationState) {
                if (15 == animationState && matchesKey(key, 44)) {
                  nextState(15);
                } else if (!battleActive && matchesKey(key, 44)) {
                  setState(10);
                } else if (!inputLocked && columnPos > -1) {
                  if (matchesKey(key, 131076)) {
                    shiftLeft();
                  }
                  if (matchesKey(key, 131078)) {
                    shiftRight();
                  }
                  if (matchesKey(key, 131074)) {
                    helpRequested = true;
                  }
                  if (matchesKey(key, 131072)) {
                    flipDirection();
                    lastPhase = elapsedTotal;
                  }
                  if (matchesKey(key, 131084)) {
                    swapDirections();
                    lastPhase = elapsedTotal;
                  }
                }
              }
            }
          }
        }
      } else if (keyState[key]) {
        keyState[key] = false;
      }
    }
    keyRepeatCount = 0;
  }

  // Codes of 65536 and above hold a count in the high bits and an offset into config
  // in the low bits, listing the key codes that stand for the action.
  private static boolean isKeyHeld(int keyCode) {
    // The listed codes are shifted codes. Entries of 110 or more can never be held and are passed
    // over.
    if (keyCode >= 65536) {
      for (int i = 0; i < keyCode >> 16; i++) {
        short k;
        if ((k = config[(keyCode & (char) -1) + i]) < 110 && keyState[k]) {
          return true;
        }
      }
      return false;
    } else if (keyCode < 110) {
      return keyState[keyCode];
    } else {
      return false;
    }
  }

  private static boolean matchesKey(int keyCode, int mask) {
    if (mask < 65536) {
      boolean matches = false;
      if (keyCode == mask) {
        matches = true;
      }
      return matches;
    }
    // Mask 131086 is 2 << 16 | 14, so the key is compared with config[14] and config[15]. Mask
    // 262152 is 4 << 16 | 8 and checks config[8] to config[11]. The key codes compared here are
    // already shifted by 50.
    for (int i = 0; i < mask >> 16; i++) {
      if (config[(mask & (char) -1) + i] == keyCode) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets paused so that the next paint draws, then blocks in serviceRepaints until that paint has
   * run.
   */
  private void repaintAndWait() {
    needsRedraw = false;
    paused = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics g) {
    // Clearing the cached id makes the first styled string of each paint set the font on the new
    // Graphics.
    currentFontId = -1;
    // Only paints requested through repaintAndWait draw anything.
    if (!paused) {
      return;
    }
    paused = false;
    graphics2 = g;
    if (busy) {
      if (flash) {
        String str = stringTable[18];
        // One to three dots, advancing on each loading frame.
        for (int dot = 0; dot < 1 + dotPhase % 3; dot++) {
          str = str + '.';
        }
        dotPhase++;
        int textWidth = measureString(0, stringTable[18] + "...");
        // The box is the text width plus a quarter, so 80 px of text gives 100. It is centred on x
        // 176, half the 352-pixel width, with a black copy one pixel left and two down behind it.
        int boxWidth = textWidth + (textWidth >> 2);
        int currentHeight = boldSmallFont.getHeight();
        int y = 208 - (currentHeight >> 1) - currentHeight;
        graphics2.setColor(0);
        graphics2.fillRect(176 - (boxWidth >> 1) - 1, y + 2, boxWidth, currentHeight << 1);
        graphics2.setColor(1010612);
        graphics2.fillRect(176 - (boxWidth >> 1), y, boxWidth, currentHeight << 1);
        graphics2.setColor(16757760);
        graphics2.drawRect(176 - (boxWidth >> 1), y, boxWidth, currentHeight << 1);
        drawStyledString(0, str, 176 - (measureString(0, stringTable[18] + "...") >> 1), 208, 36);
        flash = false;
      } else {
        drawProgress();
      }
    } else if (confirmPending) {
      int lineHeight = 52;
      int blockHeight = 104 + getFontHeight(3);
      // Subtraction binds before >>, so the block is centred in the height above the bottom line.
      // With a font height of 20: (416 - 20 - 124) >> 1 = 136.
      int y = 416 - getFontHeight(3) - blockHeight >> 1;
      // If the font is taller than the 52 px spacing, or the block does not fit, lines are spaced
      // by the font height instead.
      if (getFontHeight(3) > 52 || 416 - getFontHeight(3) < blockHeight) {
        lineHeight = getFontHeight(3);
        int compactHeight = lineHeight * 2 + getFontHeight(3);
        y = 416 - getFontHeight(3) - compactHeight >> 1;
      }
      drawHeader();
      drawStyledString(3, stringTable[132], 176, y, 17);
      y += lineHeight;
      drawStyledString(3, stringTable[133], 176, y, 17);
      y += lineHeight;
      drawStyledString(3, inputText, 176, y, 17);
      if (cursorVisible) {
        drawStyledString(3, "_", 176 + (measureString(3, inputText) >> 1), y, 20);
      }
      drawLabels(scrollY, 99);
    } else if (!inGame) {
      renderScreen();
    } else {
      if (backgroundId == 0) {
        setThemeColors();
      }
      drawBackgroundPanel(52, 0, 248, 416, backgroundX, backgroundY, backgroundZ);
      drawSprites();
      drawTiles();
      drawTileGrid();
      drawCells();
      drawItems();
      if (levelNo != 60 || (animationState < 18 || animationState > 23) && animationState != 27 && cooldown <= 0) {
        if (!inMenu && !battleActive && 15 != animationState) {
          drawFrame(22, 2, 414, 36, 0);
        }
        if (15 != animationState && 12 != animationState) {
          drawFrame(23, 350, 414, 40, 0);
        }
      }
      drawItemSlots();
      if (!battleActive) {
        drawProgressBar();
      }
      drawStatusBar();
      if (overlayFirst) {
        drawOverlay();
      }
      if (animationState == 19 || animationState == 20 || animationState == 21 || animationState == 22) {
        if (levelIndex == 0 && animationState == 22) {
          // levelTimer and levelScore carry positions in 16.16 fixed point. effectY and bannerY
          // use 11 and 14 fraction bits.
          drawStyledString(6, levelName, levelTimer >> 16, levelScore >> 16, 20);
        }
        if (levelIndex > 0) {
          if (animationState == 20) {
            drawFrame(levelIndex, levelTimer >> 16, levelScore >> 16, 36, 0);
            drawFrame(62, (levelTimer >> 16) - 19 + 3, (levelScore >> 16) - getFontHeight(6) / 2 + 8, 36, 0);
          } else {
            drawFrame(levelIndex, levelTimer >> 16, levelScore >> 16, 20, 0);
          }
        }
      }
      drawDialogs();
      drawParticles();
      if (effectCount > 0 && effectCount > 0) {
        drawStyledString(3, stringTable[23 + effectTextIndex], 176, effectY >> 11, 33);
        drawFrame(effectSprite, 176, effectY >> 11, 17, 0);
      }

      if (animationState == 2) {
        // The banner shows when levelNo - 1 enters a new block of ten, for example at 11, 21 and
        // 31. For 12, both sides give the same value.
        if (((levelNo - 1) / 10 % 3 + 1) % 3 != ((levelNo - 2) / 10 % 3 + 1) % 3) {
          drawStyledString(5, stringTable[129], 176, bannerY >> 14, 33);
        }
      }
      if (animationState == 25) {
        if (levelIndex != -1) {
          drawSprite(levelIndex, levelTimer >> 16, levelScore >> 16);
        }
      }
      if (bgKind >= 3) {
        if (bgKind != 4) {
          drawText(3, 0, bgColor >> 11, actionTable[drawIndex]);
        }
        // Above step 3 the screen is filled black. At step 3 or below, drawBackground gets the
        // step minus one.
        if (fadeStep2 > 3) {
          graphics2.setColor(0);
          graphics2.fillRect(0, 0, 352, 416);
        } else {
          drawBackground(fadeStep2 - 1);
        }
      }
      if (dropY > -1) {
        drawStyledString(3, stringTable[145], 176, dropX, 17);
      }
      drawLabels(-1, -1);
      if (!overlayFirst) {
        drawOverlay();
      }
    }
    // Tells waitForFrame that the frame is finished.
    needsRedraw = true;
  }

  /**
   * Does nothing while a frame is still pending. Otherwise it asks for a paint in loading mode and
   * yields until paint sets needsRedraw again.
   */
  private static void waitForFrame() {
    if (!needsRedraw) {
      return;
    }
    active = false;
    busy = true;
    instance.repaintAndWait();
    do {
      try {
        Thread.yield();
      } catch (Exception e) {
      }
    } while (!needsRedraw);
    busy = false;
  }

}
