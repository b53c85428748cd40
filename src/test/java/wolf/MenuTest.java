/*
 * Checks main-menu navigation, the help pages, text wrapping, the music setting and the high-score
 * screen on one canvas started once for the class. Because the menu is shared, each test must
 * leave the cursor back on entry 0.
 */
package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// Each test starts and ends on the main menu, its cursor on the first entry.
public class MenuTest
{
	static GameCanvas canvas;
	static MenuScreen menu;

	@BeforeClass
	public static void start()
	{
		canvas = Phone.start(false);
		menu = canvas.mainMenu;
	}

	private int cursor()
	{
		return Phone.getInt(menu, "cursor");
	}

	@Test
	public void upFromTheFirstEntryWrapsToTheLastAndBack()
	{
		Phone.key(Phone.UP);
		// With six entries, UP from 0 wraps to 5. The digit keys act as arrows: '8' moves down,
		// back to 0, and '2' moves up.
		Phone.until(menu, "cursor", 5);
		Phone.key('8');
		Phone.until(menu, "cursor", 0);
		Phone.key(Phone.DOWN);
		Phone.until(menu, "cursor", 1);
		Phone.key('2');
		Phone.until(menu, "cursor", 0);
	}

	@Test
	public void helpShowsTheRulesEightLinesAPage()
	{
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIVE);
		Phone.until(menu, "kind", 3);
		Phone.until("the help's pages", new Phone.Condition() {
			public boolean holds() { return Phone.getInt(menu, "pageCount") > 0; }
		});
		Vector lines = (Vector) Phone.get(menu, "helpPages");
		int pages = Phone.getInt(menu, "pageCount");
		// Pages hold eight lines, rounded up: 17 lines give (17 + 7) / 8 = 3.
		assertEquals((lines.size() + 7) / 8, pages);
		assertTrue(pages > 1);
		for (int i = 0; i < lines.size(); i++)
		{
			// Each wrapped line must fit the screen width less 8 pixels.
			assertTrue(GameCanvas.font.stringWidth((String) lines.elementAt(i)) <= GameCanvas.screenWidth - 8);
		}
		Phone.key(Phone.DOWN);
		Phone.until(menu, "pageIndex", 1);
		Phone.key(Phone.UP);
		Phone.until(menu, "pageIndex", 0);
		Phone.key(Phone.UP);
		// UP from the first page wraps to the last; the left soft key jumps back to page 0, and
		// the right one leaves help.
		Phone.until(menu, "pageIndex", pages - 1);
		Phone.key(Phone.SOFT_LEFT);
		Phone.until(menu, "pageIndex", 0);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.until(menu, "kind", 0);
		assertEquals(0, cursor());
	}

	// a line never ends in an opening quote, and one left alone at the end still makes a line
	@Test(timeout = 10000)
	public void anOpeningQuoteAtTheEndOfTheTextIsWrappedOntoItsOwnLine()
	{
		// Two characters, the second an opening quote, must come back as two lines; the timeout
		// catches a wrap that never ends.
		Vector lines = Widget.wrapText("\u8bf4\u201c", GameCanvas.screenWidth - 8, GameCanvas.font);
		assertEquals(2, lines.size());
		assertEquals("\u8bf4", lines.elementAt(0));
		assertEquals("\u201c", lines.elementAt(1));
	}

	@Test
	public void settingsTurnTheMusicOnAndOff()
	{
		// Relies on start(false) having answered the music question no.
		assertFalse("the player answered no", MusicPlayer.musicOn);
		for (int round = 0; round < 2; round++)
		{
			Phone.key(Phone.DOWN);
			Phone.key(Phone.DOWN);
			Phone.key(Phone.DOWN);
			Phone.key(Phone.FIVE);
			Phone.until(menu, "kind", 7);
			// Round 0 turns music on with LEFT then FIVE, and round 1 turns it off with RIGHT then
			// the left soft key; playingTrack stays 0 on the menu either way.
			Phone.key(round == 0 ? Phone.LEFT : Phone.RIGHT);
			Phone.key(round == 0 ? Phone.FIVE : Phone.SOFT_LEFT);
			Phone.untilMenu();
			assertEquals(round == 0, MusicPlayer.musicOn);
			assertEquals(0, MusicPlayer.playingTrack);
		}
	}

	@Test
	public void fifthEntryShowsTheHighScoresAndRightSoftReturns()
	{
		// Two UPs from entry 0 reach the fifth entry, index 4.
		Phone.key(Phone.UP);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIVE);
		Phone.until("the high-score table", new Phone.Condition() {
			public boolean holds() { return canvas.currentScene == canvas.rank; }
		});
		assertEquals(0, canvas.rank.kind);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilMenu();
		assertEquals(0, cursor());
	}
}
