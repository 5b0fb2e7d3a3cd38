package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.ByteAccumulator;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Canvas that collects random seed data from the user's mouse clicks and
 * keystrokes.
 */
public class CollectRandomCanvas extends Canvas implements KeyListener, MouseListener {

	public static final long serialVersionUID = 1L;

	private int seedLength = 320;
	private Integer currentSeedLength;
	private byte[] seed = null;
	private Object seedBuffer;
	private MessageDigest hash;
	private CollectRandom parent = null;
	private int percentInt = 0;
	private JLabel percent;
	private List<Point> points = new ArrayList<Point>();
	private List<String> keyChars = new ArrayList<String>();

	/**
	 * This is the default canvas constructor
	 * 
	 * @param parent the parent window to which this canvas belongs
	 * @param percent the JLabel which also presents progress in the CollectRandom window
	 * @param seedLength the total desired length in bits for the random seed to be generated
	 */
	public CollectRandomCanvas(CollectRandom parent, JLabel percent, int seedLength) {

		// Called once here before any other CipherKeySizes use, presumably to initialize the
		// singleton before the availability check.
		CipherKeySizes.getInstance();

		this.parent = parent;
		this.percent = percent;
		this.seedLength = seedLength;
		this.currentSeedLength = new Integer(seedLength);

		// reset seed variables
		points.clear();
		keyChars.clear();

		// initialize the buffer for collecting random data
		try {
			if (CipherKeySizes.getInstance().isBaltimoreAvailable()) {
				seedBuffer = CipherKeySizes.getInstance().createInstance(
					"com.baltimore.jcrypto.utils.Buffer", null);
			}
			else {
				seedBuffer = new ByteAccumulator();
			}
		}
		catch (Exception e) {
			Logger.log(Level.FINER, e.getMessage(), e);
		}

		// change the mouse to indicate crosshairs (specific area to interact
		// with)
		this.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

		// make the canvas white in color
		this.setBackground(Color.white);

		// set up this object to handle appropriate events...
		addKeyListener(this);
		addMouseListener(this);
	}

	/**
	 * Simply calls paint
	 * 
	 * @param g A Graphics object that may be used to access the gui
	 */
	@Override
	public void update(Graphics g) { // paint current graphics
		// Overrides update so it paints directly without clearing first; otherwise the dots and
		// progress bar would flicker on each repaint.
		paint(g);
	}

	/**
	 * Whenever requested, the user action items are redrawn
	 * 
	 * @param g A Graphics object that may be used to access the gui
	 */
	@Override
	public void paint(Graphics g) { // paint current graphics

		int xpos = 0;
		int ypos = 0;

		// first draw the user mouse clicks using a small oval
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			g.fillOval(p.x, p.y, 4, 4);
		}

		// draw a progress line at the top of the canvas
		int j = percentInt;
		// Each completed percent draws a 4-pixel bar whose green value grows with i, so 100
		// percent spans 400 pixels and matches the end stop drawn at x=396.
		int i = 1;
		while (i <= j) {
			g.setColor(new Color(0, 100 + i, 0));
			g.fillRect(xpos, ypos, 4, 20);
			i++;
			xpos += 4;
		}

		// draw 0 and 100% labels at the edges of the progress line
		g.setColor(new Color(0, 0, 0));
		g.setFont(new Font("Monospaced", Font.PLAIN, 10));
		g.drawString("0%", 0, 20 + 20);
		g.drawString("100%", 375, 20 + 20);

		// draw endstops around the 0 and 100% for clarity
		g.setColor(new Color(125, 5, 25));
		g.fillRect(0, 20, 4, 10);
		g.fillRect(396, 20, 4, 10);
	}

	/**
	 * Supplies a key entropy
	 * 
	 * @param e An entropy key
	 */
	@Override
	public void keyTyped(KeyEvent e) {

		// Events are consumed so keystrokes used for entropy do not pass on to other components.
		e.consume();
		addKeyEntropy(e);
	}

	/**
	 * key pressed
	 * 
	 * @param e An entropy key
	 */
	@Override
	public void keyPressed(KeyEvent e) {

		e.consume();
	}

	/**
	 * key released
	 * 
	 * @param e An entropy key
	 */
	@Override
	public void keyReleased(KeyEvent e) {

		e.consume();
	}

	/**
	 * mouse pressed
	 * 
	 * @param e A user is clicking the mouse
	 */
	@Override
	public void mousePressed(MouseEvent e) {

		e.consume();
		addMouseEntropy(e);
	}

	/**
	 * mouse clicked
	 * 
	 * @param e A user is clicking the mouse
	 */
	@Override
	public void mouseClicked(MouseEvent e) {

		e.consume();
	}

	/**
	 * mouse released
	 * 
	 * @param e A user is clicking the mouse
	 */
	@Override
	public void mouseReleased(MouseEvent e) {

		e.consume();
	}

	/**
	 * mouse entered
	 * 
	 * @param e A user is clicking the mouse
	 */
	@Override
	public void mouseEntered(MouseEvent e) {

		e.consume();
	}

	/**
	 * mouse exited
	 * 
	 * @param e A user is clicking the mouse
	 */
	@Override
	public void mouseExited(MouseEvent e) {

		e.consume();
	}

	/**
	 * Add entropy from the key input
	 * 
	 * @param keyEvent A entropy keypress
	 */
	public void addKeyEntropy(KeyEvent keyEvent) {

		if (isKeyUnique(keyEvent)) {

			// If neither buffer could be created in the constructor, seedBuffer is null and this
			// synchronized block throws a NullPointerException.
			synchronized (seedBuffer) {

				try {

					// add the new key entropy to seedBuffer
					char[] ch = new char[1];
					ch[0] = keyEvent.getKeyChar();
					keyChars.add(0, new String(ch));

					// add the current timestamp to the mix
					CipherKeySizes.getInstance().invokeMethod(seedBuffer, "addToBuf",
						new Object[]{longToBytes(System.currentTimeMillis())});

					// invoke the addToBuf method in the seedBuffer if we can
					if (CipherKeySizes.getInstance().isBaltimoreAvailable()) {
						// The Baltimore buffer receives the UTF-16 bytes of the character, while
						// the fallback buffer appends the string directly.
						byte[] bb = (byte[]) CipherKeySizes.getInstance().invokeStaticMethod(
							"com.baltimore.jcrypto.utils.Utils", "toUnicodeBytes",
							new Object[]{new String(ch)});
						CipherKeySizes.getInstance().invokeMethod(seedBuffer, "addToBuf",
							new Object[]{bb});
					}
					else {
						((ByteAccumulator) seedBuffer).append(new String(ch));
					}
				}
				catch (Exception e) {
					Logger.log(Level.FINER, e.getMessage(), e);
				}

				// force the entire frame title area and percent complete label
				// to be refreshed
				parent.setTitle(progressTitle(this.getRemainingPercent()));
				percentInt = 100 - this.getRemainingPercent();
				percent.setText(percentInt + " %");

				// force the canvas to show the new keystroke effects
				this.repaint();

				// count down the remaining seed length
				if (advanceAndCheckComplete()) {

					// enough data collected: generate the seed and notify the parent
					generateSeed(seedBuffer);
					// By the time the parent is notified, the seed is already available through
					// getSeed.
					parent.confirm();
				}
				else {

					// force the parent to refresh the remaining percent left
					parent.setTitle(progressTitle(this.getRemainingPercent()));
					percentInt = 100 - this.getRemainingPercent();
					percent.setText(percentInt + " %");
				}
			}
		}
	}

	private String progressTitle(int remaining) {

		return LocalizedStrings.getText("CollectingRandomSeedDataText1", "DirectorSettings",
			AppEnvironment.getLocale())
			+ " - "
			+ (100 - remaining)
			+ LocalizedStrings.getText("CollectingRandomSeedDataText2", "DirectorSettings",
				AppEnvironment.getLocale());
	}

	/**
	 * Adds action of a mouse click to entropy
	 * 
	 * @param mouseEvent A mouse click
	 */
	private void addMouseEntropy(MouseEvent mouseEvent) {

		// don't allow non-unique mouse events to help gather the random seed
		if (isPointUnique(mouseEvent)) {

			synchronized (seedBuffer) {

				// add the new mouse entropy to seedBuffer
				try {

					// this may add a little more entropy to the seed
					CipherKeySizes.getInstance().invokeMethod(seedBuffer, "addToBuf",
						new Object[]{longToBytes(System.currentTimeMillis())});

					CipherKeySizes.getInstance().invokeMethod(seedBuffer, "addToBuf",
						new Object[]{intToBytes(mouseEvent.getX())});
					CipherKeySizes.getInstance().invokeMethod(seedBuffer, "addToBuf",
						new Object[]{intToBytes(mouseEvent.getY())});
				}
				catch (Exception e) {
					Logger.log(Level.FINEST, e.getMessage(), e);
				}

				// give the canvas focus to keep grabbing the keyboard events
				this.requestFocus();

				// add current mouse point to list of points and repaint
				points.add(0, mouseEvent.getPoint());

				// update the screen
				this.repaint();

				if (advanceAndCheckComplete()) {

					// we have finished recording user input: generate the seed
					// and notify the parent
					generateSeed(seedBuffer);
					parent.confirm();
				}
				else {

					// force the parent to refresh the remaining percent left
					parent.setTitle(progressTitle(this.getRemainingPercent()));
					percentInt = 100 - this.getRemainingPercent();
					percent.setText(percentInt + " %");
				}
			}
		}
	}

	private boolean advanceAndCheckComplete() {

		// subtract 4 from the remaining seed length
		boolean complete = false;
		// This locks on the current Integer object, but the field is then replaced with a new
		// object; the actual mutual exclusion comes from the enclosing lock on seedBuffer.
		synchronized (currentSeedLength) {

			int integerValue = currentSeedLength.intValue();
			// Every accepted click or key counts as 4 bits toward seedLength, so 320 bits takes 80
			// accepted events.
			integerValue -= 4;
			currentSeedLength = new Integer(integerValue);
			complete = (integerValue <= 0);
		}
		return complete;
	}

	/**
	 * Generates the bits to be used to created the random binary seed
	 * 
	 * @param o Object for the SeedBuffer
	 */
	public void generateSeed(Object o) {

		try {
			try {
				hash = MessageDigest.getInstance(CipherKeySizes.getInstance().getDigestAlgorithm());
			}
			catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}

			// get a buffer to work with:
			byte[] data = (byte[]) CipherKeySizes.getInstance().invokeMethod(o, "getBuf", null);

			// allocate bytes to hold generated seeds...
			seedLength = (((seedLength % 8) == 0) ? 0 : 1) + (seedLength >>> 3);
			byte[] seeds = new byte[seedLength];

			// loop through every full '20 byte' block ahead of the final block
			int hexCount = seedLength / 20;
			// The last block is a full 20 bytes when the length divides evenly, so 40 bytes gives
			// two loop blocks of which only the first is filled here; the tail copy then fills
			// bytes 20 to 39.
			int remainder = seedLength % 20 == 0 ? 20 : seedLength % 20;
			// Each full block is the digest of the block index repeated i+1 times followed by the
			// whole buffer, so every block differs even though the data is the same.
			for (int i = 0; i < (seedLength - remainder) / 20; i++) {

				// update message digest with seeded data...
				for (int w = 0; w <= i; w++) {
					hash.update((byte) i);
				}
				hash.update(data);

				// copy byte output of message digest into seeds byte array
				System.arraycopy(hash.digest(), 0, seeds, (20 * i), 20);
			}

			// update message digest with remainder bytes...
			for (int w = 0; w <= hexCount; w++) {
				hash.update((byte) hexCount);
			}
			hash.update(data);

			// update seeds byte array with remainder bytes...
			System.arraycopy(hash.digest(), 0, seeds, seeds.length - remainder, remainder);

			this.seed = seeds;
		}
		catch (Exception e) {
			Logger.log(Level.FINER, e.getMessage(), e);
			// If seed generation fails, the whole application shuts down instead of continuing
			// without a seed.
			AppEnvironment.shutdown(false);
		}
	}

	/**
	 * Returns the seed generated
	 * 
	 * @return An array of bytes representing the seed
	 */
	public byte[] getSeed() {

		return seed;
	}

	/**
	 * Returns the percent remaining to reach a seed
	 * 
	 * @return percent remaining as an int
	 */
	public int getRemainingPercent() {

		// Integer division truncates, so 200 of 320 bits left gives 62, not 62.5; after
		// generateSeed runs, seedLength has been converted to bytes, so this ratio is only
		// meaningful before the seed is made.
		return (currentSeedLength.intValue() * 100) / seedLength;
	}

	/**
	 * Converts a long to a byte array.
	 * 
	 * @param pointValue A 64 bit long
	 * @return pointValue as 8 part array of bytes
	 */
	private byte[] longToBytes(long pointValue) {

		// parameters for a long placed in a byte array
		final int arrayLen = 8;
		final int byteSize = 8;

		// use a temporary value so we don't mess up the original
		long tempPointValue = pointValue;

		// allocate bytes to hold the value
		byte[] bytes = new byte[arrayLen];

		// shift lower bytes of the pointValue long into byte array
		for (int i = 0; i < arrayLen; i++) {

			// Writes the value in little-endian order, least significant byte first; the
			// arithmetic shift copies the sign bit, which is harmless because only 8 bytes are
			// taken.
			bytes[i] = (byte) (tempPointValue & 0xFF);
			tempPointValue = tempPointValue >> byteSize;
		}

		return bytes;
	}

	/**
	 * Converts an int to a byte array.
	 * 
	 * @param pointValue A 32 bit int
	 * @return pointValue as 4 part array of bytes
	 */
	private byte[] intToBytes(int pointValue) {

		// parameters for an int placed in a byte array
		final int arrayLen = 4;
		final int byteSize = 8;

		// use a temporary value so we don't mess up the original
		int tempPointValue = pointValue;

		// allocate bytes to hold the value
		byte[] bytes = new byte[arrayLen];

		// shift lower bytes of the pointValue int into byte array
		for (int i = 0; i < arrayLen; i++) {

			bytes[i] = (byte) (tempPointValue & 0xFF);
			tempPointValue = tempPointValue >> byteSize;
		}

		return bytes;
	}

	/**
	 * Use a recent list of keystrokes to determine if this key has been entered
	 * recently.
	 * 
	 * @param key A particular key entered
	 * @return false if the char was already entered recently
	 */
	private boolean isKeyUnique(KeyEvent key) {

		String keyStr;
		char[] ch = new char[1];
		final int NUM_T_CHECK = 5;

		// convert the key to a string for comparisons
		ch[0] = key.getKeyChar();
		keyStr = String.valueOf(ch);

		// don't check more than the last 5 key events against this one
		for (int i = 0; i < NUM_T_CHECK && i < keyChars.size() - 1; i++) {

			if ((keyChars.get(i)).equals(keyStr)) {

				return false;
			}
		}

		return true;
	}

	/**
	 * Use a recent list of clicks to determine if this spot, or one close to it,
	 * has been clicked recently.
	 * 
	 * @param mouseEvent A particular spot clicked
	 * @return false if the spot was already clicked recently
	 */
	private boolean isPointUnique(MouseEvent mouseEvent) {

		Point pointA = new Point(mouseEvent.getPoint());
		final int NUM_PT_POINTS = 10;

		// don't check more than the last 5 mouse events against this one
		for (int i = 0; i < 5 && i < points.size() - 1; i++) {

			Point pointB = points.get(i);
			if (pointA.equals(pointB)) {

				return false;
			}
			else {
				// A click that lies strictly within 9 pixels of a recent point on both axes is
				// rejected as too close.
				if ((pointA.x > (pointB.x - NUM_PT_POINTS) && pointA.x < (pointB.x + NUM_PT_POINTS))
					&& (pointA.y > (pointB.y - NUM_PT_POINTS) && pointA.y < (pointB.y + NUM_PT_POINTS))) {

					return false;
				}
			}
		}

		return true;
	}

}
