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
        for (int i = n; i < n + n2; ++i) {
            array[i] = (byte)~array[i];
        }
        super.write(array, n, n2);
    }
}
