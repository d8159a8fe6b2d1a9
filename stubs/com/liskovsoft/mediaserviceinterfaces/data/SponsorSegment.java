// Stand-in for a SponsorBlock segment (outside service): a skippable part of a catalog video.
package com.liskovsoft.mediaserviceinterfaces.data;

public final class SponsorSegment {
    private final String category;
    private final long startMs, endMs;

    public SponsorSegment(String category, long startMs, long endMs) {
        this.category = category;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public String getCategory() { return category; }
    public long getStartMs() { return startMs; }
    public long getEndMs() { return endMs; }
}
