/*
 * Undoes the bitwise inversion written by ObscuredOutputStream, while keeping the buffering and
 * end-of-stream behaviour of BufferedInputStream.
 */
package calsadex.android.NimbusCore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads data whose bytes were stored bitwise inverted. */
public class ObscuredInputStream extends BufferedInputStream
{
    public ObscuredInputStream(final InputStream inputStream) {
        super(inputStream);
    }
    
    @Override
    public synchronized int read() throws IOException {
        final int read = super.read();
        if (read == -1) {
            return -1;
        }
        // Masking with 0xFF keeps the result in the range 0 to 255, so 0x00 becomes 255 and -1
        // still only signals end of stream.
        return ~read & 0xFF;
    }
    
    @Override
    public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        final int read = super.read(b, off, len);
        for (int i = off; i < off + len; ++i) {
            b[i] = (byte)~b[i];
        }
        return read;
    }
}
