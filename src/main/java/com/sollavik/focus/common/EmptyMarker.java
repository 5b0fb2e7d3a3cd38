/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.sollavik.focus.common;

class EmptyMarker
{	
}
