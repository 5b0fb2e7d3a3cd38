/*
 * Empty ComponentAdapter subclass that adds no behavior of its own.
 */
package com.sollavik.focus.common.ui;

import java.awt.event.ComponentAdapter;

class ComponentListenerAdapter extends ComponentAdapter 
{
	
	
}
