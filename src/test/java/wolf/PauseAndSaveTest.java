package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseAndSaveTest
{
	@Test
	public void pauseTogglesMusicResumesAndQuitsSavingTheHeroForTheNextGame() throws Exception
	{
		final GameCanvas canvas = Phone.start(true);
		PlayScene play = Phone.newGame();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilState(play, 4);
		assertTrue(GameAppBase.paused);
		Phone.key(Phone.LEFT);
		assertFalse(MusicPlayer.musicOn);
		Phone.key(Phone.RIGHT);
		assertTrue(MusicPlayer.musicOn);
		Phone.key(Phone.FIVE);
		Phone.untilState(play, 0);
		assertFalse(GameAppBase.paused);

		canvas.midlet.pauseApp();
		assertEquals(4, play.gameState);
		assertTrue(GameAppBase.paused);
		Phone.key(Phone.SOFT_LEFT);
		Phone.untilState(play, 0);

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
		assertEquals(0, play.weaponType);

		Phone.newGame();
		assertEquals(2, play.weaponType);
		assertEquals(77, Phone.getInt(play, "ammo"));
		assertEquals(33, Phone.getInt(play, "bombCount"));
		assertEquals(6, PlayScene.maxBombs);
		assertEquals(6, PlayScene.bombsLeft);
		assertTrue(((Boolean) Phone.get(play, "hasSaved")).booleanValue());
		assertFalse(play.armored);
	}
}
