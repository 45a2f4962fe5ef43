// Stand-in for Google Play services' OptionalModuleApi (Play services can't run under
// Robolectric): an API whose module is installed on demand.
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
