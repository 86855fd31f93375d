/*
 * Builds the whole multipart body in memory. It writes one part per getParams() entry, then one
 * part per getByteData() entry with a filename and an optional Content-Type header, then the
 * closing boundary. The boundary is fixed per request and also appears in getBodyContentType, so
 * the header and the body agree. The response is passed on unparsed, with cache headers derived by
 * HttpHeaderParser, to the success listener.
 */
package com.beldevio.android.appexe.UIParts;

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
 * A Volley request whose body is multipart/form-data: the text fields of getParams() and the
 * files of getByteData(), which callers override. The raw response goes to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private static final String CRLF = "\r\n";
    /**
     * Set once at construction from the millisecond clock, so every call to getBody and
     * getBodyContentType on this request uses the same value.
     */
    private final String boundary = "appexe-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** The file parts, by form field name; none unless overridden. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Null means there are no file parts; getBody then writes only the text fields and the
        // closing boundary.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Volley's default getParams returns null, so without an override only the closing
            // boundary is written.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Each part opens with "--", the boundary and CRLF; the doubled CRLF after the
                    // headers leaves the blank line before the value.
                    write(out, "--" + boundary + CRLF);
                    write(out, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + CRLF + CRLF);
                    write(out, e.getValue() + CRLF);
                }
            }
            Map<String, DataPart> parts = getByteData();
            if (parts != null) {
                for (Map.Entry<String, DataPart> e : parts.entrySet()) {
                    DataPart part = e.getValue();
                    write(out, "--" + boundary + CRLF);
                    write(out, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                            + part.fileName + "\"" + CRLF);
                    if (part.type != null) {
                        write(out, "Content-Type: " + part.type + CRLF);
                    }
                    write(out, CRLF);
                    // File bytes are written raw; only the header text is encoded as UTF-8.
                    out.write(part.content);
                    write(out, CRLF);
                }
            }
            // The trailing "--" after the boundary marks the end of the body.
            write(out, "--" + boundary + "--" + CRLF);
        } catch (IOException e) {
            // An IOException yields a null body rather than a partial one.
            return null;
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /** One file of the body: its name, bytes and content type. */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
