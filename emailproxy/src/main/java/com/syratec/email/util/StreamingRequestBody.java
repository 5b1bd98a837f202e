/*
 * Streams an InputStream to OkHttp as an octet-stream request body. isOneShot tells OkHttp the
 * body can be written only once, so OkHttp will not resend it on a retry or redirect.
 */
package com.syratec.email.util;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

// Request body that streams an InputStream once, without buffering it in memory
public class StreamingRequestBody extends RequestBody {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private final InputStream inputStream;

    public StreamingRequestBody(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public MediaType contentType() {
        return OCTET_STREAM;
    }

    @Override
    public boolean isOneShot() {
        return true;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = Okio.source(inputStream);
        // writeAll copies until the stream ends and leaves the stream open, so the caller still
        // closes it.
        sink.writeAll(source);
    }
}
