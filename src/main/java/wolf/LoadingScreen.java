/*
 * Loads the next scene's resource names one at a time and then hands control to that scene. begin
 * sets up the load and installs this screen as the canvas's current scene, release is then driven
 * each frame, and finish swaps in the next scene.
 */
package wolf;

import javax.microedition.lcdui.Image;

// 场景加载器：逐项加载下一个场景的资源。
// 顺序模式下每帧加载一项并绘制进度条，否则一次性全部加载；
// 加载完成后将下一个场景设为当前场景。
public final class LoadingScreen extends Widget
{
	private Widget      previousScene;
	private Widget      nextScene;
	private int         itemCount;
	private boolean     sequential;    // 是否每帧加载一项并显示进度
	private byte        animFrame;

	public LoadingScreen()
	{
		this.sequential = true;
		this.animFrame = 1;
	}

	public final void bind(GameCanvas canvas)
	{
		this.canvas = canvas;

        try
        {
            Image.createImage("/load.png");
        }
        catch (Exception e) {}
	}

	/**
	 * Returns false and changes nothing when next is null; the previous scene gets one update
	 * before loading starts.
	 */
	public final boolean begin(Widget prev, Widget next, boolean seq)
	{
		if (next == null)
		{
			return false;
		}

		this.previousScene = prev;
		this.nextScene = next;
		this.sequential = seq;

		if (this.previousScene != null)
		{
			this.previousScene.update();
		}

        // The next scene's children are read as resource name strings; an empty list skips the
        // loading screen entirely.
        this.itemCount = next.children.size();

        if (this.itemCount <= 0)
        {
            this.finish();
        }
        else
        {
            this.canvas.currentScene = this;

            // The inherited layer field serves as the index of the next item to load.
            this.layer = 0;
        }

        return true;
	}
	
	/**
	 * Loads the item at layer and advances it, returning false once every item is loaded.
	 */
	private boolean loadNextItem()
	{
        if (this.layer < this.itemCount)
        {
            String rb = (String)this.nextScene.children.elementAt(this.layer);

            this.canvas.loadResource(rb);

            this.layer++;

            return true;
        }

        return false;
	}

	public final void release()
	{
        // Non-sequential mode loads all items in a single call with no drawing.
        if (!this.sequential)
        {
            for (int i = 0; i < this.itemCount; ++i)
            {
                this.loadNextItem();
            }

            this.finish();
        }
        else
        {
            // Drawing covers layer 0 through itemCount, so the frame after the last load still
            // shows a full bar.
            if (this.layer < this.itemCount + 1)
            {
                this.canvas.graphics.setClip(0, 0, 240, 320);

                this.canvas.graphics.setColor(0x000000);
                this.canvas.graphics.fillRect(0, 0, 240, 320);

                this.canvas.graphics.setColor(0x4F5974);
                this.canvas.graphics.fillRect(46, 151, 148, 18);

                this.canvas.graphics.setColor(0x939FAC);
                this.canvas.graphics.fillRect(48, 153, 144, 14);

                if (this.layer == this.itemCount)
                {

                    for (int i = 0; i < 10; ++i)
                    {
                        this.canvas.graphics.setColor(0xE0BE1D);
                        this.canvas.graphics.fillRect(50 + i*14, 155, 13, 10);
                    }
                }
                else
                {
                    // Segments lit are the items loaded so far scaled to ten; with 4 items and
                    // layer 2 that is ((1 % 4) + 1) * 10 / 4 = 5, and at layer 0 Java's -1 % 4 =
                    // -1 gives 0.
                    for (int i = 0; i < (((this.layer - 1) % this.itemCount) + 1) * 10 / this.itemCount; ++i)
                    {
                        this.canvas.graphics.setColor(0xE0BE1D);
                        this.canvas.graphics.fillRect(50 + i*14, 155, 13, 10);
                    }
                }

                this.canvas.graphics.setColor(0xFFFFFF);
                this.canvas.graphics.setFont(GameCanvas.font);
                // Anchor 17 is HCENTER | TOP, so the text is centred on x = 130.
                this.canvas.graphics.drawString("载入中...", 130, 190, 17);

                ++this.animFrame;
                if (this.animFrame >= 6) this.animFrame = 1;
            }

            // Drawing comes before loading, so the bar shows items already loaded; the call after
            // the last load finishes.
            if (!this.loadNextItem())
            {
                this.finish();
            }
        }
	}

	public final void update()
	{
	}

	public final void handleTap(int pressed, int held)
	{
	}

	private void finish()
	{
		if (this.nextScene != null)
		{
			// The next scene is bound before it becomes current, so its first frame already has
			// the canvas.
			this.nextScene.bind(this.canvas);
			this.canvas.currentScene = this.nextScene;
		}
	}
}
