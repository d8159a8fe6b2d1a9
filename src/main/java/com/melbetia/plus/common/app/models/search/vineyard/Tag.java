package com.melbetia.plus.common.app.models.search.vineyard;

/** A search suggestion chip; the phone search shows none. */
public final class Tag {
}
