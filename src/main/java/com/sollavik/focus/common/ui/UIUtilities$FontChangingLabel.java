package com.sollavik.focus.common.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A label that paints its text as per-character font runs at size 11, ignoring its own font, so
 * mixed scripts render.
 */
public class UIUtilities$FontChangingLabel extends JLabel {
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
