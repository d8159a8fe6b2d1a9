/*
 * Adapts the shared TV playback fragment for phones by sending seek-bar segments, skip prompts and
 * segment status to the hosting phone activity, so none of them are drawn inside the player. Each
 * of these forwards first checks that the host is a MobilePlaybackActivity and does nothing under
 * any other host. Segment notices are the exception and appear as a toast under any activity. The
 * fragment also drops the base touch handling, keeps the TV controls overlay hidden, and holds on
 * to the player while in picture-in-picture. adaptCaptions sizes and pads the subtitles from the
 * view's pixel size.
 */
package com.melbetia.plus.mobile;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.SubtitleView;
import com.melbetia.plus.common.app.models.playback.ui.SeekBarSegment;
import com.melbetia.plus.common.app.models.playback.ui.SegmentPromptHost;
import com.melbetia.plus.tv.ui.playback.PlaybackFragment;

/** The TV player reused on phones, while all phone chrome stays outside it. */
public final class MobilePlaybackFragment extends PlaybackFragment implements SegmentPromptHost {
    @Override public void setSeekBarSegments(java.util.List<SeekBarSegment> segments) {
        // The base class receives the segments first, and the phone copy is updated after it.
        super.setSeekBarSegments(segments);
        if (getActivity() instanceof MobilePlaybackActivity) {
            ((MobilePlaybackActivity) getActivity()).setPhoneSegments(segments);
        }
    }

    @Override public void showSegmentPrompt(String category, long endMs, Runnable skip) {
        if (getActivity() instanceof MobilePlaybackActivity) {
            ((MobilePlaybackActivity) getActivity()).showSegmentPrompt(category, endMs, skip);
        }
    }

    @Override public void clearSegmentPrompt() {
        if (getActivity() instanceof MobilePlaybackActivity) {
            ((MobilePlaybackActivity) getActivity()).clearSegmentPrompt();
        }
    }

    @Override public void showSegmentNotice(String category) {
        if (getActivity() != null) {
            // Any host activity gets this toast, unlike the other forwards, which need the phone
            // activity.
            Toast.makeText(getActivity(), "Skipped " + category, Toast.LENGTH_LONG).show();
        }
    }

    @Override public void setSegmentStatus(String status) {
        if (getActivity() instanceof MobilePlaybackActivity) {
            ((MobilePlaybackActivity) getActivity()).setSegmentStatus(status);
        }
    }

    /**
     * The empty override switches off the base class's touch handling for this fragment.
     */
    @Override public void onDispatchTouchEvent(MotionEvent event) { }

    void adaptCaptions(int width, int height, boolean compact, boolean controlsShown) {
        // Stops before layout or when a size is zero, because every size below is derived from the
        // height.
        if (getView() == null || width <= 0 || height <= 0) return;
        SubtitleView captions = getView().findViewById(R.id.leanback_subtitles);
        if (captions == null) return;
        float density = getResources().getDisplayMetrics().density;
        float scale = com.melbetia.plus.common.prefs.PlayerData.instance(requireContext()).getSubtitleScale();
        // Limits the user's subtitle scale to the range 0.75 to 1.5.
        scale = Math.max(0.75f, Math.min(1.5f, scale));
        // The compact size is 14% of the height in dp, clamped to 8–12 sp, and the wide size is
        // 6.5%, clamped to 14–22 sp. For a 600 px view at density 3 (200 dp), compact gives 28,
        // clamped to 12, and wide gives 13, raised to 14; both are then multiplied by the scale.
        float compactSize = Math.max(8f, Math.min(12f, (height / density) * 0.14f));
        float wideSize = Math.max(14f, Math.min(22f, (height / density) * 0.065f));
        float textSize = compact ? compactSize : wideSize;
        // Ignores font sizes embedded in the subtitle track so the computed size applies.
        captions.setApplyEmbeddedFontSizes(false);
        captions.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * scale);
        int sidePadding = Math.round((compact ? 4 : 12) * density);
        int controlsClearance = controlsShown ? 48 : 8;
        // A wide view clears 8 dp, or 48 dp with the controls shown, but never more than a third
        // of the height; at density 3, 48 dp is 144 px, capped at 100 px for a 300 px view.
        int bottomPadding = compact ? 0 : Math.min(height / 3, Math.round(controlsClearance * density));
        captions.setPadding(sidePadding, 0, sidePadding,
                bottomPadding);
        captions.setBottomPaddingFraction(compact ? 0.02f : 0.04f);
    }

    @Override public void maybeReleasePlayer() {
        Activity activity = getActivity();
        // When the activity is in picture-in-picture and not finishing, the player is kept so
        // playback continues in the floating window. The mode check needs API 24.
        if (activity != null && !activity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && activity.isInPictureInPictureMode()) {
            return;
        }
        super.maybeReleasePlayer();
    }
    @Override public void showControlsOverlay(boolean runAnimation) {
        // A request to show the overlay hides it without animation instead, so the TV controls
        // never appear on phones.
        super.hideControlsOverlay(false);
    }
}
