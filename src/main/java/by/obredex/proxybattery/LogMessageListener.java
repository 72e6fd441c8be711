/*
 * Callback with a single method that receives a message string.
 */
package by.obredex.proxybattery;

public interface LogMessageListener {
  public void updateMessage(String msg);
}
