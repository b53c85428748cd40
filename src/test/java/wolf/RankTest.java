package wolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankTest
{
	@Test
	public void aHighScoreIsNamedWithDeleteAndSixLettersAndTakesItsPlaceInTheStoredFive()
	{
		final GameCanvas canvas = Phone.start(false);
		PlayScene play = Phone.newGame();
		final RankScreen rank = canvas.rank;
		// The 351 below lands between 400 and 300, so 300 and its name, marked here by a first
		// letter of 9, must move down to place 3.
		int[] before = { 500, 400, 300, 0, 0 };
		System.arraycopy(before, 0, rank.scores, 0, 5);
		byte[][] names = (byte[][]) Phone.get(rank, "names");
		names[2][0] = 9;
		PlayScene.score = 351;
		play.gameState = 6;
		Phone.key(Phone.SOFT_RIGHT);
		Phone.until("the name entry", new Phone.Condition() {
			public boolean holds() { return canvas.currentScene == rank && rank.kind == 1; }
		});
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIVE);
		Phone.key(Phone.FIVE);
		Phone.until(rank, "nameLength", 2);
		for (int i = 0; i < 4; i++) Phone.key(Phone.LEFT);
		// Four LEFTs from the letters land on 41, where FIVE deletes: the name goes from 2 letters
		// back to 1.
		Phone.until(rank, "cursor", 41);
		Phone.key(Phone.FIVE);
		Phone.until(rank, "nameLength", 1);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		Phone.until(rank, "cursor", 0);
		for (int i = 0; i < 5; i++) Phone.key(Phone.FIVE);
		Phone.until(rank, "kind", 0);
		assertArrayEquals(new int[] { 500, 400, 351, 300, 0 }, rank.scores);
		// The kept letter was taken at cursor 2 and the rest at cursor 0, so each letter is stored
		// as its cursor plus one.
		assertArrayEquals(new byte[] { 3, 1, 1, 1, 1, 1 }, names[2]);
		assertEquals(9, names[3][0]);

		// A fresh RankScreen reads the stored table, so it must match what was just entered.
		RankScreen stored = new RankScreen();
		assertArrayEquals(rank.scores, stored.scores);
		assertArrayEquals(names[2], ((byte[][]) Phone.get(stored, "names"))[2]);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilMenu();
	}
}
