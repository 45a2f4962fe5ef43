// Stand-in for ML Kit's GmsBarcodeScanner (the Play services code scanner can't run under
// Robolectric): the camera is the host's, which puts a code in front of it through the system
// property "stubs.camera.code"; with none there the user cancels the scan.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner implements OptionalModuleApi {
    public Task<Barcode> startScan() {
        String code = System.getProperty("stubs.camera.code");
        if (code == null || code.isEmpty())
            return Tasks.forCanceled();
        return Tasks.forResult(new Barcode(code, 0));
    }
}
