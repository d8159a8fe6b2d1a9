// Stand-in for the video service client's MediaGroup (outside code): one page of a group of the
// local catalog. The next page key names the rest of the same group.
package com.liskovsoft.mediaserviceinterfaces.data;

import java.util.List;

public final class MediaGroup {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SHORTS = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_CHANNEL = 3;
    private final int id, type;
    private final String title, nextPageKey;
    private final List<MediaItem> items;

    public MediaGroup(int id, int type, String title, List<MediaItem> items, String nextPageKey) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.items = items;
        this.nextPageKey = nextPageKey;
    }

    /** The same for every page of one group. */
    public int getId() { return id; }
    public int getType() { return type; }
    public String getTitle() { return title; }
    public List<MediaItem> getMediaItems() { return items; }
    /** Null on the last page. */
    public String getNextPageKey() { return nextPageKey; }
}
