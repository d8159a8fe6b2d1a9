package com.melbetia.plus.common.app.models.playback.ui;

/** A highlighted range of the seek bar, as fractions 0..1 of the duration, in an ARGB colour. */
public final class SeekBarSegment {
    public float startProgress;
    public float endProgress;
    public int color;
}
