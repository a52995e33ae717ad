/*
 * Holds the full-screen canvas the game runs on. showScreen brings it forward through LocalizedApp
 * and then blocks on serviceRepaints, so a canvas already shown is painted before the caller goes
 * on to load.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game canvas. The game itself is not part of these files, so it paints a cleared screen.
public class GameScreen extends Canvas
{
	public GameScreen( LocalizedApp app )
	{
		setFullScreenMode( true );
	}

	// Puts the game canvas on the display before a resource is loaded. It paints at once when it is
	// already shown; otherwise the display paints it when it shows it.
	public static void showScreen( String path )
	{
		LocalizedApp.showGame();
		LocalizedApp.gameCanvas.repaint();
		LocalizedApp.gameCanvas.serviceRepaints();
	}

	protected void paint( Graphics g )
	{
		// The clip is reset first so the black fill covers the whole 240 by 320 screen whatever
		// clip the caller left.
		g.setClip( 0, 0, 240, 320 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 240, 320 );
	}
}
