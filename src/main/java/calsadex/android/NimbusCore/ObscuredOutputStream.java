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
    public synchronized void write(final int n) throws IOException {
        super.write(~n);
    }
    
    @Override
    public synchronized void write(final byte[] array, final int n, final int n2) throws IOException {
        final byte[] inverted = new byte[n2];
        for (int i = 0; i < n2; ++i) {
            inverted[i] = (byte)~array[n + i];
        }
        super.write(inverted, 0, n2);
    }
}
