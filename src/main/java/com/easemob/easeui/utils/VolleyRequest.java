/*
 * Volley request that posts form parameters and turns the response into a JSONObject. The
 * constructor prefixes the given path with Constants.SERVER_URL, and getParams hands Volley the
 * caller's map. parseNetworkResponse decodes the body with Des3 before parsing it, and
 * deliverResponse passes the parsed object to the listener.
 */
package com.easemob.easeui.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sellalor.pocketdoctor.common.Des3;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequest extends Request<JSONObject>{

    private static final String TAG = "VolleyRequest";
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public VolleyRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Plain concatenation, so a path like "/app/doc/account.do" must carry its own leading
        // slash.
        super(method, Constants.SERVER_URL + url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    public Map<String, String> getParams(){
        return params;
    };

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result = null;
        try {
            // The charset comes from the Content-Type header, and Volley falls back to ISO-8859-1
            // when the header gives none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // response body is Des3-encrypted JSON
            jsonString = Des3.decode(jsonString);
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException e) {
            result = Response.error(new ParseError(e));
        } catch (Exception e) {
            // Any other failure, including a Des3 decode error, also becomes a ParseError, so the
            // error listener runs instead of the success listener.
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        listener.onResponse(jsonObject);
    }

}
