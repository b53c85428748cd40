package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoThenMusicQuestionThenMenuWithItsMusic() throws Exception
	{
		final GameCanvas canvas = Phone.start(true);
		// Start with intro shows kinds 20, 21 and 6, in that order.
		assertEquals("[20, 21, 6]", Phone.introKinds.toString());
		assertTrue(MusicPlayer.musicOn);
		assertEquals(0, MusicPlayer.playingTrack);
		assertEquals("/menu_cn.png", canvas.mainMenu.children.elementAt(1));
		RecordStore options = RecordStore.openRecordStore("GoGoGoOptions", false);
		// Answering the music question stores exactly one options record.
		assertEquals(1, options.getNumRecords());
	}
}
