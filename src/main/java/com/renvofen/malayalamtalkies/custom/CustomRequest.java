/*
 * Volley request that sends caller-supplied headers and form parameters and parses the response
 * body as a JSON object. The constructors differ only in the method and in whether parameters are
 * given; the two without parameters leave them null. The body bytes are decoded with the charset
 * named in the response headers and turned into a JSONObject, with a cache entry built from the
 * same headers. A charset or JSON failure becomes a ParseError for the error listener, and a
 * successful parse goes to the response listener.
 */
package com.renvofen.malayalamtalkies.custom;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends Request<JSONObject>
{

    private Response.Listener<JSONObject> listener;
    private Map<String, String> header;
    private Map<String, String> params;

    public CustomRequest(String url, Map<String, String> header,
                         Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener)
    {
        // This constructor always issues a GET.
        super(Method.GET, url, errorListener);
        this.listener = responseListener;
        this.header = header;
    }


    public CustomRequest(int method, String url,  Map<String, String> header, Map<String, String> params,
                         Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.header = header;
        this.params = params;
    }

    public CustomRequest(int method, String url, Map<String,String> header,
                         Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.header = header;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return header;
    }

    @Override
    public Map<String, String> getParams() {
        // Volley form-encodes these into the body of POST and PUT requests; null or empty means no
        // body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this on its delivery thread, which is the main thread by default, and only
        // after a successful parse.
        listener.onResponse(response);

    }
}
