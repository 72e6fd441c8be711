/*
 * Static logger that filters messages by level, prints them through BatteryActivity.d, keeps
 * timestamped copies in a CircularBuffer and pushes newest-first text to a BatteryActivity at most
 * about once per updateFreq. setContent must run first to supply the buffer and the display; until
 * then messages are only printed. mDateFormat serves as the lock for formatting and for the shared
 * timing and timer fields.
 */
package by.obredex.proxybattery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LogBuffer {

  public static final int DEBUG = 0;
  public static final int INFO = 1;
  public static final int MINIMAL = 2;
  public static final int DISABLE = -1;

  public static final DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
  public static CircularBuffer mLogMsg = null;
  public static BatteryActivity mContent;
  /**
   * Messages below this level are dropped, and DISABLE drops all of them.
   */
  public static int sLogLevel = DEBUG;

  public static final Long UPDATE_FREQ = 1000L;  
  public static final Long UPDATE_FREQ_MIN = UPDATE_FREQ;  
  public static final Long UPDATE_FREQ_MAX = 5000L;  
  public static final Long STEP = 800L;
	
  public static long prevUpdate = 0L;
  public static long updateFreq = UPDATE_FREQ;  

  public static Timer sTimer = null;

  public static void setLevel(int level){
    sLogLevel = level;
  }

  public static int getLevel(){
    return sLogLevel;
  }
	
  public static void clear() {
    synchronized (mDateFormat) {
      if (mLogMsg != null) {
        mLogMsg.clear();
	updateMessage();
      }
    }
  }
	
  public static int size() {      
    return mLogMsg == null ? 0 : mLogMsg.size();
  }

  public static void updateMessage(){
    if (mContent != null) {
      // Runs both inside and outside the mDateFormat lock; the monitor is reentrant, so the call
      // from within logInfo does not block.
      mContent.updateMessage(mLogMsg.toString_reverse());
      synchronized (mDateFormat) {
        prevUpdate = System.currentTimeMillis();
      }
    }
  }

  public static void logInfo(String msg) {
    logInfo(msg, INFO);
  }

  /**
   * Logs at MINIMAL, as BatteryActivity.logToast does, and shows the message as a toast.
   */
  public static void logToast(String msg) {
    logInfo(msg, MINIMAL);
    BatteryActivity.showToast(msg);
  }

  public static CircularBuffer getBuffer(){
    return mLogMsg;	
  }


  public static void logInfo(String msg, int level) {
    if (msg != null) {
      // With sLogLevel at INFO, DEBUG messages return here and MINIMAL ones pass; messages logged
      // at DISABLE always return, since any enabled level is above -1. A null message skips the
      // filter.
      if ((sLogLevel <= DISABLE) || (sLogLevel > level)) {
        return;
      }
    }
    synchronized (mDateFormat) {
      long currentTime = System.currentTimeMillis();
      if (msg != null) {
        d(msg);
        if (mLogMsg != null) {
          mLogMsg.store(mDateFormat.format(currentTime) + " - " + msg);
        }
      }
      long sinceUpdate = currentTime - prevUpdate;

      // Within updateFreq of the last refresh, one timer is set for the remaining time. Later
      // messages are picked up by that same refresh, which holds the lock and ends its timer.
      if ((sinceUpdate < updateFreq) && (msg != null)) {
        if (sTimer == null) {
	  sTimer = new Timer();
          sTimer.schedule(new TimerTask() {
	    public void run() { 
              synchronized (mDateFormat) {
                updateMessage();
                // Cancelling and clearing sTimer lets the next throttled message schedule a new
                // refresh.
                sTimer.cancel();
                sTimer = null;
              }
	    }
	  }, updateFreq - sinceUpdate);
        }
      } else {
        // A null message always lands here, so logInfo(null, level) forces an immediate refresh.
        updateMessage();
      }
    }
  }

  public static void setUpdateFreq(){
    long datasize;

    // Reads mLogMsg, so the buffer must be set first, as setContent does.
    datasize = mLogMsg.size();
    synchronized (mDateFormat) {
      updateFreq = UPDATE_FREQ_MIN;
      if (datasize > 1) {
        // Grows with capacity: 400 entries give 1000 + 1000*400/800 = 1500 ms, and 4000 entries
        // would give 6000, which is capped to 5000.
        updateFreq += (long) ((float) (UPDATE_FREQ * datasize) / STEP);
        if (updateFreq > UPDATE_FREQ_MAX) {
          updateFreq = UPDATE_FREQ_MAX;
        }
      }
    }
    d("updatefreq=" + updateFreq);
  }

  public static void setContent(BatteryActivity content, int logbuffsize) {
    setContent(content, new CircularBuffer(logbuffsize));
  }

  public static void setContent(BatteryActivity content, CircularBuffer logBuffer) {
    mLogMsg = logBuffer;
    mContent = content;
    setUpdateFreq();
  }

  public static void d(String msg) {
    BatteryActivity.d(msg);
  }
}
