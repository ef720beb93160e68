/*
 * Sends a Volley request with form parameters to a path on the app server and delivers the
 * decrypted reply as a JSONObject. The constructor joins SERVER_URL with the given path. Volley
 * then reads the body from getParams and runs parseNetworkResponse off the main thread, which
 * decrypts with Des3 and parses the JSON. deliverResponse hands the result to the listener, and
 * any decoding or parsing failure becomes a ParseError for the error listener.
 */
package com.sellalor.pocketdoctor.common;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequest extends Request<JSONObject> {

    private static final String TAG = "VolleyRequest";

    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public VolleyRequest(int method, String url, Map<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The url argument is a path relative to SERVER_URL: "/login" becomes SERVER_URL +
        // "/login", so a full address here would be doubled.
        super(method, Constants.SERVER_URL+url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    public Map<String, String> getParams() {
        // Volley form-encodes this map as the body of POST and PUT requests; the stored map is
        // returned as given.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<JSONObject> response;

        try {
            // The charset comes from the Content-Type header, with Volley's default when none is
            // given.
            String jsonString =
                    new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            // 响应体为加密内容，先解密再解析
            jsonString = Des3.decode(jsonString);

            response = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (UnsupportedEncodingException e) {
            response = Response.error(new ParseError(e));
        } catch (JSONException je) {
            response = Response.error(new ParseError(je));
        } catch (Exception e) {
            // Catches anything else, including failures from Des3.decode, so no exception escapes
            // onto Volley's worker thread.
            response = Response.error(new ParseError(e));
        }

        return response;
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        // listener must not be null, or delivery throws.
        listener.onResponse(jsonObject);
    }

}
