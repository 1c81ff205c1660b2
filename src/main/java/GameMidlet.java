import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet entry point. Its own run() loads settings and images, then sets
 * GameController.transitionTimer to -128 even when loading failed part way.
 */
public class GameMidlet extends MIDlet implements Runnable {	
	
	public static boolean alwaysInvincible = false, invincible = false;
	
	/** Random number generator. */
	private static final Random random = new Random();
	
	/** Cached image groups, one per frame range. */
	public static final Image[][] imageGroups = new Image[ 8 ][];

	
	public static GameScreen gameScreen = null;
	
	
	public static GameMidlet instance = null;
	public static Display display = null;
	
	
	public GameMidlet() {
		instance = this;
	}
	
	
	public final void startApp() {
		// startApp runs again after every resume; only the first call builds the screen and starts
		// its thread, and later calls just show it again.
		if (gameScreen == null) // live thread doesn't exist
		{
			gameScreen = new GameScreen();
			
			Thread gameThread = new Thread(gameScreen); 	// initialize the game thread

			display = Display.getDisplay( this );
			
			GameController.runStateEntry();
			
			gameThread.start();								// start!
		}

		display.setCurrent( gameScreen );	
	}

	
	public final void pauseApp()
	{
	}
	
	
	public final void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
		// Throwing here when the destroy is not unconditional asks the platform to keep the MIDlet
		// alive.
		if( unconditional == false ) throw new MIDletStateChangeException();
		
		GameScreen.running = false;
	}
	
	
	public final void run() {

		try
		{	
			// load persistent settings
			loadSettings();
			
			
			// The loading progress starts at 10; loadImages raises it from there.
			GameController.loadProgress = 10;

			
			Renderer.iconImages = loadImages("/i",(byte)100);			
			// Renderer.iconImages must hold at least 53 entries and cover every frame range.
			// Otherwise the copy throws, and the outer catch skips the load phase and the background
			// images.
			if (Renderer.iconImages == null) Renderer.iconImages = new Image[0];

			// Then load the frame range groupings
			for (int i = 0; i < 8; i++)
				getImageGroup(i, (byte)( 100 + i * 3 ) );
			World.tileImages = new Image[53];
			
			for (int i = 0; i < World.tileImages.length; i++)
				World.tileImages[i] = Renderer.iconImages[i];
			
			gameScreen.setLoadPhase();
			
			// load background images
			Renderer.backgrounds = new Image[2];
			
			try
			{
				Renderer.backgrounds[0] = Image.createImage("/b.jpg");
				Renderer.backgrounds[1] = Image.createImage("/c.jpg");
			}
			catch (IOException ioe)
			{}
			
			// If b.jpg fails to load, createImage throws before c.jpg is tried, so both slots stay
			// null and the array is dropped below.
			if (Renderer.backgrounds[1] == null)
				Renderer.backgrounds[1] = Renderer.backgrounds[0];
			
			if (Renderer.backgrounds[0] == null)
				Renderer.backgrounds = null;
			
		}
		catch( Exception e )
		{}
		
		GameController.transitionTimer = -128;
	}
	
	
	/**
	 * Builds a group lazily from frameRanges[index], where the end frame is excluded: a range {4,
	 * 9} gives 5 images, icons 4 to 8. An index of 8 or more returns null; a negative index
	 * throws.
	 */
	public static final Image[] getImageGroup(int index, byte progressWeight)
	{
		if (index >= 8) return null;
		if (imageGroups[index] == null)
		{
			final int firstFrame = GameController.frameRanges[index][0];
			final int lastFrame = GameController.frameRanges[index][1];
			final int numFrames = lastFrame - firstFrame;
			imageGroups[index] = new Image[numFrames];
			for (int i = 0; i < numFrames; i++)
				imageGroups[index][i] = Renderer.iconImages[firstFrame + i];
		}
		return imageGroups[index];
	}
	
	
	/** Loads persistent data, or saves the defaults if none is stored. */
	public static final boolean loadSettings()
	{
		byte[] settings;
		// Record 1 must be exactly 6 bytes: an active flag, the highest level, and a 4-byte score.
		// Any other record is overwritten with the current values.
		if ((settings = readRecord(1)) != null && settings.length == 6)
		{
			GameController.active = (settings[0] != 0);
			GameController.highestLevel = settings[1];
			GameController.bestScore = readInt(2, settings);
			return true;
		}
		
		return saveSettings();
	}
	
	
	/** Saves persistent data. */
	public static final boolean saveSettings()
	{
		byte[] settings = new byte[6];
		settings[0] = (GameController.active ? (byte)1 : (byte)0);
		// Stored as a signed byte, so levels above 127 read back negative.
		settings[1] = (byte)GameController.highestLevel;
		writeInt(2, GameController.bestScore, settings);
		
		return writeRecord(1, settings);
	}
	
	
	private static final byte[] readRecord(final int recID)
	{
		final String storeName = "GameState";
		
		RecordStore rs = null;
		byte[] data = null;
		
		try
		{          
			// Passing false means the store is never created here. A missing store or a missing
			// record gives null, which makes loadSettings write defaults.
			rs = RecordStore.openRecordStore(storeName, false);
			data = rs.getRecord(recID);
		}
		catch (RecordStoreException e)
		{
			data = null;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (RecordStoreException e)
			{}
		}
		
		return data;
	}
	
	
	private static final boolean writeRecord(final int recID, final byte[] data)
	{
		final String storeName = "GameState";
		
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			
			// Record IDs start at 1 and rise. An ID below the next one is taken to exist; if it
			// was deleted, setRecord throws and false is returned.
			if (rs.getNextRecordID() > recID)
			{
				rs.setRecord(recID, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (RecordStoreException e)
			{}
		}
		
		return true;
	}
	
	
	/** Writes specified integer to the given byte array. */
	public static final void writeInt(final int offset, int val, final byte[] data)
	{
		// Big-endian: 0x01020304 is stored as 01 02 03 04 from offset.
		data[offset + 3] = (byte)val; val >>= 8;
		data[offset + 2] = (byte)val; val >>= 8;
		data[offset + 1] = (byte)val; val >>= 8;
		data[offset] = (byte)val;
	}
	
	
	/** Retrieves integer from specified offset. */
	public static final int readInt(int offset, final byte[] data)
	{
		// Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
		int i = (data[offset++] & 0xFF); i <<= 8;
		i |= (data[offset++] & 0xFF); i <<= 8;
		i |= (data[offset++] & 0xFF); i <<= 8;
		i |= (data[offset] & 0xFF);
		return i;
	}
	
	
	/**
	 * Loads images from the RES file. <b>NOTE:</b> Uses Class.getResourceAsStream() to read
	 * the resource file specified by <i>path</i>. This resource MUST exist in the JAR at
	 * the absolute path <i>path</i>.
	 * 
	 * @param path The full path to the RES file containing the images to load.
	 * 
	 * @param progressWeight controls the relative amount to increase the loading progress
	 * index, used to provide feedback to the user.
	 */
	public static final Image[] loadImages(final String path, final byte progressWeight)
	{
		Image[] images = null;
		DataInputStream dataIn = null;
		final byte startProgress = GameController.loadProgress;
		
		try
		{
			dataIn = new DataInputStream(instance.getClass().getResourceAsStream(path));
			// The count is one unsigned byte (at most 255). At end of stream read() gives -1, and
			// the array allocation throws.
			images = new Image[dataIn.read()]; // read image count

			// Every image must fit in this buffer, whose size comes from the header short.
			final byte[] imgBuf = new byte[dataIn.readShort()];

			// read the images
			for (int i = 0; i < images.length; i++)
			{
				final short len;
				// A length below 1 leaves that slot null.
				if ((len = dataIn.readShort()) < 1) continue;
				
				dataIn.readFully(imgBuf, 0, len);
				images[i] = Image.createImage(imgBuf, 0, len);
				
				// With startProgress 10, weight 100 and 50 images, image 25 sets the value to 10 +
				// 100*25/50 = 60.
				GameController.loadProgress = (byte)(startProgress + progressWeight * i / images.length);
			}
		}
		catch( Exception e )
		{
			// If the array already exists, images loaded so far are kept and the rest stay null.
			if (images == null) images = new Image[0];
		}
		
		try
		{
			dataIn.close();
		}
		catch( Exception e )
		{}
		
		return images;
	}
	
	
	/**
	 * Loads menu text into Renderer.menuItems.
	 * 
	 * @param menuIndex Index of the menu data to retrieve.
	 */
	public static final void loadTextTable(int menuIndex)
	{
		Renderer.menuItems = null;
		DataInputStream dataIn = null;
		
		try
		{
			dataIn = new DataInputStream(instance.getClass().getResourceAsStream("/t"));

			// read the index in using a short (2 bytes)
			if (menuIndex > 0)
				dataIn.skipBytes(menuIndex << 1);
			
			// read the number of strings to follow
			dataIn.skipBytes(dataIn.readShort());
			int numStrings = dataIn.read();

			// At end of stream the count is -1 and Renderer.menuItems stays null.
			if (numStrings < 0) return;
			Renderer.menuItems = new String[numStrings];
			
			// read the string resources
			for (int i = 0; i < Renderer.menuItems.length; i++)
			{
				Renderer.menuItems[i] = dataIn.readUTF();
				if (Renderer.menuItems[i].length() < 1) Renderer.menuItems[i] = null;
			}
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				dataIn.close();
			}
			catch (Exception e)
			{}
		}
	}
	
	
	/**
	 * Loads text into Renderer.menuItems, word-wrapped to conform to the specified maximum
	 * width parameter. You can force a line break by including a pipe ("|") character in the text.
	 * This text must be the very last entry in each block within the "t" resource.
	 * 
	 * @param menuIndex Index of the menu text to retrieve.
	 * 
	 * @param maxWidth The maximum pixel width allowed in wrapping.
	 */
	public static final void loadWrappedText(int menuIndex, int maxWidth) throws IOException
	{
		DataInputStream dataIn = null;
		String line = null;
		Vector lines = new Vector(); // store the line breaks
		
		try
		{
			dataIn = new DataInputStream(instance.getClass().getResourceAsStream("/t"));

			// read the index in using a short (2 bytes)
			if (menuIndex > 0)
				dataIn.skipBytes(menuIndex << 1);
			
			// read the number of strings to follow
			dataIn.skipBytes(dataIn.readShort());
			// All strings but the last are kept unchanged; only the last one is wrapped.
			int numStrings = dataIn.read();

			// read strings until we find the last one
			while (numStrings-- > 1)
				lines.addElement(dataIn.readUTF());
			
			// The rest of the text data stored in "line" will need to be wrapped to fit the specified parameter.
			line = dataIn.readUTF();
		}
		catch (Exception e)
		{
			Renderer.menuItems = null;
		}
		
		try
		{
			dataIn.close();
		}
		catch (Exception e)
		{}
		
		// An empty last string returns here, leaving Renderer.menuItems as it was.
		if (line == null || line.length() < 1)
			return;
		
		final char[] carray = line.toCharArray();
		
		// l marks the start of the current line, w the last space seen, and go is false just after
		// a break.
		int l = 0, w = 0;
		boolean go = true;
		
		// Runs one step past the end with a virtual space so the final word is measured.
		for (int i = 0; i <= carray.length; i++)
		{
			// Scan for the end of word(s)
			char c = (i < carray.length ? carray[i] : ' ');
			
			if( c == '|' )
			{
				// Back-to-back '|' characters add null entries, which give blank lines.
				if( go )
					lines.addElement( new String( carray, l, i - l ) );
				else
					lines.addElement( null );
				go = false;
				w = l = i;
				continue;
			}
			else if( c == ' ' )
			{
				// Here we have a full word window: carray[l]-carray[i]
				if (go == true && Renderer.font.charsWidth(carray, l, i - l) > maxWidth)
				{
					// No space since the line start, so a single word wider than maxWidth is kept
					// whole.
					if (w == l)
					{
						lines.addElement(new String(carray, w, i - w));
						go = false;
						l = i;
					}
					else
					{
						lines.addElement(new String(carray, l, w - l));
						l = w + 1;
					}
				}
				w = i;
			}
			else
			{
				// The first non-space character after a break starts the new line, so leading
				// spaces are dropped.
				if( go != true )
					{l=i; w=i; go = true;}
			}
		}
		// Fill the table
		
		if( l < carray.length ) // leftovers
			lines.addElement(new String(carray,l,carray.length-l));
				
		Renderer.menuItems = new String[lines.size()];
		lines.copyInto( Renderer.menuItems  );
	}
	
	
	/** Returns a number between 0 and <i>maxVal</i>-1, inclusive. */
	public static final int randomBelow(final int maxVal)
	{
		int r = random.nextInt();
		if (r < 0) r = -r;
		// maxVal must be positive; zero throws ArithmeticException.
		return (r % maxVal);
	}
}
