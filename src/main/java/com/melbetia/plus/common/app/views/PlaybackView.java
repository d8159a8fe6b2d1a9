package com.melbetia.plus.common.app.views;

import com.liskovsoft.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.playback.ui.SeekBarSegment;

import java.util.List;

/** The player that PlaybackPresenter drives. */
public interface PlaybackView {
    /** Shows the video that is being opened; its media follows with openMedia. */
    void setVideo(Video video);
    Video getVideo();
    void openMedia(MediaItemFormatInfo formatInfo);
    long getPositionMs();
    long getDurationMs();
    void setPositionMs(long positionMs);
    void setPlayWhenReady(boolean play);
    void setButtonState(int buttonId, int state);
    /** Adds a row of suggestions, or more videos to the row with the same id. */
    void updateSuggestions(VideoGroup group);
    void clearSuggestions();
    /** Null after the last row. */
    VideoGroup getSuggestionsByIndex(int index);
    void setSeekBarSegments(List<SeekBarSegment> segments);
    /** Closes the player. */
    void finishReally();
}
