package com.sollavik.focus.common.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;

import javax.swing.JTextArea;
import javax.swing.UIManager;

import com.sollavik.focus.common.AppEnvironment;

/**
 * This JTextArea is similar to the standard version, except it has ability to
 * not accept the focus after being created.
 */
public class FocusTextArea extends JTextArea {

	/** Controls if this text area will accept the focus. */
	private boolean acceptFocus = false;

	/**
	 * Null until applyBackground runs. While it is null, paint does no custom fill.
	 */
	private Color backgroundColor;

	/**
	 * Constructs a new JTextArea with a blank string of text.
	 */
	public FocusTextArea() {
		super();
	}

	/**
	 * Constructs a new JTextArea with the specified number of rows and columns.
	 * 
	 * @param rows
	 *            The number of rows.
	 * @param columns
	 *            The number of columns.
	 */
	public FocusTextArea(int rows, int columns) {
		super(rows, columns);
	}

	/**
	 * Applies a background to this text area, taken from the platform's text
	 * background or from the given container.
	 * 
	 * @param container
	 *            The container that will hold this text area.
	 */
	public void applyBackground(Container container) {
		
		backgroundColor = computeBackground(container);
		
		// set directly on the text area
		super.setBackground(backgroundColor);
		// The component background is set a second time here from the same source. It matches the
		// computed colour except that the container colour is copied into a new Color.
		if( AppEnvironment.isWindows() )
			super.setBackground( UIManager.getColor("Text.background") );
		else if (container != null) {
			Color color = container.getBackground();
			// Copying into a plain Color means a later change to the look and feel does not
			// replace this background.
			super.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue()));
		}

	}

	private Color computeBackground(Container container) {
		if (AppEnvironment.isWindows()) {
			return UIManager.getColor("Text.background");
		}
		
		if (container != null) {
			return container.getBackground();
		}
		
		return getBackground();
	}

	/**
	 * Returns whether this text area accepts the focus.
	 * 
	 * @return Whether this text area will accept the focus.
	 */
	public boolean isFocusable() {
		// Defaults to false, so keyboard focus skips this area until setAcceptFocus(true) is
		// called.
		return acceptFocus;
	}

	/**
	 * Sets whether or not this text area will accept the focus.
	 * 
	 * @param acceptFocus
	 *            Whether or not the text area will accept the focus.
	 */
	public void setAcceptFocus(boolean acceptFocus) {
		this.acceptFocus = acceptFocus;
	}

	/**
	 * Paints the area, first filling it with the background color computed
	 * by applyBackground.
	 * {@inheritDoc}
	 */
	public void paint(Graphics g) {

		if (backgroundColor != null) {
			g.setColor(backgroundColor);
			// Fills the area first so the colour shows even when the area itself is not opaque.
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(getForeground());
		}

		super.paint(g);
	}
}
