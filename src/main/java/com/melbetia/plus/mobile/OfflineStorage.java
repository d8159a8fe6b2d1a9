/*
 * Returns the offline-audio folder under the app's external Downloads directory, creating it if
 * needed, or null if storage or the folder is unavailable.
 */
package com.melbetia.plus.mobile;

import android.content.Context;
import android.os.Environment;

import java.io.File;

final class OfflineStorage
{
	static final String SUBFOLDER = "Melbetia+/Offline";

	static File directory(Context context)
	{
		File base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (base == null)
			return null;
		File folder = new File(base, SUBFOLDER);
		return folder.isDirectory() || folder.mkdirs() ? folder : null;
	}
}
