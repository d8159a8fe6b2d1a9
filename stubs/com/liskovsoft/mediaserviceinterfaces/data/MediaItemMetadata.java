// Stand-in for the video service client's MediaItemMetadata (outside code): what the player page
// shows beside a catalog video, with the like and subscription state kept in memory.
package com.liskovsoft.mediaserviceinterfaces.data;

public final class MediaItemMetadata {
    private final String description;
    private final MediaGroup suggestions;
    private final boolean liked, disliked, subscribed;

    public MediaItemMetadata(String description, MediaGroup suggestions, boolean liked, boolean disliked, boolean subscribed) {
        this.description = description;
        this.suggestions = suggestions;
        this.liked = liked;
        this.disliked = disliked;
        this.subscribed = subscribed;
    }

    public String getDescription() { return description; }
    /** The first page of the Up next group. */
    public MediaGroup getSuggestions() { return suggestions; }
    public boolean isLiked() { return liked; }
    public boolean isDisliked() { return disliked; }
    public boolean isSubscribed() { return subscribed; }
}
