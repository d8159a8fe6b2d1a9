// Stand-in for the video service client's MediaItem (outside code): one video or channel of the
// local catalog, with only the members this app reads.
package com.liskovsoft.mediaserviceinterfaces.data;

public final class MediaItem {
    private final String videoId, channelId, title, author, secondTitle, cardImageUrl, badge;
    private final boolean live, shorts;

    public MediaItem(String videoId, String channelId, String title, String author, String secondTitle,
                     String cardImageUrl, String badge, boolean live, boolean shorts) {
        this.videoId = videoId;
        this.channelId = channelId;
        this.title = title;
        this.author = author;
        this.secondTitle = secondTitle;
        this.cardImageUrl = cardImageUrl;
        this.badge = badge;
        this.live = live;
        this.shorts = shorts;
    }

    /** Null for a channel item. */
    public String getVideoId() { return videoId; }
    public String getChannelId() { return channelId; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getSecondTitle() { return secondTitle; }
    public String getCardImageUrl() { return cardImageUrl; }
    public String getBadgeText() { return badge; }
    public boolean isLive() { return live; }
    public boolean isShorts() { return shorts; }
}
