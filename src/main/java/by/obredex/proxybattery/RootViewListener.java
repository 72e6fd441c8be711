package by.obredex.proxybattery;

import android.support.v4.app.Fragment;

/**
 * Callback receiving the restored fragment and an image resource id.
 */
public interface RootViewListener {
	public void rootViewRestored(Fragment rootView, int imageResId);
}
