package wolf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VictoryTest
{
	@Test
	public void afterTheSixthBossTheEndingRunsAndTheMenuReturns()
	{
		Phone.start(false);
		// Stage 5, counted from 0, is the sixth and last.
		Phone.set(PlayScene.class, "stage", new Integer(5));
		final PlayScene play = Phone.newGame();
		assertEquals(55, PlayScene.mapData.length);
		Phone.walkTo(play, 8, 5);
		final Actor boss = play.bosses[5];
		Phone.until("the last boss shows", new Phone.Condition() {
			public boolean holds() { return boss.shown; }
		});
		// The last boss starts with 150 points, cut to 1 so one hit ends it.
		assertEquals(150, boss.bossHp);
		boss.bossHp = 1;
		Phone.untilState(play, 5);
		Phone.form("\u672c\u6b21\u5f97\u5206");
		Phone.command("\u8fd4\u56de\u6e38\u620f");
		Phone.untilCanvas();
		Phone.untilState(play, 3);
		Phone.untilMenu();
	}
}
