// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// the listed files of a folder.
package com.google.android.gms.drive;

import java.util.ArrayList;

public class MetadataBuffer {

    private final ArrayList<Metadata> children;

    MetadataBuffer(ArrayList<Metadata> children) {
        this.children = children;
    }

    public int getCount() {
        return children.size();
    }

    public Metadata get(int index) {
        return children.get(index);
    }
}
