package com.ralnoren.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralnoren.android.api.ApiFacade;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the params as a form body and hands the answer on as a JSONObject; an empty body gives an
 * empty object. The url goes through ApiFacade.url.
 *
 * @param <T> type of the tag the request is cancelled by
 */
public class JSONObjectSimpleRequest<T> extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<JSONObject> listener;

    /**
     * @param params form body; null for none (GET and DELETE send none)
     * @param headers extra headers such as the user's "token"; may be null
     * @param tag set as the request's tag unless null
     */
    public JSONObjectSimpleRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, T tag) {
        super(method, ApiFacade.url(url), errorListener);
        this.params = params;
        this.headers = headers;
        this.listener = listener;
        if (tag != null) setTag(tag);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers != null ? headers : Collections.emptyMap();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            JSONObject json = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) listener.onResponse(response);
    }
}
