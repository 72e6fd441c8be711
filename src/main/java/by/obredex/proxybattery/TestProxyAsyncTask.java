/*
 * Tests each proxy it is executed with in turn, with mTryNum tries per page kind, and refreshes
 * the list view after each one. Cancellation is checked between proxies. On finishing or on cancel
 * it reports itself to ProxyList.taskFinished and has the list sorted again; each instance takes a
 * new id from TestProxyUtils.sTaskIds.
 */
package by.obredex.proxybattery;

import android.os.AsyncTask;

/**
 * Tests the proxies it is executed with, one after another, against the test pages.
 */
public class TestProxyAsyncTask extends AsyncTask<MyProxy, Void, Void> {

    public final int mId = TestProxyUtils.sTaskIds.incrementAndGet();
    public int mTryNum = 1;

    public TestProxyAsyncTask setTryNum(int tryNum) {
        mTryNum = tryNum;
        return this;
    }

    public int getId() {
        return mId;
    }

    @Override
    protected Void doInBackground(MyProxy... proxies) {
        for (MyProxy proxy : proxies) {
            if (isCancelled()) break;
            TestProxyUtils.testProxy(proxy, mTryNum, this);
            TabFragment.updateProxyListView();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        finished();
    }

    @Override
    protected void onCancelled() {
        finished();
    }

    private void finished() {
        ProxyList.taskFinished(this);
        TabFragment.updateProxyListViewWithSort();
    }
}
