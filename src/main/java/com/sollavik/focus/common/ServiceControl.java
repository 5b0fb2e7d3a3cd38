package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager2;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Starts, stops and restarts the core application (either the director or the listener) in
 * platform-specific ways.<p>
 * When run from the command line, this class optionally stops the core, waits, installs an
 * upgraded core jar and then launches the core again.
 */
public class ServiceControl {

  private static boolean shutdownFirst = false;
  private static long delay = 0;
  private static String upgradeFile = null;

  /**
   * The constructor is protected to prevent creating instances of us via the usual Java way.  Use
   * the static utility methods only.
   */
  protected ServiceControl() {
  }

  /**
   * Launches the core application.
   * <ul>
   * <li>On Windows, the core's Windows service is started via JNI.
   * <li>Otherwise, a launch command or the StartDirector.sh script in the working directory is executed.
   * </ul>
   * Any failure is reported on standard output.
   */
  public static void launchCoreProcess() {
    try {
      if(AppEnvironment.isWindowsOs()) {
        Object[] args = null;
        // Start the associated Windows service.
        String serviceName;
        if(AppEnvironment.isListenerCore() || AppEnvironment.isListenerGui()) {
          serviceName = "Print Delivery Hub";
        }
        else {
          serviceName = "Print Delivery Station";
        }
        args = new Object[] {
          serviceName
        };
        callStaticMethod("com.sollavik.focus.common.JNIWindowsNT", "startService", args);
      }
      else if(AppEnvironment.isWindows()) {
        StringBuilder launchCommand = new StringBuilder(512);
        launchCommand.append("javaw");
        launchCommand.append(" -Xverify:none -Dsun.net.inetaddr.ttl=15");
        // Inside this branch isWindows() is already true, so dblQt is always a double quote.
        String dblQt = (AppEnvironment.isWindows()? "\"": "");
        launchCommand.append(" -Djava.class.path=" + dblQt + "/usr/local/PDS/director.jar;/usr/local/PDS/KeyToolsPro_jce1-2-1_signed.jar" + dblQt);
        launchCommand.append(" -Dworking.directory.path=" + dblQt + "/usr/local/PDS" + dblQt);
        // Which core application do we need to launch?
        if(AppEnvironment.isListenerCore() || AppEnvironment.isListenerGui()) {
          launchCommand.append(" com.sollavik.focus.listener.StartListener");
        } else {
          launchCommand.append(" com.sollavik.focus.director.StartDirector");
        }
        launchCommand.append(" embedded=true");
        launchCommand.append(" configID=");
        launchCommand.append(System.getenv("HOSTNAME"));
        // The redirection and the trailing ampersand are shell syntax; exec() does not run a
        // shell, so they are passed to the program as plain arguments.
        launchCommand.append(" > PDS.log 2> /dev/null &");
        final String launchCmdStr = launchCommand.toString();
        Logger.log(Level.INFO, "About to issue launch command string: " + launchCmdStr);
        Runtime.getRuntime().exec(launchCmdStr, null);
      }
      else {
        // The UNIX approach is much simpler; just run the platform-specific shell script.
        Logger.log(Level.INFO, "About to issue launch command...");
        Runtime.getRuntime().exec(AppEnvironment.getWorkingDirectory() + File.separator + "StartDirector.sh", null );
      }
    } catch(Throwable t) {
      System.out.println("Unable to launch core process; caught throwable: " + t.getMessage());
	}
  }

  /**
   * Stops the core application by invoking shutdown() on the instance returned by the core stub's
   * static getInstance() method.  Any failure is reported on standard output.
   */
  public static void stopCoreProcess() {
    Class coreClass = null;

    try {
      Object core = null;

      // Load the core's stub class by name and invoke its getInstance() static method:
      if(AppEnvironment.isListenerCore() || AppEnvironment.isListenerGui()) {
        coreClass = Class.forName("com.sollavik.focus.listener.ComStatusDelegate");
      }
      else {
        coreClass = Class.forName("com.sollavik.focus.director.rmi.a");
      }
      // getInstance() is static, so the target object passed to invoke() is ignored.
      core = coreClass.getMethod("getInstance", null).invoke(coreClass, null);

      // Invoke the shutdown method on the core's stub:
      coreClass.getMethod("shutdown", null).invoke(core, null);
    } catch (ClassNotFoundException e) {
      System.out.println("Unable to locate core service class: " + e.getMessage());
    } catch (NoSuchMethodException e) {
      System.out.println("Unable to locate core service method: " + e.getMessage());
    } catch (InvocationTargetException e) {
	  System.out.println("Invocation target exception: " + e.getMessage());
	  } catch (IllegalAccessException e) {
      System.out.println("Illegal access exception: " + e.getMessage());
    } catch(Throwable t) {
      System.out.println("Unable to stop core process; caught throwable: " + t.getMessage());
	}
  }

  /**
   * Restarts the core application: stops it, waits for it to stop, launches it again and waits
   * for it to start.  If not called from a director or listener GUI, the VM exits instead.
   */
  public static void restartCoreProcess() {
    // This method can only be called by a GUI application.
    if(!AppEnvironment.isDirectorGui() && !AppEnvironment.isListenerGui()) {
      // Only the GUIs may restart the core; any other caller terminates the whole VM with status
      // -1.
      System.exit(-1);
    }
    else {
      // Stop the core application now.
      stopCoreProcess();

      // Wait for a short while to give the core application time to shut down.
      try {
        // Wait for 250ms.
        Thread.sleep(250);
      } catch (InterruptedException e) { }

      // Wait for up to 30 more seconds for the core to shut down.
      int t = 0;
      // Polls every 250 ms, at most 121 times, so the wait tops out at about 30 seconds plus the
      // initial 250 ms.
      while(isCoreRunning() && (t++ < 120)) {
        try {
          // Wait for 250ms.
          Thread.sleep(250);
        }
        catch (InterruptedException e2) { }
      }

      // Now start it up again.
      launchCoreProcess();

      // Wait for a short while for the core to finish launching and start running.
      try {
        // Wait for 250ms.
        Thread.sleep(250);
      }
      catch (InterruptedException e2) { }

      // Wait for up to 30 seconds for the core to start running.
      t = 0;
      while(!isCoreRunning() && (t++ < 120)) {
        try {
          // Wait for 250ms.
          Thread.sleep(250);
        }
        catch (InterruptedException e2) { }
      }
    }
  }

  /**
   * A convenience method to determine if the core (director or listener) is already running.
   * @return true if the core is running, false if it isn't.
   */
  public static boolean isCoreRunning() {
    try {
      // The core counts as running only while a ConfigManager2 instance is available in this VM;
      // any error while checking counts as not running.
      if(ConfigManager2.getInstance()==null)
        return false;
      return true;
    }
    catch(Throwable t) {
      return false;
    }
  }

  /**
   * Do not use this method if you intend to really launch the core process!  Use launchCoreProcess() instead!<p>
   * Returns the program command for launching the core program.  Use this method if you need to report
   * anything about it.
   */
  public static String getLaunchCommand() {
    return buildLaunchCommand(null);
  }

  /**
   * Do not use this method if you intend to really launch the core process!  Use launchCoreProcess() instead!<p>
   * Returns the program command for launching the core program.  If 'upgradePath' is not null, the command
   * installs that upgrade file before the core service is restarted.
   * @param upgradePath the path of the upgrade file, or null for none.
   * @return the launch command, or null if it could not be built.
   */
  public static String buildLaunchCommand(final String upgradePath) {
    try {
      StringBuilder launchCommand = new StringBuilder(512);

      if(AppEnvironment.isWindows()) {
        launchCommand.append("javaw");
      }
      else {
        launchCommand.append("nohup setsid java");
      }

      launchCommand.append(" -Xverify:none -Dsun.net.inetaddr.ttl=15");

      String dblQt = (AppEnvironment.isWindows()? "\"": "");
      String pathSep = (AppEnvironment.isWindows()? ";": ":");
      String vm = System.getProperty("vm.name");

      // The vm.name property is forwarded only when the current VM reports one, so the relaunched
      // VM sees the same value.
      if(vm!=null)
        launchCommand.append(" -Dvm.name=" + dblQt + vm + dblQt);

      // Both jars are resolved against the current working directory, so the relaunched process
      // must find director.jar there even when a listener is being upgraded.
      launchCommand.append(" -Djava.class.path=" + dblQt + AppEnvironment.getWorkingDirectory() + File.separator +
                           "director.jar" + pathSep + AppEnvironment.getWorkingDirectory() +
                           File.separator + "KeyToolsPro_jce1-2-1_signed.jar" + dblQt);

      launchCommand.append(" -Dworking.directory.path=" + dblQt + AppEnvironment.getWorkingDirectory() + dblQt);

      launchCommand.append(" -Djava.library.path=" + dblQt + System.getProperty("java.library.path") + dblQt);

      // The relaunched process runs this class's main(), which stops the running core, waits 5000
      // ms, installs any upgrade and then starts the core again.
      launchCommand.append(" com.sollavik.focus.common.ServiceControl delay=5000 shutdownFirst=true");
      if(upgradePath!=null) {
        // The upgrade path is wrapped in double quotes only on Windows; elsewhere a path with
        // spaces would split into separate arguments.
        launchCommand.append(" upgradeFile=" + dblQt + upgradePath + dblQt);
      }

      return launchCommand.toString();
    }
    catch(Throwable t) {
      System.out.println("Unable to launch core process; caught throwable: " + t.getMessage());
    }
    return null;
  }

  /**
   * Used to invoke the listener or director core process launcher from Java.  If the core service
   * is already running, the second invocation of the core service will shut down the existing copy
   * and start up a new one.
   */
  public static void launchProcess(boolean exitAfter) {
    try {
      // Issue the shell command to invoke the launch code...
      Runtime.getRuntime().exec(getLaunchCommand(), null);

      // Exit, no questions asked...
      if(exitAfter) {
        System.exit(0);
      }
    }
    catch(IOException ioex) {
      System.out.println("Unable to invoke process launcher; caught IOException: " + ioex.getMessage());
    }
  }

  /**
   * Command-line entry point for launching the core process, as follows:<br>
   * java -cp <working_directory>/director.jar com.sollavik.focus.common.ServiceControl upgradeFile=<upgrade_path><p>
   * Recognized arguments:<blockquote>
   * delay<br>
   * shutdownFirst<br>
   * upgradeFile</blockquote>
   * @param args - String[]; each string contains an argument.
   */
  public static void main(String[] args) {
    String tempValue = null;

    // Every argument is tested against all three names, so a later argument overrides an earlier
    // one with the same name.
    for(int x=0; x < args.length; x++) {
      tempValue = getArgument(args[x], "delay");
      if(tempValue!=null) {
        try {
          // A delay that does not parse as a long leaves the previous value, 0 by default.
          delay = Long.parseLong(tempValue);
        }
        catch(NumberFormatException nfex) { }
      }
      tempValue = getArgument(args[x], "shutdownFirst");
      if(tempValue!=null) {
        shutdownFirst = Boolean.valueOf(tempValue).booleanValue();
      }
      tempValue = getArgument(args[x], "upgradeFile");
      if(tempValue!=null) {
        upgradeFile = tempValue;
      }
    }
    // Terminate the core service if shutdownFirst was specified.
    if(shutdownFirst) {
      stopCoreProcess();
    }
    // If requested, wait for awhile before continuing...
    try {
      // Thread.sleep throws IllegalArgumentException for a negative delay, which is not caught
      // here.
      Thread.sleep(delay);
    } catch(InterruptedException iex) { }
    // Handle an upgrade file, if we have one.
    if(upgradeFile!=null) {
      // Name the upgrade file, based on the core we are upgrading.
      String jarName = "director.jar";
      if(AppEnvironment.isListenerCore() || AppEnvironment.isListenerGui()) {
        jarName = "listener.jar";
      }
      // Rename the current file in the working directory.
      String oldJarName = jarName.substring(0, jarName.length()-4) + ".old";
      // Install the upgrade.
      InputStream in = null;
      OutputStream out = null;
      boolean oldJarMoved = false;
      // Get the upgrade file from disk.
      try {
        in = new BufferedInputStream(new FileInputStream(new File(upgradeFile)));
        // Move the working file to an 'old' file.
        if(!FileUtils.moveFile(new File(AppEnvironment.getWorkingDirectory(), jarName),
                               new File(AppEnvironment.getWorkingDirectory(), oldJarName))) {
          // FAILED!
          throw new IOException("Unable to rename " + jarName + " to " + oldJarName);
        }
        oldJarMoved = true;
        // Start with a clean file to hold the new upgrade.
        (new File(AppEnvironment.getWorkingDirectory(), jarName + ".new")).delete();
        // Create the .new file.
        out = new BufferedOutputStream(new FileOutputStream(new File(AppEnvironment.getWorkingDirectory(), jarName + ".new")));
        // Buffer the upgrade.
        int bytesRead = 0;
        byte[] buffer = new byte[256];
        while(-1 != (bytesRead = in.read(buffer))) {
          out.write(buffer, 0, bytesRead);
        }
        out.flush();
        out.close(); out = null;
        // Upgrade the old file with the upgrade file.
        (new File(AppEnvironment.getWorkingDirectory(), jarName + ".new")).renameTo(new File(AppEnvironment.getWorkingDirectory(), jarName));
        oldJarMoved = false;
        // Close the 'InputStream'.
        in.close(); in = null;
        // Delete the upgrade file.
        try {
          (new File(upgradeFile)).delete();
        }
        catch(Exception ex) { }

        // If the upgrade supplied a new version, record it in the update key.
        File newVer = new File(AppEnvironment.getWorkingDirectory() + File.separator + "upgrade", "newVersion");
        if(newVer.exists()) {
          String ver = "";
          in = new FileInputStream(newVer);
          int versionBytesRead = 0;
          byte[] versionBuffer = new byte[256];
          while(-1 != (versionBytesRead = in.read(versionBuffer))) {
            // Bytes are decoded with the platform default charset, and a 256-byte chunk boundary
            // can split a multi-byte character.
            ver += new String(versionBuffer, 0, versionBytesRead);
          }
          in.close();
          // The version text is appended unquoted, so whitespace or newlines in the file become
          // separate command tokens.
          Runtime.getRuntime().exec("setsid java -jar " + AppEnvironment.getWorkingDirectory() + File.separator + "updatekey.jar " +
            "SoftwareVersion " + ver);
          newVer.delete();
        }

        // We don't expect to encounter errors here... let's just rock through em.
        try {
          (new File(AppEnvironment.getProgramDataDirectory() + File.separator + "upgrade")).delete();
        }
        catch(Exception ex) { }
      }
      catch(FileNotFoundException fnfex) {
        // Just rename the old file back without the .old.
        if(oldJarMoved) {
          FileUtils.moveFile(new File(AppEnvironment.getWorkingDirectory(), oldJarName),
                             new File(AppEnvironment.getWorkingDirectory(), jarName));
        }
      }
      catch(IOException ioex) {
        System.out.println("Unable to install upgrade file; caught IOException: " + ioex.getMessage());
        // Rename the old file back if it was renamed.
        if(oldJarMoved) {
          FileUtils.moveFile(new File(AppEnvironment.getWorkingDirectory(), oldJarName),
                             new File(AppEnvironment.getWorkingDirectory(), jarName));
        }
      }
      finally {
        try {
          if(in!=null) {
            in.close();
          }
        }
        catch(Throwable t) {}
        try {
          if(out!=null) {
            out.close();
          }
        }
        catch(Throwable t) {}
      }
    }

    // Alright, we updated the files (maybe), now let's launch the core process.
    ServiceControl.launchCoreProcess();

    System.exit(0);
  }

  /**
   * Returns the value of the requested argument.
   * @param args - String; the command-line argument from which we'll pick the selected argument.
   * @param arg - String; the name of the argument for which we'll pick out its value.
   * @return String.  The value of the selected argument, if it was found.  Null if the selected
   * argument was not found.
   */
  private static String getArgument(String args, String arg) {
    if(args==null || arg==null) {
      return null;
    }

    // Matching ignores case and can hit anywhere in the string, so "xdelay=5" also yields "5" for
    // "delay".
    int x = args.toLowerCase().indexOf(arg.toLowerCase() + "=");
    if(x > -1) {
      // The returned value is everything after the first "name=", trimmed; an argument such as
      // "delay=" yields an empty string, not null.
      return args.substring(x + (arg + "=").length()).trim();
    }

    // If we've got no current argument which matches our criteria for the requested argument, we're done!
    return null;
  }

  /**
   * Invokes a static method on a named class using specific arguments.
   * @param className - String; the name of the class to load.
   * @param methodName - String; the name of the static method to invoke.
   * @param args - Object[]; the arguments passed to the static method.
   * @return Object.  Null for an error; otherwise the static call result.
   */
  private static Object callStaticMethod(String className, String methodName, Object [] args) {
    Object returnedObject = null;
    String err = null;

    try {
      Class clazz = ClassLoader.getSystemClassLoader().loadClass(className);
      Class [] parms = null;
      if (args!=null) {
        parms = new Class[args.length];
        for(int i = 0; i < args.length; i++) {
          // Parameter types come from the runtime classes of the arguments, so the target method
          // must declare those exact types, not supertypes or primitives.
          parms[i] = args[i].getClass();
        }
      }
      Method m = clazz.getMethod(methodName,parms);
      returnedObject = m.invoke(null, args);
    } catch ( ClassNotFoundException cnf ) {
      err = cnf.getClass().getName() + ": " + cnf.getMessage();
    } catch ( NoSuchMethodException nsme ) {
      err = nsme.getClass().getName() + ": " + nsme.getMessage();
    } catch ( InvocationTargetException ita ) {
      err = ita.getClass().getName() + ": " + ita.getMessage();
    } catch ( IllegalAccessException iae ) {
      err = iae.getClass().getName() + ": " + iae.getMessage();
    }
    if(err!=null) {
      // Failures are only logged; callers see null, the same as a method that returns null.
      Logger.log(Level.SEVERE, "While calling static method: " + className + "." + methodName + ", caught exception: " + err);
    }
    return returnedObject;
  }
}
