package com.melbetia.plus.common.app.models.search;

/** Supplies search suggestions to a search view; the phone search shows none. */
public interface MediaServiceSearchTagProvider {
}
