// Stand-in for the video service client's caption track (outside code).
package com.liskovsoft.mediaserviceinterfaces.data;

public final class MediaSubtitle {
    private final String baseUrl, languageCode, type;

    public MediaSubtitle(String baseUrl, String languageCode, String type) {
        this.baseUrl = baseUrl;
        this.languageCode = languageCode;
        this.type = type;
    }

    public String getBaseUrl() { return baseUrl; }
    public String getLanguageCode() { return languageCode; }
    /** "asr" for automatic captions, else null. */
    public String getType() { return type; }
}
