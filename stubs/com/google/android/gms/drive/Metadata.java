// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// a file's title and created date.
package com.google.android.gms.drive;

import java.io.File;
import java.util.Date;

public class Metadata {

    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public Date getCreatedDate() {
        return new Date(file.lastModified());
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }
}
