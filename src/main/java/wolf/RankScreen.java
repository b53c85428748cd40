/*
 * Shows a five-entry high-score table and, when kind is 1, a glyph grid for typing a name of up to
 * six glyphs. The table lives in names and scores, which loadRecords and saveRecords read from and
 * write to a single-record RMS store. handleTap passes raw key flags through keyMask and turns
 * them into cursor moves, edits of currentName, or a call to insertRecord. insertRecord ranks
 * newScore, saves, and returns to kind 0. release draws whichever view kind selects, using the
 * font strip obtained in bind, so bind must run before drawing.
 */
package wolf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RankScreen extends Widget {

	/**
	 * Five ranks of six glyph codes; each code is a font-strip index plus one, and 0 ends the
	 * name.
	 */
	private byte[][] names;

	int[] scores;

	private byte[] currentName;

	/**
	 * Selected grid entry, from 0 to 42; 41 deletes the last glyph and 42 saves the name.
	 */
	byte cursor;

	byte nameLength;

	int newScore;

	public RankScreen() {
		children = new Vector();
		children.addElement("/font7.png");
		names = new byte[5][6];
		scores = new int[5];
		currentName = new byte[6];
		
	
		// Reads the saved table during construction, writing a blank one if the store is missing
		// or unreadable.
		loadRecords();
	}

	private int cursorPos;

	private ImageHolder fontImage = null;


	private String recordStoreName = "GoGoGoRank";

	public final void bind(GameCanvas cav) {

		canvas = cav;
		graphics = canvas.graphics;
		fontImage = canvas.loadNextImage();
		
	}

	public final void update() {

		if (canvas != null) {
			canvas.releaseImages();

		}
	}

	public final void handleTap(int rawKeyFlags, int held) {

		switch (kind) {

		case 0:
			// In table view only mask bit 0x40 (raw flag 0x40000) acts: it resets the main menu
			// and returns to it through the loading screen.
			if ((keyMask(rawKeyFlags) & 0x40) != 0) {
				canvas.mainMenu.resetMenu();
				canvas.loadingScreen.begin(this, canvas.mainMenu, true);
			}

			break;
		case 1:
			if ((keyMask(rawKeyFlags) & 0x40) != 0) {
				insertRecord();
				resetInput();
			} else if ((keyMask(rawKeyFlags) & 0x10) != 0
					|| (keyMask(rawKeyFlags) & 0x20) != 0) {
				if (cursor == 41) {
					if (nameLength > 0) {
						currentName[nameLength - 1] = 0;
						nameLength--;
					}
				} else if (cursor == 42) {
					insertRecord();
					resetInput();
				} else {

					// Stores cursor+1 so that 0 can stay the end-of-name marker; entering a sixth
					// glyph saves automatically.
					currentName[nameLength] = cursor;

					currentName[nameLength]++;

					nameLength++;
					if (nameLength == 6) {
						// save the name
						insertRecord();
						resetInput();
					}
				}

			} else if ((keyMask(rawKeyFlags) & 4) != 0) {
				// Moves one grid row back. The rows hold 0-9, 10-19, 20-25, 26-35 and 36-40, with
				// 41 and 42 in the last two columns. So, for example, 33 lands on 25 and 8 wraps
				// to 41.
				if (cursor > 40) {
					cursor -= 7;
				} else if (cursor > 35) {
					cursor -= 10;
				} else if (cursor > 31) {
					cursor = 25;
				} else if (cursor > 25) {
					cursor -= 6;
				} else if (cursor > 9) {
					cursor -= 10;
				} else if (cursor > 7) {
					cursor += 33;
				} else if (cursor > 4) {
					cursor = 40;
				} else {
					cursor += 36;
				}
			} else if ((keyMask(rawKeyFlags) & 8) != 0) {
				// Moves one row forward in the same layout, so 17 goes to 25, 34 goes to 41 and 36
				// wraps to 0.
				if (cursor < 16) {
					cursor += 10;
				} else if (cursor < 20) {
					cursor = 25;
				}

				else if (cursor < 26) {
					cursor += 6;
				} else if (cursor < 31) {
					cursor += 10;
				} else if (cursor < 34) {
					cursor = 40;
				} else if (cursor < 36) {
					cursor += 7;
				} else if (cursor < 41) {
					cursor -= 36;
				} else {
					cursor -= 33;
				}

			} else if ((keyMask(rawKeyFlags) & 1) != 0) {
				// Left and right wrap between 0 and 42.
				if (cursor == 0) {
					cursor = 42;
				} else {
					cursor--;
				}
			} else if ((keyMask(rawKeyFlags) & 2) != 0) {
				cursor++;
				if (cursor > 42) {
					cursor = 0;
				}
			}

			break;
		}

	}

	/**
	 * Folds raw key flags into seven bits: 1 from 0x1000 or 0x10, 2 from 0x2000 or 0x40, 4 from
	 * 0x4000 or 4, 8 from 0x8000 or 0x100, 16 from 0x10000 or 0x20, 32 only from 0x20000 and 64
	 * only from 0x40000.
	 */
	private static int keyMask(int rawKeyFlags) {
		int mask = 0;

		if (((rawKeyFlags & 0x1000) != 0)
				|| (rawKeyFlags & 0x10) != 0) {
			mask += 1;
		}
		if (((rawKeyFlags & 0x2000) != 0)
				|| (rawKeyFlags & 0x40) != 0) {
			mask += 2;
		}
		if (((rawKeyFlags & 0x4000) != 0)
				|| (rawKeyFlags & 4) != 0) {
			mask += 4;
		}
		if (((rawKeyFlags & 0x8000) != 0)
				|| (rawKeyFlags & 0x100) != 0) {
			mask += 8;
		}
		if (((rawKeyFlags & 0x10000) != 0)
				|| (rawKeyFlags & 0x20) != 0) {
			mask += 16;
		}
		if (((rawKeyFlags & 0x20000) != 0)) {
			mask += 32;
		}
		if (((rawKeyFlags & 0x40000) != 0)) {
			mask += 64;
		}

		return mask;
	}

	private void resetInput() {
		layer = 0;
		kind = 0;
	}

	public final void release() {

		switch (kind) {
		case 0:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		
			canvas.graphics.setColor(255, 255, 255);
			canvas.graphics.setFont(GameCanvas.font);
			canvas.graphics.drawString("\u540d\u6b21", 15, 40, 20);
			canvas.graphics.drawString("\u59d3\u540d", 73, 40, 20);
			canvas.graphics.drawString("\u6210\u7ee9", 129, 40, 20);
			canvas.graphics.drawString("\u8fd4\u56de", 139, 189, 20);

			canvas.graphics.drawString("\u6392 \u884c \u699c", 63, 15, 20);
			canvas.graphics.setFont(Font.getDefaultFont());

			for (int i = 0; i < 5; i++) {

				// Rank numbers 1 to 5 use glyphs 27 to 31, since digit d is glyph 26+d.
				canvas.drawRegion(25, 45 + (i + 1) * 20, 7,
						7, 0, 7 * (i + 1 + 26), 0, fontImage);

				// Leading zeros are skipped and only the lowest five digits are shown; for
				// example, a score of 305 draws 3, 0 and 5 at x 138, 145 and 152.
				if (scores[i] > 9999) {
					canvas.drawRegion(124, 45 + (i + 1) * 20, 7,
							7, 0,
							(scores[i] % 100000 / 10000 + 26)
									* 7, 0, fontImage);
				}
				if (scores[i] > 999) {
					canvas.drawRegion(131, 45 + (i + 1) * 20, 7,
							7, 0,
							(scores[i] % 10000 / 1000 + 26)
									* 7, 0, fontImage);
				}
				if (scores[i] > 99) {
					canvas.drawRegion(138, 45 + (i + 1) * 20, 7,
							7, 0,
							(scores[i] % 1000 / 100 + 26) * 7,
							0, fontImage);
				}
				if (scores[i] > 9) {
					canvas.drawRegion(145, 45 + (i + 1) * 20, 7,
							7, 0,
							(scores[i] % 100 / 10 + 26) * 7, 0, fontImage);
				}

				canvas.drawRegion(152, 45 + (i + 1) * 20, 7,
						7, 0, (scores[i] % 10 + 26)
								* 7, 0, fontImage);

				for (int j = 0; j < 6; j++) {

					if (names[i][j] != 0) {
						canvas.drawRegion(75 + j * 7 - 8, 45 + (i + 1)
								* 20, 7, 7, 0,
								(names[i][j] - 1) * 7, 0, fontImage);
					} else {
						break;
					}
				}
			}

			break;

		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		
			canvas.graphics.setColor(255, 255, 255);
			canvas.graphics.setFont(GameCanvas.font);
			canvas.graphics.drawString("\u8bf7\u8f93\u5165\u60a8\u7684\u79f0\u53f7:", centerX - 55, 25, 20);
			canvas.graphics.drawString("\u9009\u62e9", 3, screenHeight - 18, 20);
			canvas.graphics.drawString("\u8fd4\u56de", screenWidth - 31,
					screenHeight - 18, 20);

			int i = 0;

			for (i = 0; i < 26; i++) {
				canvas.drawRegion(30 + i % 10 * 12, 80
						+ i / 10 * 12, 7, 7, 0,
						i * 7, 0, fontImage);
			}
			for (i = 26; i < 41; i++) {
				canvas.drawRegion(30 + (i + 4) % 10 * 12, 80
						+ (i + 4) / 10 * 12, 7, 7, 0, i
						* 7, 0, fontImage);
			}
			for (i = 41; i < 43; i++) {
				canvas.drawRegion(30 + (i + 7) % 10 * 12,
						128, 7, 7, 0, i * 7, 0,
						fontImage);
			}

			// Maps the cursor to its on-screen slot the same way the three loops above place the
			// entries: 26-40 shift by 4 and 41-42 by 7. For example, cursor 30 sits in slot 34, at
			// x 78 and y 116.
			cursorPos = cursor;
			if (cursorPos >= 41) {
				cursorPos += 7;
			} else if (cursorPos >= 26) {
				cursorPos += 4;
			}

			canvas.drawRegion(30 + cursorPos % 10 * 12, 80
					+ cursorPos / 10 * 12, 7, 7, 0, 7
					* (cursor), 7, fontImage);

			for (i = 0; i < nameLength; i++) {
				canvas.drawRegion(50 + i * 12, 60, 7, 7, 0,
						7 * (currentName[i] - 1), 0, fontImage);
			}

			// Source offset 301 is 7*43, the strip entry just past the selectable ones. It is
			// drawn at the next input slot, and the remaining slots get one-pixel-high slices of
			// it at y 66.
			canvas.drawRegion(50 + nameLength * 12, 60, 7, 7, 0,
					301, 0, fontImage);

			for (i = nameLength + 1; i < 6; i++) {
				canvas.drawRegion(50 + i * 12, 66, 7, 1, 0,
						301, 0, fontImage);
			}

			break;
		}
	}

	// 载入记录
	private void loadRecords() {

		try {
			// Opens without create, so a missing store lands in the RecordStoreException branch
			// and is replaced by a blank table.
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			if (rs.getNumRecords() == 0) {
				clearRecords();
				saveRecords();
				return;
			}

			// Record 1 holds 5 entries, each made of 6 name bytes and a 4-byte int, 50 bytes in
			// all.
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				for (int i = 0; i < 5; i++) {
					dis.read(names[i], 0, 6);
					scores[i] = dis.readInt();
				}
			} catch (IOException ioe2) {
				clearRecords();
				saveRecords();
			}
		} catch (javax.microedition.rms.RecordStoreException rse) {
			clearRecords();
			saveRecords();
		}
		return;
	}

	// 清除记录
	private void clearRecords() {
		// Zeroing only the first name byte is enough, because drawing stops at the first 0.
		for (int i = 5 - 1; i >= 0; i--) {
			names[i][0] = 0;
			scores[i] = 0;
		}
		return;
	}

	// 保存记录到数据库
	private void saveRecords() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < 5; i++) {
				dos.write(names[i], 0, 6);
				dos.writeInt(scores[i]);
			}
		} catch (IOException ioe) {
			return;
		}
		byte[] data = baos.toByteArray();
		try {
			// Deletes the whole store first so that the recreated one holds just this record,
			// which loadRecords reads as record 1; failures are ignored.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (javax.microedition.rms.RecordStoreException rse) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
		}

	}

	// 保存记录
	private void insertRecord() {

		for (int range = 0; range < 5; range++) {
			// Picks the first rank whose score newScore+1 beats, so a newScore equal to an old
			// score still goes above it. For example, with scores 50,40,30,20,10 and newScore 34,
			// it takes index 2, shifts 30 and 20 down and drops 10.
			if (newScore + 1 > scores[range]) {

				for (int i = 5 - 1; i > range; i--) {
					scores[i] = scores[i - 1];
					for (int j = 0; j < 6; j++) {
						names[i][j] = names[i - 1][j];
					}
				}

				scores[range] = newScore + 1;

				for (int b = 0; b < nameLength; b++) {
					names[range][b] = currentName[b];
				}
				for (int b = nameLength; b < 6; b++) {
					names[range][b] = 0;
				}

				saveRecords();

				break;
			}

		}

		// Returns to table view even when the score ranks nowhere and nothing is saved.
		resetInput();
	}

}
