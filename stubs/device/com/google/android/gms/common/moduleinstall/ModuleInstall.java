// Stand-in for Google Play services' ModuleInstall (Play services can't run under Robolectric):
// hands out the module install client.
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

public class ModuleInstall {
    public static ModuleInstallClient getClient(Context context) { return ModuleInstallClient.instance; }
}
