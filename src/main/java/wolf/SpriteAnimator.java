/*
 * Draws a three-piece animated sprite at a map tile. Each piece is a 20x20 region of the play
 * scene's map sprite, and each draw call advances every piece's frame.
 */
package wolf;

public final class SpriteAnimator
{
	private GameCanvas game;

	private byte headFrame;
    private byte bodyFrame;
    private byte tailFrame;

	// 图集中各帧的源坐标
	private static int[][] frameOrigins = { { 160, 20 }, { 180, 20 }, { 160, 40 } };

    /** 瓦片坐标 */
	int tileX;
	int tileY;

	public SpriteAnimator(GameCanvas game)
	{
		this.tileX = 0;
		this.tileY = 0;

		this.headFrame = 0;
        this.bodyFrame = 1;
        // Starting the counters at 0, 1 and 2 keeps the three pieces on different frames in every
        // draw.
        this.tailFrame = 2;

		this.game = game;
	}
	
	public final void setTile(int x, int y)
	{
		this.tileX = x;
		this.tileY = y;
	}

	public final void draw()
	{
		// Screen position is tile * 20 minus the map scroll; tile (3, 2) with scroll (10, 0) puts
		// this piece at (50, 31). The other two pieces use small fixed offsets from the same
		// point.
		this.game.drawRegion(this.tileX * 20 - this.game.playScene.mapScrollX, this.tileY * 20 - this.game.playScene.mapScrollY - 9, 20, 20, 0, SpriteAnimator.frameOrigins[this.headFrame][0], SpriteAnimator.frameOrigins[this.headFrame][1], this.game.playScene.mapSprite);
		++this.headFrame;
        if (this.headFrame > 2) this.headFrame = 0;

        this.game.drawRegion(this.tileX * 20 - this.game.playScene.mapScrollX + 3, this.tileY * 20 - this.game.playScene.mapScrollY - 3, 20, 20, 0, SpriteAnimator.frameOrigins[this.bodyFrame][0], SpriteAnimator.frameOrigins[this.bodyFrame][1], this.game.playScene.mapSprite);
        ++this.bodyFrame;
        if (this.bodyFrame > 2) this.bodyFrame = 0;

        this.game.drawRegion(this.tileX * 20 - this.game.playScene.mapScrollX - 3, this.tileY * 20 - this.game.playScene.mapScrollY - 8, 20, 20, 0, SpriteAnimator.frameOrigins[this.tailFrame][0], SpriteAnimator.frameOrigins[this.tailFrame][1], this.game.playScene.mapSprite);
        ++this.tailFrame;
        if (this.tailFrame > 2) this.tailFrame = 0;
	}
}
