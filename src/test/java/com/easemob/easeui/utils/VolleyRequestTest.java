/*
 * Sends POST requests to the department list path through VolleyRequest on a fresh request queue
 * and checks what comes back. A normal reply gives decoded JSON, and a reply body that is not DES3
 * text gives a ParseError.
 */
package com.easemob.easeui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.sellalor.pocketdoctor.AppTest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VolleyRequestTest extends AppTest {

    private static Object send(Map<String, String> params) {
        // A one-slot array lets the listener lambdas store either the response or the error; the
        // first non-null value ends the wait.
        Object[] got = new Object[1];
        Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(new VolleyRequest(Request.Method.POST,
                "/app/commons/getDepts.do", params, r -> got[0] = r, e -> got[0] = e));
        waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void requestGivesTheDecodedJson_aBodyThatIsNotDes3TextIsAParseError() throws Exception {
        JSONObject json = (JSONObject) send(new HashMap<String, String>());
        // Index 1 of resultData is read, so the reply must list at least two departments, and the
        // second must be 儿科.
        assertEquals("儿科", json.getJSONArray("resultData").getJSONObject(1).getString("deptName"));
        Map<String, String> plain = new HashMap<String, String>();
        plain.put("docId", "7");
        // A request that carries a docId must end in the error listener as a ParseError, not as a
        // transport error or a response.
        assertTrue(send(plain) instanceof ParseError);
    }
}
