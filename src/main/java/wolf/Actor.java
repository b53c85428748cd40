/*
 * Holds the state and per-frame behaviour of tile-placed enemies and props and of the
 * screen-placed stage bosses. For an enemy, track turns it toward the hero's tile, moves a mobile
 * one by one tile every eighth call through step and free, and starts a shot when the hero shares
 * its columns or rows. render then draws the enemy and moves and resolves that shot, or plays its
 * death burst. step keeps PlayScene.enemyData marked at the actor's top-left tile, so other actors
 * see that tile as taken. For a boss, renderBoss slides it along the top and arms a shell, and
 * attack flies that shell toward the hero; both shots and shells hurt through hurtHero.
 */
package wolf;

// 地图上的角色：敌兵与战车 (PlayScene.enemies)、道具 (PlayScene.props) 和六关的首领 (PlayScene.bosses)。
// 敌人与道具按瓦片定位（世界坐标 = 瓦片 * 20），首领按游戏区域的屏幕坐标定位。
public final class Actor
{
	// 每关首领：移动速度、炮弹速度、攻击间隔
	static int[][] bossParams = { { 2, 6, 40 }, { 2, 7, 36 }, { 3, 7, 32 }, { 3, 8, 28 }, { 4, 8, 24 }, { 4, 9, 20 } };

	// 2x2 战车四个朝向（上、下、左、右）的类型
	private static int[][] facingTypes = { { 118, 119, 120, 121 }, { 122, 126, 130, 134 }, { 81, 106, 110, 114 } };

	private GameCanvas canvas;

	/**
	 * Tile of the actor's top-left cell; world pixels are these values times 20.
	 */
	int row;
	int col;
	int type;
	int hp;
	/**
	 * Boss position in game-area screen pixels, unlike the tile fields used by enemies and props.
	 */
	int posX;
	int posY;
	int bossHp;
	int speed;
	int delay;
	int hurtTimer;
	int attackTimer;
	int moveTimer;
	int moveMode;
	int frame;
	int deathTimer;

	/**
	 * When alive turns false, render starts the death burst; active stays true until the burst
	 * ends, and free treats only active actors as obstacles.
	 */
	boolean alive;
	boolean active;
	boolean living;
	boolean shown;
	boolean hurt;
	boolean mobile;
	boolean mirrored;
	boolean rotated;
	boolean attacking;

	private byte code;          // 在 PlayScene.enemyData 中的代码
	private int stepX;          // 巡逻方向
	private int stepY;
	private int direction;      // 朝向：0 上、1 下、2 左、3 右
	private boolean shooting;   // 子弹（世界坐标）
	private int shotX;
	private int shotY;
	private int shotDX;
	private int shotDY;
	private int bossDir = 1;
	private int shellX;         // 首领炮弹（屏幕坐标）
	private int shellY;
	private int shellTargetX;

	public Actor(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * init reads code from enemyData at the given tile, so the marker must be written there first;
	 * step later writes whatever value it found here.
	 */
	public final void init(int row, int col, int type)
	{
		this.row = row;
		this.col = col;
		this.type = type;
		this.code = PlayScene.enemyData[row][col];
		this.alive = true;
		this.active = true;
	}

	// 1 左右巡逻，2 上下巡逻，3 追击主角，4 原地不动
	public final void setMoveMode(int mode)
	{
		this.moveMode = mode;
		// Patrols start moving right or down; the track loop flips the sign whenever step is
		// blocked.
		if (mode == 1) this.stepX = 1;
		if (mode == 2) this.stepY = 1;
	}

	private int size()
	{
		// Types 85 to 92 fill one tile and every other type counts as a 2x2 block. That size sets
		// the collision footprint, the shot origin and the sprite size.
		return (this.type >= 85 && this.type <= 92) ? 1 : 2;
	}

	/**
	 * dx and dy are tile distances to the hero, and the larger one picks the facing; ties go
	 * vertical, so dx 3 and dy -3 face up.
	 */
	public final void track(int heroTileX, int heroTileY, int scrollX, int scrollY)
	{
		if (!this.alive)
		{
			return;
		}
		int dx = heroTileX - this.col;
		int dy = heroTileY - this.row;
		if (Math.abs(dx) > Math.abs(dy))
		{
			this.direction = dx < 0 ? 2 : 3;
		}
		else
		{
			this.direction = dy < 0 ? 0 : 1;
		}
		// Only types listed in facingTypes are swapped; a one-tile soldier keeps its type and
		// relies on mirrored and rotated when drawn.
		for (int i = 0; i < facingTypes.length; i++)
		{
			for (int k = 0; k < 4; k++)
			{
				if (facingTypes[i][k] == this.type)
				{
					this.type = facingTypes[i][this.direction];
					break;
				}
			}
		}
		this.mirrored = this.direction == 2;
		this.rotated = this.direction < 2;

		// Movement and the walk frame advance once every 8 calls, and only for mobile actors;
		// modes outside 1 to 3 leave the actor in place.
		if (this.mobile && ++this.moveTimer >= 8)
		{
			this.moveTimer = 0;
			this.frame ^= 1;
			switch (this.moveMode)
			{
				case 1:
					if (!this.step(this.stepX, 0)) this.stepX = -this.stepX;
					break;
				case 2:
					if (!this.step(0, this.stepY)) this.stepY = -this.stepY;
					break;
				case 3:
					// A chaser first tries one horizontal tile toward the hero. It tries a
					// vertical tile only when it already shares the hero's column or the
					// horizontal step is blocked.
					if (dx == 0 || !this.step(dx > 0 ? 1 : -1, 0))
					{
						if (dy != 0) this.step(0, dy > 0 ? 1 : -1);
					}
					break;
			}
		}

		// A new shot starts only after render has ended the previous one, so each actor has at
		// most one bullet in flight.
		if (!this.shooting)
		{
			int n = this.size();
			this.shotDX = 0;
			this.shotDY = 0;
			// The shot goes vertical when the hero's tile lies within the actor's columns,
			// otherwise horizontal when it lies within its rows, at 4 pixels per frame. A soldier
			// at column 8, row 60 with the hero at 12,60 gives dx 4 and shotDX 4.
			if (heroTileX >= this.col && heroTileX < this.col + n && dy != 0)
			{
				this.shotDY = dy > 0 ? 4 : -4;
			}
			else if (heroTileY >= this.row && heroTileY < this.row + n && dx != 0)
			{
				this.shotDX = dx > 0 ? 4 : -4;
			}
			if (this.shotDX != 0 || this.shotDY != 0)
			{
				this.shooting = true;
				// Centres the 7x7 bullet on the actor: a one-tile soldier at column 12 gives 240 +
				// 10 - 3 = 247.
				this.shotX = this.col * 20 + n * 10 - 3;
				this.shotY = this.row * 20 + n * 10 - 3;
			}
		}
	}

	// 走一格：只能走到空地 (mapData 0)，不与其他敌人或道具重叠，不出地图
	private boolean step(int sx, int sy)
	{
		int n = this.size();
		int nr = this.row + sy;
		int nc = this.col + sx;
		// The whole n by n footprint must stay inside the map, so a 2x2 vehicle stops one tile
		// short of the right and bottom edges.
		if (nr < 0 || nc < 0 || nr + n > PlayScene.mapData.length || nc + n > PlayScene.mapData[0].length)
		{
			return false;
		}
		// Only the top-left cell carries the marker. Clearing it first keeps the actor from
		// blocking itself, and it is written back on failure so enemyData is left as it was.
		if (PlayScene.enemyData[this.row][this.col] == this.code)
		{
			PlayScene.enemyData[this.row][this.col] = 0;
		}
		for (int r = nr; r < nr + n; r++)
		{
			for (int c = nc; c < nc + n; c++)
			{
				if (!this.free(r, c))
				{
					PlayScene.enemyData[this.row][this.col] = this.code;
					return false;
				}
			}
		}
		this.row = nr;
		this.col = nc;
		PlayScene.enemyData[this.row][this.col] = this.code;
		return true;
	}

	/**
	 * A cell is free when its map tile is 0, it holds no marker, and no other active enemy's
	 * footprint covers it. The footprint scan is needed because enemyData marks only each enemy's
	 * top-left cell.
	 */
	private boolean free(int r, int c)
	{
		if (PlayScene.mapData[r][c] != 0 || PlayScene.enemyData[r][c] != 0)
		{
			return false;
		}
		PlayScene scene = this.canvas.playScene;
		for (int i = 0; i < scene.enemyCount; i++)
		{
			Actor a = scene.enemies[i];
			if (a != null && a != this && a.active && r >= a.row && r < a.row + a.size() && c >= a.col && c < a.col + a.size())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws from the type, col and row passed in rather than from the fields, and also moves and
	 * resolves this actor's bullet, so the bullet advances only on calls to render.
	 */
	public final void render(int heroX, int heroY, int scrollX, int scrollY, int type, int col, int row)
	{
		int n = this.size();
		int x = col * 20 - scrollX;
		int y = row * 20 - scrollY;
		PlayScene scene = this.canvas.playScene;
		if (!this.alive)
		{
			// Removing the marker once the actor dies frees the tile for movement checks.
			if (PlayScene.enemyData[row][col] == this.code)
			{
				PlayScene.enemyData[row][col] = 0;
			}
			this.shooting = false;
			// Plays a 28x28 burst centred on the actor, one sheet column per call; after the
			// fourth frame the actor turns inactive.
			this.canvas.drawRegion(x + n * 10 - 14, y + n * 10 - 14, 28, 28, 0, this.deathTimer * 28, 0, scene.effectSprite);
			if (++this.deathTimer >= 4)
			{
				this.active = false;
			}
			return;
		}
		if (n == 1)
		{
			// A one-tile soldier takes its sheet column from its type and its row from the walk
			// frame that track toggles.
			this.canvas.drawRegion(x, y, 20, 20, this.mirrored ? 8192 : (this.rotated ? (this.direction == 1 ? 270 : 90) : 0), (type - 85) * 20, this.frame * 20, scene.enemySprite);
		}
		else
		{
			// A 2x2 vehicle takes its 40x40 cell from its facing.
			this.canvas.drawRegion(x, y, 40, 40, 0, this.direction * 40, 40, scene.enemySprite);
		}

		if (this.shooting)
		{
			this.shotX += this.shotDX;
			this.shotY += this.shotDY;
			int sx = this.shotX - scrollX;
			int sy = this.shotY - scrollY;
			// The bullet ends when it leaves the visible area or the tile under its centre blocks.
			// A hit on the hero ends it before it is drawn.
			if (sx < 0 || sy < 0 || sx > GameCanvas.screenWidth - 7 || sy > GameCanvas.screenHeight - 7
					|| blocks(PlayScene.mapData[(this.shotY + 3) / 20][(this.shotX + 3) / 20]))
			{
				this.shooting = false;
			}
			else if (this.touchesHero(this.shotX, this.shotY, heroX, heroY))
			{
				this.shooting = false;
				this.hurtHero(heroX, heroY);
			}
			else
			{
				this.canvas.drawRegion(sx, sy, 7, 7, 0, 74, 8, scene.uiSprite);
			}
		}
	}

	// 7x7 的子弹或炮弹（世界坐标）碰到主角：步行 20x20，坦克 40x40
	private boolean touchesHero(int x, int y, int heroX, int heroY)
	{
		int heroSize = this.canvas.playScene.armored ? 40 : 20;
		return x + 7 > heroX && x < heroX + heroSize && y + 7 > heroY && y < heroY + heroSize;
	}

	// 子弹被墙、沙袋、油桶等挡住；空地与被炸开的地面不挡
	private static boolean blocks(int tile)
	{
		// Tile 11 blocks, for example, while 0, 10 and 19 to 24 let the bullet through.
		return tile != 0 && tile != 10 && (tile < 19 || tile > 24);
	}

	// 与 PlayScene 中主角踩到地雷 (16) 时相同
	private void hurtHero(int heroX, int heroY)
	{
		PlayScene scene = this.canvas.playScene;
		if (scene.armored)
		{
			// In armour each hit costs 2, so the tank's 10 points last five hits. At 0 or below
			// the hero is back on foot with the weapon he held before, and the tank explodes at
			// his tile.
			scene.armorHp -= 2;
			if (scene.armorHp <= 0)
			{
				scene.armored = false;
				scene.tankDying = true;
				scene.explodeTileX = heroX / 20;
				scene.explodeTileY = heroY / 20;
				scene.weaponType = scene.armoredWeaponType;
				scene.armoredWeaponType = 0;
			}
		}
		else if (!scene.hitFlash && scene.alive)
		{
			// bombsLeft serves as the hero's health here. From 2, one hit leaves 1 and sets
			// hitFlash, which blocks further hits until it clears. The next hit reaches 0, costs a
			// life and refills to maxBombs, and lives below 0 sets gameState to -1.
			PlayScene.bombsLeft -= 1;
			scene.hitFlash = true;
			if (PlayScene.bombsLeft == 0)
			{
				PlayScene.lives -= 1;
				scene.alive = false;
				PlayScene.bombsLeft = PlayScene.maxBombs;
				if (PlayScene.lives < 0)
				{
					scene.gameState = -1;
				}
			}
		}
	}

	// 93 手雷，94 霰弹枪，95 火焰枪，96 火箭炮，97 药箱，98 积分，99 坦克，103-105 障碍物
	public final void drawProp(int scrollX, int scrollY)
	{
		int x = this.col * 20 - scrollX;
		int y = this.row * 20 - scrollY;
		if (this.type == 99)
		{
			this.canvas.drawRegion(x, y, 40, 40, 0, 120, 20, this.canvas.playScene.uiSprite);
		}
		else
		{
			// Props 93 to 98 take columns 0 to 5 of the sheet row at y 160, and 103 to 105
			// continue from column 6: for example, (103 - 97) * 20 = 120.
			this.canvas.drawRegion(x, y, 20, 20, 0, (this.type >= 103 ? this.type - 97 : this.type - 93) * 20, 160, this.canvas.playScene.uiSprite);
		}
	}

	// 首领沿游戏区域顶部左右移动，攻击计时到 delay 时开始攻击
	public final void renderBoss(int heroX, int heroY, int scrollX, int scrollY, int stage)
	{
		if (!this.living)
		{
			return;
		}
		this.posY = 0;
		// The boss bounces between 0 and screenWidth - 60, its own 60-pixel width, and reverses
		// direction at each end.
		this.posX += this.speed * this.bossDir;
		if (this.posX <= 0)
		{
			this.posX = 0;
			this.bossDir = 1;
		}
		else if (this.posX >= GameCanvas.screenWidth - 60)
		{
			this.posX = GameCanvas.screenWidth - 60;
			this.bossDir = -1;
		}
		this.canvas.drawRegion(this.posX, this.posY, 60, 60, 0, 0, 0, this.canvas.playScene.tankSprite);
		// The hurt flag set by attack clears once hurtTimer passes 16.
		if (this.hurt && ++this.hurtTimer > 16)
		{
			this.hurt = false;
			this.hurtTimer = 0;
		}
		// After delay frames with no shell in flight, a shell is armed at the boss's lower middle
		// (posX + 27 on a 60-pixel body). It aims at the hero's screen column, which is fixed at
		// launch.
		if (!this.attacking && ++this.attackTimer >= this.delay)
		{
			this.attacking = true;
			this.shellX = this.posX + 27;
			this.shellY = this.posY + 60;
			this.shellTargetX = heroX - scrollX + 7;
		}
	}

	// 炮弹向主角所在位置落下
	public final void attack(int heroX, int heroY, int scrollX, int scrollY, int boss)
	{
		// Expects renderBoss to have armed the shell. Each call drops it by the boss's shell speed
		// and moves it half that speed sideways toward the target without overshooting; boss 0
		// gives 6 down and 3 across.
		int shellSpeed = bossParams[boss][1];
		this.shellY += shellSpeed;
		if (this.shellX < this.shellTargetX)
		{
			this.shellX = Math.min(this.shellTargetX, this.shellX + shellSpeed / 2);
		}
		else
		{
			this.shellX = Math.max(this.shellTargetX, this.shellX - shellSpeed / 2);
		}
		// The shell is in screen pixels, so the scroll is added back to compare it with the hero's
		// world position. A hit, or a fall below the screen, clears attacking and the timer so
		// renderBoss can arm the next shell.
		if (this.touchesHero(this.shellX + scrollX, this.shellY + scrollY, heroX, heroY))
		{
			this.hurtHero(heroX, heroY);
			this.hurt = true;
			this.hurtTimer = 0;
			this.attacking = false;
			this.attackTimer = 0;
		}
		else if (this.shellY > GameCanvas.screenHeight)
		{
			this.attacking = false;
			this.attackTimer = 0;
		}
		else
		{
			this.canvas.drawRegion(this.shellX, this.shellY, 7, 7, 0, 74, 8, this.canvas.playScene.uiSprite);
		}
	}
}
