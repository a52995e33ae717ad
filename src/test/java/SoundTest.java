/*
 * Checks the sound screen reached by FIRE on the language menu: keys move soundState and the arrow
 * between two rows, and FIRE there shows the game. SoundManager plays only with sound on, and
 * isPlaying follows the clip started last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SoundTest
{
	// The arrow starts at x 60, beside "music on" (y 140) or "sound off" (y 180), and not beside
	// the other.
	private static void assertArrowAt( int y, int otherY ) throws Exception
	{
		Image screen = Phone.paint();
		// Row y + 5 crosses the arrow, so its first white pixel must be at x 60.
		assertEquals( 60, Phone.whiteSpan( screen, y + 5 )[ 0 ] );
		assertTrue( Phone.whiteSpan( screen, otherY + 5 )[ 0 ] != 60 );
	}

	@Test
	public void soundScreenFollowsTheKeysAndFireShowsTheGame() throws Exception
	{
		Phone.start();
		// FIRE on the language menu leads to the sound screen with soundState 0 and the arrow on
		// sound off.
		Phone.key( Canvas.FIRE );
		assertEquals( Integer.valueOf( 0 ), Phone.get( "SoundManager", "soundState" ) );
		assertEquals( "MenuScreen", Phone.screen() );
		assertArrowAt( 180, 140 );
		// UP selects music on, state 1, and RIGHT then moves it back to 0.
		Phone.key( Canvas.UP );
		assertEquals( Integer.valueOf( 1 ), Phone.get( "SoundManager", "soundState" ) );
		assertArrowAt( 140, 180 );
		Phone.key( Canvas.RIGHT );
		assertEquals( Integer.valueOf( 0 ), Phone.get( "SoundManager", "soundState" ) );
		Phone.key( Canvas.FIRE );
		assertEquals( "GameScreen", Phone.screen() );
	}

	@Test
	public void playbackFollowsTheLastSoundStartedAndNeedsSoundOn() throws Exception
	{
		Phone.start();
		Phone.key( Canvas.FIRE );
		// With soundState 0, playLooped starts nothing and leaves no player.
		Phone.call( "SoundManager", "playLooped", "beep" );
		assertFalse( ( ( Boolean ) Phone.call( "SoundManager", "isPlaying", "beep" ) ).booleanValue() );
		assertNull( Phone.get( "SoundManager", "player" ) );

		// DOWN changes the choice, after which playback starts.
		Phone.key( Canvas.DOWN );
		Phone.call( "SoundManager", "playLooped", "beep" );
		assertTrue( ( ( Boolean ) Phone.call( "SoundManager", "isPlaying", "beep" ) ).booleanValue() );
		assertNotNull( Phone.get( "SoundManager", "player" ) );
		// Starting tone replaces beep, so isPlaying is true only for the latest sound.
		Phone.call( "SoundManager", "playOnce", "tone" );
		assertTrue( ( ( Boolean ) Phone.call( "SoundManager", "isPlaying", "tone" ) ).booleanValue() );
		assertFalse( ( ( Boolean ) Phone.call( "SoundManager", "isPlaying", "beep" ) ).booleanValue() );
		Phone.call( "SoundManager", "stop" );
		// stop releases the player and leaves the field null.
		assertNull( Phone.get( "SoundManager", "player" ) );
	}
}
