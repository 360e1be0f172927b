// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// a file's bytes to read, and the bytes written for a new file.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final byte[] data;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(byte[] data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() {
        return written;
    }

    byte[] getWrittenBytes() {
        return written.toByteArray();
    }
}
