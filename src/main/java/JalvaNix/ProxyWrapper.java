package JalvaNix;

public interface ProxyWrapper {
    <T> T getImpl();

    boolean isProxyFor(Class<?> iface);
}
