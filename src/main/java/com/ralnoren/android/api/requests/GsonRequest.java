/*
 * A Volley GET that decodes the body as text, maps it through one shared Gson into resultClass and
 * passes the result to the listener. Volley runs parseNetworkResponse on a worker thread and
 * deliverResponse on the main thread, so parsing never blocks the listener's thread.
 */
package com.ralnoren.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralnoren.android.api.ApiFacade;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * A GET whose answer Gson reads into the given class; an empty body gives null. The url goes
 * through ApiFacade.url.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * One Gson instance serves every request. Gson is thread-safe, so parses running at the same
     * time can share it.
     */
    private static final Gson GSON = new Gson();

    private final Class<T> resultClass;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(String url, Class<T> resultClass, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, ApiFacade.url(url), errorListener);
        this.resultClass = resultClass;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Null headers become an empty map, so Volley always gets a map.
        return headers != null ? headers : Collections.emptyMap();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is given.
            String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            return Response.success(GSON.fromJson(json, resultClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            // Malformed JSON, or JSON that Gson cannot map onto resultClass, becomes a ParseError
            // for the error listener, and the success listener is not called.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the parsed result is simply dropped.
        if (listener != null) listener.onResponse(response);
    }
}
