/*
 * Holds one gallery entry's name, file name, content Uri, absolute path and duration text. Every
 * field starts null and is filled through its setter, and name and filename have no getters.
 */
package model;

import android.net.Uri;

/**
 * One saved file as the gallery lists it.
 */
public class VideoDetails {

    private String name;
    private String filename;
    private Uri uri;
    private String path;
    private String duration;

    public void setName(String name) {
        this.name = name;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
