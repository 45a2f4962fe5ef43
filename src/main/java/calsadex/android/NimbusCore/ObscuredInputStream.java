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
        return ~read & 0xFF;
    }
    
    @Override
    public synchronized int read(final byte[] array, final int n, final int n2) throws IOException {
        final int read = super.read(array, n, n2);
        for (int i = n; i < n + n2; ++i) {
            array[i] = (byte)~array[i];
        }
        return read;
    }
}
