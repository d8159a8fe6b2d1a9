/*
 * Decides whether a video may be shown: it needs a non-empty id, and its title, lowercased with
 * the root locale, must contain none of four fixed phrases.
 */
package com.melbetia.plus.mobile;

import android.text.TextUtils;

import com.melbetia.plus.common.app.models.data.Video;

import java.util.Locale;

final class ShortsPolicy
{
	static boolean allows(Video video)
	{
		if (video == null || TextUtils.isEmpty(video.videoId)) return false;
		String title = String.valueOf(video.getTitle()).toLowerCase(Locale.ROOT);
		return !title.contains("the next ad") && !title.contains("la fibre inwi")
			&& !title.contains("#advertisement") && !title.contains("#publicité");
	}
}
