/*
 * Declares an empty package-private class that has no fields, methods or constructors of its own.
 */
package com.sollavik.focus.common.notification;

class NotificationPlaceholder {

}
