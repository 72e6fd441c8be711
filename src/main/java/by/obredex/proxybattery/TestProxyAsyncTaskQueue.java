/*
 * Like TestProxyAsyncTask, but it takes proxies from the queue passed as its only argument until
 * the queue is empty or the task is cancelled, so several tasks on one queue share the work
 * between them. Only queues[0] is read, and an element that is not a MyProxy throws
 * ClassCastException.
 */
package by.obredex.proxybattery;

import android.os.AsyncTask;

import java.util.Queue;

/**
 * Tests proxies taken from one queue, which several tasks drain together, against the test pages.
 */
public class TestProxyAsyncTaskQueue extends AsyncTask<Queue, Void, Void> {

    public final int mId = TestProxyUtils.sTaskIds.incrementAndGet();
    public int mTryNum = 1;

    public TestProxyAsyncTaskQueue setTryNum(int tryNum) {
        mTryNum = tryNum;
        return this;
    }

    public int getId() {
        return mId;
    }

    @Override
    protected Void doInBackground(Queue... queues) {
        MyProxy proxy;
        // poll returns null on an empty queue, which ends the loop. Cancellation is checked before
        // each poll, so a proxy already taken is tested to the end.
        while (!isCancelled() && (proxy = (MyProxy) queues[0].poll()) != null) {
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
