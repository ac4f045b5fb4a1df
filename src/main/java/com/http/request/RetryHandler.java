/*
 * Decides for the HTTP client whether a failed request is sent again, and pauses before each
 * retry. Once maxRetries is exceeded it stops. Otherwise, listed transient network errors retry,
 * timeouts and SSL errors do not, and any other IOException retries by default. A retry also needs
 * the context to hold the current request.
 */
package com.http.request;

import android.os.SystemClock;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.HttpCoreContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

/**
 * 重试
 */
class RetryHandler implements HttpRequestRetryHandler {

    /**
     * Matched with isInstance, so subclasses count too; retryExceptions is checked before
     * nonRetryExceptions.
     */
    private static final HashSet<Class<?>> retryExceptions = new HashSet<Class<?>>();
    private static final HashSet<Class<?>> nonRetryExceptions = new HashSet<Class<?>>();
    private final int maxRetries;
    private final int retryIntervalMillis;

    static {
        // Retry if these are encountered
        retryExceptions.add(NoHttpResponseException.class);
        retryExceptions.add(UnknownHostException.class);
        retryExceptions.add(SocketException.class);

        // Do not retry if these are encountered
        nonRetryExceptions.add(InterruptedIOException.class); // Timeout
        nonRetryExceptions.add(SSLException.class); // SSL exceptions (such as certificate
        // exception)
    }

    public RetryHandler(int maxRetries, int retryIntervalMillis) {
        this.maxRetries = maxRetries;
        this.retryIntervalMillis = retryIntervalMillis;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        boolean retry = true;
        // executionCount is the number of attempts made so far; with maxRetries 3, a failure at
        // count 4 ends retrying.
        if (executionCount > maxRetries) {
            retry = false;
        } else if (this.containsInstance(retryExceptions, exception)) {
            retry = true;
        } else if (this.containsInstance(nonRetryExceptions, exception)) {
            retry = false;
        }

        if (retry) {
            HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
            // No request to repeat: give up without waiting or logging
            if (currentReq == null) {
                return false;
            }
        }

        if (retry) {
            // The sleep blocks the thread running the request for the whole interval before the
            // client resends.
            SystemClock.sleep(retryIntervalMillis);
        } else {
            // Only a failure that will not be retried is printed.
            exception.printStackTrace();
        }

        return retry;
    }

    protected boolean containsInstance(HashSet<Class<?>> classes, Throwable e) {
        for (Class<?> c : classes) {
            if (c.isInstance(e)) {
                return true;
            }
        }
        return false;
    }
}
