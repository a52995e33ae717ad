/*
 * Draws the language menu until LocalizedApp.paintLanguageMenu reports a choice, then the sound
 * screen through SoundManager. Each pressed key is stored as one bit value in the shared
 * LocalizedApp.keyState and followed by a repaint, which is when the menus read it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The canvas shown first: the language menu, then the sound screen, which goes on to the game.
public class MenuScreen extends Canvas
{
	private boolean	languageChosen;

	public MenuScreen( LocalizedApp app )
	{
		setFullScreenMode( true );
	}

	protected void paint( Graphics g )
	{
		// The flag latches: after one true result paintLanguageMenu is never called again and only
		// the sound screen paints.
		if ( languageChosen || ( languageChosen = LocalizedApp.paintLanguageMenu( g ) ) )
		{
			SoundManager.paint( g );
		}
	}

	// Turns the phone's game actions into the key states that the menus switch on.
	protected void keyPressed( int keyCode )
	{
		switch ( getGameAction( keyCode ) )
		{
		case UP:
			LocalizedApp.keyState = 1;
			break;
		case DOWN:
			LocalizedApp.keyState = 2;
			break;
		case LEFT:
			LocalizedApp.keyState = 4;
			break;
		case RIGHT:
			LocalizedApp.keyState = 8;
			break;
		case FIRE:
			LocalizedApp.keyState = 16;
			break;
		default:
			break;
		}
		repaint();
	}
}
