/*
 * Builds a multipart/form-data body by hand and delivers the raw NetworkResponse. When sending,
 * Volley calls getBodyContentType() and getBody(). getBody() asks getByteData(), which a subclass
 * overrides, for the parts and writes each one between boundary lines. The reply goes through
 * parseNetworkResponse() to deliverResponse() and on to the listener.
 */
package my.obnenia.nour.visage2.Network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request: the files of getByteData(), each under its own name. The raw response is handed to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed once per request at construction, so the header's boundary and every delimiter in the
     * body match; the millisecond time makes it unlikely to turn up inside file bytes.
     */
    private final String boundary = "visage-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * The files to send, by field name. None unless overridden.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        try {
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    // Each part is a delimiter line, its headers, a blank line and then the raw
                    // bytes. For key "image" and file "a.jpg" this writes --visage-<ms>, then
                    // Content-Disposition with name="image"; filename="a.jpg", then the
                    // octet-stream type.
                    write(mBody, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().fileName
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    mBody.write(entry.getValue().content);
                    // The CRLF ends the content so the next delimiter starts on its own line.
                    write(mBody, "\r\n");
                }
            }
            // The closing delimiter ends with two hyphens; with no parts, the body is only this
            // line.
            write(mBody, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mBody.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Passes the response through whole, with a cache entry built from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file of the request: its name and bytes.
     */
    public static class DataPart {
        /**
         * getBody reads these directly; the byte array is kept as given.
         */
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
