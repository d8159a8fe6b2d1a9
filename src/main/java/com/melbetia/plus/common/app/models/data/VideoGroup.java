package com.melbetia.plus.common.app.models.data;

import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

/** A titled row of cards, with the action that tells a view how to merge it. */
public final class VideoGroup {
    public static final int ACTION_APPEND = 0;
    public static final int ACTION_REPLACE = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_REMOVE_AUTHOR = 3;
    public static final int ACTION_SYNC = 4;
    public static final int ACTION_PREPEND = 5;
    private int id;
    private int type;
    private int action = ACTION_APPEND;
    private int position;
    private String title;
    private BrowseSection section;
    private List<Video> videos = new ArrayList<>();
    private MediaGroup mediaGroup;

    /** A null page gives an empty group. */
    public static VideoGroup from(MediaGroup page) {
        VideoGroup group = new VideoGroup();
        if (page == null) return group;
        group.mediaGroup = page;
        group.id = page.getId();
        group.type = page.getType();
        group.title = page.getTitle();
        for (MediaItem item : page.getMediaItems()) group.videos.add(Video.from(item, group));
        return group;
    }

    public static VideoGroup from(List<Video> videos, BrowseSection section, int position) {
        VideoGroup group = new VideoGroup();
        group.videos = videos;
        group.section = section;
        group.position = position;
        return group;
    }

    public List<Video> getVideos() { return videos; }
    public int getAction() { return action; }
    public void setAction(int action) { this.action = action; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public boolean isShorts() { return type == MediaGroup.TYPE_SHORTS; }
    public BrowseSection getSection() { return section; }
    public int getPosition() { return position; }
    /** The service page the videos came from, which knows the next page. */
    public MediaGroup getMediaGroup() { return mediaGroup; }
}
