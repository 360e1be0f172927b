// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// the title of a new file; its MIME type is not kept.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
