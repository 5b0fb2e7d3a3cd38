/*
 * A white panel holding one centered label whose icon switches between an animated image and a
 * stopped image. startAnimation and stopAnimation swap the icon and record which image is shown,
 * so a repeated call changes nothing.
 */
package com.sollavik.focus.common.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AnimationPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	protected JLabel animationLabel = null;
	protected ImageIcon animatedImage = null;
	protected ImageIcon stoppedImage = null;
	/**
	 * showingImage stays false until the first start or stop call, so that first call always sets
	 * an icon.
	 */
	protected boolean showingImage = false;
	protected boolean showingAnimatedImage = false;
	
	public AnimationPanel()
	{
		animationLabel = new JLabel();
		
		setAlignmentX(0.5f);
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		setBackground(Color.WHITE);
		// Glue on both sides keeps the label centered as the panel widens.
		add(Box.createHorizontalGlue());
		add(animationLabel);
		add(Box.createHorizontalGlue());
	}
	
    protected void setAnimatedImage(ImageIcon newAnimatedImage)	
    { 
    	animatedImage = newAnimatedImage; 
    }

    protected void setStoppedImage(ImageIcon newStoppedImage)	
    { 
    	stoppedImage = newStoppedImage; 
    }

    /**
     * Setting an image does not touch the label; the new image shows only at the next start or
     * stop call that passes its guard.
     */
    public void setActiveImage(ImageIcon newActiveImage)
    {
    	setAnimatedImage(newActiveImage);
    }

    public void setInactiveImage(ImageIcon newInactiveImage)
    {
    	setStoppedImage(newInactiveImage);
    }

	public void startAnimation()
	{
		// Skipped only when the animated image is already shown.
		if ( !showingAnimatedImage || !showingImage )
		{
			animationLabel.setIcon(animatedImage);
			showingAnimatedImage = true;
			showingImage = true;
		}
	}

	public void stopAnimation()
	{
		// Skipped only when the stopped image is already shown; on a fresh panel showingImage is
		// false, so the first call still sets the stopped icon.
		if ( showingAnimatedImage || !showingImage )
		{
			animationLabel.setIcon(stoppedImage);
			showingAnimatedImage = false;
			showingImage = true;
		}
	}

	public void setInactive()
	{
		stopAnimation();
	}
}
