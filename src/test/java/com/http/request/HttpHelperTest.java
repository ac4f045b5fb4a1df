/*
 * Pins down two behaviours of the package's HTTP helpers: how RequestParams turns its parameter
 * groups into a plain or URL-encoded query string, and which IOExceptions RetryHandler retries for
 * a given execution count and context.
 */
package com.http.request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    @Test
    public void requestParamsJoinGroupsInOrderFlattenAndEncode() {
        RequestParams params = new RequestParams();
        // An empty RequestParams gives an empty string from both methods.
        assertEquals("", params.toString());
        assertEquals("", params.encodeParams());

        params.stringParams.put("a", "1");
        params.streamParams.put("s", new Object());
        params.fileParams.put("f", new File("x"));
        params.fileListParams.put("l", Arrays.<Object>asList(1, 2, 3));
        Map<String, Object> user = new HashMap<>();
        user.put("tags", Arrays.asList("a", "b"));
        user.put("name", "x");
        params.objectParams.put("user", user);
        params.objectParams.put("id", Collections.singleton(7));
        params.objectParams.put("arr", new String[]{"p", "q"});
        // Groups come out as string, stream, file, file list, then object params; streams and
        // files become placeholders, a file list its size, and nested maps, lists and arrays
        // flatten into bracketed keys and indexes, while a one-element set gives its bare value
        // (id=7).
        assertEquals("a=1&s=STREAM&f=FILE&l=FILES(SIZE=3)&arr[0]=p&arr[1]=q&id=7&user[name]=x&user[tags][0]=a&user[tags][1]=b",
                params.toString());

        params = new RequestParams();
        params.stringParams.put("q", "a b&é");
        params.objectParams.put("m", Collections.singletonMap("k", "v"));
        // Worked case: the space becomes '+', '&' becomes %26, é becomes its UTF-8 bytes %C3%A9,
        // and the key brackets become %5B and %5D, while the separating '=' and '&' stay raw.
        assertEquals("q=a+b%26%C3%A9&m%5Bk%5D=v", params.encodeParams());
    }

    @Test
    public void retryHandlerRetriesNetworkFaultsUpToTheLimit() {
        RetryHandler handler = new RetryHandler(2, 0);
        BasicHttpContext context = new BasicHttpContext();
        // The request is stored under "http.request"; a context without it (the last assertion)
        // refuses even a retryable fault.
        context.setAttribute("http.request", new HttpGet("http://127.0.0.1/"));
        for (IOException e : new IOException[]{new NoHttpResponseException("x"), new UnknownHostException(),
                new ConnectException(), new IOException()}) {
            assertTrue(e.toString(), handler.retryRequest(e, 2, context));
        }
        // Interruptions, timeouts (SocketTimeoutException is an InterruptedIOException) and SSL
        // failures are refused even on the first execution.
        for (IOException e : new IOException[]{new InterruptedIOException(), new SocketTimeoutException(), new SSLException("x")}) {
            assertFalse(e.toString(), handler.retryRequest(e, 1, context));
        }
        // With a limit of 2, execution count 2 is still retried above, but count 3 is not.
        assertFalse(handler.retryRequest(new NoHttpResponseException("x"), 3, context));
        assertFalse(handler.retryRequest(new NoHttpResponseException("x"), 1, new BasicHttpContext()));
    }
}
