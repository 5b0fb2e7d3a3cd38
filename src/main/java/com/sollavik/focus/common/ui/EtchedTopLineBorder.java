package com.sollavik.focus.common.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EtchedBorder;

/**
 * Set this border on a panel to draw just the top line of that panel
 * in an etched style.
 */
public class EtchedTopLineBorder extends EtchedBorder {

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

		int w = width;
		g.translate(x, y);			
		
		// Higher border line
		g.setColor(etchType == LOWERED ? getShadowColor(c) : getHighlightColor(c));
		// Draws only the top edge: two rows of etching and a one-pixel right end. The left, bottom
		// and right sides are never painted.
		g.drawRect(0, 0, w-2, 1);								
		// Lower border line
		g.setColor(etchType == LOWERED ? getHighlightColor(c) : getShadowColor(c));
		g.drawLine(1,1,w-2, 1);
		// Side line
		g.drawLine(w-1, 1, w-1, 0);
		
		// Undoes the translate so the Graphics is returned with the origin the caller gave.
		g.translate(-x, -y);
	
	}
}
