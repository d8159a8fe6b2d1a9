// Stand-in for the video service client's entry point (outside code): hands out the stand-in
// services, which answer from the local catalog (see com.liskovsoft.mediaserviceinterfaces.Catalog).
package com.liskovsoft.youtubeapi.service;

import com.liskovsoft.mediaserviceinterfaces.ContentService;
import com.liskovsoft.mediaserviceinterfaces.MediaItemService;
import com.liskovsoft.mediaserviceinterfaces.RemoteControlService;
import com.liskovsoft.mediaserviceinterfaces.SignInService;

public final class YouTubeServiceManager {
    private static final YouTubeServiceManager INSTANCE = new YouTubeServiceManager();
    private final ContentService content = new ContentService();
    private final MediaItemService mediaItems = new MediaItemService();
    private final SignInService signIn = new SignInService();
    private final RemoteControlService remoteControl = new RemoteControlService();

    public static YouTubeServiceManager instance() { return INSTANCE; }

    public ContentService getContentService() { return content; }
    public MediaItemService getMediaItemService() { return mediaItems; }
    public SignInService getSignInService() { return signIn; }
    public RemoteControlService getRemoteControlService() { return remoteControl; }
}
