/*
 * Checks pausing, toggling music on the pause screen and resuming after a platform pause. It also
 * checks that quitting from pause saves the hero's weapon, ammo, grenades, health cap and revive
 * flag to the /hero.sav record store, and that the next new game restores them.
 */
package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseAndSaveTest
{
	private static void untilPaused(final boolean paused)
	{
		Phone.until("paused " + paused, new Phone.Condition() {
			public boolean holds() { return GameAppBase.paused == paused; }
		});
	}

	private static void untilMusic(final boolean on)
	{
		Phone.until("music " + on, new Phone.Condition() {
			public boolean holds() { return MusicPlayer.musicOn == on; }
		});
	}

	@Test
	public void pauseTogglesMusicResumesAndQuitsSavingTheHeroForTheNextGame() throws Exception
	{
		final GameCanvas canvas = Phone.start(true);
		PlayScene play = Phone.newGame();
		// SOFT_RIGHT pauses into state 4; LEFT then turns music off, RIGHT turns it on, and FIVE
		// resumes.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilState(play, 4);
		untilPaused(true);
		Phone.key(Phone.LEFT);
		untilMusic(false);
		Phone.key(Phone.RIGHT);
		untilMusic(true);
		Phone.key(Phone.FIVE);
		Phone.untilState(play, 0);
		untilPaused(false);

		// A platform pause also enters state 4, and here the left soft key resumes.
		canvas.midlet.pauseApp();
		assertEquals(4, play.gameState);
		assertTrue(GameAppBase.paused);
		Phone.key(Phone.SOFT_LEFT);
		Phone.untilState(play, 0);

		// These values are set before quitting so the save has to carry them into the next game.
		play.weaponType = 2;
		Phone.set(play, "ammo", new Integer(77));
		Phone.set(play, "bombCount", new Integer(33));
		PlayScene.maxBombs = 6;
		Phone.set(play, "hasSaved", Boolean.TRUE);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilState(play, 4);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilMenu();
		assertEquals(1, RecordStore.openRecordStore("/hero.sav", false).getNumRecords());
		// Quitting resets the weapon, so the 2 checked below can only come from the save.
		assertEquals(0, play.weaponType);

		Phone.newGame();
		assertEquals(2, play.weaponType);
		assertEquals(77, Phone.getInt(play, "ammo"));
		assertEquals(33, Phone.getInt(play, "bombCount"));
		assertEquals(6, PlayScene.maxBombs);
		// Health starts full at the saved maxBombs of 6, and armour is not carried over.
		assertEquals(6, PlayScene.bombsLeft);
		assertTrue(((Boolean) Phone.get(play, "hasSaved")).booleanValue());
		assertFalse(play.armored);
	}
}
