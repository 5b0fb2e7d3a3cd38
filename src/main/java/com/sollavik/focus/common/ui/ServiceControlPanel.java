/*
 * Base frame for the windows that control a background service. Its constructor first makes sure
 * the core service runs: it offers to start it, retries the launch and exits the program if the
 * user declines or the launch fails. Subclasses supply initGUI, loadConfig and shutdownChildren.
 * initGUITimer drives their actionPerformed once per second, and closing the window goes through
 * shutdownChildren. The image helpers load a file from the program data directory and fall back to
 * a classpath resource, and initAnimPanel uses them to build scaled heartbeat animations for the
 * AnimationPanel.
 */
package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ServiceControl;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.Timer;

public abstract class ServiceControlPanel extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static final int TITLE_PANEL_WIDTH = 291;
	public static final int TITLE_PANEL_HEIGHT = 65;

	// these values control the animation panel
	public static final int ANIMATION_PANEL_WIDTH = 291;
	public static final int ANIMATION_PANEL_HEIGHT = 30;

	/**
	 * Base names only: helpers add ".img" for the file in the program data directory and ".gif"
	 * for the bundled resource.
	 */
	protected static final String ACTIVE_FRAME = "HeartBeat";
	protected static final String INACTIVE_FRAME = "HeartBeatFlat";

	// enforcing a delay floor implies enforcing a minimum delay too!
	static final boolean ENFORCE_DELAY_FLOOR = false;
	/**
	 * Read only by getDelay: with the flag true, a delay below 50 becomes 100, not 50 (20 gives
	 * 100, 60 stays 60). With the flag false, delays pass through unchanged.
	 */
	static final int MIN_FRAME_DELAY = 50;
	static final int FRAME_DELAY_FLOOR = 100;

	protected static final String STOP = "Stop";
	protected static final String START = "Start";

	protected Timer updateGUITimer;
	protected String version;

	protected AnimationPanel animPanel;

	protected JRadioButton startRadio;
	protected JRadioButton stopRadio;

	protected ConfigSettings config;

	protected ImageIcon upIcon;
	protected ImageIcon downIcon;

	protected ServiceControlPanel() {

		super();

		// get this initialized, before we use any MessageDialogs
		UIUtilities.initialize();

		String vmName = System.getProperty("vm.name");
		String toStart; // which service to start
		String runningError;
		String startError;
		// The vm.name property chooses which service and messages apply: either director name
		// selects the director service, and any other value the listener.
		if (vmName.equals("DirectorCore") || vmName.equals("DirectorGUI")) {

			toStart = AppEnvironment.pdsName;
			runningError = AppEnvironment.errMsgBundle.getObject("DirectorServiceNotRunning").toString();
			startError = AppEnvironment.errMsgBundle.getObject("CouldNotStartDirectorService").toString();

		} else { // listener

			toStart = AppEnvironment.pdhName;
			runningError = AppEnvironment.errMsgBundle.getObject("ListenerServiceNotRunning").toString();
			startError = AppEnvironment.errMsgBundle.getObject("CouldNotStartListenerService").toString();
		}

		if (!ServiceControl.isCoreRunning()) {
			// Display a dialog asking the user to start the service;
			// if granted, start the service and check to make sure it started

			String pathOfFile = toStart.equals(AppEnvironment.pdsName) ? "director_down" : "listener_down";
			// The dialog icon is director_down or listener_down, taken from disk if present,
			// otherwise from the bundled GIF.
			ImageIcon iconImage = getImageIcon(pathOfFile + ".img", pathOfFile + ".gif");

			JFrame temp = new JFrame();
			if (iconImage != null) {
				temp.setIconImage(iconImage.getImage());
			}
			MessageDialog bd = new MessageDialog(temp, iconImage, runningError, toStart, 2);
			bd.setDefaultOption(0);
			int answer = bd.getAnswer();
			// Answer 0, the option set as default, launches the service; any other answer ends the
			// program.
			if (answer == 0) {

				// try launching up to 10 times, waiting up to 30 seconds each time
				int i;
				// Each attempt polls every 100 ms up to 300 times (about 30 s), so ten failed
				// attempts wait about five minutes before the error dialog and exit.
				for (i = 0; i < 10; i++) {

					ServiceControl.launchCoreProcess();

					int j = 0;
					while (!ServiceControl.isCoreRunning() && j++ < 300) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}

					if (ServiceControl.isCoreRunning()) {
						break;
					}
				}

				if (!ServiceControl.isCoreRunning()) {
					JOptionPane.showMessageDialog(temp, startError, toStart, JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}

			} else { // user says "no" ... we are outta here
				System.exit(0);
			}

			return;
		}

	}

	protected void initGUITimer() {

		// The timer's listener is this frame, so the subclass's actionPerformed runs on the event
		// thread at once and then every 1000 ms. Coalescing merges ticks that queue up while that
		// thread is busy.
		updateGUITimer = new Timer(1000, this);
		updateGUITimer.setInitialDelay(0);
		updateGUITimer.setCoalesce(true);
		updateGUITimer.start();
	}

	protected abstract void initGUI();

	protected abstract void loadConfig();

	protected abstract boolean shutdownChildren();

	@Override
	protected void processWindowEvent(WindowEvent e) {

		// Closing hides the window and shuts the application down only when shutdownChildren
		// agrees. Otherwise the window stays shown, and the closing event never reaches JFrame's
		// default handling.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {

			if (shutdownChildren()) {

				setVisible(false);
				AppEnvironment.shutdown(true);

			} else {
				setVisible(true);
			}

		} else {
			super.processWindowEvent(e);
		}

	}

	protected void initAnimPanel() {

		animPanel = new AnimationPanel();

		animPanel.setPreferredSize(new Dimension(ANIMATION_PANEL_WIDTH, ANIMATION_PANEL_HEIGHT));

		System.nanoTime();
		// The animated GIF is first decoded and rescaled to the panel size. If that yields null
		// (no data, not decodable, no frames), the image is loaded unscaled instead.
		ImageIcon h = getScaledAnimatedGIF(getImageIconInputStream(ACTIVE_FRAME + ".img", ACTIVE_FRAME + ".gif"),
				ANIMATION_PANEL_WIDTH, ANIMATION_PANEL_HEIGHT);
		if (h == null) {
			h = getImageIcon(ACTIVE_FRAME + ".img", ACTIVE_FRAME + ".gif");
		}

		ImageIcon f = getScaledAnimatedGIF(getImageIconInputStream(INACTIVE_FRAME + ".img", INACTIVE_FRAME + ".gif"),
				ANIMATION_PANEL_WIDTH, ANIMATION_PANEL_HEIGHT);
		if (f == null) {
			f = getImageIcon(INACTIVE_FRAME + ".img", INACTIVE_FRAME + ".gif");
		}

		animPanel.setActiveImage(h);
		animPanel.setInactiveImage(f);

		// The panel starts on the flat frame; the active frame is shown only once something
		// switches it.
		animPanel.setInactive();

	}

	/**
	 * Returns an icon read fully from the data-directory file if it decodes to a valid size.
	 * Otherwise it returns the bundled resource.
	 */
	protected ImageIcon getImageIcon(String imageFileName, String resourceFallback) {

		ImageIcon imageIcon = null;
		String configDir = AppEnvironment.getProgramDataDirectory();
		File file;

		InputStream is = null;

		try {

			file = new File(configDir, imageFileName);
			is = new BufferedInputStream(new FileInputStream(file));

		} catch (Exception e) { // file missing or unreadable

		}

		if (is != null) {

			try {
				imageIcon = new ImageIcon(HttpUtil.readFully(is));
			} catch (Exception e) {

			}

			if (imageIcon == null) {
				Logger.log(Level.FINE, "File exists but an image could not be constructed from it; file name: " + imageFileName);
			} else {
				// A size of -1 is given back when the file is not readable as an image
				if (isValidSize(imageIcon)) {
					Logger.log(Level.FINE, "ImageIcon created from disk file; height: " + imageIcon.getIconHeight() + ", width: "
							+ imageIcon.getIconWidth());
				} else {
					Logger.log(Level.FINE, "File exists but data does not appear to be a valid image; file name: " + imageFileName);
					imageIcon = null;

				}

			}
		}

		// Reached when the file is missing, unreadable or does not decode to an image.
		if ((imageIcon == null) || (!isValidSize(imageIcon))) {

			// use default
			try {
				is = getClass().getResource(resourceFallback).openStream();
			} catch (Exception e) {

			}

			try {
				imageIcon = new ImageIcon(HttpUtil.readFully(is));
			} catch (Exception e) { }

			Logger.log(Level.FINER, isValidSize(imageIcon) ? " using default image." : " unable to create image!");

		}

		if (is != null) {
			try {
				is.close();
			} catch (Throwable t) { } // ignore
		}

		return imageIcon;

	}

	/**
	 * Unlike getImageIcon, this does not check that the data is an image. The caller gets an open
	 * stream to read and close, or null when neither source opens.
	 */
	protected InputStream getImageIconInputStream(String imageFileName, String resourceFallback) {

		String configDir = AppEnvironment.getProgramDataDirectory();
		File file;

		BufferedInputStream bis = null;

		try {

			file = new File(configDir, imageFileName);
			bis = new BufferedInputStream(new FileInputStream(file));

		} catch (Exception e) { // file missing or unreadable

		}

		if (bis == null) {

			// use default
			try {

				URL url = getClass().getResource(resourceFallback);
				bis = new BufferedInputStream(url.openStream());

			} catch (Exception e) { }

		}

		return bis;
	}

	// A size of -1 is given back when the file is not readable as an image
	protected boolean isValidSize(ImageIcon ii) {
		// ImageIcon reports -1 for width or height when loading failed.
		return ii.getIconHeight() != -1 && ii.getIconWidth() != -1;
	}

	protected ImageIcon getScaledImageIcon(ImageIcon ii, int width, int height) {

		// A non-positive target dimension leaves the icon unscaled.
		if (width <= 0 || height <= 0) {
			return ii;
		}

		// Factor to either fill space either horizontally or vertically, to keep aspect ratio
		int srcWidth = ii.getIconWidth();
		int srcHeight = ii.getIconHeight();
		double srcAspect = (double) srcWidth / (double) srcHeight;
		double dstAspect = (double) width / height;

		if (srcWidth == width && srcHeight == height) { // Same size, no change
			return ii;
		}

		ImageIcon newImageIcon;
		Image newImage;

		// A negative size passed to getScaledInstance makes that side follow the aspect ratio. For
		// example, 100x50 (aspect 2.0) into 291x30 (aspect 9.7) keeps height 30 and gives width
		// 60.
		if (srcAspect <= dstAspect) {
			// Keep height, width follows the aspect ratio
			newImage = ii.getImage().getScaledInstance(-width, height, Image.SCALE_SMOOTH);

		} else {
			// Keep width, height follows the aspect ratio
			newImage = ii.getImage().getScaledInstance(width, -height, Image.SCALE_SMOOTH);
		}
		newImageIcon = new ImageIcon(newImage);

		return newImageIcon;
	}

	protected ImageIcon getScaledAnimatedGIF(InputStream isGIF, int desiredWidth, int desiredHeight) {

		AnimatedGifEncoder ageEncoder = null;

		byte[] imageBytes = null;
		try {
			imageBytes = HttpUtil.readFully(isGIF);
		} catch (IOException e) {
			Logger.log(Level.FINER,
					"While reading image file bytes from InputStream, encountered IOException: " + e.getClass().getName() + " - "
							+ e.getMessage());
			return null;
		}

		if (imageBytes.length == 0) {
			Logger.log(Level.FINER, "Unable to read image file bytes from InputStream - no data read.");
			return null;
		}

		GifDecoder gifDec = new GifDecoder();
		// A result of 0 is treated as a successful decode; any other code is logged and yields
		// null.
		int errCode = gifDec.read(new ByteArrayInputStream(imageBytes));

		if (errCode == 0) { // the GIF could be decoded

			int frames = gifDec.getFrameCount();

			if (frames == 0) {
				Logger.log(Level.FINER, "No frames in the image - maybe not a GIF!");
				return null;
			} else if (frames == 1) {
				// A single frame needs no re-encoding and is scaled as a still image that keeps
				// its aspect ratio.
				return getScaledImageIcon(new ImageIcon(gifDec.getImage()), desiredWidth, desiredHeight);
			}

			Logger.log(Level.FINER, "Image has: " + frames + " frame" + (frames == 1 ? "" : "s"));

			int origWidth = gifDec.getImage().getWidth();
			int origHeight = gifDec.getImage().getHeight();

			int frameDelay = gifDec.getDelay(0);
			boolean needResizing = false;
			int resizeWidth = 0;
			int resizeHeight = 0;

			// Both sizes at or below 0 keep the natural size. Both at 0 or above stretch to
			// exactly that size without keeping the aspect. One negative side is computed from the
			// ratio: 200x40 (factor 5.0) with width -1 and height 30 becomes 150x30.
			if (desiredWidth <= 0 && desiredHeight <= 0) {
				// Use the natural size of images
				resizeWidth = origWidth;
				resizeHeight = origHeight;
				needResizing = false;
			} else if (desiredWidth >= 0 && desiredHeight >= 0) {
				// Use given width and height
				resizeWidth = desiredWidth;
				resizeHeight = desiredHeight;
				needResizing = true;
			} else {
				// Use the given size but keep the aspect ratio
				double factor = (double) Math.abs(origWidth) / (double) Math.abs(origHeight);
				needResizing = true;
				if (desiredWidth < 0) {
					// Set desired height, oriëntation of the source
					resizeWidth = (int) Math.floor(desiredHeight * factor);
					resizeHeight = desiredHeight;
				} else {
					// Set desired width, oriëntation of the source
					resizeWidth = desiredWidth;
					resizeHeight = (int) (desiredWidth / factor);
				}
			}

			// When no size change results, the original bytes are reused as they are, keeping
			// their own timing and looping.
			if (origWidth == resizeWidth && origHeight == resizeHeight) {
				return new ImageIcon(imageBytes);
			}

			// Encode the animated GIF
			ageEncoder = new AnimatedGifEncoder();
			// The repeat count and the first frame's delay are set before start, so the encoder
			// has them before any frame is written.
			ageEncoder.setRepeat(10);
			ageEncoder.setDelay(getDelay(frameDelay));
			ByteArrayOutputStream bosGIF = new ByteArrayOutputStream();
			ageEncoder.start(bosGIF);
			ageEncoder.setDispose(0);

			for (int i = 0; i < frames; i++) {
				BufferedImage biFrame = gifDec.getFrame(i);
				frameDelay = gifDec.getDelay(i);
				if (needResizing) {
					// Each frame is drawn stretched into a new ARGB image of the target size
					// before encoding.
					BufferedImage biNew = new BufferedImage(resizeWidth, resizeHeight, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2DNew = (Graphics2D) biNew.getGraphics();
					g2DNew.drawImage(biFrame, 0, 0, resizeWidth, resizeHeight, null);
					g2DNew.dispose();
					ageEncoder.addFrame(biNew);
				} else {
					ageEncoder.addFrame(biFrame);
				}
				ageEncoder.setDelay(getDelay(frameDelay));
			}

			// finish completes the encoded data in bosGIF, and only then are its bytes turned into
			// the returned icon.
			ageEncoder.finish();

			ImageIcon ii = null;
			try {
				ii = new ImageIcon(HttpUtil.readFully(new ByteArrayInputStream(bosGIF.toByteArray())));
			} catch (IOException e) {
				Logger.log(Level.FINER,
						"While finalizing scaled animated GIF, caught IOException: " + e.getClass().getName() + " - " + e.getMessage());
				return null;
			}

			return ii;

		} else {
			Logger.log(Level.FINER, "Unable to read graphic from supplied InputStream; resultCode: " + errCode);
		}

		return null;
	}

	protected int getDelay(int delay) {
		int answer = delay;
		if (ENFORCE_DELAY_FLOOR) {
			answer = ((answer < MIN_FRAME_DELAY) ? FRAME_DELAY_FLOOR : answer);
		}
		return answer;
	}

	@Override
	public void paint(Graphics g) {

		try {
			// Every repaint re-packs the frame and reapplies the size limits. Failures there are
			// swallowed so that painting still goes ahead.
			pack();
			UIUtilities.enforceWindowSize(getSize(), this);
		} catch (Exception e) {
		}

		try {
			super.paint(g);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
