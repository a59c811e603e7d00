package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Sends a log bundle (the tar archive Uploader builds) to the log server: one multipart POST to the upload URL with
 * the bundle's upload name, the user's public network setting and the archive as a file part. The progress
 * listener hears the share of the archive written, 0..100.
 */
public final class UploadClient {

    private static final MediaType TAR = MediaType.get("application/x-tar");
    private static final int CHUNK = 16 * 1024;
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private UploadClient() {
    }

    /** Throws IOException when the archive can't be read or sent, or the server doesn't accept it (no 2xx). */
    public static void upload(String baseUrl, String objectName, InputStream data, String fileName, boolean isPublicNetwork,
                              AppLimits progress) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK];
        for (int n; (n = data.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        final byte[] archive = bytes.toByteArray();

        RequestBody file = new RequestBody() {
            @Override
            public MediaType contentType() {
                return TAR;
            }

            @Override
            public long contentLength() {
                return archive.length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                for (int done = 0; done < archive.length; ) {
                    int n = Math.min(CHUNK, archive.length - done);
                    sink.write(archive, done, n);
                    done += n;
                    if (progress != null) {
                        progress.onProgress((int) (done * 100L / archive.length));
                    }
                }
            }
        };
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("name", objectName)
                .addFormDataPart("publicNetwork", String.valueOf(isPublicNetwork))
                .addFormDataPart("file", fileName, file)
                .build();
        Request request = new Request.Builder().url(baseUrl).post(body).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("log upload to " + baseUrl + " failed: HTTP " + response.code());
            }
        }
    }
}
