package by.obredex.proxybattery;

import android.os.Binder;

/**
 * Hands bound clients a direct reference to the running service instance.
 */
public class ProxyService$MyBinder extends Binder {

    private final ProxyService service;

    public ProxyService$MyBinder(ProxyService service) {
        this.service = service;
    }

    public ProxyService getService() {
        return service;
    }

}
