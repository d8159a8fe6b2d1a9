// Stand-in for the video service client's stream format (outside code): one progressive stream
// of a catalog video.
package com.liskovsoft.mediaserviceinterfaces.data;

public final class MediaFormat {
    private final int itag, height;
    private final String type, url, language, extension;

    public MediaFormat(int itag, String type, int height, String language, String url, String extension) {
        this.itag = itag;
        this.type = type;
        this.height = height;
        this.language = language;
        this.url = url;
        this.extension = extension;
    }

    public int getItag() { return itag; }
    /** "video" or "audio". */
    public String getType() { return type; }
    public int getHeight() { return height; }
    public String getLanguage() { return language; }
    public String getUrl() { return url; }
    public String getExtension() { return extension; }
}
