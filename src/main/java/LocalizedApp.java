/*
 * Runs a MIDlet that switches the display between a menu screen and a game canvas, and provides
 * static helpers for loading resources, bitmap fonts and localized texts. loadFonts reads font.dat
 * and the font.N.png strips, then loadTexts reads text.dat into parallel key and value arrays.
 * findText looks up a key plus the current language suffix and returns its value encoded as glyph
 * indexes in reverse order, the form that splitTextParts, wrapText and toStringBuffer work on. The
 * draw methods render strings whose characters, minus the current font's charOffset, pick a glyph
 * row of the font image, so setFont must run before any text is encoded, decoded or drawn.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LocalizedApp extends MIDlet
{
	/**
	 * Set in the constructor and cleared by exit; exit and resourceExists both reach the MIDlet
	 * through it.
	 */
	public static LocalizedApp	instance;

	public static GameScreen	gameCanvas;
	public MenuScreen			menuScreen;

	/**
	 * Chooses the screen that startApp shows; true means the menu.
	 */
	public boolean				menuFirst	= true;

	public static Display		display;

	public static String		appVersion;

	/**
	 * paintLanguageMenu reads this as a single value (1, 2, 4, 8 or 16), and resetKeys clears it
	 * after each handled press so that one press acts only once.
	 */
	public static int			keyState;
	public static int			lastKeyState;

	public static final void resetKeys()
	{
		keyState = 0;
		lastKeyState = 0;
	}

	public LocalizedApp()
	{
		try
		{
			// Assigned first so it is already set while the screens below are constructed; any
			// exception in this block is swallowed, leaving later fields null.
			instance = this;
			gameCanvas = new GameScreen( this );
			display = Display.getDisplay( this );
			menuScreen = new MenuScreen( this );
			// Falls back to a fixed version when the descriptor has no MIDlet-Version attribute.
			if ( ( appVersion = this.getAppProperty( "MIDlet-Version" ) ) == null )
			{
				appVersion = "1.00.00";
			}
		}
		catch ( Exception e )
		{
		}
	}

	public final void showMenu()
	{
		display.setCurrent( menuScreen );
	}

	public static void showGame()
	{
		display.setCurrent( gameCanvas );
	}

	// /// displays the appropriate canvas
	public void startApp()
	{
		if ( !menuFirst )
		{
			showGame();
		}
		else
		{
			showMenu();
		}
	}

	public void pauseApp()
	{
		// Pausing re-selects the screen chosen by menuFirst.
		this.startApp();
	}

	public void destroyApp( boolean unconditional )
	{
	}

	public static final void exit()
	{
		instance.destroyApp( true );
		instance.notifyDestroyed();
		// After this, resourceExists fails on the null instance, catches the exception and returns
		// false.
		instance = null;
	} // end exit method

	// ////////////////////
	// /// graphics and colors
	// ////////////////////
	public static Image loadImage( String path ) throws Exception
	{
		GameScreen.showScreen( path );
		System.gc();
		return Image.createImage( "/" + path );
	} // end loadImage method

	public static byte[] readResource( String id ) throws Exception
	{
		// The buffer grows by 256 bytes per read. The final read returns -1, which is still added
		// to dataIndex. Example: a 10-byte file reads 10 and then -1, leaving dataIndex at 9 and
		// giving a 10-byte result; an empty file gives an empty array.
		int bytesRead, dataIndex = 0;
		byte[] data = new byte[ 0 ];
		System.gc();
		// A missing resource gives a null stream, so the first read throws to the caller.
		InputStream in = "".getClass().getResourceAsStream( "/" + id );
		do
		{
			byte[] temp = new byte[ dataIndex + 256 ];
			System.arraycopy( data, 0, temp, 0, dataIndex );
			data = temp;
			dataIndex += bytesRead = in.read( temp, dataIndex, 256 );
		}
		while ( bytesRead >= 0 );
		in.close();
		// Adding one undoes the -1 from the end-of-stream read.
		byte[] tmp = new byte[ dataIndex + 1 ];
		System.arraycopy( data, 0, tmp, 0, tmp.length );
		return tmp;
	}

	public static short[] readShortResource( String id ) throws Exception
	{
		// Pairs are big-endian and taken from the end, so with an odd length the first byte is
		// dropped. Example: bytes b0..b4 give {b1b2, b3b4}.
		byte[] bytes = readResource( id );
		int dataLength = bytes.length;
		int shortIndex = dataLength >> 1;
		short[] data = new short[ shortIndex ];
		while ( --shortIndex >= 0 )
		{
			int low = bytes[ --dataLength ] & 0xFF;
			data[ shortIndex ] = ( short ) ( low | ( ( bytes[ --dataLength ] & 0xFF ) << 8 ) );
		}
		return data;
	}

	public static boolean resourceExists( String path )
	{
		try
		{
			// Unlike readResource, the path is used as given, without a leading slash.
			InputStream in = instance.getClass().getResourceAsStream( path );
			if ( in == null )
			{
				return false;
			}
			else
			{
				in.close();
				return true;
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			return false;
		}
	}

	// //// FONTS
	public static int langIndex = 0;

	/**
	 * Each font.dat line holds "offset,rows" ended by CR LF; each font's metrics row is {glyph
	 * width, glyph height, char offset, glyph row count}.
	 */
	public static void loadFonts()
	{
		try
		{
			int fontDataLength, line, comma, fontNr = 0, lastBytePos;
			byte[] fontData;

			System.gc();
			fontData = readResource( "font.dat" );
			// Skipping the last two bytes keeps the final CR LF from counting as a line, and index
			// 0 counts the first line. Example: "a,b\r\nc,d\r\n" has a CR at 3 plus index 0,
			// giving two fonts.
			fontDataLength = fontData.length - 2;
			lastBytePos = fontData.length - 1;
			while ( --fontDataLength >= 0 )
			{
				if ( fontData[ fontDataLength ] == '\r' || fontDataLength == 0 )
				{
					fontCount++;
				}
			}
			fontImages = new Image[ fontCount ];
			fontMetrics = new int[ fontCount ][ 4 ];
			line = comma = 0;
			while ( true )
			{
				// This scan has no bound check, so every line needs a comma.
				if ( fontData[ ++comma ] == ',' )
				{
					// get font offset
					fontMetrics[ fontNr ][ 2 ] = Integer.parseInt( new String( fontData, line, comma - line ) );

					// get glyph row count
					line = ++comma;
					while ( ++comma <= lastBytePos && fontData[ comma ] != '\r' )
					{
					}

					fontMetrics[ fontNr++ ][ 3 ] = Integer.parseInt( new String( fontData, line, comma - line ) );

					// comma now sits on the LF, and line moves past it to the first byte of the
					// next line; reaching the last byte ends the parse.
					line = ++comma;
					++line;
					if ( comma >= lastBytePos )
					{
						break;
					}
				}
			}
			fontNr = fontCount;
			while ( --fontNr >= 0 )
			{
				try
				{
					// A missing image or a zero row count is caught here and leaves that font's
					// width and height at zero.
					fontImages[ fontNr ] = Image.createImage( "/font." + fontNr + ".png" );
					fontMetrics[ fontNr ][ 0 ] = fontImages[ fontNr ].getWidth();

					// height of a single glyph
					fontMetrics[ fontNr ][ 1 ] = fontImages[ fontNr ].getHeight()
							/ fontMetrics[ fontNr ][ 3 ];
				}
				catch ( Exception ex )
				{
				}
			}

			// per-font character width adjustments
			fontMetrics[ 4 ][ 0 ]--;
			// These indexes need at least six fonts; with fewer, the exception skips setFont and
			// loadTexts.
			fontMetrics[ 2 ][ 0 ]++;
			fontMetrics[ 5 ][ 0 ]++;

			// This must run before loadTexts so that charOffset is set before any text is decoded.
			setFont( 0 );

			loadTexts();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Each text.dat line is a key, a space and a value, ended by CR LF.
	 */
	private static void loadTexts() throws Exception
	{
		byte[] fileData;
		byte[] line;
		int lastBytePos;
		int currentCharPos;
		int token = 0;
		int charCounter = 0;
		int longestLineLength = 0;
		byte currentByte = 0;
		int i = 0;

		System.gc();

		fileData = readResource( "text.dat" );

		lastBytePos = fileData.length - 2;

		// Counts lines and the longest line, so the scratch buffer fits any key or value.
		while ( --lastBytePos >= 0 )
		{
			if ( fileData[ lastBytePos ] == '\r' || lastBytePos == 0 )
			{
				textCount++;
				if ( longestLineLength < charCounter )
				{
					longestLineLength = charCounter;
				}
				charCounter = 0;
			}
			else
			{
				charCounter++;
			}
		}
		line = new byte[ longestLineLength + 1 ];
		textKeys = new byte[ textCount ][];
		textValues = new byte[ textCount ][];
		i = token = 0;

		lastBytePos = fileData.length -1;

		while ( true )
		{
			charCounter = 0;
			while (token <= lastBytePos && (currentByte = fileData[token++]) != ' ' && currentByte != '\r')
			{
				line[charCounter++] = currentByte;
			}
			if (token > lastBytePos)
			{
				break;
			}

			textKeys[i] = new byte[charCounter];
			System.arraycopy(line, 0, textKeys[i], 0, charCounter);
			currentCharPos = 0;
			// A key with no value gets a single space, and token++ skips the LF.
			if (currentByte == '\r')
			{
				token++;
				textValues[i] = new byte[1];
				textValues[i][0] = ' ';
			}
			else
			{
				while (token <= lastBytePos && (currentByte = fileData[token++]) != '\r')
				{
					line[currentCharPos++] = currentByte;
				}
				token++;
				textValues[i] = new byte[currentCharPos];
				System.arraycopy(line, 0, textValues[i], 0, currentCharPos);
			}
			i++;
		}
	}

	/**
	 * The search runs from the last entry, so a later duplicate key wins. Returns null when no key
	 * matches or an exception occurs.
	 */
	public static byte[] findText(String id)
	{
		int charCount, i, charId;

		byte[] charIds;

		try	{
			// Example: id "title" with suffix ".en" looks up the key "title.en".
			charIds = new StringBuffer(id).append(langSuffixes[langIndex]).toString().getBytes();
			charCount = charIds.length;
			i = textCount;
			while (--i >= 0) {
				if ((charId = textKeys[i].length) == charCount)	{
					while (--charId >= 0
						&& textKeys[i][charId] == charIds[charId]) {}
					// charId reaches -1 only when every byte matched.
					if (++charId == 0) {
						charId = textValues[i].length;
						charCount = charId - 1;
						// The value is copied reversed, so the result's last byte is the value's
						// first. Bytes 0..127 subtract charOffset; bytes with the high bit set use
						// their low seven bits minus 21 whatever the font, e.g. 0xC1 gives 65 - 21
						// = 44.
						charIds = new byte[charId];
						while (--charId >= 0) {
							if (textValues[i][charCount - charId] >= 0) {
								charIds[charId] = (byte) (textValues[i][charCount
											- charId] - charOffset);
							}
							else {
								charIds[charId] = (byte) ((textValues[i][charCount
											- charId] & 127) - 21);
							}
						}
						return charIds;
					}
				}
			}
			System.gc();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The parts come out in reverse order, each still reversed. Example: "ab/cd" is stored as
	 * "dc/ba" and gives {"dc", "ba"}. A missing key makes findText return null, which throws here.
	 */
	public static byte[][] splitTextParts(String textId)
	{
		int currentByte, linePos, lineCount;
		byte[] text;
		byte[][] line;
		currentByte = (text = findText(textId)).length;
		lineCount = 1;
		linePos = 0;
		while (--currentByte >= 0)
		{
			if (text[currentByte] == '/' - charOffset)
			{
				lineCount++;
			}
		}
		line = new byte[lineCount][];
		currentByte = text.length;
		while (--currentByte >= 0)
		{
			if (text[currentByte] == '/' - charOffset)
			{
				line[--lineCount] = new byte[linePos];
				System.arraycopy(text, currentByte + 1, line[lineCount], 0, 
						linePos);
				linePos = 0;
			}
			else
			{
				linePos++;
			}
		}
		line[0] = new byte[linePos];
		System.arraycopy(text, 0, line[0], 0, linePos);
		return line;
	}

	/**
	 * decodes reversed text bytes into characters of the current bitmap font
	 * 
	 * @param encodedText
	 *            encoded text bytes, stored in reverse order
	 * @return {@link StringBuffer buffer} with the decoded characters
	 */
	public static StringBuffer toStringBuffer(byte[] encodedText)
	{
		int codeIndex = encodedText.length;

		StringBuffer sb = new StringBuffer(codeIndex);

		while ( --codeIndex >= 0 )
		{
			sb.append( ( char ) ( encodedText[ codeIndex ] + charOffset ) );
		}
		return sb;
	}

	/**
	 * decodes several reversed text byte arrays into characters of the
	 * current bitmap font
	 * 
	 * @param encodedTexts
	 *            encoded text parts, each stored in reverse order
	 * @return {@link StringBuffer buffers} with the decoded characters
	 */
	public static StringBuffer[] toStringBuffers(byte[][] encodedTexts)
	{
		int arrayIndex = encodedTexts.length;

		StringBuffer[] sb = new StringBuffer[arrayIndex];

		int codeIndex;
		while (--arrayIndex >= 0)
		{
			sb[arrayIndex] = new StringBuffer(codeIndex = encodedTexts[arrayIndex].length);
			while (--codeIndex >= 0)
			{
				sb[arrayIndex].append((char) (encodedTexts[arrayIndex][codeIndex] + charOffset));
			}
		}
		return sb;
	}

	/**
	 * This is the inverse of toStringBuffer: "ab" becomes {'b' - charOffset, 'a' - charOffset}.
	 */
	public static byte[] encodeText(String input)
	{
		int charCount, i;
		byte[] charValues = new byte[charCount = input.length()];
		i = 0;
		while (--charCount >= 0)
		{
			charValues[charCount] = (byte) (input.charAt(i++) - charOffset);
		}
		return charValues;

	}

	public static int charWidth;
	public static int lineHeight;
	public static int charHeight;
	private static int charOffset;

	/**
	 * Starts at -1 so that the first setFont(0) is never skipped.
	 */
	private static int currentFont = -1;
	private static Image currentImage;

	private static int fontCount, textCount;
	private static byte[][] textKeys;
	public static byte[][] textValues;
	private static Image[] fontImages;
	private static int[][] fontMetrics;
	public static int lineSpacing = 0;

	/**
	 * lineHeight is computed only here, so a later change to lineSpacing takes effect only after
	 * switching to a different font.
	 */
	public static void setFont(int id)
	{
		if (id == currentFont)
		{
			return;
		}
		currentFont = id;

		currentImage = fontImages[id];
		charWidth = fontMetrics[id][0];
		charHeight = fontMetrics[id][1];
		lineHeight = charHeight + lineSpacing;
		charOffset = fontMetrics[id][2];
	}

	public static String[] langSuffixes;
	private static byte[][] langBytes;
	private static int langCount;

	/**
	 * Returns true once key state 16 confirms the choice and saves it under "lang"; otherwise it
	 * draws the current language name and returns false.
	 */
	public static boolean paintLanguageMenu(Graphics g)
	{
		// Setup runs on the first call of each start only. An empty suffix lets "lang_prefix" be
		// found without a language.
		if (langSuffixes == null)
		{
			loadFonts();

			langIndex = 0;
			setFont(0);
			langSuffixes = new String[1];
			langSuffixes[0] = "";

			int j, languageNr;

			// The parts arrive reversed, and the loop below writes them into langSuffixes in the
			// original order with a '.' prefix. Example: lang_prefix "en/de" gives {".en", ".de"}.
			StringBuffer[] languages = toStringBuffers(splitTextParts("lang_prefix"));
			for ( j = 0; j < languages.length; j++ )
			{
				langBytes = splitTextParts( "lang" );
			}
			langSuffixes = null;
			langCount = languages.length;
			langSuffixes = new String[ langCount ];

			languageNr = langCount;
			while ( --languageNr >= 0 )
			{
				langSuffixes[ langCount - 1 - languageNr ] = languages[ languageNr ].insert( 0, '.' ).toString();
			}

			try
			{
				// A missing or unreadable record leaves langIndex at 0.
				langIndex = RecordStorage.getRecord( "lang" )[ 0 ];
			}
			catch ( Exception ex )
			{
			}

			resetKeys();
		}

		switch ( keyState )
		{
		// Steps back, wrapping from the first language to the last.
		case 1:
		case 4:
			resetKeys();
			if ( --langIndex < 0 )
			{
				langIndex = langCount - 1;
			}
			break;

		// Steps forward, wrapping from the last language to the first.
		case 2:
		case 8:
			resetKeys();
			if ( ++langIndex == langCount )
			{
				langIndex = 0;
			}
			break;

		case 16:
			resetKeys();
			RecordStorage.putRecord( "lang", new byte[]
			{
				( byte ) langIndex
			} );
			RecordStorage.saveRecords();

			langBytes = null;
			return true;

		default:
			break;
		}

		// Fills a fixed 240x320 area and centres the name at (120, 160).
		g.setClip( 0, 0, 240, 320 );
		g.setColor( 0xc0c0c0 );
		g.fillRect( 0, 0, 240, 320 );
		// langBytes holds the names in the reverse order of the suffixes.
		drawTextCentered( toStringBuffer( langBytes[ langCount - 1 - langIndex ] ).toString(), 120, 160, g );
		return false;
	}

	/**
	 * Each word's width includes the character before it: the separator, or the first character
	 * for the first word. Example: with charWidth 6 and width 30, "ab cd efgh" adds 12 and then
	 * 18, reaching 30; "efgh" adds 30, overflows and is stepped back, giving the rows "ab cd" and
	 * "efgh".
	 */
	public static byte[][] wrapText(byte[] line, int width)
	{
		int row = 0, lineWidth = 0, lastSpacePos = 0, pos = 0, charsCount = line.length, l, c = 0;

		byte[][] text;

		byte splitterValue = '/';
		byte blankSpaceValue = ' ';

		// The first pass only counts rows so that the result can be sized. The second pass must
		// repeat exactly the same steps. A row ends at '/' or at the end of the text. A word that
		// overflows the width is stepped back over so that it starts the next row, unless it is
		// alone on its row.
		do
		{
			l = 0;
		while ((++pos) < charsCount && (c = line[pos] + charOffset) != blankSpaceValue && c != splitterValue )
		{
			l++;
		}
		l++;
		if ((lineWidth += charWidth * l) > width || c != blankSpaceValue)
		{
			if (lineWidth > width && lineWidth > charWidth * l)
			{
				pos -= l;
			}
			row++;
			lineWidth = 0;
		}
		}
		while ( pos < charsCount );
		lineWidth = pos = 0;
		// Starting at -1 makes the first row copy from index 0.
		lastSpacePos = -1;
		text = new byte[row][];
		row = -1;
		do
		{
			l = 0;
		while ((++pos) < charsCount && (c = line[pos] + charOffset) != blankSpaceValue && c != splitterValue)
		{
			l++;
		}
		l++;
		if ((lineWidth += charWidth * l) > width || c != blankSpaceValue)
		{
			if (lineWidth > width && lineWidth > charWidth * l)
			{
				pos -= l;
			}
			// A row runs from just after the previous break to just before pos, so the separator
			// at pos is dropped.
			text[++row] = new byte[pos - lastSpacePos - 1];
			System.arraycopy(line, lastSpacePos + 1, text[row], 0,	pos - lastSpacePos - 1);
			lineWidth = 0;
			lastSpacePos = pos;
		}
		}
		while ( pos < charsCount );
		return text;
	}

	public static void drawTextCentered(String text, int x, int y, Graphics g)
	{
		// The clip shows one glyph row, and the strip is shifted up by glyph index times
		// charHeight. Glyphs are drawn leftward from x plus half the width. Example: 4 characters,
		// charWidth 8, x 120 puts glyphs at 128, 120, 112 and 104.
		g.setClip(0, y, 240, charHeight);
		int textIndex = text.length();
		for (x += textIndex * charWidth >> 1; --textIndex >= 0; g.drawImage( currentImage, x -= charWidth, y - (text.charAt(textIndex) - charOffset) * charHeight, 0));
	}

	public static int drawText( String text, int x, int y, Graphics g )
	{
		g.setClip( 0, y, 240, charHeight );

		// Returns the x after the last glyph, so calls can continue on the same line.
		for ( int i = 0, textIndex = text.length(); i < textIndex; g.drawImage(	currentImage, x, y - ( ( text.charAt( i++ ) - charOffset ) * charHeight ), 0 ), x += charWidth )
		{
		}
		return x;
	}

	public static int drawTextRight(String text, int x, int y, Graphics g)
	{
		g.setClip(0, y, 240, lineHeight);
		// Right-aligns the text to end at x with one pixel between glyphs, and returns the left
		// edge.
		for ( int i = text.length(); --i >= 0; g.drawImage(	currentImage, x -= charWidth + 1, y - ((text.charAt(i) - charOffset) * charHeight), 0 ) )
		{
		}
		return x;
	}

}
