import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** Test helper for the Nokia version: starts it and brings it to the main menu as a user does. */
final class Nokia {
	static Phone toMainMenu() throws Exception {
		Phone p = new Phone("puzzle-nokia", "MainMidlet", "GameCanvas", 128, 128);
		toMainMenu(p);
		return p;
	}

	/** Brings a phone just started (or restarted) to the main menu: sound prompt yes, intro skipped. */
	static void toMainMenu(Phone p) throws Exception {
		p.await("the sound prompt", () -> p.is("hasBackKey") && p.is("backKeyHandled"), 15000);
		p.press(Phone.SELECT);
		p.await("the intro", () -> p.is("saveLoc"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("hasBackKey") && menu(p) == 0, 20000);
		// The menu is set up (and keys pressed meanwhile dropped) before its cursor bar shows.
		cursorBarShown(p);
	}

	/** Waits until the list menu showing now has its cursor bar on screen. */
	static void cursorBarShown(Phone p) throws Exception {
		p.await("the cursor bar on screen",
				() -> p.getInt("comboCount") > 0 && p.screen()[p.getInt("comboCount") * p.width + 64] == 0xFFFF8800, 10000);
	}

	/** The menu showing now. */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("curMenu");
		return depth < 0 ? -1 : ((int[]) p.get("comboCounts"))[depth];
	}

	/** The item under the cursor of a list menu. */
	static int item(Phone p) throws Exception {
		return ((int[]) p.get("itemIndexes"))[p.getInt("curSlot")];
	}

	/** The items a list menu shows, top to bottom. */
	static int[] items(Phone p) throws Exception {
		return java.util.Arrays.copyOf((int[]) p.get("itemIndexes"), p.getInt("itemCount"));
	}

	/** Moves the cursor of the list menu showing now down to the item and selects it. */
	static void choose(Phone p, int item) throws Exception {
		cursorBarShown(p);
		for (int i = 0; i < 20 && item(p) != item; i++) {
			int slot = p.getInt("curSlot");
			p.press(Phone.DOWN);
			p.await("the cursor leaves row " + slot, () -> p.getInt("curSlot") != slot, 3000);
		}
		p.press(Phone.SELECT);
	}

	/** Puts record 1 of a record store in place of what is there, as the game writes it. */
	static void writeRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A score table record ("4200", "4201"): 5 scores, places, zeros, times, tie flags, then names and "" x5. */
	static byte[] scoreTable(int[] scores, String[] names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 5; i++)
			out.writeInt(scores[i]);
		for (int i = 0; i < 5; i++)
			out.writeInt(i + 1);
		for (int i = 0; i < 15; i++)
			out.writeInt(0);
		for (int i = 0; i < 5; i++)
			out.writeUTF(names[i]);
		for (int i = 0; i < 5; i++)
			out.writeUTF("");
		return bytes.toByteArray();
	}

	/** The scores (first 5 ints) of a score table record. */
	static int[] scores(byte[] table) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(table));
		int[] scores = new int[5];
		for (int i = 0; i < 5; i++)
			scores[i] = in.readInt();
		return scores;
	}
}
