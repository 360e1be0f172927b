// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// a file in the app folder, opened for reading or deleted.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            listener.onProgress(data.length, data.length);
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(0), new DriveContents(data)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(8), null));
        }
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        return new PendingResult<>(new Status(file.delete() ? 0 : 8));
    }
}
