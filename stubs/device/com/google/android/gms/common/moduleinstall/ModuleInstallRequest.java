// Stand-in for Google Play services' ModuleInstallRequest (Play services can't run under
// Robolectric): the APIs to install and who to tell of the progress.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.util.ArrayList;
import java.util.List;

public class ModuleInstallRequest {
    final List<OptionalModuleApi> apis;
    final InstallStatusListener listener;

    private ModuleInstallRequest(Builder b) {
        apis = b.apis;
        listener = b.listener;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final List<OptionalModuleApi> apis = new ArrayList<>();
        private InstallStatusListener listener;

        public Builder addApi(OptionalModuleApi api) { apis.add(api); return this; }
        public Builder setListener(InstallStatusListener l) { listener = l; return this; }
        public ModuleInstallRequest build() { return new ModuleInstallRequest(this); }
    }
}
