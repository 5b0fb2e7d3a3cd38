/*
 * Checks client and server certificate chains by delegating to the platform's default X509 trust
 * manager, which is looked up once when the class loads. If none is found, every check fails with
 * a CertificateException and no accepted issuers are reported. Checks throw through rethrow
 * because the overriding methods declare no checked exception.
 */
package com.sollavik.focus.common.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllX509Certificates implements X509TrustManager
{
    private static final X509TrustManager PLATFORM_TRUST_MANAGER = loadPlatformTrustManager();

    private static X509TrustManager loadPlatformTrustManager()
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers())
            {
                if (tm instanceof X509TrustManager)
                {
                    // The first X509 trust manager the factory offers is the one used.
                    return (X509TrustManager) tm;
                }
            }
        }
        catch (GeneralSecurityException x)
        {
        }
        // A failure from getInstance or init is swallowed and gives null, which each method then
        // handles.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        // The cast to T is unchecked and erased, so a checked exception leaves a method that does
        // not declare it. The RuntimeException return type only lets callers write throw.
        throw ((T) t);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        if (PLATFORM_TRUST_MANAGER == null)
        {
            // Returns an empty array rather than null.
            return new X509Certificate[0];
        }
        return PLATFORM_TRUST_MANAGER.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType)
    {
        // Client certs are checked by the platform's default trust manager
        if (PLATFORM_TRUST_MANAGER == null)
        {
            throw rethrow(new CertificateException("No default trust manager available"));
        }
        try
        {
            PLATFORM_TRUST_MANAGER.checkClientTrusted(certs, authType);
        }
        catch (CertificateException x)
        {
            // The original CertificateException is rethrown unchanged, not wrapped.
            throw rethrow(x);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType)
    {
        // Server certs are checked by the platform's default trust manager
        if (PLATFORM_TRUST_MANAGER == null)
        {
            throw rethrow(new CertificateException("No default trust manager available"));
        }
        try
        {
            PLATFORM_TRUST_MANAGER.checkServerTrusted(certs, authType);
        }
        catch (CertificateException x)
        {
            throw rethrow(x);
        }
    }
}
