package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A {@link BLHttpPostAccessor} whose body bean is sent as multipart/form-data: each non-null
 * field is one part named after the field; a File field is sent as a file (its name as the file
 * name), a byte[] field as binary data (e.g. an AES-encrypted JSON), anything else as text.
 * A String or byte[] body is sent as the plain accessor sends it.
 */
public class BLHttpPostFileAccessor extends BLHttpPostAccessor {

    private static final String CRLF = "\r\n";

    public BLHttpPostFileAccessor(Context context) {
        super(context);
    }

    @Override
    protected RequestBody buildBody(Object body) throws Exception {
        if (body == null || body instanceof String || body instanceof byte[]) {
            return super.buildBody(body);
        }
        String boundary = "----BLFormBoundary" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Field field : DataParseUtils.getFields(body.getClass(), Object.class)) {
            field.setAccessible(true);
            Object value = field.get(body);
            if (value == null) {
                continue;
            }
            write(out, "--" + boundary + CRLF);
            if (value instanceof File) {
                File file = (File) value;
                write(out, "Content-Disposition: form-data; name=\"" + field.getName() + "\"; filename=\"" + file.getName() + "\"" + CRLF);
                write(out, "Content-Type: " + CONTENT_TYPE_BINARY + CRLF + CRLF);
                copyFile(file, out);
            } else if (value instanceof byte[]) {
                write(out, "Content-Disposition: form-data; name=\"" + field.getName() + "\"" + CRLF);
                write(out, "Content-Type: " + CONTENT_TYPE_BINARY + CRLF + CRLF);
                out.write((byte[]) value);
            } else {
                write(out, "Content-Disposition: form-data; name=\"" + field.getName() + "\"" + CRLF);
                write(out, "Content-Type: text/plain; charset=utf-8" + CRLF + CRLF);
                write(out, String.valueOf(value));
            }
            write(out, CRLF);
        }
        write(out, "--" + boundary + "--" + CRLF);
        return new RequestBody(out.toByteArray(), "multipart/form-data; boundary=" + boundary);
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copyFile(File file, ByteArrayOutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
