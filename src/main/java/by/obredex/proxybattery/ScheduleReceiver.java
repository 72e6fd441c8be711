/*
 * Handles the status broadcast from ProxyService by telling BatteryActivity to refresh its
 * connected status.
 */
package by.obredex.proxybattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleReceiver extends BroadcastReceiver {
	public static BatteryActivity mContext = null;
	
	/**
	 * Stores the new activity and returns the previous one, which may be null.
	 */
	public static BatteryActivity setReceiverContext(BatteryActivity newContext) {
		BatteryActivity retContext = mContext;
		mContext = newContext;
		return retContext;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BatteryActivity.d("new broadcast");
		BatteryActivity.setConnectedStatus();
	}

}
