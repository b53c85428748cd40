/*
 * Plays the first boss fight end to end through Phone. The hero is placed near the top of stage
 * one, and the boss appears, moves and fires; then a barrel blast and a shotgun volley end the
 * fight. The test checks the result form's texts, checks that the next stage loads the second map,
 * and runs a second fight to check that its score counts only that stage. Shared static tables
 * such as Actor.bossParams and PlayScene.heroFrames are changed in place.
 */
package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest
{
	@Test
	public void atTheTopTheBossFallsTheStageResultShowsAndBackGoesOnToTheNextStage()
	{
		final GameCanvas canvas = Phone.start(false);
		final PlayScene play = Phone.newGame();
		Phone.walkTo(play, 12, 5);
		final Actor boss = play.bosses[0];
		Phone.until("the boss shows", new Phone.Condition() {
			public boolean holds() { return boss.shown && boss.living; }
		});
		final int x = boss.posX;
		Phone.until("the boss drives", new Phone.Condition() {
			public boolean holds() { return boss.posX != x; }
		});
		Phone.until("his shots wear the bar down", new Phone.Condition() {
			public boolean holds() { return boss.bossHp < 50; }
		});
		// a grenade sets off a barrel below the boss, the map scrolled to the right; he stands still at the left
		Actor.bossParams[0][0] = 0;
		Phone.walkTo(play, 12, 3);
		for (int i = 0; i < 3; i++) PlayScene.heroFrames[2][i] = PlayScene.heroFrames[0][i];
		boss.posX = 0;
		PlayScene.mapData[3][8] = 6;
		final int hp = boss.bossHp;
		Phone.key(Phone.FIVE);
		Phone.until("the barrel's ring hurts the boss", new Phone.Condition() {
			public boolean holds() { return boss.bossHp <= hp - 5; }
		});
		// the shotgun's three shots start as one, with the boss above him: he falls once
		for (int i = 0; i < 3; i++) PlayScene.heroFrames[2][i] = PlayScene.heroFrames[1][i];
		play.weaponType = 1;
		Phone.set(play, "ammo", new Integer(50));
		int score = PlayScene.score;
		boss.posX = 60;
		// With one point left, a single hit ends the fight, and the score must rise by exactly
		// 500, which shows he fell only once.
		boss.bossHp = 1;
		Phone.untilState(play, 5);
		// Puts back the table's value of 2 so other tests in the same JVM see it unchanged.
		Actor.bossParams[0][0] = 2;
		String result = Phone.form("\u672c\u6b21\u5f97\u5206");
		assertFalse(boss.living);
		assertEquals(score + 500, PlayScene.score);
		assertTrue(result, result.indexOf("\u672c\u6b21\u5f97\u5206:" + PlayScene.score) >= 0);
		assertTrue(result, result.indexOf("\u672c\u5173\u6700\u9ad8\u5206:" + PlayScene.score) >= 0);
		Phone.command("\u8fd4\u56de\u6e38\u620f");
		Phone.untilCanvas();
		// Back on the canvas, play passes through state 7, the same screen newGame waits for.
		// stage is counted from 0, so 1 is the second stage.
		Phone.untilState(play, 7);
		assertEquals(1, Phone.getInt(PlayScene.class, "stage"));
		// The second stage's map is 17 tiles wide and 100 rows tall.
		assertEquals(17, PlayScene.mapData[0].length);
		assertEquals(100, PlayScene.mapData.length);
		assertFalse(play.bosses[1].shown);
		// the second stage's result counts that stage's points only
		int first = PlayScene.score;
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilState(play, 0);
		Phone.walkTo(play, 12, 5);
		final Actor second = play.bosses[1];
		Phone.until("the second boss shows", new Phone.Condition() {
			public boolean holds() { return second.shown && second.living; }
		});
		second.bossHp = 1;
		Phone.untilState(play, 5);
		result = Phone.form("\u672c\u6b21\u5f97\u5206");
		assertTrue(result, result.indexOf("\u672c\u6b21\u5f97\u5206:" + (PlayScene.score - first) + "\n") >= 0);
	}
}
