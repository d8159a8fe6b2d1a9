// Stand-in for the video service client's ClientInfo (outside code): the client that fetched the
// format info, whose user agent caption requests repeat.
package com.liskovsoft.mediaserviceinterfaces.data;

public final class ClientInfo {
    private final String userAgent;

    public ClientInfo(String userAgent) { this.userAgent = userAgent; }

    public String getUserAgent() { return userAgent; }
}
