/*
 * Wraps each response so a download listener hears its headers first and then how much of its body
 * has been read. intercept runs the request and passes the headers to the listener at once. It
 * then returns a copy of the response whose body counts bytes as the caller reads them. Progress
 * is a whole percentage and is sent only when it changes, so the listener is not called on every
 * read.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports a response's headers, then the percentage of its body read so far, to a download
 * listener. A body of unknown length reports no progress.
 */
class BLDownloadInterceptor implements Interceptor {
    /**
     * Gets both the headers and every progress value. Progress calls arrive on whichever thread
     * reads the body.
     */
    private final IDownloadProgressListener mListener;

    BLDownloadInterceptor(IDownloadProgressListener listener) {
        mListener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        mListener.onResponsedHeaders(response.headers());
        // The original body stays inside ProgressBody, which passes its content type and length
        // through unchanged; only reading is counted.
        return response.newBuilder().body(new ProgressBody(response.body(), mListener)).build();
    }

    private static final class ProgressBody extends ResponseBody {
        private final ResponseBody mBody;
        private final IDownloadProgressListener mListener;
        private BufferedSource mSource;

        ProgressBody(ResponseBody body, IDownloadProgressListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The counting source is built once and reused, so repeated source() calls share one
            // byte count instead of starting over.
            if (mSource == null) {
                mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                    private long mRead;
                    // Starts at -1 so that, when the length is known, the first read always
                    // reports, even at 0%.
                    private int mProgress = -1;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        // At the end of the stream super.read returns -1. That value is not added
                        // to the count, but the current percentage is still checked.
                        long count = super.read(sink, byteCount);
                        long total = contentLength();
                        if (count != -1) {
                            mRead += count;
                        }
                        if (total > 0) {
                            // Multiplying before dividing keeps the fraction: 512 of 2048 bytes
                            // gives 51200 / 2048 = 25. An unknown length (-1) or 0 skips this
                            // step.
                            int progress = (int) (mRead * 100 / total);
                            if (progress != mProgress) {
                                mProgress = progress;
                                mListener.onProgress(progress);
                            }
                        }
                        return count;
                    }
                });
            }
            return mSource;
        }
    }
}
