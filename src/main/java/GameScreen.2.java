import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
    implements Runnable
{

    /**
     * Decodes one frame, then its transformed variants, into consecutive frameImages slots
     * starting at i.
     */
    private static int loadFrame(int i)
    {
        try
        {
            width2 = resourceStream.readUnsignedShort();
            height = resourceStream.readUnsignedShort();
            colorType = resourceStream.readUnsignedByte();
            // Raw pixel byte count is one byte per pixel, or four when colorType is 255; a 10x8
            // frame with colorType 255 takes 10 * 4 * 8 = 320 bytes.
            int i1 = colorType != 255 ? ((width2) * (height)) : ((width2 << 2) * (height));
            // The data goes at the tail of imageBuffer and ends one byte before its end (length
            // 0x2ef1 = 12017), so a frame needs size + 1 <= 12017; a 320-byte frame starts at
            // 12017 - 321 = 11696.
            readFully(0x2ef1 - i1 - 1, i1, imageBuffer);
            soundOn = false;

            // keep a copy of the raw frame data for the derived variants
            byte abyte0[] = auxBuffer;
            byte abyte1[] = imageBuffer;
            int k = 0;
            int j = 0x2ef1 - i1 - 1;
            dataOffset = 0x2ef1 - i1 - 1;
            for(int i3 = 0; i3 < i1; i3++)
                abyte0[k + i3] = abyte1[j + i3];

            resetDecoder(0x2ef1 - i1 - 1);
            frameImages[i] = decodeImage(imageBuffer, 0, bufferLimit);

            // The low four bits give how many variants follow, each as one code byte; the high
            // bits are ignored.
            int readByte = resourceStream.readByte();
            int j2 = readByte & 0xf;
            if(j2 > 0)
            {
                int ai[] = new int[j2];
                for(int l = 0; l < j2; l++)
                    ai[l] = resourceStream.readByte();

                for(int i2 = 0; i2 < j2; i2++)
                {
                    int j1 = ai[i2];
                    // Each variant starts again from the untransformed data saved in auxBuffer, so
                    // transforms never stack.
                    for(int k1 = 0; k1 < actionLimit; k1++)
                        imageBuffer[k1 + dataOffset] = auxBuffer[k1];

                    switch(j1)
                    {
                    case 1: // '\001'
                        mirrorFrame(true, false);
                        break;

                    case 4: // '\004'
                        rotateFrame(true, false);
                        break;

                    case 6: // '\006'
                        mirrorFrame(false, false);
                        break;

                    case 3: // '\003'
                        mirrorFrame(false, true);
                        break;

                    case 5: // '\005'
                        rotateFrame(false, true);
                        break;

                    case 7: // '\007'
                        mirrorFrame(true, true);
                        break;

                    case 2: // '\002'
                        rotateFrame(true, true);
                        break;

                    default:
                        break;
                    }
                    resetDecoder(dataOffset);
                    frameImages[i + 1] = decodeImage(imageBuffer, 0, bufferLimit);
                    // codeTable[i] holds the transform code that produced image i + 1; the last
                    // image of the group gets 15 after the loop.
                    codeTable[i] = ai[i2];
                    i++;
                }

                codeTable[i] = 15;
            }
        }
        catch(Exception _ex) { }
        // Returns the first free slot; read or decode errors are swallowed and still yield a slot
        // index.
        return i + 1;
    }

    private static void drawSprite(int i, int j, int k, int l, int i1)
    {
        int j1 = spriteHeight(i);
        int k1 = spriteWidth(i);
        // Transforms 1, 3, 6 and 7 swap the two dimensions before anchoring.
        if(i1 == 1 || i1 == 3 || i1 == 6 || i1 == 7)
        {
            int l1 = j1;
            j1 = k1;
            k1 = l1;
        }
        j -= anchorX(l, j1);
        k -= anchorY(l, k1);
        int i2 = mapFrame(i, i1);
        // Anchor 0 draws from the top-left, so the anchor offsets are applied by hand above.
        graphics.drawImage(frameImages[i2], j, k, 0);
    }

    private static void setVolume(int i)
    {
        if(sfxClips != null)
        {
            // Clip gain is four times the setting, capped at 255; a setting of 40 gives 160.
            int gain = i << 2;
            if(gain > 255)
                gain = 255;
            for(int j = 0; j < 3; j++)
                if(sfxClips[j] != null)
                    sfxClips[j].setGain(gain);

        }
        if(musicPlayer != null)
        {
            // (x * 256) >> 8 equals x for non-negative x; a setting of 64 reaches 100 percent, and
            // 40 gives 4000 >> 6 = 62.
            int level = ((i * 100) >> 6) * 256 >> 8;
            if(level > 100)
                level = 100;
            else
            if(level < 0)
                level = 0;
            volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

    private static void loadSoundResources(int i)
    {
        // Audio state is built only once.
        if(!audioInitialized)
        {
            musicPlayer = null;
            count = -1;
            loadedFlags = new boolean[1];
            chunkData = new byte[0][];
            sfxClips = new Sound[3];
            counter = -1;
            for(int l = 0; l < 1; l++)
                loadedFlags[0] = false;

            audioInitialized = true;
        }
        // The flag is set only after the whole loop completes, so a failed load is retried on the
        // next call.
        if(loadedFlags[0])
            return;
        int j = controlFlags[1410];
        int k = controlFlags[1409];
        int i1 = cellFlags[j + 4];
        try
        {
            openResource("s", i1);
            for(int j1 = j; j1 < j + k; j1++)
            {
                throttle(3, j1);
                byte byte0 = glyphData[j1 + 2325];
                int k1 = cellFlags[j1 + 32];
                switch(byte0)
                {
                default:
                    // Entries of other types are skipped, so the stream lands on the next entry.
                    skipBytes(k1);
                    break;

                case 2: // '\002'
                {
                    int l1 = controlFlags[j1 + 1411];
                    if(sfxClips[l1] == null)
                    {
                        byte abyte0[] = new byte[k1];
                        readFully(0, k1, abyte0);
                        sfxClips[l1] = new Sound(abyte0, 1);
                    }
                    break;
                }

                case 1: // '\001'
                {
                    int i2 = controlFlags[j1 + 1411];
                    if(chunkData[i2] == null)
                    {
                        // Type 1 data is kept raw; playSound feeds it to a MIDI player.
                        chunkData[i2] = new byte[k1];
                        readFully(0, k1, chunkData[i2]);
                    }
                    break;
                }
                }
            }

            loadedFlags[0] = true;
        }
        catch(Exception _ex) { }
    }

    private static void playSound(int i, int j, int k)
    {
        byte byte0 = glyphData[i + 2325];
        // Nothing plays while saveData[0] is zero or for an entry of type 0.
        if(saveData[0] == 0 || byte0 == 0)
            return;
        if(1 < frameIndex && (level <= 0 || currentTime < (drawPos) + level * (lastKey2)))
            return;
        stopMusic();
        drawPos = currentTime;
        frameIndex = 1;
        lastKey2 = cellFlags[i + 18];
        level = 1;
        int i1 = controlFlags[i + 1411];
        switch(byte0)
        {
        default:
            break;

        case 1: // '\001'
        {
            int loops = 1;
            String mimeType = "audio/midi";
            stopMusic();
            try
            {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(chunkData[i1]), mimeType);
                musicPlayer.prefetch();
                musicPlayer.addPlayerListener(playerListener);
                setVolume(saveData[2]);
                if(loops != 1)
                {
                    // zero means loop forever
                    if(loops == 0)
                        loops = -1;
                    musicPlayer.setLoopCount(loops);
                }
                musicPlayer.start();
            }
            catch(Exception _ex) { }
            // count remembers the entry whose player is open, which lets stopMusic know there is
            // something to close.
            count = i;
            return;
        }

        case 2: // '\002'
            // A clip still marked as playing is stopped before the new one starts.
            if(counter != -1)
            {
                int l = counter;
                int k1 = controlFlags[l + 1411];
                byte byte1;
                if((byte1 = glyphData[l + 2325]) == 2 && l == counter)
                {
                    drawPos = 0;
                    frameIndex = 0;
                    lastKey2 = 0;
                    counter = -1;
                    try
                    {
                        sfxClips[k1].stop();
                    }
                    catch(Exception _ex) { }
                } else
                if(byte1 != 2)
                    stopMusic();
            }
            try
            {
                sfxClips[i1].play(1);
            }
            catch(Exception _ex) { }
            // counter holds the last clip entry, or -1 when none.
            counter = i;
            break;
        }
    }

    private static void stopMusic()
    {
        // Does nothing unless a music player was opened; count returns to -1 afterwards.
        if(count != -1 && audioInitialized)
        {
            drawPos = 0;
            frameIndex = 0;
            lastKey2 = 0;
            try
            {
                musicPlayer.stop();
                musicPlayer.close();
            }
            catch(Exception _ex) { }
            musicPlayer = null;
            count = -1;
        }
    }

    /**
     * Horizontal offset for an MIDP anchor: HCENTER (1) gives half the size, RIGHT (8) the full
     * size, anything else 0; a size of 20 centred shifts by 10.
     */
    private static int anchorX(int i, int j)
    {
        if((i & 1) != 0)
            return j >> 1;
        if((i & 8) != 0)
            return j;
        else
            return 0;
    }

    /**
     * Vertical counterpart: VCENTER (2) gives half, BOTTOM (0x20) the full size, else 0.
     */
    private static int anchorY(int i, int j)
    {
        if((i & 2) != 0)
            return j >> 1;
        if((i & 0x20) != 0)
            return j;
        else
            return 0;
    }

    private static void drawText(int i, String s, int j, int k, int l)
    {
        // Styles 3 and above are glyph fonts drawn by drawGlyphs, which takes no anchor, so the
        // offset is subtracted here; system fonts pass the anchor to drawString.
        if((i & 0x7f) >= 3)
        {
            j -= anchorX(l, measureText(i, s));
            k -= anchorY(l, getFontHeight(i));
        }
        int style = i & 0x7f;
        // only switch fonts when the target, frame or style changed
        if(lastGraphics != graphics || lastFontVersion != frameTick2 || lastFontStyle != style)
        {
            lastGraphics = graphics;
            lastFontVersion = frameTick2;
            lastFontStyle = style;
            graphics.setFont(fontFor(style));
        }
        int j1 = graphics.getColor();
        graphics.setColor(0);
        // Bit 0x400 adds an outline of black copies one pixel left, up, right and down; the
        // caller's colour is restored before the main pass.
        if((i & 0x400) != 0)
        {
            if((i & 0x7f) >= 3)
                drawGlyphs(i & 0x7f, s, j - 1, k);
            else
                graphics.drawString(s, j - 1, k, l);
            if((i & 0x7f) >= 3)
                drawGlyphs(i & 0x7f, s, j, k - 1);
            else
                graphics.drawString(s, j, k - 1, l);
            if((i & 0x7f) >= 3)
                drawGlyphs(i & 0x7f, s, j + 1, k);
            else
                graphics.drawString(s, j + 1, k, l);
            if((i & 0x7f) >= 3)
                drawGlyphs(i & 0x7f, s, j, k + 1);
            else
                graphics.drawString(s, j, k + 1, l);
        }
        graphics.setColor(j1);
        if((i & 0x7f) >= 3)
        {
            drawGlyphs(i & 0x7f, s, j, k);
            return;
        } else
        {
            graphics.drawString(s, j, k, l);
            return;
        }
    }

    private static int measureText(int i, String s)
    {
        if((i & 0x7f) >= 3)
        {
            String s1 = s;
            int i1 = i & 0x7f;
            int j1 = 0;
            for(int k1 = 0; k1 < s1.length(); k1++)
            {
                int j = findGlyph(i1, s1.charAt(k1));
                // Each glyph style has its own width table starting at controlFlags[33 + style -
                // 3]; style 4 reads from controlFlags[34].
                int i2 = 33 + (i1 - 3);
                j1 += glyphData[controlFlags[i2] + j];
            }

            return j1;
        } else
        {
            return fontFor(i).stringWidth(s);
        }
    }

    private static Font fontFor(int i)
    {
        switch(i & 0x7f)
        {
        default:
            // Unknown styles yield null.
            return null;

        case 0: // '\0'
            return fontBoldSmall;

        case 1: // '\001'
            return largeFont;

        case 2: // '\002'
            return bodyFont;

        case 16: // '\020'
            return smallFont;
        }
    }

    private static int getFontHeight(int i)
    {
        // Glyph style heights sit in glyphData from index 2322, one byte per style starting with
        // style 3.
        if((i & 0x7f) >= 3)
            return glyphData[2322 + ((i & 0x7f) - 3)];
        switch(i & 0x7f)
        {
        default:
            // Unknown system styles report -1.
            return -1;

        case 0: // '\0'
            return fontBoldSmall.getHeight();

        case 1: // '\001'
            return largeFont.getHeight();

        case 2: // '\002'
            return bodyFont.getHeight();

        case 16: // '\020'
            return smallFont.getHeight();
        }
    }

    private static void setClip(int i, int j, int k, int l)
    {
        clipX2 = i;
        clipY2 = j;
        clipWidth = k;
        animCounter = l;
        graphics.setClip(clipX2, clipY2, clipWidth, animCounter);
    }

    private static void resetTiming()
    {
        frameTick2 = 0;
        cursorX = 0;
        frameDelta = 0;
        elapsedAccum = 0;
        isGameOver2 = false;
        // Times are int milliseconds relative to rowIndex.
        currentTime = (int)System.currentTimeMillis() - rowIndex;
        // Clears the sample history; cursorX 0 marks it empty.
        for(int i = 0; i < 4; i++)
            bonusSlots[i] = 0;

        lastHudUpdate = 0L;
        isPaused = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming()
    {
        frameTick2++;
        bonus = currentTime;
        clockMillis = (int)System.currentTimeMillis() - rowIndex;
        int i = clockMillis - bonus;
        // Shifts the four-sample history left; bonusSlots[3] is always the newest.
        for(int j = 0; j < 3; j++)
            bonusSlots[j] = bonusSlots[j + 1];

        bonusSlots[3] = clockMillis;
        if(cursorX < 4)
            cursorX++;
        // This is the average step over the valid samples; samples 0, 33, 66, 100 with cursorX 4
        // give (100 - 0) / 3 = 33.
        if(cursorX > 1)
            averageDelta = (clockMillis - bonusSlots[4 - cursorX]) / (cursorX - 1);
        else
            averageDelta = 0;
        frameDelta = currentTime;
        // The clock first advances by the average step and then closes a quarter of the gap; from
        // 90 with a step of 33 and a real clock of 100, it goes to 123, then 123 + (-23 >> 2) =
        // 117, so frameDelta is 27.
        currentTime += averageDelta;
        // ease the smoothed clock towards the real one
        currentTime += (clockMillis - currentTime) >> 2;
        frameDelta = currentTime - frameDelta;
        // A real jump of over one second either way is replaced by a fixed 10 ms step.
        if(i < -1000 || i > 1000)
            frameDelta = 10;
        // frameDelta is never negative, so elapsedAccum only grows.
        if(frameDelta < 0)
            frameDelta = 0;
        if(accumulating)
            elapsedAccum += frameDelta;
        // isPaused flips every 300 ms of smoothed time.
        if(currentTime - lastBlinkTime > 300)
        {
            isPaused = !isPaused;
            lastBlinkTime = currentTime;
        }
    }

    private static void loadOptions()
    {
        // Writes saveData as the single record of the "ropt" store.
        writeRecord("ropt", saveData);
    }

    private static void throttle(int i, int j)
    {
        // This is a no-op until initialized is set.
        if(!initialized)
            return;
        updateTiming();
        // If the clock went backwards, the check time is pulled back so the next call fires at
        // once.
        if(lastCheckTime > currentTime)
            lastCheckTime = currentTime - 1000;
        if(currentTime - lastCheckTime > 500)
        {
            // Every 500 ms the dot counter advances, wrapping after 3 in fast mode and after 5
            // otherwise.
            if(fastMode)
            {
                dotIndex++;
                if(dotIndex > 3)
                    dotIndex = 0;
            } else
            {
                dotIndex++;
                if(dotIndex > 5)
                    dotIndex = 0;
            }
            waitForFrame();
            lastCheckTime = currentTime;
        }
    }

    public final void hideNotify()
    {
        // keyPressed adds 20 back, so the injected key lands in column controlFlags[18].
        if(fireOnHide && !autoFireDisabled)
            instance.keyPressed(controlFlags[18] - 20);
        stopMusic();
        if(accumulating)
            restart();
        // This stays true until showNotify.
        exitRequested = true;
    }

    public final void showNotify()
    {
        resetKeys();
        animating = true;
        if(fireOnHide && !autoFireDisabled)
            instance.keyPressed(controlFlags[18] - 20);
        exitRequested = false;
    }

    private static byte[] readRecord(String s)
    {
        RecordStore recordstore = null;
        byte abyte0[] = null;
        try
        {
            // Opens without creating; a missing store or record gives null.
            recordstore = RecordStore.openRecordStore(s, false);
            abyte0 = recordstore.getRecord(1);
        }
        catch(Exception _ex) { }
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return abyte0;
    }

    private static boolean writeRecord(String s, byte abyte0[])
    {
        RecordStore recordstore = null;
        boolean flag = true;
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            bytearrayoutputstream.write(abyte0, 0, abyte0.length);
            byte abyte1[] = bytearrayoutputstream.toByteArray();
            // A fresh store gets its first record, which has ID 1; later writes overwrite record
            // 1.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte1, 0, abyte1.length);
            else
                recordstore.setRecord(1, abyte1, 0, abyte1.length);
        }
        catch(Exception _ex)
        {
            // Returns false on any failure; the store is still closed.
            flag = false;
        }
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return flag;
    }

    private static void deleteAllRecords()
    {
        String as[] = RecordStore.listRecordStores();
        // Each store is deleted on its own, so one failure does not stop the rest.
        for(int i = 0; i < as.length; i++)
            try
            {
                RecordStore.deleteRecordStore(as[i]);
            }
            catch(Exception _ex) { }

        destroyMidlet();
    }

    private static void closeResource()
    {
        if(resourceStream != null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception _ex) { }
            resourceStream = null;
        }
    }

    private static void openResource(String s, long l)
    {
        try
        {
            throttle(4, (int)l);
            // The old stream is closed first, so resourceStream stays null on any failure.
            closeResource();
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(s).toString()));
            // skip may move less than asked, so it loops until the offset is reached.
            for(; l > 0L; l -= datainputstream.skip(l))
                ;
            resourceStream = datainputstream;
        }
        catch(Exception _ex) { }
    }

    private static void readFully(int i, int j, byte abyte0[])
        throws IOException
    {
        do
        {
            if(j <= 0)
                break;
            // read may return fewer bytes than asked, so it loops until j bytes are in.
            int k = resourceStream.read(abyte0, i, j);
            i += k;
            j -= k;
        } while(true);
    }

    private static void skipBytes(long l)
        throws IOException
    {
        for(; l > 0L; l -= resourceStream.skip(l))
            ;
    }

    private static byte[] loadRecordChunk(int i, int j, int k, byte abyte0[])
    {
        // The caller's buffer is reused when large enough; use the returned array, which may be
        // longer than k.
        if(abyte0 == null || abyte0.length < k)
            abyte0 = new byte[k];
        try
        {
            // For example, i = 3 reads "/b3".
            openResource(new StringBuffer("b").append(i).toString(), j);
            readFully(0, k, abyte0);
            closeResource();
        }
        catch(IOException _ex) { }
        return abyte0;
    }

    private static void updateLights()
    {
        boolean flag = false;
        if(active && (saveData[1]) != 0)
            flag = true;
        try
        {
            // The backlight is at full only while active and saveData[1] is non-zero; errors from
            // light control are ignored.
            DeviceControl.setLights(0, flag ? 100 : 0);
        }
        catch(Exception _ex) { }
    }

    private static void clearStrings(int i)
    {
        // Section i spans stringTable[controlFlags[823 + i]] up to, not including,
        // controlFlags[824 + i].
        for(int j = controlFlags[i + 823]; j < controlFlags[i + 1 + 823]; j++)
            stringTable[j] = null;

    }

    private static void loadStrings(int i)
    {
        // A present first entry means the section is treated as loaded.
        if(stringTable[controlFlags[i + 823]] != null)
            return;
        try
        {
            openResource("l", cellFlags[i]);
            for(int j = controlFlags[i + 823]; j < controlFlags[i + 1 + 823]; j++)
                stringTable[j] = resourceStream.readUTF();

            closeResource();
        }
        catch(Exception _ex) { }
    }

    private static String replacePlaceholder(String s, String s1, int i)
    {
        String s2 = new StringBuffer("%").append(i).toString();
        int j;
        // Only the first "%i" is replaced, and with i = 1 "%10" also matches; "%1 of %2" with "3"
        // gives "3 of %2".
        if((j = s.indexOf(s2)) == -1)
            return s;
        s = new StringBuffer().append(s.substring(0, j)).append(s1).append(s.substring(j + s2.length(), s.length())).toString();
        return s;
    }

    private static void resetKeys()
    {
        bonusTimer = 0;
        for(int i = 0; i < 80; i++)
            flags[i] = false;

    }

    public final void keyPressed(int i)
    {
        // Waiters on keyLock wake on every press, even for out-of-range codes.
        lastKeyTime = (int)System.currentTimeMillis();
        synchronized(keyLock)
        {
            keyLock.notifyAll();
        }
        // Only key codes -20..59 are queued, shifted by 20 into 0..79 to match flags.
        if((i + 20 >= 80) | (i < -20))
            return;
        inputLocked = true;
        // The queue is cleared and pending events are dropped once 19 are held, so slot 19 is
        // never written.
        if(bonusTimer >= 19)
            resetKeys();
        i += 20;
        columns[bonusTimer] = i;
        keyEventState[bonusTimer] = true;
        bonusTimer++;
    }

    public final void keyReleased(int i)
    {
        if((i + 20 >= 80) | (i < -20))
            return;
        inputLocked = true;
        if(bonusTimer >= 19)
            resetKeys();
        i += 20;
        columns[bonusTimer] = i;
        keyEventState[bonusTimer] = false;
        bonusTimer++;
    }

    private static Graphics graphics;
    private static boolean active = true;
    private static long lastHudUpdate = 0L;
    private static int colorType;
    private static boolean soundOn;
    private static int delay;
    private static boolean animating;
    public static boolean exitRequested;
    private static boolean accumulating;
    /**
     * PNG chunk type tags.
     */
    private static byte ihdrChunkType[] = "IHDR".getBytes();
    private static byte plteChunkType[] = "PLTE".getBytes();
    private static byte iendChunk[] = "IEND".getBytes();
    private static byte chunkTypeIdat[] = "IDAT".getBytes();
    private static int width2;
    private static int height;
    private static int loadIntBuffer[];
    private static short shortTables[][];
    private static byte buffer[] = new byte[4096];
    private static int bufferLimit;
    private static int pendingFrame;
    /**
     * Raw frames load here; auxBuffer keeps the untransformed copy.
     */
    private static byte imageBuffer[] = new byte[0x2ef1];
    private static byte auxBuffer[] = new byte[0x2ef1];
    private static int dataOffset;
    /**
     * frameImages and codeTable are parallel arrays indexed by image slot.
     */
    private static Image frameImages[] = new Image[606];
    private static int codeTable[] = new int[606];
    private static int actionLimit;
    private static int drawPos = 0;
    private static int frameIndex = 0;
    private static int lastKey2 = 0;
    private static int level = 1;
    private static boolean loadedFlags[];
    private static int count;
    private static byte chunkData[][];
    private static PlayerListener playerListener = new MusicPlayerListener();
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound sfxClips[];
    private static int counter;
    private static boolean audioInitialized = false;
    /**
     * Face 64 is proportional and face 0 system; style 1 is bold; sizes 8, 0 and 16 are small,
     * medium and large.
     */
    private static Font fontBoldSmall = Font.getFont(64, 1, 8);
    private static Font largeFont = Font.getFont(64, 1, 0);
    private static Font bodyFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int lastFontStyle = -1;
    private static int lastFontVersion = -1;
    private static Graphics lastGraphics = null;
    private static int clipX2;
    private static int clipY2;
    private static int clipWidth;
    private static int animCounter;
    private static int frameTick2;
    private static int currentTime;
    private static int frameDelta;
    private static int elapsedAccum;
    private static boolean isPaused;
    private static int lastBlinkTime;
    private static boolean isGameOver2;
    private static int clockMillis;
    private static int bonus;
    private static int cursorX;
    private static int averageDelta;
    private static int rowIndex;
    private static int bonusSlots[] = new int[4];
    private static boolean initialized;
    private static int lastCheckTime;
    private static byte saveData[];
    private static DataInputStream resourceStream;
    private static String stringTable[] = new String[148];
    private static boolean flags[] = new boolean[80];
    /**
     * columns and keyEventState form the key event queue, indexed by bonusTimer.
     */
    private static int columns[] = new int[20];
    private static boolean keyEventState[] = new boolean[20];
    private static int bonusTimer = 0;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static byte glyphData[];
    private static boolean inputLocked;
    private static int dotIndex;
    private static boolean fastMode;
    private static boolean fireOnHide;
    private static boolean autoFireDisabled;
    private static GameScreen instance;
    private static short controlFlags[];
    private static int cellFlags[];

}
