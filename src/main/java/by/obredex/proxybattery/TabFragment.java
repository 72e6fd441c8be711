/*
 * Builds and drives the three tab views of BatteryActivity. onCreateView picks a layout by the tab
 * number in the arguments and wires its controls to the static flags, the shared ProxyList or
 * LogBuffer; onViewCreated then reports the view to the activity. Afterwards the static methods
 * find a tab's view through BatteryActivity.mViews, which onDestroyView clears, so a call made
 * while that tab is gone does nothing. List actions change the ProxyList first and then refresh
 * the display, and sorting always runs on a new thread.
 */
package by.obredex.proxybattery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 * One fragment for the three tabs of BatteryActivity: 0 status, 1 proxy list, 2 log; the tab comes
 * in the argument BatteryActivity.ARGUMENT_NUM. The statics may be called from any thread: they
 * change views on the UI thread and do nothing while the tab's view does not exist.
 */
public class TabFragment extends Fragment {

    public static final int TAB_STATUS = 0;
    public static final int TAB_PROXY_LIST = 1;
    public static final int TAB_LOG = 2;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes; it is the period passed to the
     * periodic test when its box is checked.
     */
    public static final long BACKGROUND_TEST_PERIOD = 30 * 60 * 1000L;

    /**
     * The flags are static, so they outlive any one fragment and are put back on the check boxes
     * each time the status view is built.
     */
    public static boolean isRemoveBadProxies = false;
    public static boolean isBackgroundTestEnabled = false;
    public static boolean isBackgroundTestForAnyNetwork = false;
    public static int sLogBufferSize = 100;

    /**
     * The one list of the app: the tabs show it and SimpleProxy takes its upstream proxies from it.
     */
    public static final ProxyList sProxyList = new ProxyList();
    /**
     * Set by createProxyListView and cleared when the list tab's view is destroyed, so it is null
     * whenever that view does not exist.
     */
    public static SimpleAdapter sProxyListAdapter = null;

    /**
     * Parallel to LOG_LEVELS: index i pairs a radio button id with its level, e.g. index 2 pairs
     * R.id.log_minimal with LogBuffer.MINIMAL. Both log-tab loops rely on the two arrays having
     * the same length and order.
     */
    public static final int[] LOG_LEVEL_IDS = {R.id.log_debug, R.id.log_info, R.id.log_minimal, R.id.log_disable};
    public static final int[] LOG_LEVELS = {LogBuffer.DEBUG, LogBuffer.INFO, LogBuffer.MINIMAL, LogBuffer.DISABLE};

    /**
     * Read from the arguments in onCreateView; onViewCreated and onDestroyView depend on it having
     * been set there first.
     */
    public int mNum;

    /**
     * The number goes into the arguments rather than a field so that it survives when the
     * FragmentManager recreates the fragment.
     */
    public static TabFragment newInstance(int num) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putInt(BatteryActivity.ARGUMENT_NUM, num);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNum = getArguments().getInt(BatteryActivity.ARGUMENT_NUM);
        switch (mNum) {
            case TAB_STATUS:
                return createStatusView(inflater.inflate(R.layout.tab_status, container, false));
            case TAB_PROXY_LIST:
                return createProxyListView(inflater.inflate(R.layout.tab_list, container, false));
            default:
                return createLogView(inflater.inflate(R.layout.tab_log, container, false));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((RootViewListener) getActivity()).rootViewRestored(this, mNum);
        // Both calls post to the UI thread and look the view up through BatteryActivity.mViews
        // rather than taking it as an argument, so they come after the view has been reported.
        if (mNum == TAB_STATUS) setProxifyStat();
        if (mNum == TAB_LOG) setLogLevelRadioGroup();
    }

    @Override
    public void onDestroyView() {
        BatteryActivity activity = (BatteryActivity) getActivity();
        // The slot is cleared only if it still holds this fragment's view, so a newer view already
        // stored for the same tab is kept. getActivity() can be null once the fragment is
        // detached.
        if (activity != null && activity.mViews[mNum] == getView()) activity.mViews[mNum] = null;
        // Dropping the adapter stops notifyDataSetUpdate from notifying a list view that no longer
        // exists.
        if (mNum == TAB_PROXY_LIST) sProxyListAdapter = null;
        super.onDestroyView();
    }

    private View createStatusView(View view) {
        // One listener serves all three boxes and tells them apart by view id.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                switch (button.getId()) {
                    case R.id.remove_bad:
                        isRemoveBadProxies = isChecked;
                        break;
                    case R.id.background_test:
                        isBackgroundTestEnabled = isChecked;
                        // Only checking the box starts the periodic test; unchecking it just
                        // clears the flag.
                        if (isChecked) getProxyList().runPeriodicTestProxyList(BatteryActivity.getActivity(), BACKGROUND_TEST_PERIOD);
                        break;
                    case R.id.any_network:
                        isBackgroundTestForAnyNetwork = isChecked;
                        break;
                }
            }
        };
        // ids and values are parallel. Each box is set from its flag before the listener is
        // attached, so restoring the state fires no callback and, for the background test, starts
        // no extra periodic run.
        int[] ids = {R.id.remove_bad, R.id.background_test, R.id.any_network};
        boolean[] values = {isRemoveBadProxies, isBackgroundTestEnabled, isBackgroundTestForAnyNetwork};
        for (int i = 0; i < ids.length; i++) {
            CompoundButton box = (CompoundButton) view.findViewById(ids[i]);
            box.setChecked(values[i]);
            box.setOnCheckedChangeListener(listener);
        }
        return view;
    }

    private View createProxyListView(View view) {
        ProxyList proxyList = getProxyList();
        sProxyListAdapter = new SimpleAdapter(getActivity(), proxyList.getAdapterData(), R.layout.proxy_row, proxyList.getFrom(), proxyList.getTo());
        sProxyListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String text) {
                // Returning false lets SimpleAdapter bind any other value in its usual way. A
                // MyProxy value is shown by its list name instead of its toString().
                if (!(data instanceof MyProxy)) return false;
                ((TextView) view).setText(ProxyList.getProxyNameForList((MyProxy) data));
                return true;
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.proxy_list);
        listView.setAdapter(sProxyListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The row position is used directly as an index into the ProxyList, so the rows
                // must stay in the list's order.
                showProxyItemDialog(position);
            }
        });
        return view;
    }

    /**
     * The actions of one row, in the order of R.array.proxy_item_actions.
     */
    private void showProxyItemDialog(final int position) {
        final BatteryActivity activity = (BatteryActivity) getActivity();
        final ProxyList proxyList = getProxyList();
        new AlertDialog.Builder(activity)
                .setTitle(proxyList.mapKeys[position])
                .setItems(R.array.proxy_item_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is an index into R.array.proxy_item_actions, so reordering that
                        // array changes what each choice does. An index above 7 does nothing.
                        switch (which) {
                            case 0:
                                proxyList.checkRequest(position, activity);
                                break;
                            case 1:
                                proxyList.testProxyItem(position, sProxyListAdapter);
                                break;
                            case 2:
                                proxyList.editProxyDialog(position, activity);
                                break;
                            case 3:
                                proxyList.showInfo(position, activity);
                                break;
                            case 4:
                                proxyList.getProxyItem(position).nextImportance();
                                // A new importance can move the row, so the list is sorted again
                                // rather than only redrawn.
                                updateProxyListViewWithSort();
                                break;
                            case 5:
                                proxyList.removeProxyItem(position);
                                // After a removal, the rows and the tab's title, which shows the
                                // list size, are refreshed without sorting.
                                notifyDataSetUpdate();
                                break;
                            case 6:
                                proxyList.removeProxyItemsBelow(position);
                                notifyDataSetUpdate();
                                break;
                            case 7:
                                proxyList.checkAnonymityAll(activity);
                                break;
                        }
                    }
                }).show();
    }

    private View createLogView(View view) {
        ((RadioGroup) view.findViewById(R.id.log_level)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Finds the index of the checked id and sets the level at the same index. An id
                // that is not in the array, such as -1 when the group is cleared, changes nothing.
                for (int i = 0; i < LOG_LEVEL_IDS.length; i++) {
                    if (LOG_LEVEL_IDS[i] == checkedId) LogBuffer.setLevel(LOG_LEVELS[i]);
                }
            }
        });
        return view;
    }

    public void copyProxyList() {
        getProxyList().copyProxyList();
    }

    /**
     * Loads on a thread of its own, then redraws the list; showLog first switches to the log tab.
     */
    public void loadProxyList(boolean showLog) {
        // The switch happens on the caller's thread, before loading starts.
        if (showLog) ((BatteryActivity) getActivity()).switchToLogTab();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getProxyList().loadProxyList();
                // The sort starts only after loading has returned, on the same background thread.
                getProxyList().updateAdapterDataWithSort();
            }
        }).start();
    }

    public void pasteProxyList() {
        getProxyList().pasteProxyList();
        updateProxyListViewWithSort();
    }

    public void emptyProxyList() {
        getProxyList().emptyProxyList();
        updateProxyListViewWithSort();
    }

    public void clearBadProxies() {
        getProxyList().clearBadProxies();
        updateProxyListViewWithSort();
    }

    public void clearOldStat() {
        getProxyList().clearOldStat();
        // Unlike the other list actions, this refreshes the view without sorting.
        updateProxyListView();
    }

    public void testProxyList() {
        getProxyList().testProxyList(sProxyListAdapter);
    }

    public static ProxyList getProxyList() {
        return sProxyList;
    }

    public static String getProxyListTitle() {
        BatteryActivity activity = BatteryActivity.getActivity();
        // Empty when there is no activity. Otherwise the tab_proxy_list string is formatted with
        // the list size, e.g. 12 for twelve proxies.
        return activity == null ? "" : activity.getString(R.string.tab_proxy_list, getProxyList().size());
    }

    /**
     * The list's rows and the tab's title follow the list's adapter data.
     */
    public static void notifyDataSetUpdate() {
        BatteryActivity.runOnUiThreadStatic(new Runnable() {
            @Override
            public void run() {
                if (sProxyListAdapter != null) sProxyListAdapter.notifyDataSetChanged();
                BatteryActivity activity = BatteryActivity.getActivity();
                if (activity != null) activity.notifyPageAdapterDataSetChanged();
            }
        });
    }

    public static void updateProxyListView() {
        getProxyList().updateProxyListView();
    }

    public static void updateProxyListViewWithSort() {
        // Each call starts its own thread, so the sort never runs on the calling thread, and calls
        // made close together can sort at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getProxyList().updateAdapterDataWithSort();
            }
        }).start();
    }

    private static View findTabView(int tab, int id) {
        BatteryActivity activity = BatteryActivity.getActivity();
        // Null when there is no activity or the tab's view is not stored; every caller then does
        // nothing.
        View root = activity == null ? null : activity.mViews[tab];
        return root == null ? null : root.findViewById(id);
    }

    public static void setConnectedStatus(final String status) {
        BatteryActivity.runOnUiThreadStatic(new Runnable() {
            @Override
            public void run() {
                TextView view = (TextView) findTabView(TAB_STATUS, R.id.status);
                if (view != null) view.setText(status);
            }
        });
    }

    public static void setProxifyStat() {
        BatteryActivity.runOnUiThreadStatic(new Runnable() {
            @Override
            public void run() {
                TextView view = (TextView) findTabView(TAB_STATUS, R.id.proxify_stat);
                if (view != null) view.setText(BatteryActivity.getWifiProxySet() ? R.string.wifi_proxy_set : R.string.wifi_proxy_not_set);
            }
        });
    }

    private static void setTestButtonEnabled(final boolean enabled) {
        BatteryActivity.runOnUiThreadStatic(new Runnable() {
            @Override
            public void run() {
                View view = findTabView(TAB_STATUS, R.id.test_button);
                if (view != null) view.setEnabled(enabled);
            }
        });
    }

    public static void disableTestButton() {
        setTestButtonEnabled(false);
    }

    public static void enableTestButton() {
        setTestButtonEnabled(true);
    }

    public static void setLogLevelRadioGroup() {
        BatteryActivity.runOnUiThreadStatic(new Runnable() {
            @Override
            public void run() {
                RadioGroup group = (RadioGroup) findTabView(TAB_LOG, R.id.log_level);
                // Because the null check on group is part of the loop condition, a missing log
                // view ends the loop at once. Checking the matching button also fires the listener
                // set in createLogView, which sets the same level again.
                for (int i = 0; group != null && i < LOG_LEVELS.length; i++) {
                    if (LOG_LEVELS[i] == LogBuffer.getLevel()) group.check(LOG_LEVEL_IDS[i]);
                }
            }
        });
    }

    public static void setDefaultHttpTestPage() {
        TestPage.setDefaultHttpTestPage();
        // The message is logged only after the pages are reset.
        LogBuffer.logToast("HTTP test pages set to the defaults");
    }

    public static void setDefaultHttpsTestPage() {
        TestPage.setDefaultHttpsTestPage();
        LogBuffer.logToast("HTTPS test pages set to the defaults");
    }

    public static void testHttpTestPage() {
        // false picks the plain HTTP pages. The test runs on a thread of its own, so this returns
        // at once.
        TestProxyUtils.testTestPages(false);
    }

    public static void testHttpsTestPage() {
        TestProxyUtils.testTestPages(true);
    }
}
