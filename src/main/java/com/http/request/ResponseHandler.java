/*
 * Callbacks for the lifecycle of an HTTP request: start, hooks before and after the response,
 * redirects, headers, retries, failure, finish and cancel, plus cancelled and finished flags a
 * caller can poll.
 */
package com.http.request;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.net.URI;

/**
 * 响应
 */
public interface ResponseHandler {
    void onPreRequest(ResponseHandler handler, HttpResponse response);

    void onResponse(HttpResponse response) throws IOException;

    void onRedirect(URI uri);

    void onHeaders(Header[] headers);

    boolean isCancelled();

    void onRetry(int retryNo);

    void onFailure(int statusCode, Header[] headerArray, byte[] responseBody, Throwable error);

    void onPostRequest(ResponseHandler handler, HttpResponse response);

    boolean isFinished();

    void onStart();

    void onFinish();

    void onCancel();
}
