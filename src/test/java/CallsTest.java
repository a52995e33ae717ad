/*
 * Calls LocalizedApp's static helpers by reflection inside a freshly started emulator and checks
 * the results. Covered are resources of sizes around 256-byte boundaries, big-endian shorts,
 * resource existence, image loading that brings up the game screen, encoding and splitting of
 * text, word wrapping, and font metrics with the pixels that drawn text covers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The calls that LocalizedApp offers the game.
public class CallsTest
{
	// Writes a test resource beside the shipped ones, where the emulator finds it.
	private static byte[] resource( String name, byte[] data ) throws Exception
	{
		// Going from a shipped file's URL to its folder works only while resources are a plain
		// directory, since File accepts only file URIs.
		File folder = new File( Phone.class.getResource( "/beep.wav" ).toURI() ).getParentFile();
		FileOutputStream out = new FileOutputStream( new File( folder, name ) );
		out.write( data );
		out.close();
		// The written bytes are returned so the caller can use them as the expected value.
		return data;
	}

	private static String[] rows( String text, int width ) throws Exception
	{
		// wrapText takes encoded bytes, so the text is encoded first and each row is decoded back
		// for comparison.
		byte[][] rows = ( byte[][] ) Phone.call( "LocalizedApp", "wrapText", Phone.call( "LocalizedApp", "encodeText", text ), Integer.valueOf( width ) );
		String[] texts = new String[ rows.length ];
		for ( int i = 0; i < rows.length; i++ )
		{
			texts[ i ] = Phone.text( rows[ i ] );
		}
		return texts;
	}

	@Test
	public void resourcesAreReadWholeAndImagesShowTheGame() throws Exception
	{
		Phone.start();
		// Sizes run 0, 255, 256, 511, 512: after a multiple of 256 the step is 255, otherwise 1,
		// so each boundary is hit just below and at it.
		for ( int size = 0; size <= 513; size += size % 256 == 0 ? 255 : 1 )
		{
			byte[] data = new byte[ size ];
			for ( int i = 0; i < size; i++ )
			{
				// The cast to byte wraps i * 7, giving varied values rather than one repeated
				// byte.
				data[ i ] = ( byte ) ( i * 7 );
			}
			assertArrayEquals( resource( "size.bin", data ), ( byte[] ) Phone.call( "LocalizedApp", "readResource", "size.bin" ) );
		}
		// The leading 9 does not appear in the result; the next four bytes pair high byte first:
		// 01 02 gives 0x0102 and ff 80 gives 0xff80.
		resource( "shorts.bin", new byte[] { 9, 1, 2, ( byte ) 0xff, ( byte ) 0x80 } );
		assertArrayEquals( new short[] { 0x0102, ( short ) 0xff80 }, ( short[] ) Phone.call( "LocalizedApp", "readShortResource", "shorts.bin" ) );
		assertTrue( ( ( Boolean ) Phone.call( "LocalizedApp", "resourceExists", "/beep.wav" ) ).booleanValue() );
		assertFalse( ( ( Boolean ) Phone.call( "LocalizedApp", "resourceExists", "/beep.amr" ) ).booleanValue() );

		// The screen assertion below shows that loading an image brings the game screen forward;
		// arrow.png must be 12 pixels wide.
		Image arrow = ( Image ) Phone.call( "LocalizedApp", "loadImage", "images/arrow.png" );
		// setCurrent is carried out on the event thread.
		Phone.sync();
		assertEquals( "GameScreen", Phone.screen() );
		assertEquals( 12, arrow.getWidth() );
	}

	@Test
	public void textsEncodeDecodeAndSplit() throws Exception
	{
		Phone.start();
		byte[] encoded = ( byte[] ) Phone.call( "LocalizedApp", "encodeText", "Hi there" );
		// 'e' is the last letter of "Hi there", and the first stored byte is that letter less 32.
		assertEquals( 'e' - 32, encoded[ 0 ] );
		assertEquals( "Hi there", Phone.text( encoded ) );
		// The English "sound" text is Sound/Music on/Sound off, so the parts are cut at the
		// slashes, which are dropped.
		StringBuffer[] parts = ( StringBuffer[] ) Phone.call( "LocalizedApp", "toStringBuffers", Phone.call( "LocalizedApp", "splitTextParts", "sound" ) );
		// Parts, like the rows of wrapText, come out as the encoded text is stored: last first.
		assertEquals( "[Sound off, Music on, Sound]", java.util.Arrays.toString( parts ) );
	}

	@Test( timeout = 20000 )
	public void wrapTextStepsBackOverAWordThatOverflowsAndBreaksAtSlash() throws Exception
	{
		Phone.start();
		// The widths match 8 pixels a character: 40 holds the five of "bb cc", and 64 holds all
		// eight.
		assertArrayEquals( new String[] { "bb cc", "aa" }, rows( "aa bb cc", 40 ) );
		assertArrayEquals( new String[] { "aa bb cc" }, rows( "aa bb cc", 64 ) );
		// A slash forces a break even where the row would fit, and the slash itself is dropped; at
		// 32, four characters, "cd ef" no longer fits and breaks at its space.
		assertArrayEquals( new String[] { "cd ef", "ab" }, rows( "ab/cd ef", 100 ) );
		assertArrayEquals( new String[] { "ef", "cd", "ab" }, rows( "ab/cd ef", 32 ) );
		// A word wider than the width takes a row of its own.
		assertArrayEquals( new String[] { "cc", "bbbbbb", "aa" }, rows( "aa bbbbbb cc", 40 ) );
	}

	@Test
	public void fontsTakeTheirMetricsAndDrawGlyphsInPlace() throws Exception
	{
		Phone.start();
		int[] widths = { 8, 8, 9, 8, 7, 9 };
		// Counting down leaves font 0, 8 pixels wide, set for the drawing below.
		for ( int font = 5; font >= 0; font-- )
		{
			Phone.call( "LocalizedApp", "setFont", Integer.valueOf( font ) );
			assertEquals( Integer.valueOf( widths[ font ] ), Phone.get( "LocalizedApp", "charWidth" ) );
			assertEquals( Integer.valueOf( 12 ), Phone.get( "LocalizedApp", "charHeight" ) );
		}
		Image image = Image.createImage( 240, 320 );
		Graphics g = image.getGraphics();
		g.setColor( 0 );
		g.fillRect( 0, 0, 240, 320 );
		// Three 8-pixel glyphs drawn at x 2 return 2 + 24 = 26, the x after the text.
		assertEquals( Integer.valueOf( 26 ), Phone.call( "LocalizedApp", "drawText", "abc", Integer.valueOf( 2 ), Integer.valueOf( 10 ), g ) );
		// drawTextRight returns the left x of the text, which is where row 40's white begins
		// below.
		assertEquals( Integer.valueOf( 72 ), Phone.call( "LocalizedApp", "drawTextRight", "ab", Integer.valueOf( 90 ), Integer.valueOf( 40 ), g ) );
		Phone.call( "LocalizedApp", "drawTextCentered", "abcd", Integer.valueOf( 120 ), Integer.valueOf( 70 ), g );
		// Row 21 shows "abc" from x 2 to 25, its 24 pixels, and row 22 below it holds no white.
		assertArrayEquals( new int[] { 2, 25 }, Phone.whiteSpan( image, 21 ) );
		assertArrayEquals( new int[] { -1, -2 }, Phone.whiteSpan( image, 22 ) );
		assertArrayEquals( new int[] { 72, 88 }, Phone.whiteSpan( image, 40 ) );
		// "abcd" centred on 120 spans 104 to 135, 16 pixels either side, four 8-pixel glyphs.
		assertArrayEquals( new int[] { 104, 135 }, Phone.whiteSpan( image, 75 ) );
	}
}
