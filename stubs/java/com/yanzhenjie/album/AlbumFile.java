// Stand-in for com.yanzhenjie.album (not served by any registry here): only the members this app calls.
package com.yanzhenjie.album;

public class AlbumFile {
    private final String path;

    public AlbumFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
