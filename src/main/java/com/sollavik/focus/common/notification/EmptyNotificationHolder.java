/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sollavik.focus.common.notification;

class EmptyNotificationHolder {
}
