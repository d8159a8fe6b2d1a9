package com.melbetia.plus.common.app.models.data;

/** One section of the home screen; sections are equal when their ids are. */
public final class BrowseSection {
    private final int id;
    private final String title;

    public BrowseSection(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }

    @Override public boolean equals(Object other) {
        return other instanceof BrowseSection && ((BrowseSection) other).id == id;
    }

    @Override public int hashCode() { return id; }
}
