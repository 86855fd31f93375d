/*
 * Streams a file as an OkHttp request body and reports upload progress to a listener on the main
 * thread. The file is read in 2048-byte chunks. After each chunk is written to the sink, a
 * runnable carrying the bytes sent so far and the file length is posted to the main looper, where
 * it turns them into a percentage.
 */
package com.beldevio.android.appexe.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class FileUploadBody extends RequestBody {

    private File file;
    private ProgressListener listener;

    public FileUploadBody(File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
        // onStart fires during construction, before any bytes are written, so listener must not be
        // null.
        listener.onStart();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/png");
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = file.length();
        byte[] buffer = new byte[2048];
        FileInputStream in = new FileInputStream(file);

        try {
            int read;
            Handler handler = new Handler(Looper.getMainLooper());
            long uploaded = 0;

            while ((read = in.read(buffer)) != -1) {
                uploaded += read;
                sink.write(buffer, 0, read);
                handler.post(new ProgressRunnable(uploaded, fileLength));
            }

        } finally {
            in.close();
        }
    }

    private class ProgressRunnable implements Runnable {

        private long progress;
        private long total;

        public ProgressRunnable(long progress, long total) {
            this.progress = progress;
            this.total = total;
        }

        @Override
        public void run() {
            try {
                // The percentage is integer division, so 1024 of 4096 bytes gives 25. A zero total
                // throws here and is reported through onError instead.
                long result = (progress * 100) / total;
                // Exactly 100 calls onComplete in place of onProgress, so the last chunk is never
                // reported as progress 100.
                if(result == 100){
                    listener.onComplete();
                } else {
                    listener.onProgress((int)result);
                }
            } catch (ArithmeticException e) {
                listener.onError();
                e.printStackTrace();
            }
        }
    }
    public interface ProgressListener {
        void onStart();
        void onProgress(int percent);
        void onComplete();
        void onError();
    }

}
