// Stand-in for Google Play services' ModuleInstallStatusUpdate (Play services can't run under
// Robolectric): the download progress of a module install.
package com.google.android.gms.common.moduleinstall;

public class ModuleInstallStatusUpdate {
    private final ProgressInfo progressInfo;

    public ModuleInstallStatusUpdate(ProgressInfo progressInfo) { this.progressInfo = progressInfo; }

    public ProgressInfo getProgressInfo() { return progressInfo; }

    public static class ProgressInfo {
        private final long downloaded, total;

        public ProgressInfo(long downloaded, long total) {
            this.downloaded = downloaded;
            this.total = total;
        }

        public long getBytesDownloaded() { return downloaded; }

        public long getTotalBytesToDownload() { return total; }
    }
}
