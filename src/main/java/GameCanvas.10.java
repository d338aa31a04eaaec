import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static short[][] shortTables;
    private static int stateValue;
    private static byte[] achievementFlags;
    private static boolean alternateMode;
    private static String[] strings = new String[148];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static MainMidlet host;
    public static Thread gameThread;
    private static GameCanvas instance;
    private static int counter;
    private static int stateIndex;
    private static int offsetX;
    private static int offsetY;
    private static int tickCount;
    private static int comboTimer2;
    private static int bonusAccum;
    private static int energy;
    private static int bounceIndex;
    private static int[] cellGrid;
    private static int difficulty;
    private static boolean fromLoad;
    private static int bestPieces;
    private static int hitCounter;
    private static byte[] byteBuffer;
    private static int channelPan;
    private static int cursor;

    private static void saveGame() {
        // A save is skipped while fromLoad is set.
        if (fromLoad) return;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Record layout is eight ints followed by 240 cell ints, 32 + 960 = 992 bytes;
            // loadGame reads the same fields in the same order, so both must change together.
            dataOut.writeInt(comboTimer2);
            dataOut.writeInt(bounceIndex);
            dataOut.writeInt(difficulty);
            dataOut.writeInt(energy);
            dataOut.writeInt(bonusAccum);
            dataOut.writeInt(hitCounter);
            dataOut.writeInt(bestPieces);
            dataOut.writeInt(channelPan);
            // negative cells are stored as empty
            for (int i = 0; i < 240; i++) {
                if (cellGrid[i] < 0) dataOut.writeInt(0);
                else dataOut.writeInt(cellGrid[i]);
            }
        } catch (Exception e) {}
        byte[] data = byteOut.toByteArray();
        byteOut = null;
        dataOut = null;
        saveRecord("savegame", data);
        // Flag 36 marks that a saved game exists; clearSaveFlag resets it.
        achievementFlags[36] = 1;
        // Only the low 8 bits of bounceIndex fit in this flag byte.
        achievementFlags[35] = (byte) bounceIndex;
        saveOptions();
        updateOptionFlags();
    }

    private static boolean loadGame() {
        byte[] data = loadRecord("savegame");
        // False only when no record exists.
        if (data == null) return false;
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            // Must mirror the write order in saveGame.
            comboTimer2 = dataIn.readInt();
            bounceIndex = dataIn.readInt();
            difficulty = dataIn.readInt();
            energy = dataIn.readInt();
            bonusAccum = dataIn.readInt();
            hitCounter = dataIn.readInt();
            bestPieces = dataIn.readInt();
            channelPan = dataIn.readInt();
            for (int i = 0; i < 240; i++) cellGrid[i] = dataIn.readInt();
            byteIn = null;
            dataIn = null;
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private static void clearSaveFlag() {
        achievementFlags[36] = 0;
        updateOptionFlags();
    }

    private static void drawProgress() {
        if (alternateMode) {
            // Cursor values 0 to 2 give one to three dots; any other value draws none.
            String dots = "";
            switch (cursor) {
                case 0:
                    dots = ".";
                    break;
                case 1:
                    dots = "..";
                    break;
                case 2:
                    dots = "...";
                    break;
            }
            graphics.setColor(0x0F6BB4);
            graphics.fillRect(0, 0, 128, 128);
            // Half the width of the label with all three dots, so the label stays put while the
            // dots grow.
            int w = textWidth(3, strings[19] + "...") >> 1;
            drawText(3, strings[19], 64 - w, 64, 36);
            drawText(3, dots, 64 - w + textWidth(3, strings[19]), 64, 36);
        } else {
            graphics.setColor(0x0F6BB4);
            graphics.fillRect(0, 0, 128, 128);
            // row of five squares, the current one and its neighbours highlighted
            for (int i = 0; i < 5; i++) {
                if (i == cursor) {
                    graphics.setColor(0xF7D384);
                } else {
                    if (i - 1 == cursor || i + 1 == cursor) {
                        graphics.setColor(0xF1A855);
                    } else {
                        graphics.setColor(0xEC7E26);
                    }
                }
                // Eight-pixel squares on a 12-pixel pitch centred on x = 64: i = 0 starts at 36, i
                // = 4 at 84.
                graphics.fillRect(64 + (i - 2) * 12 - 4, 60, 8, 8);
            }
        }
    }

    public GameCanvas() {
    }

    public GameCanvas(MainMidlet hostMidlet) {
        host = hostMidlet;
        instance = this;
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
