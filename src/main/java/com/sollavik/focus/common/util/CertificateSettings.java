package com.sollavik.focus.common.util;

/**
 * Where an SSL key lives: the keystore file, its pass-phrase, the key's alias (KeyName) and the
 * key's own pass-phrase. SslContextHolder checks, loads and generates keys from it.
 */
public class CertificateSettings
{
    public String keyStoreFile;
    public String keyStorePassPhrase;
    public String keyName;
    public String keyPassPhrase;

    /**
     * Keeps the values as given. check and loadKeyStore call toCharArray on both pass-phrases, so
     * they must not be null there.
     */
    public CertificateSettings(String keyStoreFile, String keyStorePassPhrase, String keyName, String keyPassPhrase)
    {
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassPhrase = keyStorePassPhrase;
        this.keyName = keyName;
        this.keyPassPhrase = keyPassPhrase;
    }
}
