/*
 * Empty package-private class with no fields or methods.
 */
package com.sollavik.focus.common.webserver;

class PlaceholderClass
{

}
