package by.obredex.proxybattery.db;

/**
 * Namespace for the ProxyStat table contract. It holds no state.
 */
public final class ProxyStatContract {
    public ProxyStatContract() {}
}
