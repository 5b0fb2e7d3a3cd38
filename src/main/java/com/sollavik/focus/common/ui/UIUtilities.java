package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.PathConverter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * The UIUtilities class provides user interface utility methods.
 *
 */
public class UIUtilities {

	/**
	 * The font to use-when displaying text in a control when no special font is required -- SansSerif, Plain, 11.
	 */
	public static final Font plainFont = new Font("SansSerif", Font.PLAIN, 11);

	/**
	 * The font to use-when displaying text in a control when no special font is required -- SansSerif, Bold, 11.
	 */
	public static final Font boldFont = new Font("SansSerif", Font.BOLD, 11);

	/**
	 * The color to use for the background of disabled controls when the look and feel provides none.
	 */
	private static final Color defaultDisabledColor = new Color(212, 208, 200);

	/**
	 * Guards the one-time border overrides below, so later calls to installLookAndFeel only
	 * reapply the font and not wrap the borders again.
	 */
	private static boolean lookAndFeelInitialized = false;

	/**
	 * Install the appropriate Look and Feel for the native platform.
	 */
	public static void installLookAndFeel() {
		try {
			// lnfClass stays null when no installed look and feel has the wanted name, which
			// selects the system look and feel below.
			String lnfName, lnfClass = null;

			if (AppEnvironment.isWindows()) {
				lnfName = "Windows";
			} else
				lnfName = "Metal";

			LookAndFeelInfo[] lnfs = UIManager.getInstalledLookAndFeels();
			// The loop does not break, so if several installed look and feels share the name, the
			// last one wins.
			for (int i = 0; i < lnfs.length; i++) {
				LookAndFeelInfo info = lnfs[i];
				if (lnfName.equals(info.getName()))
					lnfClass = info.getClassName();
			}

			if (lnfClass == null)
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else
				UIManager.setLookAndFeel(lnfClass);

			//		Use this method to override the font of all controls
			Enumeration<Object> keys = UIManager.getDefaults().keys();

			// Every UIManager default whose key contains ".font" is set to plainFont. Keys that
			// are not Strings throw a ClassCastException, which is caught and skipped so the loop
			// goes on.
			while (keys.hasMoreElements()) {
				try {
					String key = (String)keys.nextElement();
					if (key.indexOf(".font") > -1)
						UIManager.put(key, plainFont);
				}
				catch (Exception e) {
					//ignore
				}
			}

			// Each border wraps the current look and feel's border with a one-pixel left padding.
			// Repeating this would nest another padding on every call, so it runs only once per
			// process.
			if (!lookAndFeelInitialized) {
				UIManager.put("TextField.border", BorderFactory.createCompoundBorder(
						(new JTextField()).getBorder(),
						BorderFactory.createEmptyBorder(0, 1, 0, 0)));

				UIManager.put("PasswordField.border", BorderFactory.createCompoundBorder(
						(new JPasswordField()).getBorder(),
						BorderFactory.createEmptyBorder(0, 1, 0, 0)));

				UIManager.put("ComboBox.border", BorderFactory.createCompoundBorder(
						(new JComboBox()).getBorder(),
						BorderFactory.createEmptyBorder(0, 1, 0, 0)));

				UIManager.put("Spinner.border", createTextFieldBorder(true));

				lookAndFeelInitialized = true;
			}
		} catch (Exception e) {
			// Any look and feel failure is logged at FINER and otherwise swallowed, leaving the
			// previous look and feel in place.
			Logger.log(Level.FINER, e.getMessage(), e);
		}
	}

	public static void initialize() {
		installLookAndFeel();
	}

	/**
	 * Recurses depth first into containers before styling the container itself, so every nested
	 * label, text field, table and list in the chooser is reached.
	 */
	private static void applyFontToComponents(JFileChooser jfc, Component[] components, Font theFont) {
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof Container)
				applyFontToComponents(jfc, (((Container)components[i]).getComponents()), theFont);

			try {
				Component theComponent = components[i];
				if (theComponent instanceof JLabel) {
					((JLabel)theComponent).setFont(fontForText(((JLabel)theComponent).getText()));
				} else if (theComponent instanceof JTextComponent) {
					JTextComponent jtc = (JTextComponent)theComponent;
					jtc.setFont(fontForText(jtc.getText()));

					Document d = jtc.getDocument();
					// A listener is added on every call, so running this twice on the same
					// chooser, as createFileChooser does, attaches two listeners to each text
					// component.
					d.addDocumentListener( new FontUpdatingDocumentListener(jtc) );
				} else if (theComponent instanceof JComboBox) {
					((JComboBox)theComponent).setFont(fontForText(theComponent.toString()));
				} else if (theComponent instanceof JTable) {
					JTable jt = (JTable)theComponent;
					FontChangingTableCellRenderer defaultRenderer = new FontChangingTableCellRenderer(jfc);
					jt.setDefaultRenderer(Object.class, defaultRenderer);
				} else if (theComponent instanceof JList) {
					JList jl = (JList)theComponent;
					FileChooserCellRenderer fccr = new FileChooserCellRenderer(jfc, jl);
					jl.setCellRenderer(fccr);
				} else {
					theComponent.setFont(fontForText(theComponent.toString()));
				}
			} catch (Exception e) {
				// A failure on one component is printed and skipped, so the remaining components
				// are still processed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits the string into runs that share the font fontForChar picks, each resized to fontSize.
	 * An empty string yields an attributed string with no attributes.
	 */
	public static AttributedString createFontRunString(String theString, int fontSize) {
		AttributedString result = new AttributedString(theString);
		char[] theChars = theString.toCharArray();
		int index = 0;

		while (index < theChars.length) {
			int runEnd = index;

			char currentChar = theChars[index];
			Font theFont = fontForChar(currentChar);
			theFont = new Font(theFont.getName(), Font.PLAIN, fontSize);

			// The run check compares the font object looked up for the next character by identity.
			// fontForChar returns plainFont itself when it can display the character, but it
			// builds a new Font object for any fallback, so fallback runs usually end after one
			// step.
			for (runEnd++; runEnd < theChars.length-1 &&
			theFont == fontForChar(theChars[runEnd+1]); runEnd++) {
				;
			}

			result.addAttribute(TextAttribute.FONT, theFont, index, runEnd);
			// The next run starts at runEnd, the exclusive end of this run, so no character is
			// skipped or covered twice.
			index = runEnd;
		}
		
		return result;
	}

	public static TextLayout createTextLayout(Graphics2D g2, AttributedString theString) {
		AttributedCharacterIterator charIter = theString.getIterator();
		FontRenderContext frc = g2.getFontRenderContext();

		try {
			// Lays out the whole string on one line by allowing unlimited width. An empty iterator
			// makes LineBreakMeasurer throw, which falls through to a single-space layout.
			return (new LineBreakMeasurer(charIter, frc)).nextLayout(Integer.MAX_VALUE);
		} catch (Exception ignore) {
			return new TextLayout(" ", plainFont, frc);
		}
	}

	public static Rectangle2D getTextBounds(Graphics2D g2, AttributedString theString) {
		return createTextLayout(g2, theString).getBounds();
	}

	public static Border createTextFieldBorder(boolean enabled) {
		Color theColor = Color.WHITE;
		Object obj = null;

		if (enabled)
			obj=UIManager.get("TextField.background");
		else
			obj=UIManager.get("TextField.inactiveBackground");

		if (obj instanceof Color)
			theColor=(Color)obj;

		// The matte border is painted in the text field background colour, so it adds padding (2
		// left, 1 bottom, 1 right) that looks like part of the field. White is used when the look
		// and feel gives no colour.
		return BorderFactory.createCompoundBorder((new JTextField()).getBorder(),
				BorderFactory.createMatteBorder(0, 2, 1,1,theColor));
	}

	public static void openUrl(String theURL) {
		try {
			if (Desktop.isDesktopSupported()) {
				try {
					// Any browse failure, including a malformed URI, falls back to
					// BrowserLauncher. Only an IOException from the launcher reaches the outer
					// catch and is logged.
					Desktop.getDesktop().browse(new URI(theURL));
				}
				catch (Exception e) { 
					//If the desktop browser cannot open the URL, fall back to BrowserLauncher
					BrowserLauncher.launch(theURL);
					
				}
			}
			else {
				BrowserLauncher.launch(theURL);
			}
		} catch (IOException e) { Logger.log(Level.FINER, e.getMessage(), e); }
	}

	public static Font deriveUnderlinedFont(Font theFont) {
		Map<TextAttribute,?> tempMap = theFont.getAttributes();
		Map<Attribute,Object> newMap = new HashMap<Attribute,Object>(tempMap);
		// The underline is set through the input method underline attribute, one pixel low, rather
		// than the plain underline attribute.
		newMap.put(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
		return theFont.deriveFont(newMap);
	}

	/**
	 * This method causes a given window to stay at least the size of a given rectangle.
	 *
	 * @param minimumSize The minimum size the window should allow to be resized to.
	 * @param theWindow The window for which to limt the size.
	 */
	public static void enforceWindowSize(final Dimension minimumSize, Window theWindow) {
		// Listeners of type ComponentListenerAdapter are removed first, so repeated calls replace
		// the size limiter instead of stacking several.
		ComponentListener[] theListeners = theWindow.getComponentListeners();

		for(int i = 0; i < theListeners.length; i++)
			if (theListeners[i] instanceof ComponentListenerAdapter) theWindow.removeComponentListener(theListeners[i]);

		theWindow.addComponentListener(new WindowSizeLimiter(theWindow, minimumSize));
	}

	/**
	 * Limits the given window to the physical size of the monitor.  For example, if the server is running
	 * on a 640x480 monitor, make sure the given window is just that size at most.
	 *
	 * @param theWindow The window to check.
	 */
	public static void limitWindowToScreen(Window theWindow) {
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = defaultToolkit.getScreenSize();
		Dimension windowSize = theWindow.getSize();

		// If the window is larger than the size of the screen, just make it the same size as the screen.
		if (windowSize.height > screenSize.height) windowSize.height = screenSize.height;
		if (windowSize.width > screenSize.width) windowSize.width = screenSize.width;
		theWindow.setSize(new Dimension(windowSize.width, windowSize.height));
	}

	/**
	 * Centers the given window.
	 *
	 * @param theWindow The window to center.
	 */
	public static void centerWindow(Window theWindow) {
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = defaultToolkit.getScreenSize();
		Dimension windowSize = theWindow.getSize();
		// The window is centred on the default screen size. A window larger than the screen gets a
		// negative origin.
		theWindow.setLocation((screenSize.width - windowSize.width) / 2, (screenSize.height - windowSize.height) / 2);
	}

	/**
	 * Word wraps text at a desired length, breaking after a space, comma, semicolon,
	 * exclamation mark or closing parenthesis where one is found.
	 *
	 * @param theString the string to insert line breaks in
	 * @param desiredLineLength the desired number of chars (except for break chars of course)
	 * @return the string formatted with the <code>\n</code> break char
	 */
	public static String wrapText(String theString, int desiredLineLength) {
		String remainder = theString;
		char[] breakChars = new char[]{' ', ',', ';', '!', ')'};
		StringBuilder result;

		// The capacity allows one extra character per line for the newline, for example length 100
		// with line length 30 gives 100 + 3 + 1 = 104. A desiredLineLength of zero throws
		// ArithmeticException here for any non-empty string.
		if(theString.length() > 0)
			result = new StringBuilder((theString.length()+ theString.length()/desiredLineLength+1));
		else
			result = new StringBuilder();

		// The break character stays at the end of the line. For "aaa bbb" with length 5, the
		// output is "aaa \nbbb".
		while (remainder.length() > desiredLineLength) {
			int breakIndex = -1;
			String currentPortion = remainder.substring(0, desiredLineLength);

			for(int i=0; i < breakChars.length; i++) {

				int newIndex = currentPortion.lastIndexOf((int)breakChars[i]);
				if (newIndex > breakIndex)
					breakIndex = newIndex;
			}
			// With no break character the cut falls at desiredLineLength, and the substring end of
			// breakIndex+1 takes desiredLineLength+1 characters, so a hard-broken line is one
			// character longer than requested.
			if(breakIndex == -1)
				breakIndex = desiredLineLength;

			result.append(remainder.substring(0, breakIndex+1)).append("\n");
			remainder = remainder.substring(breakIndex+1);
		}
		result.append(remainder);
		return(result.toString());
	}

	/**
	 * Strips ALL control characters from the given String.
	 *
	 * @param s The original String.
	 *
	 * @return The given String with control characters stripped out.
	 *
	 */
	public static String stripControlChars(String s) {
		// null passes through unchanged. Every ISO control character is removed, including tab and
		// newline.
		if (s == null) return null;

		StringBuilder inputString = new StringBuilder(s);
		int i;
		StringBuilder o = new StringBuilder(s.length());

		for (i = 0; i<inputString.length(); i++)
			if (!Character.isISOControl(inputString.charAt(i)))
				o.append(inputString.charAt(i));

		return new String(o);
	}

	/**
	 * Removes control characters from the contents of the given JTextField.
	 *
	 * @param theTextField The JTextField to clean.
	 */
	public static JTextField cleanTextField(JTextField theTextField) {
		if (theTextField == null) return null;
		theTextField.setText(stripControlChars(theTextField.getText()));
		return theTextField;
	}

	/**
	 * Removes control characters and trims leading and trailing whitespace from the
	 * contents of the given JTextField.
	 *
	 * @param theTextField The JTextField to clean and trim.
	 */
	public static JTextField cleanAndTrimTextField(JTextField theTextField) {
		if (theTextField == null) return null;
		// Control characters are stripped before trimming, so control characters that lie between
		// spaces cannot shield the surrounding whitespace from the trim.
		theTextField.setText(stripControlChars(theTextField.getText()).trim());
		return theTextField;
	}

	/**
	 * Allows the user to select a directory using a JFileChooser.
	 *
	 * @param parent The component that owns the dialog.
	 * @param pathRef The JTextField that will be updated with what the user selects.
	 * @param prompt The prompt for the dialog.
	 * @return True if the user made a selection, otherwise false.
	 */
	public static boolean chooseDirectory(Component parent, final JTextField pathRef, String prompt) {
		// The wait cursor covers the slow chooser construction and font scanning, and is reset
		// just before the modal dialog opens.
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The chooser font is chosen from the current path plus the prompt, so it can display
		// both. A null prompt appends the text "null" here.
		JFileChooser fc = createFileChooser(pathRef.getText() + prompt);
		int returnVal;
		String programDataDirectory = AppEnvironment.getProgramDataDirectory();

		if (programDataDirectory != null && programDataDirectory.length() > 0)
			fc.setCurrentDirectory(new File(programDataDirectory));

		//Make it a directory chooser
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (prompt != null)
			fc.setDialogTitle(prompt);

		File file = new File(pathRef.getText());

		// A preselection is made only when the current text names an existing path. Otherwise the
		// dialog opens in the program data directory, if one is set.
		if (file.exists()) {
			fc.ensureFileIsVisible(file);
			fc.setSelectedFile(file);
		}

		parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		returnVal = fc.showDialog(parent, "Select");

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String value = fc.getSelectedFile().getPath();
			//On Windows, convert the selected path before storing it
			if (AppEnvironment.isWindows()) value = PathConverter.convert(value);
			pathRef.setText(value);
			return true;
		} else
			return false;
	}

	/**
	 * Allows the user to select a file using a JFileChooser.
	 *
	 * @param parent The component that owns the dialog.
	 * @param pathRef The JTextField that will be updated with what the user selects.
	 * @param prompt The prompt for the dialog.
	 * @return True if the user made a selection, otherwise false.
	 */
	public static boolean chooseFile(Component parent, final JTextField pathRef, String prompt) {
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// As in chooseDirectory, the font is picked from the path text and prompt together. Unlike
		// chooseDirectory, the title here is set even when the prompt is null.
		JFileChooser fc = createFileChooser(pathRef.getText() + prompt);
		int returnVal;
		String programDataDirectory = AppEnvironment.getProgramDataDirectory();

		if (programDataDirectory != null && !programDataDirectory.equals(""))
			fc.setCurrentDirectory(new File(programDataDirectory));

		//Make it a file chooser
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle(prompt);

		File file = new File(pathRef.getText());

		if (file.exists()) {
			fc.ensureFileIsVisible(file);
			fc.setSelectedFile(file);
		}

		parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// show the dialog, capture the result
		returnVal = fc.showDialog(parent, "Select");

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String value = fc.getSelectedFile().getPath();
			//On Windows, convert the selected path before storing it
			if (AppEnvironment.isWindows()) value = PathConverter.convert(value);
			pathRef.setText(value);
			return true;
		} else
			return false;
	}

	private static JFileChooser createFileChooser(String theString) {
		JFileChooser jfc = new JFileChooser();
		jfc.setVisible(false);

		Font theFont = fontForText(theString);
		jfc.setFont(theFont);
		applyFontToComponents(jfc, jfc.getComponents(), theFont);
		// The chooser is switched to details view, restyled so the table created for that view
		// gets the font renderer, and then switched back to list view.
		jfc.getActionMap().get("viewTypeDetails").actionPerformed(null);
		applyFontToComponents(jfc, jfc.getComponents(), theFont);
		jfc.getActionMap().get("viewTypeList").actionPerformed(null);

		jfc.setVisible(true);
		return jfc;
	}

	/**
	 * Determines which font can display the given character starting with a default font.
	 *
	 * @param theChar The character to check.
	 * @param defaultFont The default font to check first.
	 * @return A font that can display the given character.
	 */
	public static Font fontForChar(char theChar, Font defaultFont) {
		// Only when the default font cannot show the character are all installed fonts scanned.
		// This scan happens on every call.
		if (canDisplay(defaultFont, theChar)) return defaultFont;

		int requiredFontSize = defaultFont.getSize();
		double defaultFontSize = defaultFont.getSize();
		double defaultFontLineHeight = lineHeight(defaultFont);
		java.util.List<Font> cadidateFonts = new ArrayList<Font>();
		Font [] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for(Font theFont:allFonts) {
			if (canDisplay(theFont, theChar)) {
				theFont = new Font(theFont.getName(),Font.PLAIN, requiredFontSize);
				double candidateFontSize = theFont.getSize();
				double candidateFontLineHeight = lineHeight(theFont);
				// The size is scaled so the candidate's line height matches the default font's.
				// For example, size 11 with a default line height of 14 and a candidate line
				// height of 16 gives round(11 × 14 / 16) = 10. The candidate and default sizes are
				// both 11, so that last factor is 1.
				int newFontSize = (int)Math.round(requiredFontSize*(defaultFontLineHeight/ candidateFontLineHeight)
						*(candidateFontSize/ defaultFontSize));
				theFont = new Font(theFont.getName(),Font.PLAIN, newFontSize);
				cadidateFonts.add(theFont);
			}
		}

		if (cadidateFonts.size()==0) return defaultFont;

		int bestRank = Integer.MIN_VALUE;
		Font bestFont = null;

		for(Font theFont:cadidateFonts) {
			int rank = fontRank(theFont.getName());

			// Strict > keeps the first font with the highest rank. Every name gets rank 0 except
			// those containing "daunpenh", which get -1 and are avoided when anything else fits.
			if(rank>bestRank) {
				bestRank = rank;
				bestFont = theFont;
			}
		}

		// This cannot happen once the list is non-empty, because every rank exceeds
		// Integer.MIN_VALUE.
		if (bestFont==null) return cadidateFonts.get(0);

		return bestFont;
	}

	/**
	 * Determines which font can display the given character starting with the plain font.
	 *
	 * @param theChar The character to check.
	 * @return A font that can display the given character.
	 */
	public static Font fontForChar(char theChar) {
		return fontForChar(theChar, plainFont);
	}

	/**
	 * Determines which font can display the given String starting with a default font.
	 *
	 * @param theString The String to check.
	 * @param defaultFont The default font to check first.
	 * @return A font that can display the given String.
	 */
	public static Font fontForText(String theString, Font defaultFont) {
		// This is the same search as fontForChar, but a candidate must display every character of
		// the string. An empty string always returns the default font.
		if (canDisplayAll(defaultFont, theString)) return defaultFont;

		int requiredFontSize = defaultFont.getSize();
		double defaultFontSize = defaultFont.getSize();
		double defaultFontLineHeight = lineHeight(defaultFont);
		java.util.List<Font> cadidateFonts = new ArrayList<Font>();
		Font [] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

		for(Font theFont:allFonts) {
			if (canDisplayAll(theFont, theString)) {
				theFont = new Font(theFont.getName(),Font.PLAIN, requiredFontSize);
				double candidateFontSize = theFont.getSize();
				double candidateFontLineHeight = lineHeight(theFont);
				int newFontSize = (int)Math.round(requiredFontSize*(defaultFontLineHeight/ candidateFontLineHeight)
						*(candidateFontSize/ defaultFontSize));
				theFont = new Font(theFont.getName(),Font.PLAIN, newFontSize);
				cadidateFonts.add(theFont);
			}
		}

		if (cadidateFonts.size()==0) return defaultFont;
		
		int bestRank = Integer.MIN_VALUE;
		Font bestFont = null;

		for(Font theFont:cadidateFonts) {
			int rank = fontRank(theFont.getName());

			if(rank>bestRank) {
				bestRank = rank;
				bestFont = theFont;
			}
		}

		if (bestFont==null) return cadidateFonts.get(0);

		return bestFont;
	}

	/**
	 * Determines which font can display the given String starting with the plain font.
	 *
	 * @param theString The String to check.
	 * @return A font that can display the given String.
	 */
	public static Font fontForText(String theString) {
		return fontForText(theString, plainFont);
	}

	private static int fontRank(String fontName) {
		int result=0;

		if(fontName.toLowerCase().indexOf("daunpenh")>-1) result--;

		return result;
	}

	private static int lineHeight(Font theFont) {
		Graphics2D g2 = GraphicsEnvironment.getLocalGraphicsEnvironment().
		createGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		int height = g2.getFontMetrics(theFont).getHeight();
		g2.dispose();
		return height;
	}

	private static boolean canDisplay(Font theFont, char theChar) {
		return theFont.canDisplay(theChar);
	}

	public static boolean canDisplayAll(Font theFont, String theString) {
		char [] chars = theString.toCharArray();

		for(char c:chars)
			if (!theFont.canDisplay(c))
				return false;

		return true;
	}

	/**
	 * Returns the text in the Clipboard if there is any, otherwise returns null.
	 *
	 * @return The text in the Clipboard.
	 */
	public static String getClipboardText() {
		// Get the system Clipboard
		Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

		if (content != null) {
			try {
				// null is returned when the clipboard is empty, is not text, or cannot be read.
				if (!content.isDataFlavorSupported(DataFlavor.stringFlavor))
					return null;

				return (String) content.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;
	}

	/**
	 * Puts the given text into the Clipboard.
	 *
	 * @param theText The text to be put in the Clipboard.
	 */
	public static void setClipboardText(String theText) {
		StringSelection stringSelection = new StringSelection(theText);

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}

	public static Color getDisabledBackground() {
		UIDefaults theDefaults = UIManager.getLookAndFeelDefaults();

		if (theDefaults!=null) {
			// The formatted text field colour is preferred, then the text field colour. A
			// non-Color value falls through to the fixed default.
			Object obj=theDefaults.get("FormattedTextField.disabledBackground");

			if (obj==null) obj = theDefaults.get("TextField.disabledBackground");

			if (obj==null) {
				return defaultDisabledColor;
			} else if (obj instanceof Color) {
				return (Color)obj;
			}
		}

		return defaultDisabledColor;
	}

	/**
	 * Wraps a String with the appropriate HTML tags to render that String using a small font.
	 *
	 * @param theString The String to be wrapped.
	 * @return The resulting String.
	 */
	public static String wrapInSmallHtml(String theString) {
		return "<HTML><FONT size=-2 face=tahoma,sansserif>" + theString + "</FONT></HTML>";
	}

	public static ImageIcon scaleIcon(ImageIcon theIcon, int desiredWidth, int desiredHeight) {
		Image newImage;

		// A non-positive target size returns the icon unchanged.
		if (desiredWidth > 0 && desiredHeight >0) {
			int iconWidth= theIcon.getIconWidth();
			int iconHeight = theIcon.getIconHeight();
			double imageRatio = (double)iconWidth/iconHeight;
			double desiredRatio = (double)desiredWidth/desiredHeight;

			// already the desired size
			if (iconWidth==desiredWidth && iconHeight == desiredHeight) {
				return theIcon;
			} if (imageRatio<=desiredRatio) {
				// A negative width tells getScaledInstance to keep the aspect ratio, so the height
				// is fitted exactly. Wider images instead fit the width exactly below.
				newImage = theIcon.getImage().getScaledInstance(-desiredWidth, desiredHeight, Image.SCALE_SMOOTH);
				return new ImageIcon(newImage);
			} else {
				newImage = theIcon.getImage().getScaledInstance(desiredWidth, -desiredHeight, Image.SCALE_SMOOTH);
				return new ImageIcon(newImage);
			}
		}

		return theIcon;
	}

	/**
	 * A cut, copy, paste and delete popup for text components. Every action locates its target text
	 * component through the popup's invoker.
	 */
	static class ClipboardPopup extends JPopupMenu {
		private String cutActionText = LocalizedStrings.getString("CutActionText", "Common",
				AppEnvironment.getLocale());
		private String copyActionText = LocalizedStrings.getString("CopyActionText", "Common",
				AppEnvironment.getLocale());
		private String pasteActionText = LocalizedStrings.getString("PasteActionText", "Common",
				AppEnvironment.getLocale());
		private String deleteActionText = LocalizedStrings.getString("DeleteActionText", "Common",
				AppEnvironment.getLocale());

		AbstractAction cutAction = new AbstractAction(cutActionText) {
			public void actionPerformed(ActionEvent ae) {
				// The selection is removed only when the component is editable, yet it is still
				// copied, so a cut on a read-only field acts as a copy.
				String selectedText = cutSelectedText(ae);

				if (selectedText != null && selectedText.length() > 0)
					UIUtilities.setClipboardText(selectedText);
			}
		};

		AbstractAction copyAction = new AbstractAction(copyActionText) {
			public void actionPerformed(ActionEvent ae) {
				String selectedText = getSelectedText2(ae);

				if (selectedText != null && selectedText.length() > 0)
					UIUtilities.setClipboardText(selectedText);
			}
		};

		AbstractAction pasteAction = new AbstractAction(pasteActionText) {
			public void actionPerformed(ActionEvent ae) {
				pasteText(ae, UIUtilities.getClipboardText());
			}
		};

		AbstractAction deleteAction = new AbstractAction(deleteActionText) {
			public void actionPerformed(ActionEvent ae) {
				deleteSelectedText(ae);
			}
		};

		public ClipboardPopup() {
			add(cutAction);
			add(copyAction);
			add(pasteAction);
			add(deleteAction);
		}

		/**
		 * The text component this popup was shown for, when the action came from one of its menu
		 * items; otherwise null.
		 */
		private JTextComponent invokerText(ActionEvent ae) {
			Object source = ae.getSource();

			if (source instanceof JComponent) {
				Container parent = ((JComponent)source).getParent();

				if (parent instanceof ClipboardPopup) {
					Component invoker = ((ClipboardPopup)parent).getInvoker();

					if (invoker instanceof JTextComponent)
						return (JTextComponent)invoker;
				}
			}

			return null;
		}

		private String cutSelectedText(ActionEvent ae) {
			JTextComponent textComponent = invokerText(ae);

			// Returns an empty string, not null, when the source is not a menu item of this popup.
			if (textComponent == null) return "";

			String fullText = textComponent.getText();
			String selectedText = textComponent.getSelectedText();
			int selectionStart = textComponent.getSelectionStart();
			int selectionEnd = textComponent.getSelectionEnd();

			// The text is rebuilt and set as a whole rather than removed from the
			// document, so the caret and undo history follow setText.
			if (textComponent.isEditable()) textComponent.setText(fullText.substring(0, selectionStart) + fullText.substring(selectionEnd));

			return selectedText;
		}

		final String getSelectedText2(ActionEvent ae) {
			JTextComponent textComponent = invokerText(ae);

			return (textComponent == null) ? "" : textComponent.getSelectedText();
		}

		final void pasteText(ActionEvent ae, String text) {
			// An empty or null clipboard makes paste do nothing, and control characters are
			// stripped from the pasted text.
			if (text == null || text.length() <= 0) return;
			JTextComponent textComponent = invokerText(ae);

			if (textComponent == null || !textComponent.isEditable())
				return;

			String selectedText = textComponent.getSelectedText();

			//If nothing is selected, effectively insert the pasted text at the caret position
			if (selectedText == null || selectedText.equals("")) {
				String fullText = textComponent.getText();
				int caretPos = textComponent.getCaretPosition();
				String newText = fullText.substring(0, caretPos) + UIUtilities.stripControlChars(text) + fullText.substring(caretPos);
				textComponent.setText(newText);
			}
			//Otherwise, replace the entire selection
			else {
				String fullText = textComponent.getText();
				int selectionStart = textComponent.getSelectionStart();
				int selectionEnd = textComponent.getSelectionEnd();
				String newText = fullText.substring(0, selectionStart) + UIUtilities.stripControlChars(text) + fullText.substring(selectionEnd);
				textComponent.setText(newText);
			}
		}

		/**
		 * Unlike cut, delete does not check isEditable here. Only updateActionStates disables it
		 * for read-only fields.
		 */
		final void deleteSelectedText(ActionEvent ae) {
			JTextComponent textComponent = invokerText(ae);

			if (textComponent == null) return;

			String fullText = textComponent.getText();
			int selectionStart = textComponent.getSelectionStart();
			int selectionEnd = textComponent.getSelectionEnd();
			String newText = fullText.substring(0, selectionStart) + fullText.substring(selectionEnd);
			textComponent.setText(newText);
		}

		/**
		 * Must be called with the mouse event from the text component before the popup shows. A
		 * non-text source leaves isEditable true with no selection, so only paste can be enabled.
		 */
		public void updateActionStates(MouseEvent event) {
			String selectedText = null;
			boolean isEditable = true;
			Object source = event.getSource();

			if (source instanceof JTextComponent) {
				selectedText = ((JTextComponent)source).getSelectedText();
				isEditable = ((JTextComponent)source).isEditable();
			}

			if (selectedText != null && selectedText.length() > 0) {
				cutAction.setEnabled(isEditable);
				copyAction.setEnabled(true);
				deleteAction.setEnabled(isEditable);
			} else {
				cutAction.setEnabled(false);
				copyAction.setEnabled(false);
				deleteAction.setEnabled(false);
			}

			String clipboardText = UIUtilities.getClipboardText();

			if (clipboardText != null && clipboardText.length() > 0)
				pasteAction.setEnabled(isEditable);
			else
				pasteAction.setEnabled(false);
		}
	}

	/**
	 * A label that paints its text as per-character font runs at size 11, ignoring its own font, so
	 * mixed scripts render.
	 */
	public static class FontChangingLabel extends JLabel {
		private boolean isSelected = false;
		private boolean hasFocus = false;

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public void setHasFocus(boolean hasFocus) {
			this.hasFocus = hasFocus;
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());

			// The text is always laid out at size 11 here, whatever font was set on the label.
			AttributedString theText = UIUtilities.createFontRunString(getText(), 11);
			Rectangle2D aaRect = UIUtilities.getTextBounds(g2, theText);
			double textWidth = aaRect.getWidth();
			double textHeight = aaRect.getHeight();
			final float descent = UIUtilities.createTextLayout(g2, theText).getDescent();
			Border theBorder = getBorder();

			if (theBorder == null)
				theBorder = new EmptyBorder(0, 0, 0, 0);

			int leftInset = theBorder.getBorderInsets(this).left;
			int rightInset = theBorder.getBorderInsets(this).right;
			int topInset = theBorder.getBorderInsets(this).top;
			int bottomInset = theBorder.getBorderInsets(this).bottom;
			float textBottomY;
			float textLeftX = 0;
			int theWidth = getWidth();
			int theHeight = getHeight();
			int iconWidth = 0;
			int iconHeight = 0;
			int iconTextGap = 0;
			Icon theIcon = getIcon();

			if (theIcon != null) {
				iconWidth = theIcon.getIconWidth();
				iconHeight = theIcon.getIconHeight();
				iconTextGap = getIconTextGap();
			}

			if (getHorizontalAlignment() == JLabel.CENTER) {
				if (getWidth() > textWidth)
					textLeftX = (float) (leftInset + (getWidth() - textWidth) / 2 + iconWidth);
			} else if (getHorizontalAlignment() == JLabel.RIGHT) {
				if (getWidth() > textWidth) textLeftX = (float) (getWidth() - textWidth - rightInset);
			} else { // Left
				textLeftX = (float) (leftInset + iconWidth + iconTextGap);
			}

			// draw text with its baseline just above the bottom of the label
			textBottomY = (float) (theHeight - topInset - descent - .5);

			// Only focus changes the highlight. The isSelected flag is stored but is not read when
			// painting.
			if (this.hasFocus) {
				JTextField jtf = new JTextField();
				g2.setColor(jtf.getSelectionColor());
				g2.fillRect(leftInset, topInset, (int) (leftInset+iconWidth+iconTextGap+textWidth), getHeight());
				g2.setColor(jtf.getSelectedTextColor());
			} else {
				g2.setColor(Color.white);
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.setColor(Color.black);
			}

			// The icon is always drawn at the origin, whatever the alignment or insets.
			if (theIcon!=null)
				theIcon.paintIcon(this, g, 0, 0);

			g2.drawString(theText.getIterator(), textLeftX, textBottomY);
		}
	}

	/**
	 * A table renderer used in the file chooser details view. It builds a fresh FontChangingLabel on
	 * every call, sized to the cell content's font.
	 */
	public static class FontChangingTableCellRenderer extends JLabel implements TableCellRenderer {
		final JFileChooser jfc;
		final Color normalForegroundColor;
		final Color normalBackgroundColor;

		public FontChangingTableCellRenderer(JFileChooser jfc) {
			this.jfc = jfc;
			JTextField jtf=new JTextField();
			// Colours are taken from a plain text field once, at construction, and applied only to
			// String cells.
			normalForegroundColor = jtf.getForeground(); // nothing special is assumed about the selection details
			normalBackgroundColor=jtf.getBackground();
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
			// The default renderer result is computed but not used in the returned label.
			javax.swing.table.DefaultTableCellRenderer defaultRenderer =
				new javax.swing.table.DefaultTableCellRenderer();
			JLabel theLabel =
				(JLabel)defaultRenderer.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);

			// create new label. This will be returned from this method
			FontChangingLabel fcl = new FontChangingLabel();
			fcl.setOpaque(true);
			fcl.setBackground(Color.white);
			fcl.setForeground(Color.black);
			fcl.setSelected(isSelected);
			fcl.setHasFocus(hasFocus);

			if (obj instanceof File) {
				File theFile = (File) obj;

				fcl.setFont(UIUtilities.fontForText(theFile.getName()));
				fcl.setText(theFile.getName());
				// File cells take the chooser's own icon for that file, so the details view keeps
				// system file icons.
				fcl.setIcon(jfc.getIcon(theFile));
			} else if (obj instanceof JTextField) {
				JTextField theJTextField = (JTextField) obj;

				fcl.setFont(UIUtilities.fontForText(theJTextField.getText()));
				fcl.setText(theJTextField.getText());
			} else if (obj instanceof String) {
				String theString = (String) obj;

				fcl.setFont(UIUtilities.fontForText(theString));
				fcl.setText(theString);
				fcl.setForeground(normalForegroundColor);
				fcl.setBackground(normalBackgroundColor);
			}

			return fcl;
		}
	}
}
