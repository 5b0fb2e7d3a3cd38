/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sollavik.focus.common.webserver;

class ServerPlaceholder {
}
