package by.obredex.proxybattery;

import android.support.v4.app.Fragment;

/**
 * Callback receiving a tab's restored fragment and the tab's position.
 */
public interface RootViewListener {
	public void rootViewRestored(Fragment fragment, int position);
}
