/*
 * Caches the outcome of credential checks for a short time, so repeated checks of the same user,
 * password and operation skip the remote fetch. validate looks up a key from buildCacheKey and
 * reuses a stored ValidationRecord until it is 30000 ms old; otherwise it calls doValidate and
 * stores the new result, whether true or false. The CacheHousekeepingThread started in the
 * constructor shares the map and drops expired records about once a second.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.pts.PtidFetcher;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.exceptions.PTSException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CredentialValidationCache {

    /**
     * Set by calling getInstance during class initialisation, so the cache and its housekeeping
     * thread exist as soon as the class is first used.
     */
    private static CredentialValidationCache instance = getInstance();

    // Maps cache key to ValidationRecord
    Map<String, ValidationRecord> cache = null;

    private CacheHousekeepingThread housekeepingThread = null;
    
    protected CredentialValidationCache() {
        cache = Collections.synchronizedMap(new HashMap<String, ValidationRecord>());
        housekeepingThread = new CacheHousekeepingThread(this);
        housekeepingThread.start();   
    }

    public static CredentialValidationCache getInstance() {
        if (instance == null) {
            instance = new CredentialValidationCache();
        }
        return instance;
    }

    public boolean validate(Credentials credentials) {
        return validate(credentials, null, true);
    }

    public boolean validate(Credentials credentials, String operation) {
        return validate(credentials, operation, true);
    }

    /**
     * Example: a check passes at time 0; a call at 20000 ms returns the stored true with no fetch,
     * while a call at 31000 ms finds the record expired and fetches again.
     */
    public boolean validate(Credentials credentials, String operation, boolean useCache) {
        if (useCache) {
            final String cacheKey = buildCacheKey(credentials, operation);
            ValidationRecord record = cache.get(cacheKey);
            if (record != null && !record.isExpired()) {
                Logger.log(Level.FINER, "Got cached validation record!  Age: " + record.getAge() + " - validated: " + record.isValidated());
                return record.isValidated();
            }
            boolean isValidated = doValidate(credentials, operation);
            long now = System.currentTimeMillis();
            record = new ValidationRecord(this, cacheKey, now, isValidated);
            cache.put(cacheKey, record);
            return isValidated;
        }
        else {
            return doValidate(credentials, operation);
        }
    }

    /**
     * A result of true means only that fetch returned without a PTSException; that exception gives
     * false, and any other exception reaches the caller.
     */
    private boolean doValidate(Credentials credentials, String operation) {
        PtidFetcher factory = new PtidFetcher(credentials, operation);
        try {
            factory.fetch();
            return true;
        }
        catch (PTSException e) {
            return false;
        }
    }

    /**
     * A null operation is written as the text null, so it shares a key with an operation named
     * null; the joined text is passed through AuthEncoder.encode before use.
     */
    public static String buildCacheKey(Credentials credentials, String operation) {
        StringBuilder b = new StringBuilder();
        b.append(credentials.username);
        b.append(":");
        b.append(credentials.password);
        b.append(":");
        b.append(operation == null ? "null" : operation);
        b.append("@");
        b.append("Acme");
        b.append(":");
        b.append(ServerSettings.getClientSWUID());
        final String key = com.sollavik.focus.common.crypto.AuthEncoder.encode(b.toString());
        return key;
    }

}
