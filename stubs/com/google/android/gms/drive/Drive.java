// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// the app folder is a real folder on this machine, named by the system property
// "drive.appfolder", by default drive-appfolder under the temp folder.
package com.google.android.gms.drive;

import java.io.File;

public class Drive {

    public static final Object API = "Drive.API";
    public static final Object SCOPE_FILE = "Drive.SCOPE_FILE";
    public static final Object SCOPE_APPFOLDER = "Drive.SCOPE_APPFOLDER";
    public static final DriveApi DriveApi = new DriveApi();

    static File appFolder() {
        File folder = new File(System.getProperty("drive.appfolder",
                new File(System.getProperty("java.io.tmpdir"), "drive-appfolder").getPath()));
        folder.mkdirs();
        return folder;
    }
}
