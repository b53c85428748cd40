/*
 * Runs the game as a MIDlet: the first start builds the canvas, shows it and starts the game,
 * while a later start reshows whatever screen was current.
 */
package wolf;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet implements CommandListener{
	
	private GameCanvas m_canvas;
	/**
	 * Static flag set when pauseApp freezes play; nothing here clears it.
	 */
	public static boolean paused=false;
	
	protected void pauseApp(){
		if(m_canvas!=null && m_canvas.currentScene.equals(m_canvas.playScene)){
			// Only states 0 and 5 are switched to 4, so a system pause in any other state leaves
			// play and music running.
			if(m_canvas.playScene.gameState==0 || m_canvas.playScene.gameState==5){
				m_canvas.playScene.gameState=4;
				paused=true;
				if(MusicPlayer.instance!=null){
					MusicPlayer.instance.pausePlayback();
				}
			}
		}
	}

	protected void startApp(){
		Displayable dis;
		if ((dis = Display.getDisplay(this).getCurrent()) == null){
			try {
				m_canvas = new GameCanvas(this);
				Display.getDisplay(this).setCurrent(m_canvas);
				m_canvas.startGame();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Display.getDisplay(this).setCurrent(dis);
		}
	}
	
	
	public void commandAction(Command command, Displayable displayable){
	    notifyDestroyed();
	    
	}

	protected void destroyApp(boolean unconditional){
		try {
			m_canvas=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}

}
