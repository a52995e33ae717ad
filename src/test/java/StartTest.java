/*
 * Checks that the MIDlet opens on the menu, that pauseApp shows the menu or the game depending on
 * the public menuFirst field, and that exit clears instance and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void startsOnTheMenuScreen() throws Exception
	{
		Phone.start();
		assertEquals( "MenuScreen", Phone.screen() );
	}

	@Test
	public void pauseShowsTheMenuOrTheGameAndExitEndsTheMidlet() throws Exception
	{
		Phone.start();
		// The first FIRE chooses the language, and the second leaves the sound screen for the
		// game.
		Phone.key( Canvas.FIRE );
		Phone.key( Canvas.FIRE );
		assertEquals( "GameScreen", Phone.screen() );
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.sync();
		assertEquals( "MenuScreen", Phone.screen() );

		// With menuFirst false, a pause shows the game screen instead of the menu.
		Phone.midlet.getClass().getField( "menuFirst" ).setBoolean( Phone.midlet, false );
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.sync();
		assertEquals( "GameScreen", Phone.screen() );

		Phone.call( "LocalizedApp", "exit" );
		assertNull( Phone.get( "LocalizedApp", "instance" ) );
		assertNotSame( Phone.midlet, MIDletBridge.getCurrentMIDlet() );
	}
}
