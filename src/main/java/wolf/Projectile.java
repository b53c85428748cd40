/*
 * Moves and draws one hero shot by one step per call, and resolves its hits on enemies and on the
 * current boss. When timer is 0, update latches the direction and start point. It then draws the
 * sprite or sprites for the chosen type, offset from the start by timer in that direction, and
 * stores their world positions. Those positions are tested in 20-pixel tiles against the PlayScene
 * enemy list and boss. A hit lowers hit points, may kill and score, and sets timer to -8 so that
 * the closing increment brings it back to 0. The caller keeps calling update until it returns
 * true, which also happens when timer reaches the scene's fire cooldown.
 */
package wolf;

public final class Projectile
{
	//--- Variáveis para controle dos projéteis ---
	private GameCanvas game; // Referência ao GameCanvas
	/**
	 * Distance travelled in pixels; it grows by 8 on each update, and 0 marks the start of a new
	 * shot that latches direction and origin again.
	 */
	int timer = 0; // Timer do projétil	
	/**
	 * World coordinate, without the scroll offset, of the single sprite used by types 0 and 3;
	 * types 1 and 2 store their points in hitPoints instead.
	 */
	private int posX = 0; // Posição X do projétil
	private int posY = 0; // Posição Y do projétil
	/**
	 * Latched from the hero frame table when timer is 0: -2 and 0 move toward smaller x, -1 toward
	 * smaller y, 1 toward larger y and 2 toward larger x; any other value draws nothing and leaves
	 * the stored positions as they were.
	 */
	int state = 0; // Direção do projétil
	//--- Variáveis para controle do raio ---
	private int startX = 0; // Posição inicial X do disparo
	private int startY = 0; // Posição inicial Y do disparo
	// Array para armazenar pontos de acerto do raio
	private int[] hitPoints = {0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * @param game Referência ao GameCanvas para acesso aos métodos de desenho.
	 */
	public Projectile(GameCanvas game) {
		this.game = game;
	}

	/**
	 * Atualiza o estado do projétil e verifica colisões.
	 * 
	 * @param originX Posição X inicial do projétil.
	 * @param originY Posição Y inicial do projétil.
	 * @param offsetX Deslocamento X aplicado ao desenho.
	 * @param offsetY Deslocamento Y aplicado ao desenho.
	 * @param type Tipo do projétil (0 a 3).
	 * @return true se o projétil acertou um alvo ou chegou ao fim do alcance, false caso contrário.
	 */
	public final boolean update(int originX, int originY, int offsetX, int offsetY, int type) {
		// Set by any hit or by reaching the range limit; several hits in one call all leave it
		// true.
		boolean finished = false;

		// A fresh shot reads the direction and fixes the origin once, so turning the hero
		// mid-flight does not change the path of this shot.
		if(this.timer == 0) {
			state = PlayScene.heroFrames[2][2];
			startX = originX;
			startY = originY;
		}
		// Each drawn x,y subtracts offsetX and offsetY, while the stored positions keep world
		// coordinates for the tile tests below.
		switch(state) {
		case -2:
		// Travel toward smaller x: timer is subtracted from the x of every sprite.
		case 0: {
			// A type outside 0 to 3 draws nothing and, because the collision switch has no case
			// for it either, only advances the timer.
			switch (type) {
				case 0: {
					game.drawRegion(startX - offsetX - this.timer, startY - offsetY + 5, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					posX = startX - this.timer;
					posY = startY + 5;
					break;
				}
				// Three shots in a fan: the middle one stays on startY+5 and the outer two drift
				// by timer/2 to each side, so at timer 24 they sit 12 pixels above and 12 below
				// it.
				case 1: {
					game.drawRegion(startX - offsetX - this.timer, startY - offsetY + 5, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX - this.timer, startY - offsetY + 5 - this.timer / 2, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX - this.timer, startY - offsetY + 5 + this.timer / 2, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					hitPoints[0] = startX - this.timer; 
					hitPoints[1] = startY + 5;
					hitPoints[2] = startX - this.timer;
					hitPoints[3] = startY + 5 - this.timer / 2;
					hitPoints[4] = startX - this.timer;
					hitPoints[5] = startY + 5 + this.timer / 2;
					break;
				}
				// Four sprites spaced 10 pixels apart form a trail behind the head at
				// startX-timer-6, and each sprite's corner is stored as a hit point.
				case 2: {
					game.drawRegion(startX - offsetX - this.timer - 6, startY - offsetY, 16, 16, 90, 16, 96, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX - this.timer - 16, startY - offsetY, 16, 16, 90, 16, 96, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX - this.timer - 26, startY - offsetY, 16, 16, 90, 16, 96, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX - this.timer - 36, startY - offsetY, 16, 16, 90, 16, 96, game.playScene.uiSprite);
					hitPoints[0] = startX - this.timer - 6;
					hitPoints[1] = startY;
					hitPoints[2] = startX - this.timer - 16;
					hitPoints[3] = startY;
					hitPoints[4] = startX - this.timer - 26;
					hitPoints[5] = startY;
					hitPoints[6] = startX - this.timer - 36;
					hitPoints[7] = startY;
					break;
				}
				// The armored flag changes only the start offset, and with it where the sprite
				// appears relative to the hero.
				case 3: {
					if(game.playScene.armored) {
						game.drawRegion(startX - offsetX - this.timer - 27, startY - offsetY + 3, 16, 16, 90, 16, 48, game.playScene.uiSprite);
						posX = startX - this.timer - 27;
						posY = startY + 3;
					} else {
						game.drawRegion(startX - offsetX - this.timer - 8, startY - offsetY + 2, 16, 16, 90, 16, 48, game.playScene.uiSprite);
						posX = startX - this.timer - 8;
						posY = startY + 2;
					}
					break;
				}
			}
			break;
		}
		// Travel toward smaller y: the same shapes as above turned onto the other axis, with the
		// fan spreading in x.
		case -1: {
			switch (type) {
				case 0: {
					game.drawRegion(startX - offsetX + 10, startY - offsetY - 2 - this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					posX = startX + 10;
					posY = startY - 2 - this.timer;
					break;
				}
				case 1: {
					game.drawRegion(startX - offsetX + 10, startY - offsetY - 2 - this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX + 10 - this.timer/2, startY - offsetY - 2 - this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX + 10 + this.timer/2, startY - offsetY - 2 - this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					hitPoints[0] = startX + 10;
					hitPoints[1] = startY - 2 - this.timer;
					hitPoints[2] = startX + 10 - this.timer/2;
					hitPoints[3] = startY - 2 - this.timer;
					hitPoints[4] = startX + 10 + this.timer/2;
					hitPoints[5] = startY - 2 - this.timer;
					break;
				}
				case 2: {
					game.drawRegion(startX - offsetX + 5, startY - offsetY - 11 - this.timer, 16, 16, 0, 48, 16, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX + 5, startY - offsetY - 21 - this.timer, 16, 16, 0, 48, 16, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX + 5, startY - offsetY - 31 - this.timer, 16, 16, 0, 48, 16, game.playScene.uiSprite);
					game.drawRegion(startX - offsetX + 5, startY - offsetY - 41 - this.timer, 16, 16, 0, 48, 16, game.playScene.uiSprite);
					hitPoints[0] = startX + 5;
					hitPoints[1] = startY - 11 - this.timer;
					hitPoints[2] = startX + 5;
					hitPoints[3] = startY - 21 - this.timer;
					hitPoints[4] = startX + 5;
					hitPoints[5] = startY - 31 - this.timer;
					hitPoints[6] = startX + 5;
					hitPoints[7] = startY - 41 - this.timer;
					break;
				}
				case 3: {
					if(game.playScene.armored) {
						game.drawRegion(startX - offsetX + 3, startY - offsetY - 25 - this.timer, 16, 16, 0, 96, 16, game.playScene.uiSprite);
						posX = startX + 3;
						posY = startY - this.timer - 25;
					} else {
						game.drawRegion(startX - offsetX + 5, startY - offsetY - this.timer - 9, 16, 16, 0, 96, 16, game.playScene.uiSprite);
						posX = startX + 5;
						posY = startY - this.timer - 9;
					}
					break;
				}
			}
			break;
		}
		// Travel toward larger y, starting between 12 and 35 pixels past startY depending on type
		// and armor.
		case 1: {
			switch (type) {
				case 0: {
					game.drawRegion(startX - offsetX + 5, startY - offsetY + 20 + this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
					posX = startX+5;
					posY = startY + 20 + this.timer;
					break;
				}
				case 1: {
			        game.drawRegion(startX - offsetX + 8, startY - offsetY + 20 + this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX + 8 - this.timer/2, startY - offsetY + 20 + this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX + 8 + this.timer/2, startY - offsetY + 20 + this.timer, 7, 7, 0, 74, 8, game.playScene.uiSprite);
			        hitPoints[0] = startX + 8;
			        hitPoints[1] = startY + 20 + this.timer;
			        hitPoints[2] = startX + 8 - this.timer/2;
			        hitPoints[3] = startY + 20 + this.timer;
			        hitPoints[4] = startX + 8 + this.timer/2;
			        hitPoints[5] = startY + 20 + this.timer;
					break;
				}
				case 2: {
			        game.drawRegion(startX - offsetX, startY - offsetY + 12 + this.timer, 16, 16, 16384, 48, 26, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX, startY - offsetY + 22 + this.timer, 16, 16, 16384, 48, 26, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX, startY - offsetY + 32 + this.timer, 16, 16, 16384, 48, 26, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX, startY - offsetY + 42 + this.timer, 16, 16, 16384, 48, 26, game.playScene.uiSprite);
			        hitPoints[0] = startX;
			        hitPoints[1] = startY + 12 + this.timer;
			        hitPoints[2] = startX;
			        hitPoints[3] = startY + 22 + this.timer;
			        hitPoints[4] = startX;
			        hitPoints[5] = startY + 32 + this.timer;
			        hitPoints[6] = startX;
			        hitPoints[7] = startY + 42 + this.timer;
					break;
				}
				case 3: {
					if(game.playScene.armored) {
					    game.drawRegion(startX - offsetX + 5, startY - offsetY + 35 + this.timer, 16, 16, 16384, 96, 28, game.playScene.uiSprite);
					    posX = startX+5;
					    posY = startY + 35 + this.timer;
					} else {
					    game.drawRegion(startX - offsetX + 1, startY - offsetY + 20 + this.timer, 12, 12, 16384, 96, 27, game.playScene.uiSprite);
					    posX = startX+1;
					    posY = startY + 20 + this.timer;
					}
					break;
				}
			}
			break;
		}
		// Travel toward larger x, starting between 18 and 34 pixels past startX depending on type
		// and armor.
		case 2: {
			switch (type) {
				case 0: {
			        game.drawRegion(startX - offsetX + 20 + this.timer, startY - offsetY + 5, 7, 7, 0, 74, 8, game.playScene.uiSprite);
			        posX = startX + 20 + this.timer;
			        posY = startY + 5;
					break;
				}
				case 1: {
			        game.drawRegion(startX - offsetX + 20 + this.timer, startY - offsetY + 5, 7, 7, 0, 74, 8, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX + 20 + this.timer, startY - offsetY + 5 - this.timer / 2, 7, 7, 0, 74, 8, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX + 20 + this.timer, startY - offsetY + 5 + this.timer / 2, 7, 7, 0, 74, 8, game.playScene.uiSprite);
			        hitPoints[0] = startX + 20 + this.timer;
			        hitPoints[1] = startY + 5;
			        hitPoints[2] = startX + 20 + this.timer;
			        hitPoints[3] = startY + 5 - this.timer / 2;
			        hitPoints[4] = startX + 20 + this.timer;
			        hitPoints[5] = startY + 5 + this.timer / 2;
					break;
				}
				case 2: {
			        game.drawRegion(startX - offsetX + 18 + this.timer, startY - offsetY, 16, 16, 270, 26, 48, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX + 28 + this.timer, startY - offsetY, 16, 16, 270, 26, 48, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX + 38 + this.timer, startY - offsetY, 16, 16, 270, 26, 48, game.playScene.uiSprite);
			        game.drawRegion(startX - offsetX + 48 + this.timer, startY - offsetY, 16, 16, 270, 26, 48, game.playScene.uiSprite);
			        hitPoints[0] = startX + 18 + this.timer;
			        hitPoints[1] = startY;
			        hitPoints[2] = startX + 28 + this.timer;
			        hitPoints[3] = startY;
			        hitPoints[4] = startX + 38 + this.timer;
			        hitPoints[5] = startY;
			        hitPoints[6] = startX + 48 + this.timer;
			        hitPoints[7] = startY;
					break;
				}
				case 3: {
			        if(game.playScene.armored) {
			            game.drawRegion(startX - offsetX + 34 + this.timer, startY - offsetY + 4, 16, 16, 270, 28, 96, game.playScene.uiSprite);
			            posX = startX+34 + this.timer;
			            posY = startY+4;
			        } else {
			            game.drawRegion(startX - offsetX + 20 + this.timer, startY - offsetY + 1, 16, 16, 270, 28, 96, game.playScene.uiSprite);
			            posX = startX +20 + this.timer;
			            posY = startY+1;
			        }
					break;
				}
			}
			break;
		}
		}
		// --- Lógica de colisão com inimigos ---
		switch (type) {
		// The two single-point types share one test: type 0 removes 1 hit point and type 3 removes
		// 5.
		case 0:
		case 3:
		{
			// There is no break after a hit, so one shot can damage every enemy whose tiles cover
			// its point during this call.
			for(int i=0; i<game.playScene.enemyCount; i++) {
				// Enemies with a nonzero deathTimer are skipped here, while the loops for types 1
				// and 2 below do not test deathTimer.
				if((game.playScene.enemies[i] != null)&&(game.playScene.enemies[i].active == true)&&
				   (game.playScene.enemies[i].alive == true)&&(game.playScene.enemies[i].deathTimer == 0)) {
					// Enemies with these type codes occupy a 2x2 tile box starting at col,row;
					// every other enemy occupies a single tile.
					if((game.playScene.enemies[i].type == 122)||(game.playScene.enemies[i].type == 126)||
					   (game.playScene.enemies[i].type == 130)||(game.playScene.enemies[i].type == 134)||
					   (game.playScene.enemies[i].type == 81)||(game.playScene.enemies[i].type == 106)||
					   (game.playScene.enemies[i].type == 110)||(game.playScene.enemies[i].type == 114)||
					   (game.playScene.enemies[i].type == 118)||(game.playScene.enemies[i].type == 119)||
						(game.playScene.enemies[i].type == 120)||(game.playScene.enemies[i].type == 121)||
						(game.playScene.enemies[i].type == 69)) {
						// Example: posX 45 and posY 61 give tile 2,3, which hits a large enemy at
						// col 1, row 3 through col+1 and row; Java division truncates toward zero,
						// so points from -19 to 19 all fall in tile 0.
						if(((posX / 20 == game.playScene.enemies[i].col)||(posX / 20 == game.playScene.enemies[i].col+1))&&
						   ((posY / 20 == game.playScene.enemies[i].row)||(posY / 20 == game.playScene.enemies[i].row+1)))
						{
							finished = true;
							if(type == 0) game.playScene.enemies[i].hp--;
							else if(type == 3) game.playScene.enemies[i].hp -= 5;
							// On a kill, the tile is cleared in the static enemyData grid, and
							// marking with markTileX and markTileY records where the large enemy
							// fell; five of the codes score 150 and the rest score 100.
							if(game.playScene.enemies[i].hp <= 0) {
								game.playScene.marking = true;
								game.playScene.markTileX = game.playScene.enemies[i].col; 
								game.playScene.markTileY = game.playScene.enemies[i].row; 
								PlayScene.enemyData[game.playScene.enemies[i].row][game.playScene.enemies[i].col] = 0;
								game.playScene.enemies[i].alive = false;
								if((game.playScene.enemies[i].type == 122)||(game.playScene.enemies[i].type == 126)||
								   (game.playScene.enemies[i].type == 130)||(game.playScene.enemies[i].type == 134)||
								   (game.playScene.enemies[i].type == 69)) PlayScene.score += 150;
								else PlayScene.score += 100;
							}
							// -8 plus the closing +8 gives a timer of 0, so the next call starts a
							// new shot.
							this.timer = -8;
						}
					} else {
						// A small enemy is hit only when the point lies in exactly its own tile,
						// and killing it is worth 10 points.
						if((posX / 20 == game.playScene.enemies[i].col)&&(posY / 20 == game.playScene.enemies[i].row)) {
							finished = true;
							if(type == 0) game.playScene.enemies[i].hp--;
							else if(type == 3) game.playScene.enemies[i].hp -= 5;
							if(game.playScene.enemies[i].hp <= 0) {
								PlayScene.enemyData[game.playScene.enemies[i].row][game.playScene.enemies[i].col] = 0;
								game.playScene.enemies[i].alive = false;
								PlayScene.score += 10;
							}
							this.timer = -8;
						}
					}
				}
			}
			//--------------- Boss hit ---------------
			if((game.playScene.bosses[PlayScene.bossIndex].living == true)&&(game.playScene.bosses[PlayScene.bossIndex].shown == true)) {
				// Example: boss posX 30 with mapScrollX 50 is world x 80, which is tile 4, so a
				// shot in tile 4, 5 or 6 matches.
				if(((posX / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20)||
				    (posX / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20 + 1)||
				    (posX / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20 + 2))&&
				   ((posY / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20)||
				    (posY / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20 + 1)||
				    (posY / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20 + 2))) {
					finished = true;
					if(type == 0) game.playScene.bosses[PlayScene.bossIndex].bossHp--;
					else if(type == 3) game.playScene.bosses[PlayScene.bossIndex].bossHp -= 5;
					// Killing the boss starts its fall from its current x at y 0, switches
					// gameState to 5 and scores 500 plus 100 per boss index, for example 700 for
					// index 2.
					if(game.playScene.bosses[PlayScene.bossIndex].bossHp <= 0) {
						game.playScene.bosses[PlayScene.bossIndex].living = false;
						game.playScene.fallX = game.playScene.bosses[PlayScene.bossIndex].posX;
						game.playScene.fallY = 0;
						game.playScene.gameState = 5; // estado de queda do chefe
						PlayScene.score += 500 + PlayScene.bossIndex * 100;
					}
					this.timer = -8;
				}
			}
			break;
		}
		// Fan shot: each of the three points is tested and deals 1 damage; the break after a hit
		// leaves only the point loop, so other enemies can still be hit in this call.
		case 1:
		{
			for(int i=0; i<game.playScene.enemyCount; i++) {
				if((game.playScene.enemies[i] != null)&&(game.playScene.enemies[i].active == true)&&
				   (game.playScene.enemies[i].alive == true)) {
					for(int p=0; p < 6; p += 2) {
						if((game.playScene.enemies[i].type == 122)||(game.playScene.enemies[i].type == 126)||
						   (game.playScene.enemies[i].type == 130)||(game.playScene.enemies[i].type == 134)||
						   (game.playScene.enemies[i].type == 81)||(game.playScene.enemies[i].type == 106)||
						   (game.playScene.enemies[i].type == 110)||(game.playScene.enemies[i].type == 114)||
						   (game.playScene.enemies[i].type == 118)||(game.playScene.enemies[i].type == 119)||
							(game.playScene.enemies[i].type == 120)||(game.playScene.enemies[i].type == 121)||
							(game.playScene.enemies[i].type == 69)) {
							// (col*20)/20 reduces to col, so this is the same 2x2 box used by the
							// other types.
							if(((hitPoints[p] / 20 == (game.playScene.enemies[i].col*20) / 20)||
								(hitPoints[p] / 20 == ((game.playScene.enemies[i].col+1)*20) / 20))&&
							   ((hitPoints[p+1] / 20 == (game.playScene.enemies[i].row*20) / 20)||
								(hitPoints[p+1] / 20 == ((game.playScene.enemies[i].row+1)*20) / 20))) {
								finished = true;
								game.playScene.enemies[i].hp--;
								if(game.playScene.enemies[i].hp <= 0) {
									game.playScene.marking = true;
									game.playScene.markTileX = game.playScene.enemies[i].col; 
									game.playScene.markTileY = game.playScene.enemies[i].row; 
									PlayScene.enemyData[game.playScene.enemies[i].row][game.playScene.enemies[i].col] = 0;
									game.playScene.enemies[i].alive = false;
									// Only these four codes score 150 here; every other large code
									// scores 100.
									if((game.playScene.enemies[i].type == 122)||(game.playScene.enemies[i].type == 126)||
									   (game.playScene.enemies[i].type == 130)||(game.playScene.enemies[i].type == 134)) PlayScene.score += 150;
									else PlayScene.score += 100;
								}
								this.timer = -8;
								break;
							}
						} else {
							// The first point that lands inside a small enemy's tile deals 1
							// damage and stops further testing of that enemy.
							if((hitPoints[p] / 20 == game.playScene.enemies[i].col)&&
							   (hitPoints[p+1] / 20 == game.playScene.enemies[i].row)) {
								finished = true;
								game.playScene.enemies[i].hp--;
								if(game.playScene.enemies[i].hp <= 0) {
									PlayScene.enemyData[game.playScene.enemies[i].row][game.playScene.enemies[i].col] = 0;
									game.playScene.enemies[i].alive = false;
									PlayScene.score += 10;
								}
								this.timer = -8;
								break;
							}
						}
					}
				}
			}
			//------------ Boss hit ------------
			if((game.playScene.bosses[PlayScene.bossIndex].living == true)&&(game.playScene.bosses[PlayScene.bossIndex].shown == true)) {
				// At most one point damages the boss per call, because the loop breaks on the
				// first hit.
				for(int p=0; p < 6; p += 2) {
					if(((hitPoints[p] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20)||
					    (hitPoints[p] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20 + 1)||
					    (hitPoints[p] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20 + 2))&&
					   ((hitPoints[p+1] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20)||
					    (hitPoints[p+1] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20 + 1)||
					    (hitPoints[p+1] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20 + 2))) {
						finished = true;
						game.playScene.bosses[PlayScene.bossIndex].bossHp--;
						if(game.playScene.bosses[PlayScene.bossIndex].bossHp <= 0) {
							game.playScene.bosses[PlayScene.bossIndex].living = false;
							game.playScene.fallX = game.playScene.bosses[PlayScene.bossIndex].posX;
							game.playScene.fallY = 0;
							game.playScene.gameState = 5; // estado de queda do chefe
							PlayScene.score += 500 + PlayScene.bossIndex * 100;
						}
						this.timer = -8;
						break;
					}
				}
			}
			break;
		}
		// Trail shot: the same tests as the fan shot, run over all four stored points.
		case 2:
		{
			for(int i=0; i<game.playScene.enemyCount; i++) {
				if((game.playScene.enemies[i] != null)&&(game.playScene.enemies[i].active == true)&&
				   (game.playScene.enemies[i].alive == true)) {
					// p takes the values 0, 2, 4 and 6, reading x at p and y at p+1.
					for(int p=0; p < 8; p += 2) {
						if((game.playScene.enemies[i].type == 122)||(game.playScene.enemies[i].type == 126)||
						   (game.playScene.enemies[i].type == 130)||(game.playScene.enemies[i].type == 134)||
						   (game.playScene.enemies[i].type == 81)||(game.playScene.enemies[i].type == 106)||
						   (game.playScene.enemies[i].type == 110)||(game.playScene.enemies[i].type == 114)||
						   (game.playScene.enemies[i].type == 118)||(game.playScene.enemies[i].type == 119)||
							(game.playScene.enemies[i].type == 120)||(game.playScene.enemies[i].type == 121)||
							(game.playScene.enemies[i].type == 69)) {
							if(((hitPoints[p] / 20 == game.playScene.enemies[i].col)||
								(hitPoints[p] / 20 == game.playScene.enemies[i].col+1))&&
							   ((hitPoints[p+1] / 20 == game.playScene.enemies[i].row)||
								(hitPoints[p+1] / 20 == game.playScene.enemies[i].row+1))) {
								finished = true;
								game.playScene.enemies[i].hp--;
								if(game.playScene.enemies[i].hp <= 0) {
									game.playScene.marking = true;
									game.playScene.markTileX = game.playScene.enemies[i].col; 
									game.playScene.markTileY = game.playScene.enemies[i].row; 
									PlayScene.enemyData[game.playScene.enemies[i].row][game.playScene.enemies[i].col] = 0;
									game.playScene.enemies[i].alive = false;
									if((game.playScene.enemies[i].type == 122)||(game.playScene.enemies[i].type == 126)||
									   (game.playScene.enemies[i].type == 130)||(game.playScene.enemies[i].type == 134)) PlayScene.score += 150;
									else PlayScene.score += 100;
								}
								this.timer = -8;
								break;
							}
						} else {
							if((hitPoints[p] / 20 == game.playScene.enemies[i].col)&&
							   (hitPoints[p+1] / 20 == game.playScene.enemies[i].row)) {
								finished = true;
								game.playScene.enemies[i].hp--;
								if(game.playScene.enemies[i].hp <= 0) {
									PlayScene.enemyData[game.playScene.enemies[i].row][game.playScene.enemies[i].col] = 0;
									game.playScene.enemies[i].alive = false;
									PlayScene.score += 10;
								}
								this.timer = -8;
								break;
							}
						}
					}
				}
			}
			//----------- Boss hit ---------------
			if((game.playScene.bosses[PlayScene.bossIndex].living == true)&&(game.playScene.bosses[PlayScene.bossIndex].shown == true)) {
				// As with the fan shot, the boss takes at most 1 damage per call, whichever of the
				// four points reaches it first.
				for(int p=0; p < 8; p += 2) {
					if(((hitPoints[p] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20)||
					    (hitPoints[p] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20 + 1)||
					    (hitPoints[p] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posX + game.playScene.mapScrollX) / 20 + 2))&&
					   ((hitPoints[p+1] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20)||
					    (hitPoints[p+1] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20 + 1)||
					    (hitPoints[p+1] / 20 == (game.playScene.bosses[PlayScene.bossIndex].posY + game.playScene.mapScrollY) / 20 + 2))) {
						finished = true;
						game.playScene.bosses[PlayScene.bossIndex].bossHp--;
						if(game.playScene.bosses[PlayScene.bossIndex].bossHp <= 0) {
							game.playScene.bosses[PlayScene.bossIndex].living = false;
							game.playScene.fallX = game.playScene.bosses[PlayScene.bossIndex].posX;
							game.playScene.fallY = 0;
							game.playScene.gameState = 5; // estado de queda do chefe
							PlayScene.score += 500 + PlayScene.bossIndex * 100;
						}
						this.timer = -8;
						break;
					}
				}
			}
			break;
		}
		}
		// Advance 8 pixels per call; after a hit, the -8 lands back on 0 here.
		this.timer += 8; 
		// Range limit: with a cooldown of 80, the check first passes on the tenth call, after
		// sprites were drawn at timers 0 through 72; the reset to 0 makes the next call a new
		// shot.
		if(this.timer >= game.playScene.fireCooldown) { finished = true; this.timer = 0; } 
		
		return finished;
	}
}
