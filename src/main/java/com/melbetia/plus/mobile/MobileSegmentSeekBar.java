/*
 * Draws colored range highlights over a standard Android seek bar. setSegments filters and clamps
 * the incoming ranges into private copies and requests a redraw. onDraw first lets the seek bar
 * draw normally and then paints each range as a rounded bar across the track. Finally it draws the
 * thumb again so the thumb stays above the highlights.
 */
package com.melbetia.plus.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;

import com.melbetia.plus.common.app.models.playback.ui.SeekBarSegment;

import java.util.ArrayList;
import java.util.List;

/** TV-equivalent seek-bar highlights over the view-based phone controller. */
public final class MobileSegmentSeekBar extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds only validated copies within 0–1 progress, so later changes to the caller's objects do
     * not alter what is drawn.
     */
    private final List<SeekBarSegment> segments = new ArrayList<>();

    public MobileSegmentSeekBar(Context context) {
        super(context);
    }

    public void setSegments(List<SeekBarSegment> source) {
        segments.clear();
        if (source != null) {
            for (SeekBarSegment item : source) {
                // Null items, and items with a NaN or infinite end, would give unusable
                // coordinates and are dropped.
                if (item == null || Float.isNaN(item.startProgress) || Float.isNaN(item.endProgress)
                        || Float.isInfinite(item.startProgress) || Float.isInfinite(item.endProgress)) {
                    continue;
                }
                // Clamp to the bar and skip empty or inverted ranges.
                float start = Math.max(0f, Math.min(1f, item.startProgress));
                float end = Math.max(0f, Math.min(1f, item.endProgress));
                // For example, 0.4 to 1.3 becomes 0.4 to 1.0, while -0.2 to -0.1 clamps to 0 to 0
                // and is dropped.
                if (end <= start) continue;
                SeekBarSegment copy = new SeekBarSegment();
                copy.startProgress = start;
                copy.endProgress = end;
                copy.color = item.color;
                segments.add(copy);
            }
        }
        invalidate();
    }

    @Override protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        // The track width excludes padding; a progress value p is drawn at x = left + width * p.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The vertical center of the content area, between the top and bottom padding.
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        // Each bar is 6 dp tall with a 3 dp corner radius.
        float half = 3f * getResources().getDisplayMetrics().density;
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (SeekBarSegment segment : segments) {
            // In right-to-left layouts the range is mirrored, so 0.2–0.3 is drawn at 0.7–0.8.
            float start = rtl ? 1f - segment.endProgress : segment.startProgress;
            float end = rtl ? 1f - segment.startProgress : segment.endProgress;
            paint.setColor(segment.color);
            canvas.drawRoundRect(left + width * start, centerY - half,
                    left + width * end, centerY + half, half, half, paint);
        }
        if (getThumb() != null) {
            int saveCount = canvas.save();
            // Uses the same offset the seek bar applies to its thumb, so the redrawn thumb lands
            // exactly where the first one was drawn.
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            getThumb().draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
}
