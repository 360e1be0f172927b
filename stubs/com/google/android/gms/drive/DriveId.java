// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// names a file in the app folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    @Override
    public String toString() {
        return "DriveId:" + file.getName();
    }
}
