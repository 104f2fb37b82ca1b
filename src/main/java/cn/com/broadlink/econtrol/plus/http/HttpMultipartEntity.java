/*
 * Builds a multipart/form-data body that reports upload progress. writeTo wraps the destination in
 * a counting filter, so every byte the parent entity writes passes through it. After each write,
 * the filter sends its running total to the listener given to the constructor. The total lives in
 * a filter made fresh on each writeTo call, so each write of the entity counts again from zero.
 */
package cn.com.broadlink.econtrol.plus.http;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart/form-data entity that reports how many bytes of it were written so far.
 */
@SuppressWarnings("deprecation")
public class HttpMultipartEntity extends MultipartEntity {

    private final ProgressListener mListener;

    public HttpMultipartEntity(ProgressListener listener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE);
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, mListener));
    }

    /**
     * Told the running total of bytes written.
     */
    public interface ProgressListener {
        void transferred(long num);
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener mListener;
        private long mTransferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            mListener = listener;
        }

        /**
         * Overridden so a block reaches the wrapped stream in one call; FilterOutputStream's own
         * version would push it through write(int) byte by byte.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // Counted only after the wrapped write returns, so a write that throws adds nothing to
            // the total.
            mTransferred += len;
            report();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            mTransferred++;
            report();
        }

        private void report() {
            // A null listener is allowed: the bytes are still counted and written, and nothing is
            // told.
            if (mListener != null) {
                mListener.transferred(mTransferred);
            }
        }
    }
}
