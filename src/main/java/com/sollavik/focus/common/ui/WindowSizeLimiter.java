/*
 * Puts a window back to a minimum size whenever it is resized smaller, checking height and width
 * separately.
 */
package com.sollavik.focus.common.ui;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;

final class WindowSizeLimiter extends ComponentListenerAdapter
{
    final Window     window;
    final Dimension  minimumSize;

    WindowSizeLimiter( Window window, Dimension minimumSize )
    {
        this.window = window;
        this.minimumSize = minimumSize;
    }

    @Override
    public void componentResized( ComponentEvent e )
    {
        if ( window.getHeight() < minimumSize.getHeight() )
            window.setSize( window.getWidth(), (int) minimumSize.getHeight() );
        // A 300x100 window with a 400x200 minimum gets its height set first and then its width,
        // ending at 400x200.
        if ( window.getWidth() < minimumSize.getWidth() )
            window.setSize( (int) minimumSize.getWidth(), window.getHeight() );
    }
}
