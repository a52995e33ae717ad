/*
 * Boots LocalizedApp in the headless emulator, waits for its first screen, and gives tests keys,
 * paints, event-queue syncing and reflective field and method access. midlet and loader are static
 * and set by each start, so start must come before any other call. Every class is looked up
 * through the MIDlet's loader, because a class loaded by the test's own loader would be a separate
 * copy with separate static fields.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in the headless emulator and reaches its classes as the emulator loaded them.
public class Phone
{
	public static Object		midlet;
	private static ClassLoader	loader;

	public static void start( String... options ) throws Exception
	{
		// The MIDlet's class loader sees the test resources too.
		String[] args = new String[ options.length + 5 ];
		// The array holds four fixed arguments, the options and the MIDlet class name last, so it
		// is options.length + 5 long.
		args[ 0 ] = "--device";
		args[ 1 ] = "org/microemu/device/large/device.xml";
		args[ 2 ] = "--appclasspath";
		args[ 3 ] = "target/classes" + java.io.File.pathSeparator + "target/test-classes";
		System.arraycopy( options, 0, args, 4, options.length );
		args[ args.length - 1 ] = "LocalizedApp";
		Headless.main( args );
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		// Polls every 10 ms until the MIDlet has set a screen.
		while ( display().getCurrent() == null )
		{
			Thread.sleep( 10 );
		}
		sync();
	}

	public static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Waits until the events sent so far, and the paints they asked for, have run.
	public static void sync() throws Exception
	{
		// Two rounds are used because work run in the first round, such as a setCurrent or a
		// repaint, can queue events that only the second waits for.
		for ( int i = 0; i < 2; i++ )
		{
			// callSerially runs the runnable on the event thread after the events already queued,
			// so awaiting it means those have run.
			final CountDownLatch done = new CountDownLatch( 1 );
			display().getDisplay().callSerially( new Runnable()
			{
				public void run()
				{
					done.countDown();
				}
			} );
			done.await();
			display().serviceRepaints();
		}
	}

	public static void key( int gameAction ) throws Exception
	{
		// The game action is turned into this device's key code through the current displayable,
		// which must therefore be a Canvas.
		display().keyPressed( ( ( Canvas ) display().getCurrent() ).getKeyCode( gameAction ) );
		sync();
	}

	public static String screen()
	{
		return display().getCurrent().getClass().getName();
	}

	// What the current screen paints.
	public static Image paint()
	{
		Image image = Image.createImage( 240, 320 );
		// Paints into an off-screen 240 by 320 image, not onto the emulator's screen.
		display().paint( image.getGraphics() );
		return image;
	}

	// The first and the last white x of a row, or -1 and -2 where the row holds no white.
	public static int[] whiteSpan( Image image, int y )
	{
		int[] row = new int[ 240 ];
		int[] span = { -1, -2 };
		image.getRGB( row, 0, 240, 0, y, 240, 1 );
		for ( int x = 0; x < 240; x++ )
		{
			// The alpha is masked away, and a pixel counts as white only when all three colour
			// channels are 255.
			if ( ( row[ x ] & 0xffffff ) == 0xffffff )
			{
				span[ 0 ] = span[ 0 ] < 0 ? x : span[ 0 ];
				span[ 1 ] = x;
			}
		}
		return span;
	}

	public static Object get( String className, String name ) throws Exception
	{
		return field( className, name ).get( null );
	}

	public static void set( String className, String name, Object value ) throws Exception
	{
		field( className, name ).set( null, value );
	}

	private static Field field( String className, String name ) throws Exception
	{
		Field field = loader.loadClass( className ).getDeclaredField( name );
		field.setAccessible( true );
		return field;
	}

	public static Object call( String className, String name, Object... args ) throws Exception
	{
		// The first declared method with the right name and argument count is taken.
		for ( Method method : loader.loadClass( className ).getDeclaredMethods() )
		{
			if ( method.getName().equals( name ) && method.getParameterTypes().length == args.length )
			{
				method.setAccessible( true );
				try
				{
					// The receiver is null, so only static methods can be called.
					return method.invoke( null, args );
				}
				catch ( InvocationTargetException e )
				{
					// Rethrows the MIDlet's own exception so the test sees it unwrapped.
					throw ( Exception ) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException( className + "." + name );
	}

	// Decodes encoded text with the current font, as the program does.
	public static String text( Object encoded ) throws Exception
	{
		return call( "LocalizedApp", "toStringBuffer", encoded ).toString();
	}
}
