package JalvaNix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Base of the driver's JDBC objects. Each is handed out as a proxy of its JDBC interface: a call goes to the public
 * method of the same name and parameter types here; the methods the driver does not implement throw
 * SQLFeatureNotSupportedException. Errors of the engine come out as SQLException.
 */
abstract class JdbcObject implements InvocationHandler {
    private Object proxy;

    /** The proxy of the JDBC interface that calls this object. */
    @SuppressWarnings("unchecked")
    <T> T as(Class<T> type) {
        proxy = Proxy.newProxyInstance(JdbcObject.class.getClassLoader(), new Class<?>[] { type }, this);
        return (T) proxy;
    }

    Object getProxy() {
        return proxy;
    }

    public Object invoke(Object target, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return target == args[0];
                case "hashCode":
                    return System.identityHashCode(target);
                default:
                    return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(target));
            }
        }
        Method own;
        try {
            own = getClass().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new SQLFeatureNotSupportedException(method.getName() + " is not supported.");
        }
        try {
            return own.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw toSqlException(e.getCause());
        }
    }

    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(proxy)) {
            return type.cast(proxy);
        }
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type.getName() + ".");
    }

    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(proxy);
    }

    public java.sql.SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    static SQLException toSqlException(Throwable e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        return new SQLException(StringUtil.getMessage(e), e);
    }
}
