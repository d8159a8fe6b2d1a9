// Stand-in for the video service client's MediaItemFormatInfo (outside code): the streams and
// caption tracks of one catalog video.
package com.liskovsoft.mediaserviceinterfaces.data;

import java.util.List;

public final class MediaItemFormatInfo {
    private final List<MediaFormat> formats;
    private final List<MediaSubtitle> subtitles;
    private final ClientInfo clientInfo;

    public MediaItemFormatInfo(List<MediaFormat> formats, List<MediaSubtitle> subtitles, ClientInfo clientInfo) {
        this.formats = formats;
        this.subtitles = subtitles;
        this.clientInfo = clientInfo;
    }

    public List<MediaFormat> getAdaptiveFormats() { return formats; }
    public List<MediaSubtitle> getSubtitles() { return subtitles; }
    public ClientInfo getClientInfo() { return clientInfo; }
}
