// Stand-in for ML Kit's Barcode (the Play services code scanner can't run under Robolectric): a
// scanned code's raw value and format.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String rawValue;
    private final int format;

    public Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String getRawValue() { return rawValue; }

    public int getFormat() { return format; }
}
