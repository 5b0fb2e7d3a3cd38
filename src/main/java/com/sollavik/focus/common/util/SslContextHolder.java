package com.sollavik.focus.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

/**
 * Holds the server's SSLContext, built from the key named by the KeyName setting in the keystore
 * of the KeyStoreFile setting, opened with the KeyStorePassPhrase and KeyPassPhrase settings.
 * The same checks serve the settings dialog for keystores not yet saved, and new keys are
 * generated through the JDK's keytool.
 */
public class SslContextHolder
{
    private SSLContext sslContext = null;
    private X509Certificate certificate = null;
    private boolean initialized = false;
    private String message = "";
    private String error = null;

    /**
     * Builds the context from the saved settings. On failure isReady is false and getError says
     * why.
     */
    public void initialize()
    {
        // Set before the check, so isReady calls initialize only once; a failed initialization is
        // not retried.
        initialized = true;
        CertificateSettings settings = new CertificateSettings(
                ConfigManager.getStore().getString(ConfigSettings.keyStoreFile),
                ConfigManager.getStore().getString(ConfigSettings.keyStorePassPhrase),
                ConfigManager.getStore().getString(ConfigSettings.keyName),
                ConfigManager.getStore().getString(ConfigSettings.keyPassPhrase));
        if (!check(settings))
        {
            // error is set only here, so a later successful check does not clear it.
            error = message;
            Logger.log(Level.SEVERE, "Unable to initialize SSL: " + error);
        }
    }

    /**
     * Initializes from the saved settings on first use.
     */
    public boolean isReady()
    {
        if (!initialized)
        {
            initialize();
        }
        return sslContext != null;
    }

    public String getError()
    {
        return error;
    }

    /**
     * The outcome of the last check or loadCertificate.
     */
    public String getMessage()
    {
        return message;
    }

    public SSLContext getSSLContext()
    {
        return sslContext;
    }

    public SSLServerSocketFactory getSocketFactory()
    {
        // Throws NullPointerException while no context has been built; check isReady first.
        return sslContext.getServerSocketFactory();
    }

    /**
     * Builds an SSLContext that serves the named key. True on success; otherwise getMessage says
     * what is wrong with the settings.
     */
    public boolean check(CertificateSettings settings)
    {
        // Cleared first so a failed check leaves no context from an earlier run, and isReady turns
        // false.
        sslContext = null;
        try
        {
            KeyStore keyStore = loadKeyStore(settings);
            if (keyStore == null)
            {
                return false;
            }
            if (!keyStore.isKeyEntry(settings.keyName))
            {
                message = "The keystore holds no key named " + settings.keyName + ".";
                return false;
            }
            // The one key pass-phrase reads the key, protects it in the in-memory store and
            // unlocks it for the key manager.
            char[] keyPass = settings.keyPassPhrase.toCharArray();
            Key key = keyStore.getKey(settings.keyName, keyPass);
            Certificate[] chain = keyStore.getCertificateChain(settings.keyName);
            if (!(key instanceof PrivateKey) || chain == null)
            {
                message = "The key " + settings.keyName + " is not a private key with a certificate.";
                return false;
            }

            // Only the named key is offered to the key manager.
            KeyStore serverKeys = KeyStore.getInstance("JKS");
            // load with null creates an empty in-memory keystore.
            serverKeys.load(null, null);
            serverKeys.setKeyEntry(settings.keyName, key, keyPass, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(serverKeys, keyPass);

            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and random select the installed providers' defaults.
            context.init(kmf.getKeyManagers(), null, null);
            sslContext = context;
            // chain[0] is the key's own certificate. Any other certificate type leaves certificate
            // null, and getDistinguishedName then returns null.
            certificate = (chain[0] instanceof X509Certificate) ? (X509Certificate) chain[0] : null;
            message = "The SSL settings are valid.";
            return true;
        }
        catch (Exception e)
        {
            message = "Unable to use the key " + settings.keyName + ": " + e.getClass().getName() + " - " + e.getMessage();
            return false;
        }
    }

    /**
     * Loads the certificate of the named key, for getDistinguishedName.
     */
    public boolean loadCertificate(CertificateSettings settings)
    {
        // Cleared first so a failure leaves no subject from an earlier load.
        certificate = null;
        try
        {
            KeyStore keyStore = loadKeyStore(settings);
            if (keyStore == null)
            {
                return false;
            }
            Certificate cert = keyStore.getCertificate(settings.keyName);
            if (cert instanceof X509Certificate)
            {
                certificate = (X509Certificate) cert;
                return true;
            }
            // message changes only on failure; a successful load keeps the earlier message.
            message = "The keystore holds no certificate named " + settings.keyName + ".";
        }
        catch (Exception e)
        {
            message = "Unable to read the certificate " + settings.keyName + ": " + e.getClass().getName() + " - " + e.getMessage();
        }
        return false;
    }

    /**
     * The subject of the loaded certificate in RFC 1779 form, as CertificateInfo parses it; null
     * when none is loaded.
     */
    public String getDistinguishedName()
    {
        if (certificate == null)
        {
            return null;
        }
        // Example form: "CN=host, OU=Sales, C=NO".
        return certificate.getSubjectX500Principal().getName(X500Principal.RFC1779);
    }

    /**
     * The trust managers for outgoing SSL connections that are told to trust all certificates.
     */
    public static TrustManager[] getTrustManagers()
    {
        // A new array and trust manager are created on each call.
        return new TrustManager[] { new TrustAllX509Certificates() };
    }

    /**
     * Creates a self-signed RSA key and certificate for the subject in certInfo under KeyName in
     * the keystore file, by running the JDK's keytool. Returns keytool's exit code (0 is success),
     * or -1 when keytool cannot be run. The pass-phrases reach keytool through its environment,
     * not its command line.
     */
    public static int generateCertificate(CertificateSettings settings, CertificateInfo certInfo)
    {
        try
        {
            List<String> command = new ArrayList<String>();
            command.add(findKeytool());
            command.add("-genkeypair");
            command.add("-alias");
            command.add(settings.keyName);
            command.add("-keyalg");
            command.add("RSA");
            command.add("-keysize");
            // A 2048-bit RSA key with a validity of 3650 days, about ten years.
            command.add("2048");
            command.add("-validity");
            command.add("3650");
            command.add("-dname");
            command.add(toDistinguishedName(certInfo));
            command.add("-keystore");
            command.add(settings.keyStoreFile);
            command.add("-storetype");
            command.add("JKS");
            command.add("-storepass:env");
            command.add("FOCUS_STORE_PASS");
            command.add("-keypass:env");
            command.add("FOCUS_KEY_PASS");
            command.add("-noprompt");

            ProcessBuilder pb = new ProcessBuilder(command);
            // The variables must be set before start, because the child gets a copy of this
            // environment.
            pb.environment().put("FOCUS_STORE_PASS", settings.keyStorePassPhrase);
            pb.environment().put("FOCUS_KEY_PASS", settings.keyPassPhrase);
            // Merging stderr into stdout lets the single read loop drain all output, so keytool
            // cannot block on a full pipe.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // Closing stdin makes any keytool prompt read end of input instead of waiting.
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            StringBuilder output = new StringBuilder();
            int c;
            while ((c = in.read()) != -1)
            {
                // Each byte becomes one char, so non-ASCII output is shown as Latin-1.
                output.append((char) c);
            }
            in.close();
            // Waits only after the output is drained to its end.
            int rc = process.waitFor();
            Logger.log(rc == 0 ? Level.FINE : Level.INFO, "keytool returned " + rc + ": " + output.toString().trim());
            return rc;
        }
        catch (Exception e)
        {
            Logger.log(Level.INFO, "Unable to run keytool: " + e.getClass().getName() + " - " + e.getMessage());
            return -1;
        }
    }

    /**
     * Opens the keystore (JKS, or PKCS12 through the JDK's dual-format loader). Null with a
     * message when there is no such file or it cannot be opened.
     */
    private KeyStore loadKeyStore(CertificateSettings settings) throws Exception
    {
        File file = new File(settings.keyStoreFile);
        if (!file.isFile())
        {
            message = "The keystore file " + settings.keyStoreFile + " does not exist.";
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(file);
        try
        {
            keyStore.load(in, settings.keyStorePassPhrase.toCharArray());
        }
        catch (Exception e)
        {
            message = "Unable to open the keystore " + settings.keyStoreFile + ": " + e.getMessage();
            return null;
        }
        finally
        {
            // Runs even when load fails, so the file is not left open.
            in.close();
        }
        return keyStore;
    }

    /**
     * keytool in java.home/bin, else java.home/jre/bin, as the SSL settings tab looks for it.
     */
    private static String findKeytool()
    {
        // A '\' separator is taken as Windows, where the tool is keytool.exe.
        String name = (File.separatorChar == '\\') ? "keytool.exe" : "keytool";
        String javaHome = System.getProperty("java.home");
        File keytool = new File(javaHome + File.separator + "bin", name);
        // The fallback path is returned even if it does not exist either. pb.start then fails and
        // generateCertificate returns -1.
        if (!keytool.exists())
        {
            keytool = new File(javaHome + File.separator + "jre" + File.separator + "bin", name);
        }
        return keytool.getPath();
    }

    /**
     * The certificate subject for keytool's -dname; empty parts are left out and commas in values
     * escaped.
     */
    private static String toDistinguishedName(CertificateInfo info)
    {
        StringBuilder dn = new StringBuilder();
        appendPart(dn, "CN", info.commonName);
        appendPart(dn, "OU", info.organizationalUnit);
        appendPart(dn, "O", info.organization);
        appendPart(dn, "L", info.locality);
        appendPart(dn, "ST", info.state);
        appendPart(dn, "C", info.country);
        return dn.toString();
    }

    private static void appendPart(StringBuilder dn, String key, String value)
    {
        // Blank parts are left out, so the subject never holds an empty value like "OU=".
        if (value == null || value.trim().length() == 0)
        {
            return;
        }
        if (dn.length() > 0)
        {
            dn.append(", ");
        }
        // Backslashes are escaped before commas; the other order would double the backslashes
        // added for commas. Example: "Sales, North" gives "OU=Sales\, North".
        dn.append(key).append('=').append(value.trim().replace("\\", "\\\\").replace(",", "\\,"));
    }
}
