/*
 * Security manager whose overridden checks all have empty bodies, so each returns normally and
 * none throws SecurityException. It keeps the RMISecurityManager type while allowing the thread,
 * exit, property, socket, package, native-library, file and generic permission checks it
 * overrides.
 */
package com.sollavik.focus.common.rmi;

import java.io.FileDescriptor;
import java.rmi.RMISecurityManager;
import java.security.Permission;

public class NoOpSecurityManager extends RMISecurityManager {
   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkAccess(java.lang.Thread) */
   @Override
   public void checkAccess(final Thread thread) {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkAccess(java.lang.ThreadGroup) */
   @Override
   public void checkAccess(final ThreadGroup group) {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkExit(int) */
   @Override
   public void checkExit(final int status) {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkPropertiesAccess() */
   @Override
   public void checkPropertiesAccess() {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkAccept(java.lang.String, int) */
   @Override
   public void checkAccept(final String server, final int thePort) {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkConnect(java.lang.String, int) */
   @Override
   public void checkConnect(final String host, final int port) {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkConnect(java.lang.String, int, java.lang.Object) */
   @Override
   public void checkConnect(final String host, final int port, final Object context) {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkPackageAccess(java.lang.String) */
   @Override
   public void checkPackageAccess(final String pkg) {
   }

   /*
    * (non-Javadoc)
    * @see java.lang.SecurityManager#checkLink(java.lang.String) */
   @Override
   public void checkLink(final String lib) {
   }

   /**
    * Also returns normally, so this check allows access as well.
    */
   @Override
   public void checkAwtEventQueueAccess() {
   }

   /**
    * File reads, by descriptor or by path, are allowed without any check.
    */
   @Override
   public void checkRead(final FileDescriptor fd) {
   }

   @Override
   public void checkRead(final String file) {
   }

   /**
    * Writes and deletes follow the same pattern and are allowed.
    */
   @Override
   public void checkWrite(final FileDescriptor fd) {
   }

   @Override
   public void checkWrite(final String file) {
   }

   @Override
   public void checkDelete(final String file) {
   }

   /**
    * Base SecurityManager check methods that are not overridden here delegate to checkPermission,
    * so they also return normally through this empty override.
    */
   @Override
   public void checkPermission(final Permission perm) {
   }
}
