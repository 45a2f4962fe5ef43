/*
 * Inverts every byte before buffering it, which produces the form that ObscuredInputStream reads
 * back.
 */
package calsadex.android.NimbusCore;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes every byte bitwise inverted. */
public class ObscuredOutputStream extends BufferedOutputStream
{
    public ObscuredOutputStream(final OutputStream outputStream) {
        super(outputStream);
    }
    
    @Override
    public synchronized void write(final int b) throws IOException {
        // Only the low eight bits of ~b are written, and those are the inverted byte.
        super.write(~b);
    }
    
    @Override
    public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
        // Inverting into a copy leaves the caller's array unchanged.
        final byte[] inverted = new byte[len];
        for (int i = 0; i < len; ++i) {
            inverted[i] = (byte)~b[off + i];
        }
        super.write(inverted, 0, len);
    }
}
