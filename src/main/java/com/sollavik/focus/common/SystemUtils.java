/*
 * Controls the device's Linux system from Java by running shell commands through Runtime.exec and
 * by rewriting files under /etc, /mnt/sda1 and the program data directory. A USB stick mounted at
 * /mnt/sda1 serves as a control channel. processResetFile and processLocalConfigFile each look for
 * a file there, consume it, apply the resulting DirectorSettings and then call reboot. Local
 * config handling gates all changes on checkLocalConfigAuth, then may copy logs to the stick,
 * stage a signed upgrade jar (installUpgradeFromUsb, loadVendorCertificate, verifyJarSignatures)
 * and rewrite network files through applyNetworkSettings. Other entry points start and stop sshd
 * together with a matching control file, set the root password and clocks, check the cable, and
 * keep busybox at the version held in the one static constant. Most OS-touching methods return a
 * fixed value on Windows, and most failures are logged and turned into false, 0 or a numeric
 * result code rather than thrown.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.AddressValidator;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.director.settings.DirectorSettings;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;

/**
 * Every member is static and the class keeps no mutable state; the busybox constant below is
 * computed once during class initialization.
 */
public class SystemUtils {
	
	// The busybox version that we currently expect to be installed - value is: 1.18.4
	private static final int busyboxVersion = parseVersionNumber("1.18.4");

	/**
	 * Mount the USB storage device.
	 * 
	 * @return true on success; false otherwise.
	 */
	public static boolean mountUsbDrive() {
		
		if (AppEnvironment.isWindows()) {
			return false;
		}		
		
		// If the USB drive is already Mounted, return true!
		if (isUsbMounted()) {
			Logger.log(Level.FINER, "USB drive already mounted; no need to mount again.");
			return true;
		}
		
		// exitValue always holds the exit value of the most recent command, and the method's
		// result is read from it after the try. When the mount loop runs, it therefore ends as the
		// exit value of the last mount attempt. It stays -1 if the first exec throws before any
		// command completes.
		int exitValue = -1;
		try {
			// Set when at least one of the three insmod calls exits 0. A nonzero exit is logged as
			// "maybe already loaded" and does not stop the sequence, so the mount is still
			// attempted with drivers loaded earlier.
			boolean isUsbModuleLoaded = false;
			
			Runtime runtime = Runtime.getRuntime();
			
			// The modules load in order: USB core, then mass storage, then the uhci host
			// controller. insmod does not resolve dependencies, so the core module has to be in
			// place before usb-storage is inserted.
			Process process = runtime.exec("insmod /lib/modules/2.6.18.1/initrd/usb/usbcore.ko");
			exitValue = process.waitFor();
			if (exitValue == 0) {
				Logger.log(Level.FINER, "Successfully loaded USB core driver.");
				isUsbModuleLoaded = true;
			} else {
				Logger.log(Level.FINER, "Unable to load USB core driver.  Maybe already loaded?");
			}
			
			process = runtime.exec("insmod /lib/modules/2.6.18.1/initrd/usb/usb-storage.ko");
			exitValue = process.waitFor();
			if (exitValue == 0) {
				isUsbModuleLoaded = true;
				Logger.log(Level.FINER, "Successfully loaded USB mass storage driver.");
			} else {
				Logger.log(Level.FINER, "Unable to load USB mass storage driver.  Maybe already loaded?");
			}
			
			process = runtime.exec("insmod /lib/modules/2.6.18.1/initrd/usb/uhci-hcd.ko");
			exitValue = process.waitFor();
			if (exitValue == 0) {
				isUsbModuleLoaded = true;
				Logger.log(Level.FINER, "Successfully loaded USB uhci_hcd module.");
			} else {
				Logger.log(Level.FINER, "Unable to load USB uhci_hcd module.  Maybe already loaded?");
			}
			
			// Ensure mount point directory exists!
			File usbMountPointDir = new File("/mnt/sda1");
			// If /mnt/sda1 exists as a plain file, it is deleted and replaced by a directory,
			// because mount needs a directory as its target. An existing directory is kept as is.
			if (usbMountPointDir.exists()) {
				if (!usbMountPointDir.isDirectory()) {
					usbMountPointDir.delete();
					usbMountPointDir = new File("/mnt/sda1");
					usbMountPointDir.mkdir();
				}
			} else {
				usbMountPointDir.mkdir();
			}
		
			// These single-argument setters change only the owner's bits, giving the process owner
			// read, write and search rights on the mount point.
			usbMountPointDir.setExecutable(true);
			usbMountPointDir.setReadable(true);
			usbMountPointDir.setWritable(true);
				
			// The 250 ms pause happens only when a driver was just loaded, so freshly inserted
			// modules get a moment before mount looks for /dev/sda1.
			if (isUsbModuleLoaded) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException ignore) {}	
			}
			
			// At most two mount attempts are made. After a failure the wait grows with the count:
			// 500 ms after the first failure and 1000 ms after the second. A zero exit breaks out
			// at once; for example, fail, wait 500 ms, then succeed leaves exitValue 0 and the
			// method returns true.
			int attemptCount = 0;
			while (attemptCount < 2) {
				process = runtime.exec("mount -t vfat /dev/sda1 /mnt/sda1");
				exitValue = process.waitFor();
				if (exitValue == 0) {
					break;
				}
				attemptCount++;
				
				try {
					Thread.sleep(500 * attemptCount);
				} catch (InterruptedException ignore) {}	
			}
			
		} catch (InterruptedException e) {
			Logger.log(Level.INFO, "While mounting USB drive, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.INFO, "While mounting USB drive, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		}
		
		if (exitValue == 0) {
			Logger.log(Level.FINE, "Successfully mounted USB drive.");
		} else {
			Logger.log(Level.FINE, "Unable to mount USB drive - probably not inserted.");
		}
		// success == exitValue == 0
		return exitValue == 0;
	}
	
	
		/**
	 * Dismount the USB storage device.
	 * 
	 * @return true on success; false otherwise.
	 */
	public static boolean unmountUsbDrive() {
		
		if (AppEnvironment.isWindows()) {
			return false;
		}		
		
		try {
			Runtime runtime = Runtime.getRuntime();
			
			// Unmounts by device name rather than by mount point, so it detaches /dev/sda1 from
			// whatever directory it is attached to.
			Process process = runtime.exec("umount /dev/sda1");
			int exitValue = process.waitFor();
			if (exitValue == 0) {
				Logger.log(Level.FINER, "Successfully dismounted USB drive.");
				return true;
			}
			Logger.log(Level.FINER, "Unable to dismount USB drive.");
			
			return false;
				
		} catch (InterruptedException e) {
			Logger.log(Level.INFO, "While mounting USB drive, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.INFO, "While mounting USB drive, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		}
		// Reached only when waitFor is interrupted or exec throws; both cases are logged above.
		return false;
	}	
	
	
	/**
	 * Determine whether the USB storage device is mounted or not!
	 * 
	 * @return true if the drive is mounted; false otherwise.
	 */
	private static boolean isUsbMounted() {
		
		if (AppEnvironment.isWindows()) {
			return false;
		}		
		InputStream is = null;
		
		try {
			Runtime runtime = Runtime.getRuntime();
			
			// With no arguments, mount prints the table of mounted file systems, one line per
			// mount. That output is collected and searched for the device name.
			Process process = runtime.exec("mount");
			process.waitFor();
			
			is = new BufferedInputStream(process.getInputStream());
			
			// Output is gathered in 256-byte chunks until end of stream and decoded with the
			// platform default charset.
			byte[] buffer = new byte[256];
			int bytesRead = -1;
			StringBuilder sb = new StringBuilder();
			while (-1 != (bytesRead = is.read(buffer))) {
				sb.append(new String(buffer, 0, bytesRead));
			}
			
			// Closes all three pipes of the finished process, because each exec opens new ones. A
			// failure to close is ignored, since the answer has already been read.
			try {
				process.getErrorStream().close();
				process.getOutputStream().close();
				process.getInputStream().close();
			} catch (IOException ignore) {}
			
			// The whole listing is searched as one string with indexOf, so a match anywhere
			// counts. A longer device name that starts with /dev/sda1 would also be taken as this
			// drive being mounted.
			String usbString = sb.toString();
			
			Logger.log(Level.FINER, "mount data:" + usbString);		
			
			// If the result string contains: '/dev/sda1' then we know that the USB drive is mounted already!
			if ( usbString.indexOf("/dev/sda1") > -1 ) {
				Logger.log(Level.FINER, "USB drive already mounted.");
				return true;
			}
			Logger.log(Level.FINER, "USB drive not already mounted.");
			
			return false;
				
		} catch (InterruptedException e) {
			// A failed or interrupted query reports "not mounted", which leads callers such as
			// processResetFile and processLocalConfigFile to attempt a mount.
			Logger.log(Level.INFO, "While checking USB drive, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
			// mount query failed - assume USB drive is NOT mounted
			return false;
			
		} catch (IOException e) {
			Logger.log(Level.INFO, "While checking USB drive, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
			// mount query failed - assume USB drive is NOT mounted
			return false;
		} finally {
			// Closes the buffered wrapper on every path, including the early returns. The
			// underlying stream may already have been closed above, and a second close failing is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Throwable ignore) {};
				is = null;
			}
		}
	}
	
		
	/**
	 * Stop the Director's network services.
	 */
	private static void stopNetwork() {
				
		if (AppEnvironment.isWindows()) {
			return;
		}	
		Logger.log(Level.FINE, "Attempting to stop the network...");
		
		try {
			Runtime runtime = Runtime.getRuntime();

			// Release the DHCP lease...
			Process process = runtime.exec("dhcpcd -k");
			// Waits for dhcpcd -k to finish releasing the lease before eth0 is taken down, so the
			// release is sent while the interface is still up.
			process.waitFor();

			try {
				process.getErrorStream().close();
				process.getInputStream().close();
				process.getOutputStream().close();
			} catch (IOException ignore) {}			
			process = null;

			// Short pauses separate the steps. An interrupt only shortens a pause and does not
			// stop the sequence.
			try {
				Thread.sleep(250);
			} catch (InterruptedException ignore) {
			}

			// Turn off the network interface...
			process = runtime.exec("ifconfig eth0 down");
			// The exit value of ifconfig is not examined; the dhcpcd files below are removed
			// either way.
			process.waitFor();
			
			try {
				Thread.sleep(250);
			} catch (InterruptedException ignore) {
			}
			
			// Removes eth0's dhcpcd pid, cache and info files from /etc/dhcpc, so the next start
			// finds no state left from the released lease.
			File dhcpc = new File("/etc/dhcpc", "dhcpcd-eth0.pid");
			if (dhcpc.exists()) {
				dhcpc.delete();
			}
			dhcpc = new File("/etc/dhcpc", "dhcpcd-eth0.cache");
			if (dhcpc.exists()) {
				dhcpc.delete();
			}
			dhcpc = new File("/etc/dhcpc", "dhcpcd-eth0.info");
			if (dhcpc.exists()) {
				dhcpc.delete();
			}

		} catch (InterruptedException e) {
			// An exception from any exec skips the remaining steps, including the file deletions,
			// and is only logged.
			Logger.log(Level.INFO, "While stopping network, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.INFO, "While stopping network, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		}
	}	
	
	
	/**
	 * Start the Director's network services.
	 */
	private static void startNetwork() {
				
		if (AppEnvironment.isWindows()) {
			return;
		}	
		Logger.log(Level.FINE, "Attempting to start the network...");
		
		try {
			Runtime runtime = Runtime.getRuntime();

			// Run the network startup script...
			Process process = runtime.exec("nohup /etc/rc.d/rc.network");
			// Runs the network startup script under nohup and waits for it to exit; the script's
			// exit value is not examined.
			process.waitFor();

			try {
				Thread.sleep(250);
			} catch (InterruptedException ignore) {}

		} catch (InterruptedException e) {
			Logger.log(Level.INFO, "While starting network, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.INFO, "While starting network, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		}
	}	


	/**
	 * Stop/Restart the Director's network services.
	 */
	public static void restartNetwork() {
				
		if (AppEnvironment.isWindows()) {
			return;
		}	
		Logger.log(Level.FINE, "Attempting to restart (that is, stop and start) the network...");
		
		// Stop must come before start. stopNetwork releases the lease and clears the dhcpcd files,
		// then startNetwork brings eth0 up from whatever configuration files are currently under
		// /etc.
		stopNetwork();
		startNetwork();
	}
	
		
	/**
	 * Reboot the Director.
	 */
	public static void reboot() {
				
		if (AppEnvironment.isWindows()) {
			return;
		}	
		
		try {
			// Wait 5+ seconds before resetting the Director.
			try {
				// The five-second pause comes before reboot is issued. An interrupt during it is
				// swallowed, so the reboot still goes ahead, only sooner.
				Thread.sleep(5000);
			} catch (InterruptedException ignore) {}
			
			Runtime runtime = Runtime.getRuntime();

			// An exception here is logged and the method returns normally, so a caller carries on
			// as if the reboot had been requested.
			Process process = runtime.exec("reboot");
			process.waitFor();

		} catch (InterruptedException e) {
			Logger.log(Level.INFO, "While triggering reboot, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.INFO, "While triggering reboot, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
		}
	}
	
	
	/**
	 * Process the reset file - if present on the USB drive.
	 */
	public static void processResetFile() {
				
		if (AppEnvironment.isWindows()) {
			return;
		}	

		Logger.log(Level.FINE, "Checking for reset file...");
		
		// Make sure the USB Drive is mounted!
		if ( ! isUsbMounted() ) {
			// The mount result is not checked. If no stick is present, the reset file does not
			// exist and the else branch simply logs that.
			mountUsbDrive();
		}
		
		
		File resetFile = new File("/mnt/sda1", "reset");
		
		if (resetFile.exists()) {
			Logger.log(Level.INFO, "Reset file detected - processing.");
			
			// Renaming the file to reset.bak, or deleting it when the rename fails, means a later
			// call finds no reset file. Each reset file placed on the stick therefore triggers one
			// reset and reboot.
			boolean renameSuccessful = resetFile.renameTo(new File("/mnt/sda1", "reset.bak"));

			// If the renaming approach does not work, delete the reset file!
			if (! renameSuccessful) {
				resetFile.delete();
			}
			
			// Load current settings!
			DirectorSettings oldSettings = new DirectorSettings();
			// The current settings are read before resetToDefaults, because afterwards the store
			// holds defaults and the previous administrator password could no longer be read. A
			// load failure is ignored and the object is used as constructed.
			try {
				oldSettings.load();
			} catch (Throwable ignore) {}
			
			// Reset the configuration settings!
			DirectorSettings.resetToDefaults();

			// Apply the newly reset settings to the OS...
			try {
				// A fresh instance is loaded after the reset, so its fields hold the default
				// values just written.
				DirectorSettings newSettings = new DirectorSettings();
				newSettings.load();

				// SSH "control file" is used for static definition of SSH Server run setting...
				// The process of enabling the SSH Server will delete this control file
				// The process of disabling the SSH Server will create this control file!
				SystemUtils.setSshControlFile( ! newSettings.enableSSHServer);
				
				// Set OS Password to the reset administrator password!
				SystemUtils.setOsPassword(oldSettings.administratorPassword, newSettings.administratorPassword);
			
				// The false flag leaves the network stopped with the new files in place. The
				// reboot at the end brings eth0 up with them.
				SystemUtils.applyNetworkSettings(newSettings, false);
				
				try {
					Thread.sleep(1000);
				} catch (Throwable ignore) {}
			
			} catch (ConfigKeyException e) {
				Logger.log(Level.CONFIG, "While resetting network settings, caught exception " + e.getClass().getName() + "; " + e.getMessage());
			} catch (Throwable e) {
				// Any failure while applying is only logged. Execution still reaches reboot below,
				// so the reset defaults take effect on restart even if some OS files were not
				// rewritten.
				Logger.log(Level.CONFIG, "While resetting network settings, caught throwable " + e.getClass().getName() + "; " + e.getMessage());
			}
			
			Logger.log(Level.INFO, "Processed reset file; about to apply settings...");
			
			// Apply reset!
			reboot();
						
		} else {
			Logger.log(Level.FINE, "Reset file not detected.");
		}
	}		
	
	
	/**
	 * Process the config file - if present on the USB drive.
	 */
	public static void processLocalConfigFile() {
		
		if (AppEnvironment.isWindows()) {
			return;
		}	
		
		// Ensure the USB Drive is mounted!
		if ( ! isUsbMounted() ) {
			mountUsbDrive();
		}
		
		InputStream is = null;
		
		try {

			Logger.log(Level.FINE, "Checking for local configuration file...");
			
			// The file is parsed with java.util.Properties as key=value lines. Keys are looked up
			// by exact name in applyLocalConfig, and an absent key yields null and leaves that
			// setting alone.
			File localConfigFile = new File("/mnt/sda1", "config");
			
			if (localConfigFile.exists()) {
				Logger.log(Level.INFO, "Local config file detected - processing.");

				Properties localConfigProps = new Properties();				
				is = new FileInputStream(localConfigFile);
				// The stream is closed and cleared before the rename, so the file is no longer
				// held open and the finally block has nothing left to close on the normal path.
				localConfigProps.load(is);
				is.close();
				is = null;
				
				File newConfigFile = new File("/mnt/sda1", "config.bak");
				// As with the reset file, renaming to config.bak or deleting makes each file apply
				// once. This happens before applyLocalConfig, so a failure while applying does not
				// cause a retry on the next boot.
				boolean renameSuccessful = localConfigFile.renameTo(newConfigFile);
						
				// If the renaming approach does not work, delete the local config file!
				if ( ! renameSuccessful ) {
					localConfigFile.delete();
				}						
				
				// applyLocalConfig catches its own throwables, so reboot runs whether or not the
				// settings were accepted, including after an authentication failure.
				applyLocalConfig(localConfigProps);
				
				Logger.log(Level.INFO, "Processed local config file; about to restart...");
				
				reboot();
				
			} else {
				Logger.log(Level.FINE, "Local config file not detected.");
			}

				
		} catch (IOException e) {
			// An IOException while reading the file skips the rename, the apply and the reboot.
			// The file stays on the stick and is tried again on the next call.
			Logger.log(Level.INFO, "While checking for local config file, caught exception: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} finally {
			
			// Always close the input stream regardless of what happens when reading 
			// and processing the local config file!
			if (is != null) {
				try {
					is.close();
				} catch (Throwable ignore) {}
			}
			is = null;
		}
	}
		
		
	/**
	 * Applies values read from the stick's config file to DirectorSettings. If authentication
	 * passes, each present key updates its setting, and the fixed IP values are validated as a
	 * group. The settings are then saved, after which the log copy, the upgrade and the network
	 * file rewrite run in that order. Problems meant for the person at the device collect in
	 * resultBuilder and are written to /mnt/sda1/config.out; when nothing was reported, no file is
	 * written.
	 */
	@SuppressWarnings("unchecked")
	private static void applyLocalConfig(Properties localConfigProps) {

		Logger.log(Level.INFO, "About to parse local configuration file values...");
		// LocalConfigAuth carries the token checked in checkLocalConfigAuth. Every other key is
		// optional and reads as null when absent.
		String localConfigAuth = localConfigProps.getProperty("LocalConfigAuth");
		String httpProxyEnabledString = localConfigProps.getProperty("HTTPProxyEnabled");
		String httpProxyAutoDiscoveryString = localConfigProps.getProperty("HTTPProxyAutoDiscovery");
		String httpProxyURLString = localConfigProps.getProperty("HTTPProxyURL");
		String httpProxyPortString = localConfigProps.getProperty("HTTPProxyPort");
		String httpProxyUserNameString = localConfigProps.getProperty("HTTPProxyUserName");
		String httpProxyPasswordString = localConfigProps.getProperty("HTTPProxyPassword");
		String fixedIPAddressEnabledString = localConfigProps.getProperty("FixedIPAddressEnabled");
		String fixedIPAddressString = localConfigProps.getProperty("FixedIPAddress");
		String fixedIPNetmaskString = localConfigProps.getProperty("FixedIPNetmask");
		String fixedIPGatewayString = localConfigProps.getProperty("FixedIPGateway");
		String fixedIPDNS1String = localConfigProps.getProperty("FixedIPDNS1");
		String fixedIPDNS2String = localConfigProps.getProperty("FixedIPDNS2");
		String fixedIPDNS3String = localConfigProps.getProperty("FixedIPDNS3");
		String fixedIPDomainNameString = localConfigProps.getProperty("FixedIPDomainName");
		String logLevelString = localConfigProps.getProperty("LogLevel");
		String superPasswordString = localConfigProps.getProperty("SuperAdminPassword");
		String enableMACAddressDisplayString = localConfigProps.getProperty("EnableMACAddressDisplay");
		String enableIPAddressDisplayString = localConfigProps.getProperty("EnableIPAddressDisplay");
		String enableSSHServerString = localConfigProps.getProperty("EnableSSHServer");
		String setHwClockString = localConfigProps.getProperty("SetHWClock");
		String reportLogsString = localConfigProps.getProperty("ReportLogs");
		String installUpgradeString = localConfigProps.getProperty("InstallUpgrade");
		String upgradeFileNameString = localConfigProps.getProperty("UpgradeFileName");
		Logger.log(Level.INFO, "... obtained local configuration file values, about to process...");
		
		// Declared outside the try so the finally block can close config.out if writing it throws
		// part way through.
		PrintWriter writer = null;
		// Messages collect here joined by CRLF pairs. The builder's length alone decides whether
		// config.out is written.
		StringBuilder resultBuilder = new StringBuilder();
		try {
			Logger.log(Level.FINE, "About to check local configuration file authentication.");
			// If the authentication check fails, the settings are not changed!
			if ( checkLocalConfigAuth(localConfigAuth) ) {
				Logger.log(Level.FINE, "Local Configuration file authentication check - OK.");
				
				// Settings start from the saved values, so only keys present in the file change
				// anything.
				DirectorSettings settings = new DirectorSettings();
				settings.load();

				if (httpProxyEnabledString != null) {
					// The proxy flags compare with case-sensitive equals, so only lowercase true
					// enables them. Any other present value, such as TRUE or yes, disables them.
					settings.httpProxyEnabled = "true".equals(httpProxyEnabledString);
				}
		
				if (httpProxyAutoDiscoveryString != null) {
					settings.httpProxyAutoDiscoveryEnabled = "true".equals(httpProxyAutoDiscoveryString);
				}

				if (httpProxyURLString != null) {
					settings.httpProxyURL = httpProxyURLString;
				}

				// Integer.parseInt throws NumberFormatException for both null and non-numeric
				// text, so an absent or malformed HTTPProxyPort keeps the saved port. For example,
				// 8080 sets 8080, while 80a leaves the port unchanged.
				try {
					settings.httpProxyPort = Integer.parseInt(httpProxyPortString);
				} catch (NumberFormatException ignore) {}

				if (httpProxyUserNameString != null) {
					settings.httpProxyUserName = httpProxyUserNameString;
				}

				if (httpProxyPasswordString != null) {
					settings.httpProxyPassword = httpProxyPasswordString;
				}

				// Starts true, so when fixed IP is not being enabled the checks below are skipped
				// and this flag never routes to the invalid-data report. Only an enabled request
				// with a failing check clears it.
				boolean ipValuesAreValid = true;
				// The checks run in order: address, netmask, gateway, at least one usable DNS,
				// then reachability of the gateway. The first failure ends the chain, so
				// reachability is tested only after every field has passed its own check.
				if ( "true".equalsIgnoreCase(fixedIPAddressEnabledString) ) {
					if (AddressValidator.isInvalidField("FixedIPAddress", fixedIPAddressString)) {
						// Invalid fixed IP Address specified!  Ignore all fixed IP address settings
							
						ipValuesAreValid = false;
					} else if (AddressValidator.isInvalidField("FixedIPNetmask", fixedIPNetmaskString)) {
						// Invalid IP Netmask specified!  Ignore all fixed IP address settings
							
						ipValuesAreValid = false;
					} else if (AddressValidator.isInvalidField("FixedIPGateway", fixedIPGatewayString)) {
						// Invalid IP Gateway specified!  Ignore all fixed IP address settings
							
						ipValuesAreValid = false;
					} else if (hasNoValidFixedIp(fixedIPDNS1String, fixedIPDNS2String, fixedIPDNS3String)) {
						// No DNS server specified!  Ignore all fixed IP address settings
							
						ipValuesAreValid = false;
					} else if ( ! AddressValidator.isReachable(fixedIPAddressString, fixedIPNetmaskString, fixedIPGatewayString) ) {
						// IP Gateway is not reachable!  Ignore all fixed IP address settings
							
						ipValuesAreValid = false;
					}
				}
				
				// Two kinds of request arrive here. Enabled requests that passed validation go on
				// to a completeness check. Requests with fixed IP not enabled store only
				// individually valid values.
				if (ipValuesAreValid) {
					
					Logger.log(Level.FINE, "IP Address Info seems OK - checking whether the info set is sufficient.");
					
					if ( "true".equalsIgnoreCase(fixedIPAddressEnabledString) ) {
						// The null checks below mirror the validation: address, netmask and
						// gateway must be present, and at least one DNS value must be both
						// non-null and non-empty. For example, DNS1 set to an empty string with
						// DNS2 and DNS3 absent passes the all-null test but fails the empty test.
						boolean fixedIPDataIsSufficient = true;
						
						if (fixedIPAddressString == null) {
							fixedIPDataIsSufficient = false;
						} else if (fixedIPNetmaskString == null) {
							fixedIPDataIsSufficient = false;
						} else if (fixedIPGatewayString == null) {
							fixedIPDataIsSufficient = false;
						} else if ( (fixedIPDNS1String == null) && (fixedIPDNS2String == null) && (fixedIPDNS3String == null) ) {
							fixedIPDataIsSufficient = false;
						} else if ( (fixedIPDNS1String == null || fixedIPDNS1String.length() == 0)
								&& (fixedIPDNS2String == null || fixedIPDNS2String.length() == 0)
								&& (fixedIPDNS3String == null || fixedIPDNS3String.length() == 0) ) {
							fixedIPDataIsSufficient = false;
						}
						
						if (fixedIPDataIsSufficient) {
							Logger.log(Level.FINE, "IP Address Info set seems sufficient.");

							// Values are copied only after the whole set is judged sufficient, so
							// a partial fixed IP configuration is never stored. Absent DNS or
							// domain keys keep their saved values.
							if (fixedIPAddressEnabledString != null) {
								settings.fixedIPAddressEnabled = "true".equals(fixedIPAddressEnabledString);
							}

							if (fixedIPAddressString != null) {
								settings.fixedIPAddress = fixedIPAddressString;
							}

							if (fixedIPNetmaskString != null) {
								settings.fixedIPNetmask = fixedIPNetmaskString;
							}

							if (fixedIPGatewayString != null) {
								settings.fixedIPGateway = fixedIPGatewayString;
							}

							if (fixedIPDNS1String != null) {
								settings.fixedIPDNS1 = fixedIPDNS1String;
							}

							if (fixedIPDNS2String != null) {
								settings.fixedIPDNS2 = fixedIPDNS2String;
							}

							if (fixedIPDNS3String != null) {
								settings.fixedIPDNS3 = fixedIPDNS3String;
							}

							if (fixedIPDomainNameString != null) {
								settings.fixedIPDomainName = fixedIPDomainNameString;
							}
						} else {
							// The report names only keys that are null. DNS values that are
							// present but empty produce just the heading line.
							Logger.log(Level.WARNING, "Insufficient Fixed IP data found in local configuration file; skipping all Fixed IP data.");
							resultBuilder.append("Insufficient Fixed IP data found in local configuration file; skipping all Fixed IP data.\r\n");
							if (fixedIPAddressString == null) {
								resultBuilder.append("\r\nFixedIPAddress value missing!");
							}
							if (fixedIPNetmaskString == null) {
								resultBuilder.append("\r\nFixedIPNetmask value missing!");
							}
							if (fixedIPGatewayString == null) {
								resultBuilder.append("\r\nFixedIPGateway value missing!");
							}
							if ( (fixedIPDNS1String == null) && (fixedIPDNS2String == null) && (fixedIPDNS3String == null) ) {
								resultBuilder.append("\r\nAt least one of FixedIPDNS1, FixedIPDNS2 or FixedIPDNS3 must be specified.");
							}
						}					
						
					} else {
						// With fixed IP not enabled, the flag is forced off, yet each supplied
						// address that passes isInvalidField is still stored. Stored fixed values
						// can therefore change while the device stays on DHCP.
						settings.fixedIPAddressEnabled = false;
						
						if (fixedIPAddressString != null) {
							if (!AddressValidator.isInvalidField("FixedIPAddress", fixedIPAddressString)) {
								settings.fixedIPAddress = fixedIPAddressString;
							}
						}
						if (fixedIPNetmaskString != null) {
							if (!AddressValidator.isInvalidField("FixedIPNetmask", fixedIPNetmaskString)) {
								settings.fixedIPNetmask = fixedIPNetmaskString;
							}
						}
						if (fixedIPGatewayString != null) {
							if (!AddressValidator.isInvalidField("FixedIPGateway", fixedIPGatewayString)) {
								settings.fixedIPGateway = fixedIPGatewayString;
							}
						}
						if (fixedIPDNS1String != null) {
							if (!AddressValidator.isInvalidField("FixedIPDNS1", fixedIPDNS1String)) {
								settings.fixedIPDNS1 = fixedIPDNS1String;
							}
						}
						if (fixedIPDNS2String != null) {
							if (!AddressValidator.isInvalidField("FixedIPDNS2", fixedIPDNS2String)) {
								settings.fixedIPDNS2 = fixedIPDNS2String;
							}
						}
						if (fixedIPDNS3String != null) {
							if (!AddressValidator.isInvalidField("FixedIPDNS3", fixedIPDNS3String)) {
								settings.fixedIPDNS3 = fixedIPDNS3String;
							}
						}
						if (fixedIPDomainNameString != null) {
							// The domain name is stored without validation, unlike the addresses
							// above.
							settings.fixedIPDomainName = fixedIPDomainNameString;
						}
							
					}
					
				} else {
					// Reached only when fixed IP was requested and a check failed. The report
					// lists each supplied address with isValidAddress's verdict and, if the test
					// fails again here, the reachability message, so the person at the device can
					// see which value to correct.
					Logger.log(Level.WARNING, "Invalid Fixed IP data found in local configuration file; skipping all Fixed IP data.");
					resultBuilder.append("Invalid Fixed IP data found in local configuration file; skipping all Fixed IP data.\r\n");
					if (fixedIPAddressString != null) {
						resultBuilder.append("\r\nFixedIPAddress: " + fixedIPAddressString + " - " + 
								(AddressValidator.isValidAddress(fixedIPAddressString) ? "OK" : "Invalid!") );
					}
					if (fixedIPNetmaskString != null) {
						resultBuilder.append("\r\nFixedIPNetmask: " + fixedIPNetmaskString + " - " + 
								(AddressValidator.isValidAddress(fixedIPNetmaskString) ? "OK" : "Invalid!"));
					}
					if (fixedIPGatewayString != null) {
						resultBuilder.append("\r\nFixedIPGateway: " + fixedIPGatewayString + " - " + 
								(AddressValidator.isValidAddress(fixedIPGatewayString) ? "OK" : "Invalid!"));
					}
					if (fixedIPDNS1String != null) {
						resultBuilder.append("\r\nFixedIPDNS1: " + fixedIPDNS1String + " - " + 
								(AddressValidator.isValidAddress(fixedIPDNS1String) ? "OK" : "Invalid!"));
					}
					if (fixedIPDNS2String != null) {
						resultBuilder.append("\r\nFixedIPDNS2: " + fixedIPDNS2String + " - " + 
								(AddressValidator.isValidAddress(fixedIPDNS2String) ? "OK" : "Invalid!"));
					}
					if (fixedIPDNS3String != null) {
						resultBuilder.append("\r\nFixedIPDNS3: " + fixedIPDNS3String + " - " + 
								(AddressValidator.isValidAddress(fixedIPDNS3String) ? "OK" : "Invalid!"));
					}
					if ( ! AddressValidator.isReachable(fixedIPAddressString, fixedIPNetmaskString, fixedIPGatewayString) ) {
						resultBuilder.append("\r\nCannot reach the specified FixedIPGateway: " + 
								fixedIPGatewayString + " using the specified FixedIPAddress: " + fixedIPAddressString + 
								" and FixedIPNetmask: " + fixedIPNetmaskString);
					}					
				}
				
				// LogLevel is kept only when Level recognizes it, and it is stored uppercased, so
				// fine becomes FINE.
				if ( (logLevelString != null) && Level.isValidLevel(logLevelString)) {
					settings.logLevel = logLevelString.toUpperCase();
				}

				if (superPasswordString != null) {
					// A SuperAdminPassword of fewer than 6 characters is reported and ignored.
					// Otherwise the OS password is changed using the currently stored value, and
					// the setting is updated even when that change fails. setOsPassword declines
					// values longer than 8 characters, so a 9-character password updates only the
					// stored setting.
					if (superPasswordString.length() < 6) {
						if (resultBuilder.length() > 0) {
							resultBuilder.append("\r\n");
						}
						resultBuilder.append("SuperAdminPassword - too short; ignoring provided value.  Must be at least 6 characters.");
					} else {
						if ( setOsPassword(settings.superAdminPassword, superPasswordString) ) {
							Logger.log(Level.INFO, "Successfully updated OS password using new value.");
						} else {
							Logger.log(Level.INFO, "Unable to update OS password!");
						}
						
						settings.superAdminPassword = superPasswordString;
					}
				}
		
				// The display and SSH flags use equalsIgnoreCase, so TRUE and True enable them,
				// unlike the proxy flags above.
				if (enableMACAddressDisplayString != null) {
					Logger.log(Level.FINER, "Found EnableMACAddressDisplay setting: " + enableMACAddressDisplayString);
					settings.enableMACAddressDisplay = "true".equalsIgnoreCase(enableMACAddressDisplayString);
				}
		
				if (enableIPAddressDisplayString != null) {
					Logger.log(Level.FINER, "Found EnableIPAddressDisplay setting: " + enableIPAddressDisplayString);
					settings.enableIPAddressDisplay = "true".equalsIgnoreCase(enableIPAddressDisplayString);
				}
		
				// The running sshd is not started or stopped here; only the stored flag and the
				// control file change, the file existing exactly when SSH is set off.
				if (enableSSHServerString != null) {
					Logger.log(Level.FINER, "Found EnableSSHServer setting: " + enableSSHServerString);
					settings.enableSSHServer = "true".equalsIgnoreCase(enableSSHServerString);
					
					// SSH "control file" is used for static definition of SSH Server run setting...
					// The process of enabling the SSH Server will delete this control file
					// The process of disabling the SSH Server will create this control file!
					SystemUtils.setSshControlFile( ! settings.enableSSHServer);
				}
		
				if (setHwClockString != null) {
					// The length must be 15, matching MMddHHmmyyyy.ss: 8 digits for month, day,
					// hour and minute, 4 for the year, then a dot and 2 for seconds, giving 8 + 4
					// + 1 + 2 = 15.
					if (setHwClockString.length() == 15) {
						if ( ! applyHwClockSetting(setHwClockString) ) {
							if (resultBuilder.length() > 0) {
								resultBuilder.append("\r\n");
							}
							resultBuilder.append("Unable to set HW Clock!");
						}
					} else {
						if (resultBuilder.length() > 0) {
							resultBuilder.append("\r\n");
						}
						resultBuilder.append("Invalid HW Clock Setting encountered - should be 15 characters.");
					}
				}
				
				// Now save the config!
				Logger.log(Level.FINE, "Obtained networking settings, parsed and validated - about to save.");
				// Saving comes before the log copy, the upgrade and the network steps, so their
				// failures cannot undo the saved settings. A ConfigKeyException or other throwable
				// from save skips all of them and config.out as well.
				settings.save();		
				
				// Logs are copied only after the settings are saved. They go to the stick root
				// under their own names, replacing same-named files there.
				if ( (reportLogsString != null) && "true".equalsIgnoreCase(reportLogsString) ) {
					// Copy all log files to the USB Drive.
					copyLogFiles(settings.logDir);
				}

				// installUpgradeFromUsb returns 1 on success. Any other code is turned into a
				// sentence by getUpgradeMessage and added to the report. A null UpgradeFileName
				// selects director.jar.
				if ( (installUpgradeString != null) && "true".equalsIgnoreCase(installUpgradeString) ) {

					// Install Director Upgrade!
					int upgradeResult = installUpgradeFromUsb(upgradeFileNameString);
					if (upgradeResult != 1) {
						if (resultBuilder.length() > 0) {
							resultBuilder.append("\r\n");
						}
						resultBuilder.append(getUpgradeMessage(upgradeResult));
					}
				}
				
				// Network files are rewritten last, with restart off. processLocalConfigFile
				// reboots afterwards, which brings the interface up with these files.
				applyNetworkSettings(settings, false);
			} else {
				// An authentication failure still produces config.out, because this text makes the
				// builder non-empty.
				resultBuilder.append("Local Configuration file authentication failed!  Settings not changed!");
			}
			
			// PrintWriter(File) truncates an existing file, so config.out holds only this run's
			// report.
			if (resultBuilder.length() > 0) {
				// If this code is reached in Normal (Director) application flow, 
				// then the local config file will have been renamed to config.bak.
				File configOutFile = new File("/mnt/sda1", "config.out");
				writer = new PrintWriter(configOutFile);
				writer.println(resultBuilder.toString());
				writer.flush();
				writer.close();
			}
			
		} catch (ConfigKeyException e) {
			// An exception part way through skips the config.out write for this run, even if
			// messages were already collected.
			Logger.log(Level.INFO, "While applying local configuration settings, caught exception " + e.getClass().getName() + 
					": " + e.getMessage());
		} catch (Throwable e) {
			Logger.log(Level.INFO, "While applying local configuration settings, caught throwable " + e.getClass().getName() + 
					": " + e.getMessage());
		} finally {
			// Closes config.out if an error happened between opening and closing it. On the normal
			// path the writer is already closed, and closing a closed PrintWriter has no effect.
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Throwable ignore) {}
			}
		}
	}		
		
	
	/**
	 * Get a "happy little" upgrade message given an upgrade install result.
	 * 
	 * @param result An upgrade install result code.
	 * @return
	 */
	public static String getUpgradeMessage(int result) {
		String msg;
		// The codes come from installUpgradeFromUsb, verifyUpgradeFile and verifyJarSignatures.
		// Code 6 is not produced by them and falls to the default along with any other value, so 6
		// gives "completed with unknown status, code: 6".
		switch (result) {
		case 1:		// Upgrade succeeded!
			msg = "Software Upgrade OK!";
			break;
		case 2:		// New Software-Version missing from upgrade file!
			msg = "Software Upgrade Failed:  Upgrade file has no version info!";
			break;
		case 3:		// Certificate not found
			msg = "Software Upgrade Failed:  Could not validate upgrade file due to missing digital certificate!";
			break;
		case 4:		// Bad or missing certificate
			msg = "Software Upgrade Failed:  Could not validate upgrade file due to bad digital certificate!";
			break;
		case 5:		// Bad or missing certificate keystore
			msg = "Software Upgrade Failed:  Could not validate upgrade file due to bad or missing certificate keystore!";
			break;
		case 7:		// Could not validate upgrade file - for general reasons
			msg = "Software Upgrade Failed:  Upgrade file not validated!";
			break;
		case 8:		// Upgrade file not found - upgrade cannot proceed
			msg = "Software Upgrade Failed:  Upgrade file not found!";
			break;
		case 9:		// Upgrade file copy failed with IOException
			msg = "Software Upgrade Failed:  Unable to copy upgrade file!";
			break;
		case 10:	// Upgrade file copy failed with Throwable
			msg = "Software Upgrade Failed:  Unexpected throwable encountered while copying upgrade file!";
			break;
		default:	// Oops!
			msg = "Software Upgrade completed with unknown status, code: " + result;
			break;
		}
		return msg;
	}
		
	
	/**
	 * Start the SSH Server running on the Director.
	 * 
	 * @return true on success, false otherwise.
	 */
	public static boolean startSshServer() {
		
		Logger.log(Level.INFO, "Starting SSH server.");

		OutputStream os = null;
		InputStream is = null;
		try {
			// sshd puts itself in the background, so waitFor returns once the launching command
			// exits rather than when the server stops.
			String commandLine = "nohup /usr/sbin/sshd";
			Process process = Runtime.getRuntime().exec(commandLine);
			
			process.waitFor();
			
			try {
				process.getErrorStream().close();
				process.getInputStream().close();
				process.getOutputStream().close();
			} catch (IOException ignore) {}
			
			// The return value is the result of deleting the control file. It is false when the
			// file was already absent, even though sshd was launched.
			Logger.log(Level.INFO, "SSH server started.");
			
			// Remove the SSH control file so it matches the running SSH server!
			return setSshControlFile(false);
			
		} catch (InterruptedException e) {
			Logger.log(Level.INFO, "While starting SSH server, caught InterruptedException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.INFO, "While starting SSH server, caught IOException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try { is.close(); } catch (Throwable ignore) {}
			}
			if (os != null) {
				try { os.close(); } catch (Throwable ignore) {}
			}
		}
		
		return false;

	}
		

	/**
	 * Stop the SSH Server running on the Director.
	 * 
	 * @return true on success, false otherwise.
	 */
	public static boolean stopSshServer() {
		
		Logger.log(Level.INFO, "Stopping SSH server.");

		InputStream is = null;
		OutputStream os = null;
		
		try {
			// killall sends its default TERM signal to every process named sshd, which includes
			// the per-connection sshd processes as well as the listener.
			Process process = Runtime.getRuntime().exec("killall sshd");
			
			process.waitFor();
			
			try {
				process.getErrorStream().close();
				process.getInputStream().close();
				process.getOutputStream().close();
			} catch (IOException ignore) {}

			// Returns the result of creating the control file: true only when the file did not
			// exist before, and only in that case is rc.local rewritten.
			Logger.log(Level.INFO, "SSH server stopped.");
	
			// First disable the ssh server, then recreate the control file!
			return setSshControlFile(true);
			
		} catch (InterruptedException e) {
			Logger.log(Level.INFO, "While stopping SSH server, caught InterruptedException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.INFO, "While stopping SSH server, caught IOException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try { is.close(); } catch (Throwable ignore) {}
			}
			if (os != null) {
				try { os.close(); } catch (Throwable ignore) {}
			}
		}
		
		return false;

	}
		
	
	/**
	 * Create an SSH "control file" that is used for static definition of SSH Server run setting...
	 * The process of enabling the SSH Server will delete this control file
	 * The process of disabling the SSH Server will create this control file!
	 * 
	 * @param sshWillBeStopped
	 * @return
	 */
	private static boolean setSshControlFile(boolean sshWillBeStopped) {
		
		Logger.log(Level.FINE, "This is createSSHControlFile( " + sshWillBeStopped + " )."); 
		
		try {
			// The control file lives in the program data directory; its presence records that SSH
			// is set off.
			File file = new File(AppEnvironment.getProgramDataDirectory(), "sshControl");
			
			if (sshWillBeStopped) {
				Logger.log(Level.CONFIG, "Attempting to create file with name: " + file.getAbsolutePath());
				
				// createNewFile returns false when the file already exists, so rc.local is
				// rewritten only when the file goes from absent to present. The rewrite's own
				// result is not part of the return value.
				if (file.createNewFile()) {
					writeRcLocalFile();
					return true;
				}
					
			} else {
				Logger.log(Level.CONFIG, "Attempting to delete file with name: " + file.getAbsolutePath());
				// delete returns false both when the file was absent and when removal fails.
				return file.delete();
			}
			
		} catch (IOException e) {
			Logger.log(Level.FINER, "While " + 
					(sshWillBeStopped ? "creating" : "deleting)") + " SSH Server Control File, caught exception: " + 
					e.getClass().getName() + " - " + 
					e.getMessage());
		}

		// Also reached on the create path when the file already existed.
		return false;
	}	
	
	
	/**
	 * Modify the OS password - by executing sh busybox command - FROM Java!?!?
	 * 
	 * @param newPassword The new OS password.
	 * 
	 * @return true on success, false otherwise.
	 */
	public static boolean setOsPassword(String oldPassword, String newPassword) {
		
		Logger.log(Level.CONFIG, "This is setOSPassword()...");
		
		if (AppEnvironment.isWindows()) {
			return false;
		}	
		
		// Max. length for OS password is 8 characters!
		if (newPassword.length() > 8) {
			// Only the upper limit of 8 characters is enforced here; lower limits are applied by
			// callers, as applyLocalConfig does with its 6-character minimum.
			Logger.log(Level.FINE, "Unable to set OS password using specified value; must be between 5 and 8 characters - " + 
					"supplied value is " + newPassword.length() + " charactes.");
			return false;
		}
		
		
		Logger.log(Level.FINER, "About to change OS password to new value.");
		
		// The script path is fixed, so concurrent calls would share one file. Both the try and the
		// finally remove it.
		Process process = null;
		File busyboxScript = new File("/usr/local/PDS", "changePassword.sh");
		try {
			// Use busybox chpasswd to set the root password; the password is single-quoted for the shell.
			String quotedPassword = newPassword.replace("'", "'\\''");
			// The password sits inside single quotes in an echo piped to chpasswd, which reads
			// user:password lines. Each embedded quote becomes '\'' (close, escaped quote,
			// reopen), so pa'ss is written as 'root:pa'\''ss'. The busybox-1.18.4 binary named
			// here is the one upgradeBusybox deploys to /bin.
			String commandString = "echo 'root:" + quotedPassword + "' | busybox-1.18.4 chpasswd";
			Logger.log(Level.FINER, "Changing OSPassword using busybox chpasswd script.");
			
			// Permissions are narrowed before any content is written. Read and write are first
			// cleared for everyone, then given back to the owner alone, so the script holding the
			// password is owner-only from the moment it has content.
			busyboxScript.createNewFile();
			busyboxScript.setReadable(false, false);
			busyboxScript.setWritable(false, false);
			busyboxScript.setReadable(true, true);
			busyboxScript.setWritable(true, true);
			PrintWriter writer = new PrintWriter(busyboxScript);
			writer.println("#! /bin/sh");
			writer.println(commandString);
			writer.flush();
			writer.close();
			
			// Set script file to be executable!!!
			busyboxScript.setExecutable(true, true);
			
			// Running the path directly depends on the #! line and the owner execute bit set just
			// above.
			process = Runtime.getRuntime().exec("/usr/local/PDS/changePassword.sh");
			process.waitFor();
			
			try {
				process.getErrorStream().close();
				process.getInputStream().close();
				process.getOutputStream().close();
			} catch (IOException ignore) {}

			// The script is removed right after it runs, and the finally block removes it again in
			// case writing or running it threw.
			busyboxScript.delete();
			
		
			Logger.log(Level.CONFIG, "Password change succeeded!");
			return true;
			
		} catch (InterruptedException e) {
			Logger.log(Level.CONFIG, "While setting OS password, caught InterruptedException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Level.CONFIG, "While setting OS password, caught IOException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} finally {
			busyboxScript.delete();
		}
		

		Logger.log(Level.CONFIG, "No result obtained when attempting to change OS password; assuming it failed."); 
		return false;
	}	

	
	/**
	 * Sets the system clock from a 15-character spec with date -u, then copies it to the hardware
	 * clock with hwclock -w -u. Returns true only when both commands exit 0. The length check
	 * repeats the one in applyLocalConfig, so direct calls are checked too.
	 */
	private static boolean applyHwClockSetting(String dateSpec) {
		
		Logger.log(Level.CONFIG, "This is applyHWClockSetting()...");
		
		if (AppEnvironment.isWindows()) {
			return false;
		}	
		
		// Date spec must be exactly 15 characters!
		if (dateSpec.length() != 15) {
			Logger.log(Level.CONFIG, "Unable to set HW Clock due to improper data length - " + 
					"supplied value is " + dateSpec.length() + " charactes; should be 15 characters - format MMddHHmmyyyy.ss");
			return false;
		}
		
		
		Logger.log(Level.CONFIG, "About to set HW Clock; " + dateSpec);
		
		// /etc/TZ is rewritten before the clock is set. Its result is ignored, so a failure to
		// write it does not stop the clock update.
		writeTimeZoneFile();

		OutputStream os = null;
		InputStream is = null;
		try {
			// date -u reads the spec as UTC time. A nonzero exit returns at once, so the hardware
			// clock is left untouched.
			Process process = Runtime.getRuntime().exec("date -u " + dateSpec);
			
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				Logger.log(Level.CONFIG, "Unable to set real-time clock."); 
				return false;
			} else {
				Logger.log(Level.FINER, "Successfully set real-time clock."); 
			}
			
			// hwclock -w copies the system time into the hardware clock, and -u keeps it in UTC,
			// so this has to follow the date command that set the system time.
			process = Runtime.getRuntime().exec("hwclock -w -u");
			
			exitValue = process.waitFor();
			if (exitValue != 0) {
				Logger.log(Level.CONFIG, "Unable to set HW Clock."); 
				return false;
			}
			
			Logger.log(Level.CONFIG, "Successfully set HW Clock!"); 
			return true;

		} catch (IOException e) {
			Logger.log(Level.CONFIG, "While setting HW Clock, caught IOException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.log(Level.CONFIG, "While setting HW Clock, caught InterruptedException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try { is.close(); } catch (Throwable ignore) {}
			}
			if (os != null) {
				try { os.close(); } catch (Throwable ignore) {}
			}
		}
		
		Logger.log(Level.CONFIG, "No result obtained when attempting to change HW Clock; assuming it failed."); 
		return false;
	}	


	/**
	 * The new content goes to TZ.temp and is then renamed onto TZ, so TZ never holds a
	 * half-written file. The previous TZ is kept as TZ.bak. Returns the result of that final
	 * rename.
	 */
	private static boolean writeTimeZoneFile() {
		
		PrintWriter writer = null;
		
		try {
			
			File file = new File("/etc", "TZ");
			if (file.exists()) {
				file.renameTo(new File("/etc", "TZ.bak"));
			}
			
			// set default timezone to "PUP0" which is UTC
			file = new File("/etc", "TZ.temp");
			writer = new PrintWriter(file);
			writer.println("PUP0");
			writer.flush();
			writer.close();
			writer = null;
			
			return file.renameTo(new File("/etc", "TZ"));

		} catch (IOException e) {
			Logger.log(Level.CONFIG, "While configuring TimeZone, caught IOException: " + 
					e.getClass().getName() + ": " + e.getMessage());
			
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable ignore) {}
			}
		}
		
		return false;
	}	
	
	
	/**
	 * The expected token is AuthEncoder.encode of the lowercased device identity, a colon and the
	 * super admin password, compared case-insensitively. For example, identity Dev7A with password
	 * abcdef encodes dev7a:abcdef. A null token always fails, because equalsIgnoreCase(null)
	 * returns false.
	 */
	private static boolean checkLocalConfigAuth(String localConfigAuth) {
		// Starts from the setting's default value, so a failed store read still leaves a password
		// to build the token from.
		String superAdminPassword = (String) ConfigSettings.superAdminPassword.defaultValue;
		try {
			superAdminPassword = ConfigManager.getStore().getString(ConfigSettings.superAdminPassword);
		} catch (Throwable ignore) {}
		
		// The identity falls back in order: client id, hardware key, server host. The first
		// non-null value wins.
		String serverString = AppEnvironment.getInstance().getClientId();
		if (serverString == null) {
			serverString = AddressValidator.getHwKey();
		}
		if (serverString == null) {
			serverString = AppEnvironment.getInstance().getServerHost();
		}
		if (serverString == null) {
			Logger.log(Level.SEVERE, "Unable to determine HW Key value!");
			// When no identity is found, this fixed word is used so that a token can still be
			// computed and compared.
			serverString = "invalid";
		}
        
		String authString = AuthEncoder.encode(serverString.toLowerCase() + ":" + superAdminPassword);
		
		// The device computes the token itself and only compares it, so a config file written for
		// one device or password fails on any other.
		return authString.equalsIgnoreCase(localConfigAuth);
	}
	
	
		/**
		 * Copies only files accepted by LogFileFilter for Director. listFiles returns null when
		 * the path is not a readable directory, and the resulting exception is caught and logged,
		 * so nothing is copied in that case. A failure on one file is handled inside copyLogFile
		 * and does not stop the rest.
		 */
		private static void copyLogFiles(String logDirectory) {
		
		LogFileFilter filter = new LogFileFilter("Director");
		
		try {
			if (logDirectory != null) {
				File logDir = new File(logDirectory);
				for (File logFile : logDir.listFiles(filter)) {
					copyLogFile(logFile);
				}
			}
		} catch (Throwable e) {
			Logger.log(Level.INFO, "While copying log files, caught Throwable " + e.getClass().getName() + ": " + e.getMessage());

		} finally {
			// Set filter to null!
			filter = null;
		}		
	}

	
	/**
	 * Install upgrade software from the USB drive.
	 * 
	 * Note that the calling operation does not need to check for any conditions
	 * before calling this method; all conditions are checked and reported appropriately
	 * by this method.
	 * 
	 * @return
	 */
	public static int installUpgradeFromUsb(String localDirectUpgradeName) {
		
		// Returns 1 on success or a failure code. The codes are 8 (no file), 2 (no
		// Software-Version), 4 or 5 (certificate or keystore error), 3 (no vendor certificate), 7
		// (from verifyJarSignatures), 9 (any IOException, including opening the jar for
		// verification) and 10 (other throwables). getUpgradeMessage turns these into text.
		OutputStream os = null;
		InputStream is = null;

		try {

			// The jar is staged in an upgrade folder under the program data directory, not written
			// over /usr/local/PDS/director.jar.
			String upgradeDir = AppEnvironment.getProgramDataDirectory() + File.separator + "upgrade";
			String upgradeFileName = "director.jar";
			
			// "Local Direct" upgrade!
			if (localDirectUpgradeName != null) {
				// A named file lets the stick carry the jar under another name; it is still staged
				// as director.jar below.
				upgradeFileName = localDirectUpgradeName;
			}		
	
			File upgradeFile = new File("/mnt/sda1", upgradeFileName);
			if ( ! upgradeFile.exists() ) {
				Logger.log(Level.INFO, "Software upgrade from USB Drive requested, but no software file found?!");
				return 8;
			}
			Logger.log(Level.INFO, "Found upgrade software file on USB Drive!");			
	
			// Check "declared" Software-Version
			Logger.log(Level.INFO, "Examining upgrade software file manifest...");
			// The manifest is read before any certificate work, so a jar without a
			// Software-Version fails quickly with code 2.
			String newSoftwareVersion = readSoftwareVersion(upgradeFile);
			if (newSoftwareVersion == null) {
				Logger.log(Level.INFO, "While examining upgrade software file manifest, could not find new Software-Version.  Upgrade cannot proceed.");
				return 2;
			}
			Logger.log(Level.INFO, "While examining upgrade software file manifest, found Software-Version value: " + newSoftwareVersion);
			Logger.log(Level.INFO, "... upgrade software file manifest examination complete; starting software file detailed examination... ");
	
			// Try to load the vendor cert from the local keystore.
			X509Certificate cert = null;
			try {
				cert = loadVendorCertificate();
			} catch (CertificateException e) {
				Logger.log(Level.INFO, "While loading the Examplesoft Certificate, caught CertificateException: " + e.getMessage());
				return 4;
			} catch (KeyStoreException e) {
				Logger.log(Level.INFO, "While loading the Examplesoft Certificate, caught KeyStoreException: " + e.getMessage());
				return 5;
			} catch (NoSuchAlgorithmException e) {
				Logger.log(Level.INFO, "While loading the Examplesoft Certificate, caught NoSuchAlgorithmException: " + e.getMessage());
				return 4;
			}
			
			if (cert == null) {
				return 3;
			}
			
			// verifyJarSignatures returns 1 only when every non-directory entry outside META-INF
			// is signed by the vendor certificate; any other code is passed straight back.
			int verifyResult = verifyJarSignatures(upgradeFile, cert);
			if (verifyResult != 1) {
				return verifyResult;
			}
			
			Logger.log(Level.INFO, "About to install software upgrade... ");
			
			// Create the upgrade directory if necessary.
			File upgradeDirFile = new File(upgradeDir);
			// An existing plain file at the upgrade path is replaced by a directory. mkdirs also
			// creates missing parents.
			if (upgradeDirFile.exists()) {
				if (!upgradeDirFile.isDirectory()) {
					upgradeDirFile.delete();
					upgradeDirFile = new File(upgradeDir);
					upgradeDirFile.mkdirs();
				}
			} else {
				upgradeDirFile.mkdirs();
			}

			upgradeDirFile.setWritable(true);
			
			// The copy goes to the original name plus .tmp and is renamed to director.jar only
			// after the stream is flushed and closed, so a copy that throws leaves no partial
			// director.jar. For example, new.jar is copied as new.jar.tmp and then renamed. The
			// rename's result is not checked.
			File upgradeFileDest = new File(upgradeDir, upgradeFile.getName() + ".tmp");

			is = new BufferedInputStream(new FileInputStream(upgradeFile));
			os = new BufferedOutputStream(new FileOutputStream(upgradeFileDest));
	
			byte[] buffer = new byte[256];
			int bytesRead = -1;
			while (-1 != (bytesRead = is.read(buffer))) {
				os.write(buffer, 0, bytesRead);
			}
			os.flush();
			os.close();
			
			upgradeFileDest.renameTo(new File(upgradeDir, "director.jar"));
		
			// newVersion holds the manifest version as bytes in the platform default charset and
			// is written only after the jar rename.
			File versionFile = new File(upgradeDir, "newVersion");
			os = new FileOutputStream(versionFile);
			os.write(newSoftwareVersion.getBytes());
			os.close();
			
				
				
		} catch (IOException e) {
			// IOException maps to 9 for every step inside the try, including a failure to open the
			// jar in verifyJarSignatures.
			Logger.log(Level.INFO, "While installing upgraded software, caught IOException " + e.getClass().getName() + 
					"; " + e.getMessage());
			return 9;
		} catch (Throwable e) {
			Logger.log(Level.INFO, "While installing upgraded software, caught throwable " + e.getClass().getName() + 
					"; " + e.getMessage());
			return 10;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable ignore) {}
				is = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (Throwable ignore) {}
				os = null;
			}
		}
	
		Logger.log(Level.INFO, "Upgrade file copied successfully.");
		return 1;		
	}
	
	
	/**
	 * Verify an upgrade file!
	 * 
	 * @param upgradeFile
	 */
	public static int verifyUpgradeFile(File upgradeFile) throws IOException {
		
		// Try to load the vendor cert from the local keystore.
		X509Certificate cert = null;
		// Uses the same codes as installUpgradeFromUsb for the certificate steps. An IOException
		// from opening the jar is thrown to the caller instead of being mapped to a code.
		try {
			cert = loadVendorCertificate();
		} catch (CertificateException e) {
			Logger.log(Level.INFO, "While loading the Examplesoft Certificate, caught CertificateException: " + e.getMessage());
			return 4;
		} catch (KeyStoreException e) {
			Logger.log(Level.INFO, "While loading the Examplesoft Certificate, caught KeyStoreException: " + e.getMessage());
			return 5;
		} catch (NoSuchAlgorithmException e) {
			Logger.log(Level.INFO, "While loading the Examplesoft Certificate, caught NoSuchAlgorithmException: " + e.getMessage());
			return 4;
		}
		
		if (cert == null) {
			return 3;
		} 
		
		return verifyJarSignatures(upgradeFile, cert);
	}

	
	/**
	 * Loads the JRE's cacerts keystore with a configured passphrase and returns the X.509
	 * certificate stored under a configured alias, or null. KeyStore.load throws IOException for a
	 * missing file or a wrong passphrase; that is caught below and returns null, which callers
	 * report as code 3.
	 */
	private static X509Certificate loadVendorCertificate() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		
		X509Certificate vendorCert = null;
		String alias = null;
		String password = null;
		// Open the SSL cacerts (key store) file in the local JRE.
		InputStream certificateFile = null;

		try {
			try {
				// Either read failing leaves that value null, and the failure itself is ignored.
				password = ConfigManager.getStore().getString(ConfigSettings.caCertsPassphrase);
				alias = ConfigManager.getStore().getString(ConfigSettings.printConnectCertName);
			} catch (Throwable ignore) {}
			Logger.log(Level.FINER, "CACERTS passphrase " + (password == null ? "not found" : "obtained"));
			Logger.log(Level.FINER, "PrintConnect Certificate name: " + alias);

			KeyStore certificateStore = KeyStore.getInstance(KeyStore.getDefaultType());

			// java.home names the running JRE's directory, and cacerts sits under its lib/security
			// folder.
			String jreDir = System.getProperty("java.home");
			if (jreDir == null) {
				jreDir = "/usr/local/jre1.6.0";
			}
			
			Logger.log(Level.FINER, "About to load local keystore.");
			// Load the local cacerts file.
			certificateFile = new FileInputStream(new File(jreDir + ( jreDir.endsWith(File.separator) ? "" : File.separator ) + "lib/security/cacerts"));
			certificateStore.load(certificateFile, password.toCharArray());
			Logger.log(Level.FINER, "Loaded the local keystore.");
			certificateFile.close();
			certificateFile = null;

			// Look for the vendor Certificate - by its configured alias
			if ( certificateStore.containsAlias(alias) ) {
				Certificate tempCert = certificateStore.getCertificate(alias);
				// Only an X.509 certificate under the alias is accepted; any other certificate
				// type leaves the result null.
				if (tempCert instanceof X509Certificate) {
					vendorCert = (X509Certificate) certificateStore.getCertificate(alias);
				}
			}
			
			if (vendorCert == null) {
				Logger.log(Level.FINE, "Did not obtain the Examplesoft Cert - unable to verify upgrade file!");
			} else {
				Logger.log(Level.FINER, "Successfully obtained the Examplesoft Cert!");
			}
		} catch (IOException e) {
			return vendorCert;
		} finally {
			if (certificateFile != null) {
				try {
					certificateFile.close();
				} catch (Throwable ignore) {}
				certificateFile = null;
			}
		}
		
		return vendorCert;
	}	
	
	
	/**
	 * Opens the jar with verification on and reads every entry to its end, because JarFile reports
	 * an entry's signers only after its data has been fully read. Every non-directory entry
	 * outside META-INF must carry a certificate from the vendor's issuer that verifies against the
	 * vendor public key. The loop condition includes success, so scanning stops at the first
	 * failing entry. Returns 1 on success and 7 otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static int verifyJarSignatures(File upgradeFile, X509Certificate vendorCert) throws IOException {
		
		InputStream is = null;
		JarFile upgradeJar = null;
		byte[] buffer = new byte[256];
		boolean success = true;
		
		// An unreadable or non-jar file makes this constructor throw IOException, which is not
		// caught here and goes to the caller.
		upgradeJar = new JarFile(upgradeFile, true, JarFile.OPEN_READ);

		for (Enumeration enumeration = upgradeJar.entries(); enumeration.hasMoreElements() && success;) {
		    JarEntry entry = (JarEntry) enumeration.nextElement();

		    // Directory entries carry no data and are skipped without reading.
		    if (entry.isDirectory()) {
		    	continue;
		    }

		    is = null;
		    try {
		    	is = upgradeJar.getInputStream(entry);
			
			    // read in each jar Entry to ensure cert is examined for signers
		        while (-1 != is.read(buffer, 0, buffer.length)) {
		        	// do nothing
		        }

		        // META-INF holds the manifest and the signature files themselves, which are not
		        // signed entries. They are read above but exempt from the signer check below.
		        is.close();
		    	
		        // No signer checks for META-INF entries!
		        if (entry.getName().startsWith("META-INF")) {
		        	continue;
		        }
		        
			    Certificate[] certs = entry.getCertificates();

			    // A single entry with no signers fails the whole file.
			    if ( (certs == null) || (certs.length == 0) ) {
			        Logger.log(Level.INFO, "The upgrade software file has an unsigned class: " + entry.getName());
			        Logger.log(Level.INFO, "The upgrade software file was not obtained from Examplesoft; it will not be installed!");
			        success = false;
			        
			    } else {
			    	
			    	// A certificate counts when its issuer DN equals the vendor certificate's
			    	// issuer DN and it verifies against the vendor public key. verify throws on a
			    	// bad signature, and the catches below turn that into failure, so one matching
			    	// issuer with a bad signature fails the entry even if another certificate
			    	// matches.
			    	boolean signedByVendor = false;
		        	for (int i = 0; i < certs.length; i++) {
		        		Certificate cert = certs[i];
		        		if (cert instanceof X509Certificate) {
		        			if ( ((X509Certificate)cert).getIssuerDN().equals(vendorCert.getIssuerDN()) ) {
		        				cert.verify(vendorCert.getPublicKey());
		        				signedByVendor = true;
		        			}
		        		}
		        	}
			    	
			    	
			    	if (signedByVendor) {
			    		Logger.log(Level.FINER, "OK, this class was signed by Examplesoft: " + entry.getName());
			    		
			    	} else {
				        Logger.log(Level.FINER, "Error!  Detected a class not signed by Examplesoft: " + entry.getName());
				        success = false;
				    }
			    }
		        
		    } catch (CertificateException e) {
		    	success = false;
		    	Logger.log(Level.INFO, "While examining upgrade software file, caught CertificateException: " + e.getMessage());
		    } catch (IOException e) {
		    	success = false;
		    	Logger.log(Level.INFO, "While examining upgrade software file, caught IOException: " + e.getMessage());
			} catch (InvalidKeyException e) {
				success = false;
		    	Logger.log(Level.INFO, "While examining upgrade software file, caught InvalidKeyException: " + e.getMessage());
			} catch (NoSuchProviderException e) {
				success = false;
		    	Logger.log(Level.INFO, "While examining upgrade software file, caught NoSuchProviderException: " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				success = false;
		    	Logger.log(Level.INFO, "While examining upgrade software file, caught NoSuchAlgorithmException: " + e.getMessage());
			} catch (SignatureException e) {
				success = false;
		    	Logger.log(Level.INFO, "While examining upgrade software file, caught SignatureException: " + e.getMessage());
			} finally {
				if (is != null) {
			    	try {
			            is.close();
			        } catch (Throwable ignore) {}
				}
		    	
		    	is = null;
		    }
		}
		
		if (upgradeJar != null) {
			upgradeJar.close();
		}
		
		upgradeJar = null;
		
		if (success) {
			Logger.log(Level.INFO, "... upgrade software file examination complete.  File seems OK.");
			return 1;
		} 
		
		Logger.log(Level.INFO, "... upgrade software file examination FAILED!!!");
		return 7;
	}	
	
	
	/**
	 * Check to ensure that the configured version of the software matches
	 * the version of the JAR file currently on the Director.
	 * 
	 * If there is a mismatch, update the configured setting with the *true*
	 * software version as determined by examining the currently installed JAR file.
	 */
	public static void syncConfiguredVersion() {
		
		if (AppEnvironment.isWindows()) {
			return;
		}	
		// The installed jar's manifest version is compared with getFullVersion. A null result,
		// from an unreadable jar or a missing attribute, leaves the configuration unchanged.
		File directorJar = new File("/usr/local/PDS/director.jar");
		
		String version = SystemUtils.readSoftwareVersion(directorJar);
		
		Logger.log(Level.FINER, "JAR file reports version: " + version);
		
		if ( (version != null) && (!version.equals(AppEnvironment.getInstance().getFullVersion())) ) {
			Logger.log(Level.FINER, "Mismatch between configured software version and build vs. JAR file!  Configured version will be updated.");
			ConfigManager.getStore().setString(ConfigSettings.softwareVersion, version);
		}
	}
	
	
	/**
	 * Read the JAR file manifest and locate the Software-Version declaration value for this software.
	 * 
	 * @return Software-Version value is found; null otherwise.
	 */
	public static String readSoftwareVersion(File directorJar) {
		// Check "declared" Software-Version
		String softwareVersion = null;
		Manifest manifest = null;
		JarFile directorJarFile = null;
		try {
			// Opened with verification on and read-only. Only the manifest's main attributes are
			// examined; entries are not read.
			directorJarFile = new JarFile(directorJar, true, JarFile.OPEN_READ);
			manifest = directorJarFile.getManifest();

			Logger.log(Level.FINER, "Software file main attributes follow:");
			Attributes mainAttributes = manifest.getMainAttributes();
			for (Iterator<Object> it = mainAttributes.keySet().iterator(); it.hasNext();	) {
				Object key = it.next();
				Object value = mainAttributes.get(key);
				Logger.log(Level.FINER, key + ": " + value);
				
				// The key is matched by its exact text Software-Version. The loop stops at the
				// match, so attributes after it are not logged.
				if ( (key instanceof Attributes.Name) && ("Software-Version").equals( ((Attributes.Name) key).toString() ) ) {
					softwareVersion = (String) value;
					break;
				}
			}
		
		} catch (IOException e) {
			Logger.log(Level.INFO, "While scanning JAR file for Software-Version, caught IOException: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} finally {
			
			if (directorJarFile != null) {
				try {
					directorJarFile.close();
				} catch (Throwable ignore) {}	
			}
			directorJarFile = null;	
		}
		return softwareVersion;
	}
	
	
	
	
	private static void copyLogFile(File logFile) {
		
		if (logFile == null) {
			return;
		}
		
		InputStream is = null;
		OutputStream os = null;
		
		try {
			
			// The copy lands on the stick root under the same name, replacing any file already
			// there.
			File target = new File("/mnt/sda1", logFile.getName());
					
			is = new BufferedInputStream(new FileInputStream(logFile));
			os = new BufferedOutputStream(new FileOutputStream(target));
	
			byte[] buffer = new byte[256];
			int bytesRead = -1;
			while (-1 != (bytesRead = is.read(buffer))) {
				os.write(buffer, 0, bytesRead);
			}
			os.flush();
			
		} catch (IOException e) {
			Logger.log(Level.INFO, "While copying log file: " + logFile.getName() +
					", caught IOException " + e.getClass().getName() + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable ignore) {}
				is = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (Throwable ignore) {}
				os = null;
			}
		}
	}


	/**
	 * Apply configured network settings...
	 * 
	 * @param restartingOnSuccess Indicates whether the network should be restarted after
	 * 			settings are written to the Director OS config files.
	 */
	public static void applyNetworkSettings(DirectorSettings settings, boolean restartingOnSuccess) {
		
		// The network is always stopped before files are rewritten, so eth0 is down while they
		// change. It is restarted only when asked; both shown callers pass false and reboot
		// afterwards.
		stopNetwork();
		
		// Delete files and rewrite...
		writeNetworkConfigFiles(settings);
		
		if (restartingOnSuccess) {
			startNetwork();
		}		
	}
	
	
	private static void writeNetworkConfigFiles(DirectorSettings settings) {
		
		if (AppEnvironment.isWindows()) {
			return;
		}	
		
		Logger.log(Level.FINE, "Applying networking settings to OS.");

		PrintWriter writer = null;		
		// The fixed branch writes eth0mode, hosts, resolv.conf and yp.conf. For each file, the
		// existing one is renamed to .bak, new content goes to a .fixed file, and that file is
		// renamed into place.
		if (settings.fixedIPAddressEnabled) {
			try {
				String ipLine = 
					"ifconfig eth0 " + settings.fixedIPAddress + 
					" netmask " + settings.fixedIPNetmask + 
					" broadcast " + AddressValidator.computeBroadcast(settings.fixedIPAddress, settings.fixedIPNetmask) + 
					" up"; 
				String routeLine ="route add -net default gw " + settings.fixedIPGateway;
				
				File target = new File("/etc", "eth0mode");
				if (target.exists()) {
					// Keep previous version...
					target.renameTo(new File("/etc", "eth0mode.bak"));
					
				}
				target = new File("/etc", "eth0mode.fixed");
				
				writer = new PrintWriter(target);
				writer.println(ipLine);
				writer.println(routeLine);
				writer.flush();
				writer.close();
			
				// eth0mode is made executable for every user (ownerOnly false) before it is
				// renamed into place.
				target.setExecutable(true, false);
				target.renameTo(new File("/etc", "eth0mode"));

				// /etc/hosts
				target = new File("/etc", "hosts");
				if (target.exists()) {
					// Keep previous version...
					target.renameTo(new File("/etc", "hosts.bak"));
				}
				target = new File("/etc", "hosts.fixed");

				String domainName = AppEnvironment.getInstance().getServerHost();
				if (settings.fixedIPDomainName.length() > 0) {
					domainName += "." + settings.fixedIPDomainName;
				}
				writer = new PrintWriter(target);
				writer.println("127.0.0.1 localhost");
				writer.println(settings.fixedIPAddress + " " + domainName + " " + AppEnvironment.getInstance().getServerHost());
				writer.flush();
				writer.close();
				
				target.renameTo(new File("/etc", "hosts"));
				
				
				// /etc/resolv.conf
				target = new File("/etc", "resolv.conf");
				if (target.exists()) {
					// Keep previous version...
					target.renameTo(new File("/etc", "resolv.conf.bak"));
				}
				target = new File("/etc", "resolv.conf.fixed");

				writer = new PrintWriter(target);
				if ( (settings.fixedIPDNS1.length() > 0) && (!"0.0.0.0".equals(settings.fixedIPDNS1)) ) {
					writer.println("nameserver " + settings.fixedIPDNS1);
				} 
				if ( (settings.fixedIPDNS2.length() > 0) && (!"0.0.0.0".equals(settings.fixedIPDNS2)) ) {
					writer.println("nameserver " + settings.fixedIPDNS2);
				} 
				if ( (settings.fixedIPDNS3.length() > 0) && (!"0.0.0.0".equals(settings.fixedIPDNS3)) ) {
					writer.println("nameserver " + settings.fixedIPDNS3);
				}
				if (settings.fixedIPDomainName.length() > 0) {
					writer.println("search " + settings.fixedIPDomainName);
				}
				writer.flush();
				writer.close();
				
				target.renameTo(new File("/etc", "resolv.conf"));


				// /etc/yp.conf
				target = new File("/etc", "yp.conf");
				if (target.exists()) {
					// Keep previous version...
					target.renameTo(new File("/etc", "yp.conf.bak"));
				}
				target = new File("/etc", "yp.conf.fixed");

				writer = new PrintWriter(target);
				// yp.conf always ends with a broadcast line. The domain line is added only when a
				// domain name is set.
				if (settings.fixedIPDomainName.length() > 0) {
					writer.println("domain " + settings.fixedIPDomainName + " broadcast");
				}
				writer.println("broadcast");
				writer.flush();
				writer.close();
				
				target.renameTo(new File("/etc", "yp.conf"));
				
			} catch (IOException e) {
				Logger.log(Level.INFO, "While applying Fixed IP settings, caught exception " + e.getClass().getName() + 
						": " + e.getMessage());
			} finally {
				// writer holds whichever file was being written when an exception occurred; the
				// files written before it were already closed.
				if (writer != null) {
					try {
						writer.close();
					} catch (Throwable ignore) {}
				}
			}
			
		} else {
			// Write "dhcpcd" for eth0mode...
			writeEth0ModeDhcpFile();
			
			
			// In DHCP mode, eth0mode comes from the bundled resource and its result is ignored.
			// hosts is cut down to the localhost line, and resolv.conf and yp.conf are moved to
			// .bak with nothing written in their place.
			File target = null;
			//		  ... to /etc/hosts
			//		  ... to /etc/resolv.conf
			//		  ... to /etc/yp.conf
			writer = null;
			try {
				// /etc/hosts
				target = new File("/etc", "hosts");
				if (target.exists()) {
					// Keep previous version...
					target.renameTo(new File("/etc", "hosts.bak"));
				}
				target = new File("/etc", "hosts.fixed");

				writer = new PrintWriter(target);
				writer.println("127.0.0.1 localhost");
				writer.flush();
				writer.close();
				
				target.renameTo(new File("/etc", "hosts"));
				
				
				// /etc/resolv.conf
				target = new File("/etc", "resolv.conf");
				if (target.exists()) {
					// Keep previous version...
					target.renameTo(new File("/etc", "resolv.conf.bak"));
				}


				// /etc/yp.conf
				target = new File("/etc", "yp.conf");
				if (target.exists()) {
					// Keep previous version...
					target.renameTo(new File("/etc", "yp.conf.bak"));
				}
				
			} catch (IOException e) {
				Logger.log(Level.INFO, "While applying DHCP settings, caught exception " + e.getClass().getName() + 
						": " + e.getMessage());
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Throwable ignore) {}
				}
			}
		}
	}
		
		
	/**
	 * Writes the bundled eth0mode resource to /etc/eth0mode.dhcp, makes it executable for every
	 * user, and renames it onto /etc/eth0mode. Returns the rename result.
	 */
	private static boolean writeEth0ModeDhcpFile() {
		Logger.log(Level.FINER, "This is writeEth0ModeDHCPFile().");
		PrintWriter writer = null;
		
		try {
			// The resource name is resolved relative to SystemUtils's package. CRLF is converted
			// to LF so a shell reading the script sees no stray carriage returns, and println adds
			// a final newline.
			String dhcpFileData = new String(HttpUtil.readFully(SystemUtils.class.getResourceAsStream("eth0mode")));
			dhcpFileData = dhcpFileData.replace("\r\n", "\n");
			File dhcpFile = new File("/etc", "eth0mode.dhcp");
			writer = new PrintWriter(dhcpFile);
			writer.println(dhcpFileData);
			writer.flush();
			writer.close();

			dhcpFile.setExecutable(true, false);
			return dhcpFile.renameTo(new File("/etc", "eth0mode"));

		} catch (IOException e) {
			Logger.log(Level.INFO, "While updating eth0mode dhcp file, caught exception " + e.getClass().getName() + 
					": " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable ignore) {}
			}
		}
		return false;
	}
	
	/**
	 * Same pattern as writeEth0ModeDhcpFile, for the bundled rc.local resource written to
	 * /etc/rc.d. It is called only when setSshControlFile creates a new control file.
	 */
	private static boolean writeRcLocalFile() {
		Logger.log(Level.FINER, "This is writeRCLocalFile().");
		PrintWriter writer = null;
		try {
			String fileUtilData = new String(HttpUtil.readFully(SystemUtils.class.getResourceAsStream("rc.local")));
			fileUtilData = fileUtilData.replace("\r\n", "\n");
			File file = new File("/etc/rc.d", "rc.local.tmp");
			writer = new PrintWriter(file);
			writer.println(fileUtilData);
			writer.flush();
			writer.close();

			file.setExecutable(true, false);
			return file.renameTo(new File("/etc/rc.d", "rc.local"));

		} catch (IOException e) {
			Logger.log(Level.INFO, "While updating rc.local file, caught exception " + e.getClass().getName() + 
					": " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable ignore) {}
			}
		}
		return false;
	}
	
	
	/**
	 * Check to make sure the network cable is plugged in.
	 * 
	 * @return true if the cable seems to be plugged in; false if the cable is unplugged or if no response obtained.
	 */
	public static boolean checkNetworkCable() {
		
		if (AppEnvironment.isWindows()) {
			return true;
		}	
		
		// Runs ifplugstatus at most twice. Exit 2 returns true at once. After a first run that is
		// not 2, or that throws, the network is restarted; a 250 ms pause follows each run. For
		// example, exits 3 then 2 give a restart and true, while 3 then 3 give false.
		int count = 0;
		int maxRetryCount = 2;
				
		while (count < maxRetryCount) {
			
			try {
				Process process = Runtime.getRuntime().exec("ifplugstatus eth0");
				
				// Should be sure that the process object is not null before proceeding!
				if ( process == null ) {
					Logger.log(Level.WARNING, "Unable to query for network cable status; let's assume it's ok for now...");
					
					// let's assume it's ok for now...
					return true;
				}
					
				int exitValue = process.waitFor();
				switch (exitValue) {
				case 0:
					Logger.log(Level.FINE, "While checking network cable status, obtained 'success' response but no further info.");
					Logger.log(Level.FINE, "Is the network alive and fully functional?");
					break;
				case 1:
					if (count == maxRetryCount) {
						Logger.log(Level.SEVERE, "While checking network cable status, detected possible network hardware failure!");
					}
					break;
				case 2:
					Logger.log(Level.FINER, "Detected network link beat - network cable appears to be OK.");
					return true;
				case 3:
					if (count == 0) {
						Logger.log(Level.FINE, "While checking network cable status, obtained 'unplugged' response.");
						Logger.log(Level.FINE, "Will attempt to restart network interface (eth0).");
					}
					break;
				default:
					Logger.log(Level.FINER, "While checking network cable status, got status value: " + exitValue);
				}
				
			} catch (IOException e) {
				Logger.log(Level.FINE, "While checking network cable status, caught: " + e.getClass().getName() + ": " + e.getMessage());
			} catch (Exception e) {
				Logger.log(Level.FINE, "While checking network cable status, caught: " + e.getClass().getName() + ": " + e.getMessage());
			}

			// Restart the network!
			if (count == 0) {
				// The restart follows only the first failed check, so the second check looks at a
				// freshly restarted interface.
				restartNetwork();
			}
			
			try {
				Thread.sleep(250);
			} catch (InterruptedException ignore) {}
			++count;
		}
		Logger.log(Level.SEVERE, "Network cable appears to be unplugged or else the network is not alive!");
		Logger.log(Level.SEVERE, "Please check your network connection!");
		return false;
	}
	
	
	
	/**
	 * Shutdown the director as soon as possible!
	 */
	public static void powerOff() {
		
		if (AppEnvironment.isWindows()) {
			return;
		}	
		
		try {
			// Exceptions are logged and the method returns normally, so callers must not assume
			// the device has stopped.
			Process process = Runtime.getRuntime().exec("poweroff");
			if (process == null) {
				Logger.log(Level.WARNING, "Unable to power off.");
				return;
			}
			process.waitFor();
				
		} catch (IOException e) {
			Logger.log(Level.FINE, "While checking network cable status, caught: " + e.getClass().getName() + ": " + e.getMessage());
		} catch (Exception e) {
			Logger.log(Level.FINE, "While checking network cable status, caught: " + e.getClass().getName() + ": " + e.getMessage());
		}
	}
	
	
	/**
	 * Helper method to quickly determine whether none of the given addresses is a valid address!
	 * 
	 * @return
	 */
	public static boolean hasNoValidFixedIp(String ip, String netmask, String gateway) {

		if ( ip != null && ip.length() > 0 && 
				AddressValidator.isValidAddress(ip) ) {
			return false;
		}
		
		if ( netmask != null && netmask.length() > 0 && 
				AddressValidator.isValidAddress(netmask) ) {
			return false;
		}
		if ( gateway != null && gateway.length() > 0 && 
				AddressValidator.isValidAddress(gateway) ) {
			return false;
		}
		
		return true;
	}
	

	
	/**
	 * Update busybox if necessary.
	 * 
	 * @return true if /bin/busybox has been confirmed to be up to date 
	 * with the preferred busybox version; false otherwise!
	 */
	public static boolean ensureBusyboxVersion() {
		
		if (AppEnvironment.isWindows()) {
			return true;
		}	
		
		// Each pass reads the version and returns true if it is at least 11804. Otherwise it runs
		// upgradeBusybox, waiting 5 seconds before the second and third upgrades. After the third
		// upgrade the version is not read again and false is returned. For example, a read of
		// 11700 followed by a read of 11804 returns true on the second pass.
		int attemptCount = 0;
		while (attemptCount < 3) {
			Logger.log(Level.FINER, "Checking busybox version...");
			int versionValue = readBusyboxVersion();
			Logger.log(Level.FINER, "... busybox versionValue: " + versionValue);
			
			if (versionValue >= busyboxVersion) {
				Logger.log(Level.FINER, "busybox does NOT need to be upgraded, so we won't.");
				return true;
			} else {
				Logger.log(Level.FINER, "busybox version needs to be upgraded!");
			}
			
			// No wait comes before the first upgrade; later attempts pause to give the previous
			// deployment time before retrying.
			if (attemptCount > 0) {
				try {
					Thread.sleep(5 * 1000);
				} catch (Throwable ignore) {}
			}
			
			upgradeBusybox();
			
			++attemptCount;
		}
		
		// Well, it appears that busybox has either not been upgraded or the upgrade needs to be verified!
		// The call to upgradeBusybox has now been retried (up to 3x) 
		return false;
	}	
	
		
	private static int readBusyboxVersion() {
		OutputStream os = null;
		InputStream is = null;
		try {

			Logger.log(Level.FINER, "About to check busybox version...");
			
			// Run with no arguments, busybox prints a usage banner whose first line contains the
			// version.
			Process process = Runtime.getRuntime().exec("busybox");
			is = new BufferedInputStream( process.getInputStream() );

			byte[] buffer = new byte[256];
			int bytesRead = -1;
			StringBuilder sb = new StringBuilder();
			while (-1 != (bytesRead = is.read(buffer))) {
				sb.append(new String(buffer, 0, bytesRead));
			}
			
			try {
				process.getErrorStream().close();
				process.getInputStream().close();
				process.getOutputStream().close();
			} catch (IOException ignore) {}
			
			String busyboxResult = sb.toString();
			
			// We're looking for a substring that looks like this:
			// BusyBox v1.18.4 (...) multi-call binary
			// ...here we want [1.18.4] 
			
			int releaseIndex = busyboxResult.indexOf("BusyBox v");
			// BusyBox v is 9 characters long, so the 6 characters after it are taken. A banner
			// text of 1.18.4 ( yields 1.18.4 exactly, while 1.2.3 ( yields 1.2.3 with a trailing
			// space that the cut below removes. If the marker is missing, indexOf gives -1 and
			// unrelated text is read or an exception is thrown; any exception returns 0, which is
			// below the required version and leads to an upgrade.
			String v = busyboxResult.substring(releaseIndex + 9, releaseIndex + 15);
			int suffixIndex = v.indexOf(" ");
			if (suffixIndex > 0) {
				v = v.substring(0, suffixIndex).trim();
			}
			Logger.log(Level.FINER, "busybox version read: " + v);

			// parse the version number string into an integer, such that:
			// leading number is highest place value, and
			// subsequent numbers are decreasing place values...
			// SAMPLE: 1.18.4 will be: 1x100^2 + 18x100 + 4 = 11804 
			int versionValue = parseVersionNumber(v);
			Logger.log(Level.FINER, "busybox versionValue: " + versionValue);
			return versionValue;
			
		} catch (Exception e) {
			Logger.log(Level.FINER, "While checking busybox version, caught Exception: " + 
					e.getClass().getName() + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try { is.close(); } catch (Throwable ignore) {}
			}
			if (os != null) {
				try { os.close(); } catch (Throwable ignore) {}
			}
		}
		return 0;
	}
	
	
	/**
	 * Parse a period-delimited basic version number
	 * 	(e.g., 1.2.34)
	 * and return a computed value such that:
	 * 		higher place value is assigned to earliest "term" in the version identifier
	 * 		and
	 * 		lower place value is assigned to subsequent version terms
	 * 
	 * @param versionString
	 * @return
	 */
	private static int parseVersionNumber(String versionString) {
		
		// Splits on dots and weights each term by a power of 100, counting from the right. For
		// example, 1.2.34 becomes 10000 + 200 + 34 = 10234. A term of 100 or more spills into the
		// next place, so the comparison holds only for terms under 100.
		int versionValue = 0;
		
		List<String> versionTerms = new ArrayList<String>();
		DelimitedTokenizer versionTokenizer = new DelimitedTokenizer(".", versionString);
		String token = null;
		while ( (token = versionTokenizer.nextToken()) != null ) {
			versionTerms.add(token);
		}

		int power = versionTerms.size() -1;
		
		for ( Iterator<String> it = versionTerms.iterator(); it.hasNext(); ) {
			// Math.pow returns a double; the compound += narrows the sum back to int on each step.
			versionValue += Integer.valueOf(it.next()) * Math.pow(100, power--);
		}
		
		return versionValue;
	}
	
	
	private static boolean upgradeBusybox() {
		
		OutputStream os = null;
		InputStream is = null;
		
		try {
			
			Logger.log(Level.FINER, "Upgrading busybox to version: 1.18.4...");
			
			// The binary is saved to /usr/local/PDS/busybox-1.18.4. If the primary download fails,
			// the same file is fetched again from a fallback host.
			File busyboxFile = new File("/usr/local/PDS", "busybox-1.18.4");
			// Try download from primary source - busybox.net...
			if ( ! downloadFile("http://busybox.net/downloads/binaries/1.18.4/busybox-i586", busyboxFile) ) {
			
				// Try download from alternate source - the vendor download site...
				String siteString = AppEnvironment.getInstance().getSiteLabel().toLowerCase();
				
				// A non-empty site label is prefixed with a hyphen, so a label of QA gives qa- in
				// front of the default host. downloadFile sends configured credentials for URLs of
				// that form.
				String siteURL = "www.examplesoft.example";
				if ( (siteString != null) && (siteString.length() > 0) ) {
					siteURL = siteString + "-" + siteURL;
				}
				
				Logger.log(Level.FINER, "siteString is: " + siteString);
				Logger.log(Level.FINER, "siteURL is: " + siteURL);
				
				if ( ! downloadFile("http://" + siteURL + 
						"/download/focus_pda/busybox-" + "1.18.4", busyboxFile) ) {
					
	
					Logger.log(Level.FINER, "Unable to download busybox; upgrade failed.");
					return false;
				}
			}

			// Verify that busybox was downloaded!
			busyboxFile = new File("/usr/local/PDS", "busybox-1.18.4");
			if ( ! busyboxFile.exists() ) {
				Logger.log(Level.FINER, "Unable to download busybox package; aborting upgrade process.");
				return false;
			}
			
			Logger.log(Level.FINER, "Upgraded busybox package has been downloaded; preparing to deploy...");
			// The generated script runs only if the downloaded file is present. It moves the
			// binary to /bin and makes it executable, renames the current /bin/busybox to
			// busybox-OLD and links /bin/busybox to the new binary. It then keeps the previous
			// tinylogin as tinylogin-RECENT and links tinylogin to busybox.
			File busyboxScript = new File("/usr/local/PDS", "script.sh");
			PrintWriter writer = new PrintWriter(busyboxScript);
			writer.println("#! /bin/sh");
			writer.println("if [ -f /usr/local/PDS/busybox-1.18.4 ]; then");
			writer.println("  mv -f /usr/local/PDS/busybox-1.18.4 /bin/busybox-1.18.4");
			writer.println("  chmod a+x /bin/busybox-1.18.4");
			writer.println("  mv -f /bin/busybox /bin/busybox-OLD");
			writer.println("  ln -s /bin/busybox-1.18.4 /bin/busybox");
			writer.println("  mv -f /bin/tinylogin /bin/tinylogin-RECENT");
			writer.println("  ln -s /bin/busybox /bin/tinylogin");
			writer.println("fi");
			writer.flush();
			writer.close();
			
			// Set script file to be executable!!!
			busyboxScript.setExecutable(true, false);
			
			Logger.log(Level.FINER, "... busybox deployment script created; about to execute...");
			
			Process process = Runtime.getRuntime().exec("/usr/local/PDS/script.sh");
			process.waitFor();
			
			try {
				process.getErrorStream().close();
				process.getInputStream().close();
				process.getOutputStream().close();
			} catch (IOException ignore) {}

			// The script is removed after it has run. The binary has been moved by then, so
			// /usr/local/PDS keeps neither file on success.
			busyboxScript.delete();
			
			Logger.log(Level.FINER, "busybox deployment script executed; upgrade has appeared to have succeeded.");
			
			// Returns true once the script has run. ensureBusyboxVersion reads the version again
			// on its next pass to confirm the result.
			return true;
			
		} catch (Exception e) {
			Logger.log(Level.FINER, "While upgrading busybox, caught Exception: " + e.getClass().getName() + ": " + e.getMessage());
		} catch (Throwable e) {
			Logger.log(Level.FINER, "While upgrading busybox, caught Throwable: " + e.getClass().getName() + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try { is.close(); } catch (Throwable ignore) {}
			}
			if (os != null) {
				try { os.close(); } catch (Throwable ignore) {}
			}
		}				
		return false;
	}
	
	
	private static boolean downloadFile(String sourceURL, File localFile) {

		if (sourceURL == null) {
			Logger.log(Level.FINE, "Request to download cannot proceed; sourceURL is null.");
			return false;
		}
		// The scheme test looks for http: or https: anywhere in the string, not only at its start.
		if ( (sourceURL.indexOf("http:") < 0) && (sourceURL.indexOf("https:") < 0) ) {
			Logger.log(Level.FINE, "Request to download cannot proceed; not an HTTP(s) download request!");
			return false;
		}
		
		if (localFile == null) {
			Logger.log(Level.FINE, "Request to download cannot proceed; local file target is null.");
			return false;
		}
		
		HttpClient httpRequestHandler = null;
		InputStream is = null;
		OutputStream fos = null;
		try {
			Logger.log(Level.FINER, "in doHttpFileDownload(), sourceURL is: " + sourceURL);
			Logger.log(Level.FINER, "in doHttpFileDownload(), file path is: " + localFile.getAbsolutePath());
			
			httpRequestHandler = new HttpClient(sourceURL, "");
	        httpRequestHandler.setRequestMethod("GET");
	        
	        // QA download sites need the configured URL credentials
	        if ( (sourceURL != null) && ( (sourceURL.indexOf("qa-") > 0) && (sourceURL.indexOf(".examplesoft.") > 0) ) ) {
	        	httpRequestHandler.setUsername( ConfigManager.getStore().getString(ConfigSettings.urlUserID) );
	        	httpRequestHandler.setPassword( ConfigManager.getStore().getString(ConfigSettings.urlPassword) );
	        }
	        // connect must run before the content encoding and input stream are read below.
	        httpRequestHandler.connect();
	        
	        // check for a gzip content-encoding and assign the inputstream appropriately
	        if (httpRequestHandler.getContentEncoding() == 2) {
	        	is = new GZIPInputStream(httpRequestHandler.getInputStream(), 32768);
	        } else {
	        	is = new BufferedInputStream(httpRequestHandler.getInputStream());
	        }
	        // Output is buffered in 32 KB and read in 4 KB chunks. Any failure returns false, and
	        // localFile may then hold a partial download.
	        fos = new BufferedOutputStream(new FileOutputStream(localFile), 32768);
	        
        	long totalBytesRead = 0;
        	byte[] buffer = new byte[4096];
        	int bytesRead = 0;
        	while (-1 != (bytesRead = is.read(buffer))) {
        		totalBytesRead += bytesRead;
            	fos.write(buffer, 0, bytesRead);
            }
	        
			fos.close();
			is.close();

			Logger.log(Level.FINER, "Total bytes read: " + totalBytesRead);
			
		} catch (IOException e) {
        	Logger.log(Level.FINER, "While downloading file, caught IOException: " + e.getClass().getName() + ": " + e.getMessage());
        	return false;
        	
        } catch (Throwable e) {
        	Logger.log(Level.FINER, "While downloading file, caught Throwable: " + e.getClass().getName() + ": " + e.getMessage());
        	return false;
        	
        } finally {
        	if (is != null) {
        		try {
        			is.close();
        		} catch (Throwable ignore) {}
        		
        		is = null;
        	}
        	if (fos != null) {
        		try {
        			fos.close();
        		} catch (Throwable ignore) {}
        		
        		fos = null;
        	}        	
			// The handler is cleaned up and a collection requested on every path, success or
			// failure.
			HttpUtil.cleanupHandler(httpRequestHandler);

			httpRequestHandler = null;
			
			System.gc();
        }
        
        // Reached only when the copy loop hit end of stream and both streams closed without error.
        return true;
	}
}
