// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// a folder whose files are named by their titles.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DriveFolder {

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        // A file with the same title is overwritten here, whereas Drive keeps files with equal
        // titles as separate files side by side.
        File file = new File(folder, changeSet.getTitle());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contents.getWrittenBytes());
            return new PendingResult<>(new DriveFileResult(new Status(0), new DriveFile(file)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(8), null));
        }
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        File[] files = folder.listFiles();
        ArrayList<Metadata> children = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                children.add(new Metadata(file));
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(0), new MetadataBuffer(children)));
    }

    public static class DriveFileResult {

        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }
    }
}
