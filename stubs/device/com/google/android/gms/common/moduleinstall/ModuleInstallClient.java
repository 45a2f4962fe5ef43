// Stand-in for Google Play services' ModuleInstallClient (Play services can't run under
// Robolectric): keeps which optional APIs are installed on this device; an install marks them so
// and reports its progress.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class ModuleInstallClient {
    static final ModuleInstallClient instance = new ModuleInstallClient();
    private final Set<Class<?>> installed = new HashSet<>();

    public synchronized Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
        boolean all = true;
        for (OptionalModuleApi api : apis) all &= installed.contains(api.getClass());
        return Tasks.forResult(new ModuleAvailabilityResponse(all));
    }

    /**
     * Unlike Play services, which downloads modules in the background and reports several status
     * updates, this marks the APIs installed at once, reports 1 of 1 bytes once and returns a
     * completed task.
     */
    public synchronized Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
        boolean already = true;
        for (OptionalModuleApi api : request.apis) already &= !installed.add(api.getClass());
        if (request.listener != null)
            request.listener.onInstallStatusUpdated(new ModuleInstallStatusUpdate(new ModuleInstallStatusUpdate.ProgressInfo(1, 1)));
        return Tasks.forResult(new ModuleInstallResponse(already));
    }

    public static class ModuleAvailabilityResponse {
        private final boolean available;

        ModuleAvailabilityResponse(boolean available) { this.available = available; }

        public boolean areModulesAvailable() { return available; }
    }

    public static class ModuleInstallResponse {
        private final boolean alreadyInstalled;

        ModuleInstallResponse(boolean alreadyInstalled) { this.alreadyInstalled = alreadyInstalled; }

        public boolean areModulesAlreadyInstalled() { return alreadyInstalled; }
    }
}
