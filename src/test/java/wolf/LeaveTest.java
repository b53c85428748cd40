/*
 * Checks the ways the main menu ends the MIDlet under MicroEmulator. The second entry sends a
 * request, reported through the emulator's message listener, before the MIDlet ends. The sixth
 * entry and the exit question both set exitFlag and end it.
 */
package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The two entries that end the MIDlet: the portal and exit. Each test starts its own.
public class LeaveTest
{
	@Test
	public void secondEntryRequestsThePortalAndEnds()
	{
		// The listener is added before start so the request's message is caught however early it
		// comes.
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) { messages.addElement(text); }
		});
		final GameCanvas canvas = Phone.start(false);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIVE);
		Phone.until("the MIDlet ends", new Phone.Condition() {
			public boolean holds() { return !(MIDletBridge.getCurrentMIDlet() instanceof GameAppBase); }
		});
		Phone.until("the request", new Phone.Condition() {
			public boolean holds() { return messages.size() > 0; }
		});
		// The first message's text must end with the portal address.
		assertTrue(messages.toString(), messages.elementAt(0).toString().endsWith("http://wap.portal.example"));
	}

	@Test
	public void sixthEntryExits()
	{
		final GameCanvas canvas = Phone.start(false);
		final GameAppBase midlet = canvas.midlet;
		Phone.key(Phone.UP);
		// UP from the first entry wraps to the sixth, index 5.
		Phone.until(canvas.mainMenu, "cursor", 5);
		assertFalse(canvas.exitFlag);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.until("the MIDlet ends", new Phone.Condition() {
			public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; }
		});
		assertTrue(canvas.exitFlag);
		assertEquals(-1, canvas.mainMenu.layer);
	}

	// the exit question: 返回 on the right soft key goes back, 确定 on the left one asks the menu to exit
	@Test
	public void theExitQuestionGoesBackWithRightSoftAndExitsWithLeftSoft()
	{
		final GameCanvas canvas = Phone.start(false);
		final GameAppBase midlet = canvas.midlet;
		// Setting kind 5 directly opens the exit question without navigating; the right soft key
		// then returns to kind 4 with layer 0 and no exit.
		canvas.mainMenu.kind = 5;
		Phone.key(Phone.SOFT_RIGHT);
		Phone.until(canvas.mainMenu, "kind", 4);
		assertEquals(0, canvas.mainMenu.layer);
		assertFalse(canvas.exitFlag);
		canvas.mainMenu.kind = 5;
		Phone.key(Phone.SOFT_LEFT);
		// Layer -1 marks the menu's exit request, after which the MIDlet ends with exitFlag set.
		Phone.until(canvas.mainMenu, "layer", -1);
		canvas.mainMenu.kind = 0;
		Phone.until("the MIDlet ends", new Phone.Condition() {
			public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; }
		});
		assertTrue(canvas.exitFlag);
	}
}
