/*
 * Unchecked exception with an optional message, so code can throw it without declaring it.
 */
package by.obredex.proxybattery;

public class ProxySettingsException extends RuntimeException {
	public static final long serialVersionUID = 6653105158673509596L;

    public ProxySettingsException() {
    }

    public ProxySettingsException(final String message) {
        super(message);
    }

}
