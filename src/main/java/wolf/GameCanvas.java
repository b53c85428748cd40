/*
 * Builds the game's scenes and runs a frame loop on its own thread. Each frame takes the keys
 * pressed since the last frame and the keys still held, passes both to the current scene's
 * handleTap, calls its release, flushes the off-screen buffer and sleeps 60 ms, until exitFlag
 * ends the app. Key callbacks and the loop share the key masks under the canvas lock. Images are
 * queued by loadResource and handed out in that order by loadNextImage until releaseImages resets
 * the queue.
 */
package wolf;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// 游戏画布：创建各场景，运行帧循环，读取按键并为场景绘制。
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static String title = "\u6e38\u620f\u7248\u672c\uff1aVer 1.0";
	// 游戏区域，Widget.offsetX/offsetY 将其置于 240x320 屏幕中央
	static int screenWidth = 176;
	static int screenHeight = 208;

	GameAppBase midlet;
	Graphics graphics;
	Widget currentScene;
	MenuScreen mainMenu;
	PlayScene playScene;
	LoadingScreen loadingScreen;
	RankScreen rank;
	ScoreMenu scoreBoard;
	boolean exitFlag;

	private int pressedKeys;   // 上一帧以来按下的键
	private int heldKeys;      // 当前按住的键
	private Vector images;     // 已加载的图像，按加载顺序
	private int nextImage;
	private Random randomizer;

	public GameCanvas(GameAppBase midlet)
	{
		super(false);
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.graphics = this.getGraphics();
		this.images = new Vector();
		this.randomizer = new Random();
	}

	public final void startGame()
	{
		this.loadingScreen = new LoadingScreen();
		this.mainMenu = new MenuScreen();
		this.playScene = new PlayScene();
		this.rank = new RankScreen();
		this.scoreBoard = new ScoreMenu(this.midlet, "GoGoGoScore");
		this.scoreBoard.loadScores(6, 1);
		this.scoreBoard.setGameCode(802);
		this.scoreBoard.setVersionCode(12);
		this.loadingScreen.bind(this);
		this.mainMenu.children.addElement("/logo.png");
		this.mainMenu.children.addElement("/publisher.png");
		this.mainMenu.kind = 20;
		this.loadingScreen.begin(null, this.mainMenu, true);
		// The thread starts last, because run reads currentScene on every frame.
		new Thread(this).start();
	}

	public final void run()
	{
		while (!this.exitFlag)
		{
			int pressed;
			// Reading and clearing happen under one lock, so a press that arrives between the two
			// steps is not lost.
			synchronized (this)
			{
				pressed = this.pressedKeys;
				this.pressedKeys = 0;
			}
			this.currentScene.handleTap(pressed, this.heldKeys);
			this.currentScene.release();
			this.flushGraphics();
			try
			{
				// The 60 ms sleep comes on top of each frame's work, so the loop runs at most
				// about 16 frames per second.
				Thread.sleep(60);
			}
			catch (InterruptedException e) {}
		}
		this.midlet.destroyApp(true);
	}

	private int keyBit(int keyCode)
	{
		// Digit keys take bits 0 to 9; for example KEY_NUM5 gives 1 << 5 = 0x20.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0);
		if (keyCode == -6) return 0x20000;
		if (keyCode == -7) return 0x40000;
		// getGameAction throws IllegalArgumentException for a key code that is not valid; such
		// keys map to 0 and set no bit.
		try
		{
			switch (this.getGameAction(keyCode))
			{
				case LEFT: return 0x1000;
				case RIGHT: return 0x2000;
				case UP: return 0x4000;
				case DOWN: return 0x8000;
				case FIRE: return 0x10000;
			}
		}
		catch (IllegalArgumentException e) {}
		return 0;
	}

	protected final synchronized void keyPressed(int keyCode)
	{
		int bit = this.keyBit(keyCode);
		this.pressedKeys |= bit;
		this.heldKeys |= bit;
	}

	protected final synchronized void keyReleased(int keyCode)
	{
		// Only the held bit is cleared, so a key pressed and released within one frame still shows
		// up in pressedKeys.
		this.heldKeys &= ~this.keyBit(keyCode);
	}

	final synchronized void resetKeys()
	{
		this.pressedKeys = 0;
		this.heldKeys = 0;
	}

	final int random(int min, int max)
	{
		// The range is inclusive: with min 3 and max 5, nextInt() % 3 lies in -2..2, abs gives
		// 0..2, and the result is 3..5.
		return min + Math.abs(this.randomizer.nextInt() % (max - min + 1));
	}

	final void loadResource(String path)
	{
		ImageHolder holder = new ImageHolder();
		holder.loadImage(path);
		this.images.addElement(holder);
	}

	final ImageHolder loadNextImage()
	{
		// Images must be read back in the order they were loaded; reading past the last one throws
		// ArrayIndexOutOfBoundsException.
		return (ImageHolder) this.images.elementAt(this.nextImage++);
	}

	final void releaseImages()
	{
		this.images.removeAllElements();
		this.nextImage = 0;
	}

	// manipulation 为 Nokia DirectGraphics 的取值：0、90、180、270（逆时针）、8192（水平翻转）、16384（垂直翻转）
	final void drawRegion(int x, int y, int w, int h, int manipulation, int srcX, int srcY, ImageHolder holder)
	{
		if (holder == null || holder.image == null || w <= 0 || h <= 0)
		{
			return;
		}
		int transform = Sprite.TRANS_NONE;
		// DirectGraphics turns counter-clockwise and Sprite turns clockwise, so 90 maps to ROT270.
		// A vertical flip equals a mirror plus a 180-degree turn. Any other value draws
		// untransformed.
		switch (manipulation)
		{
			case 90: transform = Sprite.TRANS_ROT270; break;
			case 180: transform = Sprite.TRANS_ROT180; break;
			case 270: transform = Sprite.TRANS_ROT90; break;
			case 8192: transform = Sprite.TRANS_MIRROR; break;
			case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
		}
		this.graphics.drawRegion(holder.image, srcX, srcY, w, h, transform, Widget.offsetX(x), Widget.offsetY(y), Graphics.TOP | Graphics.LEFT);
	}
}
