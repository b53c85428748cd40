/*
 * Plays one shared game of stage one, started once with music on. The tests check walking and
 * scrolling, shooting and grenades, picking up props and being shot. They share the PlayScene and
 * the static PlayScene tables, so each one places the hero with walkTo and resets what it changed.
 * soldierAt and noEnemies rewrite the enemy list in place to stage a single controlled soldier.
 */
package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// One game of the first stage; each test stands the hero in the stage's clear lane (column 12).
public class PlayTest
{
	static GameCanvas canvas;
	static PlayScene play;

	@BeforeClass
	public static void start()
	{
		canvas = Phone.start(true);
		Phone.key(Phone.FIVE);
		Phone.until("the loading bar", new Phone.Condition() {
			public boolean holds() { return canvas.currentScene == canvas.loadingScreen; }
		});
		play = canvas.playScene;
		// attackChosen turning true marks the shop as ready to leave; SOFT_RIGHT then starts play
		// in state 0.
		Phone.until("the shop opens with 出发", new Phone.Condition() {
			public boolean holds() { return play.gameState == 7 && ((Boolean) Phone.get(play, "attackChosen")).booleanValue(); }
		});
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilState(play, 0);
	}

	private void noEnemies()
	{
		for (int i = 0; i < play.enemyCount; i++)
		{
			// With active false, free no longer counts these enemies as obstacles.
			play.enemies[i].active = false;
			play.enemies[i].alive = false;
		}
	}

	// only this enemy is left, a soldier standing at a tile
	private Actor soldierAt(int row, int col)
	{
		noEnemies();
		Actor soldier = play.enemies[0];
		// The marker goes into enemyData before init because init reads the actor's code from that
		// tile.
		PlayScene.enemyData[row][col] = 85;
		soldier.init(row, col, 85);
		// One hit point means a single shot kills. Immobile, the soldier stays on its tile, and
		// with deathTimer at 0 the full death burst runs before active turns false.
		soldier.hp = 1;
		soldier.deathTimer = 0;
		soldier.moveMode = 0;
		soldier.mobile = false;
		return soldier;
	}

	private void faceUp()
	{
		// Copies row 1 of the hero frames into row 2; the tests use this to turn him up the column
		// toward lower rows.
		for (int i = 0; i < 3; i++) PlayScene.heroFrames[2][i] = PlayScene.heroFrames[1][i];
	}

	@Test
	public void aNewGamePlaysTheGameMusic()
	{
		assertEquals(1, MusicPlayer.playingTrack);
		assertTrue(MusicPlayer.musicOn);
	}

	@Test
	public void theHeroWalksUpAndTheMapScrolls()
	{
		Phone.walkTo(play, 12, 95);
		Phone.hold(Phone.UP, "the hero walks up four rows and the map scrolls", new Phone.Condition() {
			public boolean holds() { return Phone.getInt(play, "heroTileY") <= 91 && play.mapScrollY < 1792; }
		});
	}

	@Test
	public void hisShotsKillAnEnemyAndTheScoreRises()
	{
		Phone.walkTo(play, 12, 80);
		faceUp();
		play.weaponType = 0;
		int score = PlayScene.score;
		final Actor soldier = soldierAt(77, 12);
		Phone.until("the soldier falls", new Phone.Condition() {
			public boolean holds() { return !soldier.active; }
		});
		// A soldier is worth 10 points, and render clears its marker from enemyData once it dies.
		assertEquals(score + 10, PlayScene.score);
		assertEquals(0, PlayScene.enemyData[77][12]);
	}

	// the shotgun's three shots start as one, and two of the flamethrower's four flames share a tile
	@Test
	public void aShotOfSeveralPointsKillsAnEnemyOnce()
	{
		// Pairs of weapon and soldier row with the hero at row 85: the flamethrower (2) against a
		// soldier two rows up, and the shotgun (1) against one a row up.
		int[][] weaponAndRow = { { 2, 83 }, { 1, 84 } };
		for (int w = 0; w < weaponAndRow.length; w++)
		{
			Phone.walkTo(play, 12, 85);
			faceUp();
			play.weaponType = weaponAndRow[w][0];
			Phone.set(play, "ammo", new Integer(50));
			int score = PlayScene.score;
			// The soldier is placed, and the first projectile's timer reset, while the game is
			// paused, so no frame sees a half-built scene.
			Phone.key(Phone.SOFT_RIGHT);
			Phone.untilState(play, 4);
			final Actor soldier = soldierAt(weaponAndRow[w][1], 12);
			((Projectile[]) Phone.get(play, "projectiles"))[0].timer = 0;
			Phone.key(Phone.SOFT_LEFT);
			Phone.until("the soldier falls", new Phone.Condition() {
				public boolean holds() { return !soldier.active; }
			});
			// A rise of exactly 10 points shows the multi-point shot killed the soldier once.
			assertEquals(score + 10, PlayScene.score);
		}
		play.weaponType = 0;
	}

	@Test
	public void zeroHoldsFireAndAGrenadeClearsASandbagAndKillsWhatStandsThere()
	{
		Phone.walkTo(play, 12, 70);
		faceUp();
		play.weaponType = 1;
		Phone.set(play, "ammo", new Integer(50));
		// ZERO toggles ceaseFire, and the ammo count read after that must not change while the
		// grenade is thrown.
		Phone.key(Phone.ZERO);
		Phone.until("fire is held", new Phone.Condition() {
			public boolean holds() { return ((Boolean) Phone.get(play, "ceaseFire")).booleanValue(); }
		});
		int ammo = Phone.getInt(play, "ammo");
		// Tile 11 is the sandbag. The blast turns it into 19, a tile Actor.blocks lets bullets
		// through.
		PlayScene.mapData[66][12] = 11;
		final Actor soldier = soldierAt(66, 12);
		int grenades = Phone.getInt(play, "bombCount");
		Phone.key(Phone.FIVE);
		Phone.until("the blast", new Phone.Condition() {
			public boolean holds() { return PlayScene.mapData[66][12] == 19; }
		});
		Phone.until("the soldier falls", new Phone.Condition() {
			public boolean holds() { return !soldier.active; }
		});
		assertEquals(grenades - 1, Phone.getInt(play, "bombCount"));
		assertEquals(ammo, Phone.getInt(play, "ammo"));
		Phone.key(Phone.ZERO);
		Phone.until("fire resumes", new Phone.Condition() {
			public boolean holds() { return !((Boolean) Phone.get(play, "ceaseFire")).booleanValue(); }
		});
	}

	@Test
	public void hePicksUpTheShotgunBesideTheStart()
	{
		Phone.walkTo(play, 12, 95);
		play.weaponType = 0;
		Phone.hold(Phone.LEFT, "he picks up the shotgun with its 20 rounds", new Phone.Condition() {
			// Picking up the shotgun sets weaponType 1; ammo is checked as at most 20 to allow for
			// rounds fired before the check.
			public boolean holds() { return play.weaponType == 1 && Phone.getInt(play, "ammo") <= 20; }
		});
	}

	@Test
	public void aGrenadeSetsABushOnFire()
	{
		Phone.walkTo(play, 12, 50);
		faceUp();
		// Tile 31 is the bush; burning it adds one trap whose animator sits on that tile.
		PlayScene.mapData[46][12] = 31;
		noEnemies();
		final int traps = Phone.getInt(play, "trapCount");
		Phone.key(Phone.FIVE);
		Phone.until("the bush burns", new Phone.Condition() {
			public boolean holds() { return Phone.getInt(play, "trapCount") == traps + 1; }
		});
		SpriteAnimator fire = ((SpriteAnimator[]) Phone.get(play, "trapPlaces"))[traps];
		assertEquals(12, fire.tileX);
		assertEquals(46, fire.tileY);
	}

	@Test
	public void propsOnHisWayGiveGrenadesHealthScoreAndATank()
	{
		Phone.walkTo(play, 12, 40);
		noEnemies();
		Actor[] props = (Actor[]) Phone.get(play, "props");
		// Grenade, medkit, score and tank props are laid up column 12 at rows 39, 38, 37 and 34.
		// Walking up collects each one, and the scene shows a pickup by nulling its slot.
		int[][] laid = { { 39, 93 }, { 38, 97 }, { 37, 98 }, { 34, 99 } };
		for (int i = 0; i < laid.length; i++)
		{
			props[i] = new Actor(canvas);
			props[i].init(laid[i][0], 12, laid[i][1]);
		}
		Phone.set(play, "bombCount", new Integer(10));
		PlayScene.bombsLeft = 1;
		play.armored = false;
		int score = PlayScene.score;
		Phone.hold(Phone.UP, "he walks over the props", new Phone.Condition() {
			public boolean holds() { return props[0] == null && props[1] == null && props[2] == null && props[3] == null; }
		});
		// Expected after the pickups: 5 grenades added, health refilled to maxBombs, 100 points,
		// and armour with 10 points.
		assertEquals(15, Phone.getInt(play, "bombCount"));
		assertEquals(PlayScene.maxBombs, PlayScene.bombsLeft);
		assertEquals(score + 100, PlayScene.score);
		assertTrue(play.armored);
		assertEquals(10, play.armorHp);
		// Armour and weapon are reset for later tests.
		play.armored = false;
		play.weaponType = 0;
	}

	@Test
	public void anEnemyShotCostsHealthAndAtTheEndALife()
	{
		faceUp();   // before he stands there: a volley to the left would kill the soldier
		Phone.walkTo(play, 12, 60);
		Phone.until("his blinking ends", new Phone.Condition() {
			public boolean holds() { return !play.hitFlash; }
		});
		// Two points of health. The soldier at column 8 shares his row 60 and shoots right. The
		// first hit leaves 1 and starts hitFlash; the next hit after the flash reaches 0, costs a
		// life and refills health.
		PlayScene.bombsLeft = 2;
		int lives = PlayScene.lives;
		soldierAt(60, 8);
		Phone.until("a shot hurts him and he blinks", new Phone.Condition() {
			public boolean holds() { return PlayScene.bombsLeft == 1 && play.hitFlash; }
		});
		Phone.until("the next one costs a life and fills his health", new Phone.Condition() {
			public boolean holds() { return !play.alive && PlayScene.bombsLeft == PlayScene.maxBombs; }
		});
		assertEquals(lives - 1, PlayScene.lives);
		Phone.until("he is back", new Phone.Condition() {
			public boolean holds() { return play.alive; }
		});
		// Removes the soldier so it cannot shoot during later tests.
		noEnemies();
	}
}
