/*
 * Holds request parameters in separate concurrent maps by kind: plain strings, streams, files,
 * file lists and nested objects, plus a charset for encoding. getParamList and encodeParams turn
 * only the string and object parameters into name-value pairs and a URL-encoded query. The stream
 * and file maps appear only in toString, as placeholders. Nested maps, lists, arrays and sets
 * inside object parameters are flattened into bracketed keys by flattenParams.
 */
package com.http.request;

import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 参数
 */
public class RequestParams implements Serializable {

    protected ConcurrentHashMap<String, String> stringParams = new ConcurrentHashMap<String, String>();
    protected ConcurrentHashMap<String, Object> streamParams = new ConcurrentHashMap<String, Object>();
    protected ConcurrentHashMap<String, Object> fileParams = new ConcurrentHashMap<String, Object>();
    protected ConcurrentHashMap<String, List<Object>> fileListParams = new ConcurrentHashMap<String, List<Object>>();
    protected ConcurrentHashMap<String, Object> objectParams = new ConcurrentHashMap<String, Object>();
    /**
     * Charset used by encodeParams when percent-encoding names and values.
     */
    protected String charset = "UTF-8";

    /**
     * Builds a readable, unencoded dump in this order: strings, streams, files, file lists, then
     * objects; the order within each map group follows ConcurrentHashMap iteration, which is not
     * defined.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()) {
            if (stringBuilder.length() > 0)
                stringBuilder.append("&");
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append(entry.getValue());
        }
        for (ConcurrentHashMap.Entry<String, Object> entry : streamParams.entrySet()) {
            if (stringBuilder.length() > 0)
                stringBuilder.append("&");
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append("STREAM");
        }
        for (ConcurrentHashMap.Entry<String, Object> entry : fileParams.entrySet()) {
            if (stringBuilder.length() > 0)
                stringBuilder.append("&");
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append("FILE");
        }
        for (ConcurrentHashMap.Entry<String, List<Object>> entry : fileListParams.entrySet()) {
            if (stringBuilder.length() > 0)
                stringBuilder.append("&");
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            // For example, a key holding three files is shown as key=FILES(SIZE=3).
            stringBuilder.append("FILES(SIZE=").append(entry.getValue().size())
                    .append(")");
        }
        for (BasicNameValuePair entry : flattenParams(null, objectParams)) {
            if (stringBuilder.length() > 0)
                stringBuilder.append("&");
            stringBuilder.append(entry.getName());
            stringBuilder.append("=");
            stringBuilder.append(entry.getValue());
        }
        return stringBuilder.toString();
    }

    protected List<BasicNameValuePair> getParamList() {
        List<BasicNameValuePair> lParams = new LinkedList<BasicNameValuePair>();
        for (ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()) {
            lParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // Object parameters always come after all string parameters.
        lParams.addAll(flattenParams(null, objectParams));
        return lParams;
    }

    /**
     * Recursive: key is the bracketed name built so far and is null only for the top-level call on
     * objectParams, whose map keys then become bare names.
     */
    private List<BasicNameValuePair> flattenParams(String key, Object object) {
        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        // For example, {user={name=a, tags=[x, y]}} flattens to user[name]=a, user[tags][0]=x,
        // user[tags][1]=y; the keys are sorted, so name comes before tags.
        if (object instanceof Map) {
            Map map = (Map) object;
            List list = new ArrayList(map.keySet());
            // Ensure consistent ordering in query string
            if (list.size() > 0 && list.get(0) instanceof Comparable) {
                Collections.sort(list);
            }
            for (Object nestedKey : list) {
                // Only String keys produce pairs, and entries with null values are dropped.
                if (nestedKey instanceof String) {
                    Object nestedValue = map.get(nestedKey);
                    if (nestedValue != null) {
                        params.addAll(flattenParams(
                                (key == null ? (String) nestedKey : String.format(Locale.US, "%s[%s]", key, nestedKey)),
                                nestedValue));
                    }
                }
            }
        } else if (object instanceof List) {
            List list = (List) object;
            int listSize = list.size();
            // List and array elements get their index appended, for example ids[0] and ids[1].
            for (int nestedValueIndex = 0; nestedValueIndex < listSize; nestedValueIndex++) {
                params.addAll(flattenParams(String.format(Locale.US, "%s[%d]", key, nestedValueIndex), list.get(nestedValueIndex)));
            }
        } else if (object instanceof Object[]) {
            Object[] array = (Object[]) object;
            int arrayLength = array.length;
            for (int nestedValueIndex = 0; nestedValueIndex < arrayLength; nestedValueIndex++) {
                params.addAll(flattenParams(String.format(Locale.US, "%s[%d]", key, nestedValueIndex), array[nestedValueIndex]));
            }
        } else if (object instanceof Set) {
            // Set elements get no index, so each repeats the same key, for example tag=a&tag=b.
            Set set = (Set) object;
            for (Object nestedValue : set) {
                params.addAll(flattenParams(key, nestedValue));
            }
        } else {
            // Any other value becomes a single pair through its toString.
            params.add(new BasicNameValuePair(key, object.toString()));
        }
        return params;
    }

    protected String encodeParams() {
        // Joins the pairs with &, percent-encoding names and values in the set charset.
        return URLEncodedUtils.format(getParamList(), charset);
    }

}
