// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// new contents, a sync that has nothing to do, and the app folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveApi {

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new Status(0), new DriveContents(new byte[0])));
    }

    /**
     * Every call gets status 0 here, unlike the real client, which rate-limits sync requests and
     * answers calls made too often with a failing status.
     */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.appFolder());
    }

    public static class DriveContentsResult {

        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }

    public static class MetadataBufferResult {

        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }
}
