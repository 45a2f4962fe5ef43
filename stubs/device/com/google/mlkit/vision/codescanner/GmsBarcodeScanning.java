// Stand-in for ML Kit's GmsBarcodeScanning (the Play services code scanner can't run under
// Robolectric): hands out the scanner.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {
    public static GmsBarcodeScanner getClient(Context context) { return new GmsBarcodeScanner(); }
}
