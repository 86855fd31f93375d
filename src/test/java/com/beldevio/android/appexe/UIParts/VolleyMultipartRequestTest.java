/*
 * Checks that a multipart request built from one text field and one file part serialises to a
 * multipart/form-data body, with each part opened by the boundary named in the content type and
 * the body closed by the end marker. Robolectric supplies the Android classes the request needs.
 */
package com.beldevio.android.appexe.UIParts;

import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VolleyMultipartRequestTest {

    @Test
    public void bodyHoldsTheFieldsAndTheFilePartsBetweenBoundaries() throws Exception {
        // The listeners do nothing because the request is never sent; only its content type and
        // body are read.
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "http://127.0.0.1/up",
                response -> { }, error -> { }) {
            @Override
            protected Map<String, String> getParams() {
                return Collections.singletonMap("userid", "7");
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return Collections.singletonMap("file",
                        new DataPart("a.txt", "hello".getBytes(StandardCharsets.UTF_8), "text/plain"));
            }
        };
        String type = request.getBodyContentType();
        // The boundary is taken from the header rather than written into the expectations, so the
        // checks hold whatever boundary the request generates.
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(request.getBody(), StandardCharsets.UTF_8);

        assertTrue(type.startsWith("multipart/form-data"));
        assertTrue(body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userid\"\r\n\r\n7\r\n"));
        assertTrue(body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n"));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
    }
}
