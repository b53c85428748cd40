package wolf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnlockTest
{
	static PlayScene play;

	// a game of the second stage, its boss beaten: the third asks to be unlocked
	private void beatTheSecondStage()
	{
		// The stage is counted from 0, so 1 is the second stage.
		Phone.set(PlayScene.class, "stage", new Integer(1));
		play = Phone.newGame();
		Phone.walkTo(play, 4, 5);
		final Actor boss = play.bosses[1];
		Phone.until("the boss shows", new Phone.Condition() {
			public boolean holds() { return boss.shown; }
		});
		// At 1 point the boss falls to the next hit.
		boss.bossHp = 1;
		Phone.untilState(play, 5);
		Phone.form("\u672c\u6b21\u5f97\u5206");
		Phone.command("\u8fd4\u56de\u6e38\u620f");
		Phone.untilState(play, 13);
	}

	@Test
	public void theThirdStageAsksToBeUnlockedAndUnpaidReturnsToTheMenu()
	{
		Phone.start(false);
		beatTheSecondStage();
		Phone.key(Phone.SOFT_LEFT);
		Phone.untilMessage(play, 14, "message", "\u5f00\u542f\u5931\u8d25");
		Phone.key(Phone.FIVE);
		// Refused unlock ends the game, so the second try beats the stage again.
		Phone.untilMenu();

		beatTheSecondStage();
		SoundPlayer.answerPaid(true);
		Phone.key(Phone.SOFT_LEFT);
		Phone.untilMessage(play, 14, "message", "\u5f00\u542f\u6210\u529f");
		// Unpaid again before going on, so one paid unlock request with code 3 is all that is
		// counted.
		SoundPlayer.answerPaid(false);
		Phone.key(Phone.FIVE);
		Phone.untilState(play, 7);
		assertEquals(2, Phone.getInt(PlayScene.class, "stage"));
		assertEquals(1, ((SoundPlayer) Phone.get(play, "soundPlayer")).getCount(3));
	}
}
