// Stand-in for Google Play services' InstallStatusListener (Play services can't run under
// Robolectric): told how a module install goes.
package com.google.android.gms.common.moduleinstall;

public interface InstallStatusListener {
    void onInstallStatusUpdated(ModuleInstallStatusUpdate update);
}
