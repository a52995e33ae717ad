/*
 * Steps the language menu with keys and checks the index, the name painted on row 165 and the
 * localized "sound" text, then that FIRE saves the choice and a new start opens on it. It also
 * puts, saves, reloads and removes records in RecordStorage, and checks that findText adds the
 * language suffix and takes the last matching key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageMenuTest
{
	/**
	 * Indexed by langIndex; each sound entry is that language's value of the "sound" key.
	 */
	private static final String[]	NAMES	= { "English", "Francais", "Polski" };
	private static final String[]	SOUNDS	= { "Sound/Music on/Sound off", "Son/Musique/Sans son",
			"Dzwiek/Muzyka/Bez dzwieku" };

	// The menu shows the name centred in 8-pixel glyphs, and findText reads that language.
	private static void assertShown( int index ) throws Exception
	{
		assertEquals( Integer.valueOf( index ), Phone.get( "LocalizedApp", "langIndex" ) );
		int width = 8 * NAMES[ index ].length();
		// For English, w = 56, so row 165 must be white exactly from 92 to 147.
		assertArrayEquals( new int[] { 120 - width / 2, 119 + width / 2 }, Phone.whiteSpan( Phone.paint(), 165 ) );
		assertEquals( SOUNDS[ index ], Phone.text( Phone.call( "LocalizedApp", "findText", "sound" ) ) );
	}

	@Test
	public void keysChooseTheLanguageAndTheNextStartOpensOnIt() throws Exception
	{
		// The "--rms file" option keeps records on disk, so the second start below sees the saved
		// choice.
		Phone.start( "--rms", "file" );
		// The starting index is read, not assumed, because a choice saved in an earlier run can
		// set it.
		int first = ( ( Integer ) Phone.get( "LocalizedApp", "langIndex" ) ).intValue();
		assertShown( first );
		for ( int step = 1; step <= 3; step++ )
		{
			// DOWN and RIGHT both step forward, wrapping modulo 3.
			Phone.key( step == 1 ? Canvas.DOWN : Canvas.RIGHT );
			assertShown( ( first + step ) % 3 );
		}
		for ( int step = 1; step <= 3; step++ )
		{
			// UP and LEFT step back; adding 3 before the modulo keeps the index from going
			// negative, so first 0 and step 1 give 2.
			Phone.key( step == 1 ? Canvas.UP : Canvas.LEFT );
			assertShown( ( first + 3 - step ) % 3 );
		}
		Phone.key( Canvas.UP );
		// After the back steps the index is first again, so one more UP gives first + 2 modulo 3.
		int chosen = ( first + 2 ) % 3;
		Phone.key( Canvas.FIRE );
		// FIRE stores the choice as a one-byte record named lang, with soundState left at 0.
		assertArrayEquals( new byte[] { ( byte ) chosen }, ( byte[] ) Phone.call( "RecordStorage", "getRecord", "lang" ) );
		assertEquals( Integer.valueOf( 0 ), Phone.get( "SoundManager", "soundState" ) );

		Phone.start( "--rms", "file" );
		assertShown( chosen );
	}

	@Test
	public void recordStorageSavesLoadsAndRemoves() throws Exception
	{
		Phone.start();
		Phone.call( "RecordStorage", "putRecord", "a", new byte[] { 1 } );
		Phone.call( "RecordStorage", "putRecord", "bb", new byte[] { 2, 3 } );
		Phone.call( "RecordStorage", "putRecord", "ccc", new byte[ 0 ] );
		Phone.call( "RecordStorage", "saveRecords" );
		// Dropping the names list means the gets below must work from what saveRecords wrote.
		Phone.set( "RecordStorage", "recordNames", null );
		assertArrayEquals( new byte[] { 1 }, ( byte[] ) Phone.call( "RecordStorage", "getRecord", "a" ) );
		assertArrayEquals( new byte[] { 2, 3 }, ( byte[] ) Phone.call( "RecordStorage", "getRecord", "bb" ) );
		assertArrayEquals( new byte[ 0 ], ( byte[] ) Phone.call( "RecordStorage", "getRecord", "ccc" ) );
		// "b" is a prefix of "bb" yet finds nothing, so names must match whole.
		assertNull( Phone.call( "RecordStorage", "getRecord", "b" ) );

		// A null value removes the record; removing "zz", which never existed, leaves the others
		// as they were.
		Phone.call( "RecordStorage", "putRecord", "bb", null );
		Phone.call( "RecordStorage", "putRecord", "zz", null );
		assertNull( Phone.call( "RecordStorage", "getRecord", "bb" ) );
		assertArrayEquals( new byte[] { 1 }, ( byte[] ) Phone.call( "RecordStorage", "getRecord", "a" ) );
		assertArrayEquals( new byte[ 0 ], ( byte[] ) Phone.call( "RecordStorage", "getRecord", "ccc" ) );
	}

	@Test
	public void findTextTakesTheSuffixAndTheLastRepeatedKey() throws Exception
	{
		Phone.start();
		assertEquals( SOUNDS[ 0 ], Phone.text( Phone.call( "LocalizedApp", "findText", "sound" ) ) );
		// findText adds the suffix itself, so a key given with one finds nothing.
		assertNull( Phone.call( "LocalizedApp", "findText", "sound.en" ) );
		assertNull( Phone.call( "LocalizedApp", "findText", "missing" ) );

		// The tables are replaced outright: two "k.en" entries, then "k.fr", with textCount
		// bounding the search.
		Phone.set( "LocalizedApp", "textKeys", new byte[][] { "k.en".getBytes(), "k.en".getBytes(), "k.fr".getBytes() } );
		Phone.set( "LocalizedApp", "textValues", new byte[][] { "first".getBytes(), "last".getBytes(), "fr".getBytes() } );
		Phone.set( "LocalizedApp", "textCount", Integer.valueOf( 3 ) );
		assertEquals( "last", Phone.text( Phone.call( "LocalizedApp", "findText", "k" ) ) );
		Phone.set( "LocalizedApp", "langIndex", Integer.valueOf( 1 ) );
		assertEquals( "fr", Phone.text( Phone.call( "LocalizedApp", "findText", "k" ) ) );
	}
}
