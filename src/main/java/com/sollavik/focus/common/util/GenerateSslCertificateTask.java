/*
 * Runs certificate generation as an asynchronous task. The constructor stores the request and info
 * and sets the pool, timeout and retry fields inherited from AsynchronousTask. run then calls
 * SslContextHolder.generateCertificate.
 */
package com.sollavik.focus.common.util;

import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;

/**
 * Process Action to generate a SSL certificate 
 */
public class GenerateSslCertificateTask extends AsynchronousTask {

    private CertificateSettings certificateRequest;
    private CertificateInfo certificateSettings;
    
    /**
     * Return code of generateCertificate; it stays -1 until run finishes.
     */
    private int result = -1;
    
    public GenerateSslCertificateTask(TaskListener listener, 
            CertificateSettings certRequest, 
            CertificateInfo certInfo) {

        super(listener);        
    
        certificateRequest = certRequest;
        certificateSettings = certInfo;
               
        poolName = "GenerateSSLCertificateTask";
        maxActiveCount = 1;

        // private timeout value
        timeout = 120000;
        retryNumber = 0;
        maxRetries = 5;
        status = 0;
        statusMessage = "";

        setName(poolName);
    }  

    
    /**
     * generate a certificate 
     *
     */
    @Override
    public void run() {

        initBeforeRun();
        
        result = generate();
        // A return of 0 sets status 3 and any other value sets status 4. The listener is told only
        // afterwards, so getResult is already set when taskComplete runs.
        if (result == 0) {
            status = 3;
        } else {
            status = 4;
        }
        
        taskListener.taskComplete(this);
    }

    
    private int generate() {
        return SslContextHolder.generateCertificate(certificateRequest, certificateSettings);
    }

    
    public int getResult() {
        return result;
    }
}
