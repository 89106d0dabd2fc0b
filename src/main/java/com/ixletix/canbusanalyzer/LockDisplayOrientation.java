/*
 * Fixes an activity's requested orientation to the one it is showing when lock is called, so the
 * screen stops rotating. getInstance picks one of two singleton subclasses by API level, and each
 * singleton is created by its nested holder class the first time it is requested. The newer
 * variant reads the display rotation to choose between normal and reverse portrait or landscape,
 * while the older one has only the two normal orientations.
 */
package com.ixletix.canbusanalyzer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

public abstract class LockDisplayOrientation
{
	/**
	 * Only the Holder of the chosen subclass is loaded, so the other singleton is never
	 * constructed.
	 */
	public static LockDisplayOrientation getInstance()
	{
		// Depending on the API level of the OS on the device, instantiate "LockDisplayOrientation" differently
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			return PreGingerbread.Holder.sInstance;
		}
		else	// For Gingerbread and all versions onward
		{
			return GingerbreadAndBeyond.Holder.sInstance;
		}
	}

	public abstract void lock(Activity Act);

	// For Gingerbread, and beyond
	private static class GingerbreadAndBeyond extends LockDisplayOrientation
		{
		private static class Holder
		{
			// Create the instance
			private static final GingerbreadAndBeyond sInstance = new GingerbreadAndBeyond();
		}

		// Override the "lock" method
		public void lock(Activity Act)
		{
			// Orientations other than portrait and landscape reach default and leave the requested
			// orientation unchanged.
			switch (Act.getResources().getConfiguration().orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:
				{
					int Rotation = Act.getWindowManager().getDefaultDisplay().getRotation();
					// Portrait at rotation 90 or 180 locks to reverse portrait; rotation 0 or 270
					// locks to normal portrait.
					if ((Rotation == Surface.ROTATION_90) || (Rotation == Surface.ROTATION_180))
						Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					else
						Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
				{
					int Rotation = Act.getWindowManager().getDefaultDisplay().getRotation();
					// Landscape at rotation 0 or 90 locks to normal landscape; rotation 180 or 270
					// locks to reverse landscape.
					if ((Rotation == Surface.ROTATION_0) || (Rotation == Surface.ROTATION_90))
						Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
				default:
					break;
			}
		}
	}

	// Pre-Gingerbread versions (inverted orientations do not exist)
	private static class PreGingerbread extends LockDisplayOrientation
	{
		private static class Holder
		{
			// Create the instance
			private static final PreGingerbread sInstance = new PreGingerbread();
		}

		// Override the "lock" method
		public void lock(Activity Act)
		{
			// Without the rotation check, a device held in landscape either way is locked to
			// normal landscape.
			switch (Act.getResources().getConfiguration().orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:
					Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				default:
					break;
			}
		}
	}
}
