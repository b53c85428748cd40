/*
 * Checks the revive offer after the last life is lost. The first revive is free; a later one goes
 * through a paid step whose outcome SoundPlayer.answerPaid decides. Declining returns to the main
 * menu with track 0 playing.
 */
package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest
{
	static PlayScene play;

	// his last life lost on a mine: the game over, then the revive offer
	private void loseTheLastLife()
	{
		// Waiting for hitFlash to clear matters because a blinking hero takes no damage.
		Phone.until("his blinking ends", new Phone.Condition() {
			public boolean holds() { return !play.hitFlash; }
		});
		Phone.walkTo(play, 12, 80);
		// With lives at 0 and one point of health, the mine one row above him (79 above 80) deals
		// the last hit. lives then drops below 0, and the state passes through -1 to the offer in
		// state 10.
		PlayScene.lives = 0;
		PlayScene.bombsLeft = 1;
		PlayScene.mapData[79][12] = 16;
		Phone.hold(Phone.UP, "he steps on the mine", new Phone.Condition() {
			public boolean holds() { return !play.alive; }
		});
		Phone.untilState(play, -1);
		Phone.untilState(play, 10);
	}

	private boolean revived()
	{
		return ((Boolean) Phone.get(play, "hasSaved")).booleanValue();
	}

	@Test
	public void theFirstReviveIsFreeLaterOnesArePaidAndNoReturnsToTheMenu()
	{
		Phone.start(false);
		play = Phone.newGame();
		loseTheLastLife();
		assertFalse(revived());
		Phone.key(Phone.FIVE);
		Phone.untilState(play, 0);
		assertTrue(revived());
		assertEquals(2, PlayScene.lives);
		assertTrue(play.alive);

		loseTheLastLife();
		Phone.key(Phone.FIVE);
		Phone.untilMessage(play, 11, "resultMessage", "\u590d\u6d3b\u5931\u8d25!");
		Phone.key(Phone.FIVE);
		Phone.untilState(play, 10);
		SoundPlayer.answerPaid(true);
		Phone.key(Phone.FIVE);
		Phone.untilMessage(play, 11, "resultMessage", "\u590d\u6d3b\u6210\u529f!");
		SoundPlayer.answerPaid(false);
		assertEquals(2, PlayScene.lives);
		// A paid revive restores two lives but leaves hasSaved false.
		assertFalse(revived());
		Phone.key(Phone.FIVE);
		Phone.untilState(play, 0);

		loseTheLastLife();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilMenu();
		assertEquals(0, MusicPlayer.playingTrack);
	}
}
