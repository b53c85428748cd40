package wolf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator (headless, one per test JVM) and plays it
// through the canvas's keys and the forms' commands, as a player would.
class Phone
{
	/**
	 * Negative codes are the soft and arrow keys; digit keys go by their character code.
	 */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIVE = '5';
	static final int ZERO = '0';

	interface Condition
	{
		boolean holds();
	}

	static GameCanvas canvas;
	static Vector introKinds = new Vector();   // the menu's kinds seen up to the music question

	// the MIDlet from its start to the main menu, answering the music question
	static GameCanvas start(boolean music)
	{
		// The system class loader makes the tests and the MIDlet share one copy of every static
		// field, such as PlayScene.score. The record store lives in memory.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "wolf.GameAppBase" });
		until("the canvas is shown", new Condition() {
			public boolean holds() { return current() instanceof GameCanvas; }
		});
		canvas = (GameCanvas) current();
		until("the music question", new Condition() {
			public boolean holds()
			{
				Integer kind = new Integer(canvas.mainMenu.kind);
				// Records each menu kind seen on the way to the question.
				if (canvas.currentScene == canvas.mainMenu && !introKinds.contains(kind)) introKinds.addElement(kind);
				return canvas.currentScene == canvas.mainMenu && canvas.mainMenu.kind == 6;
			}
		});
		key(music ? SOFT_RIGHT : SOFT_LEFT);
		untilMenu();
		return canvas;
	}

	// the music question's answer sets the menu's kind before the loading screen takes over: wait for its images too
	static void untilMenu()
	{
		until("the main menu", new Condition() {
			public boolean holds() { return canvas.currentScene == canvas.mainMenu && canvas.mainMenu.kind == 0 && get(canvas.mainMenu, "menuBackground") != null; }
		});
	}

	// the first menu entry, through the stage title to the shop, then "出发"
	static PlayScene newGame()
	{
		key(FIVE);
		final PlayScene play = canvas.playScene;
		untilState(play, 7);
		key(SOFT_RIGHT);
		untilState(play, 0);
		return play;
	}

	// waits until the owner's field has this value
	static void until(final Object owner, final String field, final int value)
	{
		until(field + " " + value, new Condition() {
			public boolean holds() { return getInt(owner, field) == value; }
		});
	}

	static void untilState(final PlayScene play, final int state)
	{
		until("play state " + state, new Condition() {
			public boolean holds() { return canvas.currentScene == play && play.gameState == state; }
		});
	}

	// waits for the play state that shows this message, kept in the named field
	static void untilMessage(final PlayScene play, final int state, final String field, final String message)
	{
		until(message, new Condition() {
			public boolean holds() { return play.gameState == state && message.equals(get(play, field)); }
		});
	}

	static Displayable current()
	{
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void until(String what, Condition condition)
	{
		// Each wait fails after 30 seconds, polling every 5 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
			pause(5);
		}
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	// a tap: the key is let go once the frame loop has taken it, so that each tap is one press
	static void key(int code)
	{
		hold(code, "the key is taken", new Condition() {
			// pressedKeys falls back to 0 once the frame loop has consumed the press.
			public boolean holds() { return getInt(canvas, "pressedKeys") == 0; }
		});
	}

	// the key held down until the game shows this
	static void hold(int code, String what, Condition condition)
	{
		// The key stays down until the condition holds, then is released.
		canvas.keyPressed(code);
		until(what, condition);
		canvas.keyReleased(code);
	}

	// the hero stands at a tile with the map scrolled to show him, as if he had walked there;
	// set while the game is paused, so that no frame sees half of it
	static void walkTo(PlayScene play, int tileX, int tileY)
	{
		key(SOFT_RIGHT);
		untilState(play, 4);
		set(play, "heroX", new Integer(tileX * 20));
		set(play, "heroY", new Integer(tileY * 20));
		set(play, "prevX", new Integer(tileX * 20));
		set(play, "prevY", new Integer(tileY * 20));
		set(play, "heroTileX", new Integer(tileX));
		set(play, "heroTileY", new Integer(tileY));
		// Places the hero 80 px from the left and 100 px from the top, clamped to the map. For
		// tileX 12 that is 160 before the clamp.
		play.mapScrollX = Math.max(0, Math.min(tileX * 20 - 80, PlayScene.mapData[0].length * 20 - GameCanvas.screenWidth));
		play.mapScrollY = Math.max(0, Math.min(tileY * 20 - 100, PlayScene.mapData.length * 20 - GameCanvas.screenHeight));
		key(SOFT_LEFT);
		untilState(play, 0);
	}

	static Object get(Object owner, String name)
	{
		try
		{
			return field(owner, name).get(owner);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object owner, String name)
	{
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			field(owner, name).set(owner, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException
	{
		// A Class owner reaches static fields, such as PlayScene.class's stage.
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		while (true)
		{
			try
			{
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				// Inherited fields are found by walking up the superclasses.
				if (type.getSuperclass() == null) throw e;
				type = type.getSuperclass();
			}
		}
	}

	// the text of the form on the screen
	static String formText()
	{
		Form form = (Form) current();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
		{
			Item item = form.get(i);
			// Only StringItems count towards the text.
			if (item instanceof StringItem) text.append(((StringItem) item).getText());
		}
		return text.toString();
	}

	// waits for a form that says this
	static String form(final String says)
	{
		until("a form saying " + says, new Condition() {
			public boolean holds() { return current() instanceof Form && formText().indexOf(says) >= 0; }
		});
		return formText();
	}

	static void untilCanvas()
	{
		until("the game's canvas", new Condition() {
			public boolean holds() { return current() == canvas; }
		});
	}

	// chooses the command with this label on the screen, as its soft key does
	static void command(String label)
	{
		try
		{
			Displayable screen = current();
			// Reached by reflection with access forced, since the test cannot press a form's soft
			// keys.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			listener.setAccessible(true);
			Vector list = (Vector) commands.invoke(screen);
			for (int i = 0; i < list.size(); i++)
			{
				Command c = (Command) list.elementAt(i);
				if (c.getLabel().equals(label))
				{
					((CommandListener) listener.invoke(screen)).commandAction(c, screen);
					return;
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		// Reached only when no command has this label.
		assertTrue("no command " + label + " on " + current(), false);
	}
}
