/*
 * Reports transfer progress for OkHttp uploads and downloads. An upload body is wrapped so its
 * bytes pass through a counting sink on the way out. Downloads get a network interceptor that
 * swaps each response body for one whose source counts bytes as they are read. Both paths call
 * ProgressListener.onProgress with the running total, the content length and a done flag.
 */
package com.daldetec.transferlibrary.helper;

import com.daldetec.basepluginlibrary.utils.LogUtils;
import com.daldetec.transferlibrary.listener.ProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 给请求体和响应体加上传输进度回调
 */
public class ProgressHelper {

    /**
     * 包装请求体，写出时回调已上传的字节数
     */
    public static RequestBody addProgressRequestListener(final RequestBody requestBody, final ProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return requestBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Read once before writing, so every progress call compares against the same
                // length.
                final long contentLength = contentLength();
                BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        // The bytes are passed on before they are counted, so a write that throws
                        // is never reported.
                        super.write(source, byteCount);
                        written += byteCount;
                        // The total accumulates per chunk: 20000 bytes written as 8192, 8192 and
                        // 3616 report 8192, 16384 and 20000, and only the last of these has done
                        // set to true.
                        listener.onProgress(written, contentLength, written == contentLength);
                    }
                });
                requestBody.writeTo(progressSink);
                // The Okio buffer holds the tail of the data until it is flushed; without this,
                // the last bytes and their progress call would not reach the real sink.
                progressSink.flush();
            }
        };
    }

    /**
     * 返回同一连接池的客户端，其响应体读取时回调已下载的字节数
     */
    public static OkHttpClient addProgressResponseListener(OkHttpClient client, final ProgressListener listener, final String path) {
        // newBuilder keeps the original client's connection pool and dispatcher; path is only
        // logged.
        return client.newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                LogUtils.d("下载保存路径：" + path);
                Response response = chain.proceed(chain.request());
                // The original body is wrapped, so reading the new body reads the same network
                // stream.
                return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
            }
        }).build();
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created once and cached, so repeated source() calls share one stream and one running
            // count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                    private long read;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // End of stream (-1) adds nothing: a 1000-byte body read as 600, then 400,
                        // then -1 reports (600, false), (1000, false) and (1000, true).
                        read += bytesRead == -1 ? 0 : bytesRead;
                        listener.onProgress(read, contentLength(), bytesRead == -1);
                        return bytesRead;
                    }
                });
            }
            return bufferedSource;
        }
    }
}
