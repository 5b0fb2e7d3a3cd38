/*
 * Client-side RMI stub that forwards LogService and FocusRMIInterface calls to a remote object
 * through the inherited RemoteRef `ref`. The static initializer checks whether RemoteRef offers
 * the reflective invoke(Remote, Method, Object[], long) and resolves one Method per remote
 * operation. When that check succeeds, each call passes the Method, an argument array and a
 * per-method hash to that single invoke. Otherwise each call uses the stream protocol: open a call
 * by operation index and interfaceHash, write the arguments, invoke, read any result, then done.
 * In both paths RuntimeException and RemoteException pass through, and any other checked exception
 * is wrapped in UnexpectedException.
 */
package com.sollavik.focus.common.rmi;

import com.sollavik.focus.common.log.Level;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class LogServiceImpl_Stub extends RemoteStub implements LogService, Remote {
   /**
    * Entry order is the operation number used by the stream protocol: 0 is isInterfaceUp, 1 is the
    * two-argument log and 2 is the log with a Throwable, so reordering entries changes which
    * method the server runs.
    */
   private static final Operation[] operations = { new Operation("boolean isInterfaceUp()"), new Operation(
         "void log(com.sollavik.focus.common.log.Level, java.lang.String)"),
         new Operation("void log(com.sollavik.focus.common.log.Level, java.lang.String, java.lang.Throwable)") };

   /**
    * Passed to every newCall on the stream path together with the operation index.
    */
   private static final long interfaceHash = -6946778571525198240L;
   private static final long serialVersionUID = 2;

   /**
    * True only when the static initializer found the reflective invoke and resolved all three
    * Methods without NoSuchMethodException.
    */
   private static boolean useNewInvoke;
   private static Method isInterfaceUpMethod;
   private static Method logMethod;
   private static Method logWithThrowableMethod;


   /**
    * Class objects cached by the static initializer; each is resolved through classForName on
    * first use and reused by the later ternaries.
    */
   static java.lang.Class remoteRefClass;
   static java.lang.Class remoteClass;
   static java.lang.Class methodClass;
   static java.lang.Class objectArrayClass;

   static java.lang.Class focusRMIInterfaceClass;
   static java.lang.Class logServiceClass;
   static java.lang.Class levelClass;
   static java.lang.Class stringClass;
   static java.lang.Class throwableClass;

   static {
      try {
         // getMethod throws NoSuchMethodException rather than returning null, so reaching the
         // comparison means the reflective invoke exists.
         useNewInvoke = (remoteRefClass != null ? remoteRefClass
               : (remoteRefClass = classForName("java.rmi.server.RemoteRef"))).getMethod("invoke",
               new java.lang.Class[] { remoteClass != null ? remoteClass
                     : (remoteClass = classForName("java.rmi.Remote")),
                     methodClass != null ? methodClass : (methodClass = classForName("java.lang.reflect.Method")),
                     objectArrayClass != null ? objectArrayClass
                           : (objectArrayClass = classForName("[Ljava.lang.Object;")), long.class }) != null;
         // isInterfaceUp is looked up on FocusRMIInterface, not LogService, because that is the
         // interface the code resolves it from.
         isInterfaceUpMethod = (focusRMIInterfaceClass != null ? focusRMIInterfaceClass
               : (focusRMIInterfaceClass = classForName("com.sollavik.focus.common.rmi.FocusRMIInterface"))).getMethod("isInterfaceUp",
               new java.lang.Class[] {});
         logMethod = (logServiceClass != null ? logServiceClass
               : (logServiceClass = classForName("com.sollavik.focus.common.rmi.LogService"))).getMethod(
               "log",
               new java.lang.Class[] { levelClass != null ? levelClass
                     : (levelClass = classForName("com.sollavik.focus.common.log.Level")),
                     stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
         // Same name as logMethod; the third parameter type Throwable is what selects this
         // overload.
         logWithThrowableMethod = (logServiceClass != null ? logServiceClass
               : (logServiceClass = classForName("com.sollavik.focus.common.rmi.LogService"))).getMethod("log",
               new java.lang.Class[] { levelClass != null ? levelClass : (levelClass = classForName("com.sollavik.focus.common.log.Level")),
                     stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                     throwableClass != null ? throwableClass : (throwableClass = classForName("java.lang.Throwable")) });
      } catch (NoSuchMethodException e) {
         // Any Method fields not yet assigned stay null, which is harmless because they are read
         // only when useNewInvoke is true.
         useNewInvoke = false;
      }
   } // end static


   /** Creates a new {@code LogServiceImpl_Stub}. */
   public LogServiceImpl_Stub() {
      super();
   }

   /** Constructs a new {@code LogServiceImpl_Stub}.
    * @param ref The remote reference. */
   public LogServiceImpl_Stub(final RemoteRef ref) {
      super(ref);
   }

   /**
    * ClassNotFoundException becomes NoClassDefFoundError, an Error, so a missing class makes the
    * static initializer fail instead of leaving the stub half set up.
    */
   static java.lang.Class classForName(final String className) {
      try {
         return java.lang.Class.forName(className);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   } // end classForName


   // From interface FocusRMIInterface
   /* (non-Javadoc)
    * @see com.sollavik.focus.common.rmi.FocusRMIInterface#isInterfaceUp() */
   public boolean isInterfaceUp() throws RemoteException {
      try {
         if (useNewInvoke) {
            // No arguments are sent, and the returned Boolean is unboxed to the primitive result.
            return (java.lang.Boolean) ref.invoke(this, isInterfaceUpMethod, null, -7976674782720998133L);
         }
         RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
         ref.invoke(call);
         try {
            java.io.ObjectInput objIn = (java.io.ObjectInput) call.getInputStream();
            // The reply holds one primitive boolean, read with readBoolean rather than readObject.
            return objIn.readBoolean();
         } catch (IOException e) {
            throw new UnmarshalException("error unmarshalling return", e);
         } finally {
            // Runs even when reading the reply fails, so the call is always released on this path.
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         // Checked exceptions that are neither remote nor runtime, for example ones raised by the
         // reflective invoke, are wrapped rather than thrown undeclared.
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   // From interface LogService
   /* (non-Javadoc)
    * @see com.sollavik.focus.common.rmi.LogService#log(com.sollavik.focus.common.log.Level, java.lang.String) */
   public void log(final Level level, final String message) throws RemoteException {
      try {
         if (useNewInvoke) {
            // Array order must match the parameters of logMethod: level, then message.
            ref.invoke(this, logMethod, new Object[] { level, message }, -2481655512640686259L);
         } else {
            RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
            try {
               java.io.ObjectOutput objOut = (java.io.ObjectOutput) call.getOutputStream();
               // Arguments are written in parameter order, which is the order the server reads
               // them.
               objOut.writeObject(level);
               objOut.writeObject(message);
            } catch (IOException e) {
               throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            // The method returns void, so the call is released without reading a reply.
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   // From interface LogService
   /* (non-Javadoc)
    * @see com.sollavik.focus.common.rmi.LogService#log(com.sollavik.focus.common.log.Level, java.lang.String, java.lang.Throwable) */
   public void log(final Level level, final String message, final Throwable throwable) throws RemoteException {
      try {
         if (useNewInvoke) {
            // Same pattern as the two-argument log with the Throwable appended as a third element.
            ref.invoke(this, logWithThrowableMethod, new Object[] { level, message, throwable }, 8885711456693555407L);
         } else {
            RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
            try {
               java.io.ObjectOutput objOut = (java.io.ObjectOutput) call.getOutputStream();
               objOut.writeObject(level);
               objOut.writeObject(message);
               // The Throwable is serialized after level and message.
               objOut.writeObject(throwable);
            } catch (IOException e) {
               throw new MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
}
