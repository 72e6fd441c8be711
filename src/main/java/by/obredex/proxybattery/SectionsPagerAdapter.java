/*
 * Supplies the ViewPager's pages and titles. Each position gets a fresh TabFragment for that
 * number, and BatteryActivity.tabsCount sets how many there are. Titles come from string
 * resources, except the proxy list tab, whose title BatteryActivity builds.
 */
package by.obredex.proxybattery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The ViewPager's three tabs; the proxy list tab's title tells the list's size.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public final BatteryActivity mActivity;

    public SectionsPagerAdapter(BatteryActivity activity, FragmentManager fm) {
        super(fm);
        mActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position, so each
        // tab's number is fixed when its fragment is made.
        return TabFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return BatteryActivity.tabsCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case TabFragment.TAB_STATUS:
                return mActivity.getString(R.string.tab_status);
            case TabFragment.TAB_PROXY_LIST:
                return BatteryActivity.getProxyListTabTitle();
            // Every position other than 0 and 1, including 2, gets the log title.
            default:
                return mActivity.getString(R.string.tab_log);
        }
    }
}
