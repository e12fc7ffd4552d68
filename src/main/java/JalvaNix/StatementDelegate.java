/*
 * Wraps a JDBC Statement so that each Statement method it overrides runs inside a CallScope,
 * obtained from CallScope.open() before the call and closed after it. Arguments and return values
 * of the wrapped statement pass through, and its exceptions are rethrown. Returned objects such as
 * result sets and the connection come straight from the wrapped statement and are not wrapped
 * here. getImpl and isProxyFor, from ProxyWrapper, skip the scope and look only at the stored
 * statement, which is the only state the class holds.
 */
package JalvaNix;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Delegate class for {@link Statement}.
 */

public class StatementDelegate implements ProxyWrapper, Statement {

    /**
     * The wrapped statement that every forwarded call reaches; being final, it is never replaced
     * after construction.
     */
    private final Statement delegate;

    /**
     * Stores the statement without a null check. With null, getImpl returns null, isProxyFor
     * returns false, and each forwarded method fails with a NullPointerException that goes through
     * the same scope handling as any other failure.
     */
    public StatementDelegate(final Statement s) {
        this.delegate = s;
    }

    /**
     * Unchecked cast: the caller picks T, and because of erasure a wrong choice fails with
     * ClassCastException where the result is assigned, not inside this method.
     */
    @Override
    public <T> T getImpl() {
        return (T) this.delegate;
    }

    /**
     * Looks only at the wrapped statement, so asking for StatementDelegate.class or
     * ProxyWrapper.class gives false unless the wrapped statement is itself such an object; no
     * CallScope is opened here.
     */
    @Override
    public boolean isProxyFor(final Class<?> iface) {
        return iface.isInstance(this.delegate);
    }

    /**
     * The scope is opened before the delegate call and closed in finally on every path. When open
     * returns null, nothing is closed. When the delegate throws, the throwable is kept in thrown
     * and rethrown, and a failure of call.close() is attached to it with addSuppressed, so the
     * original failure reaches the caller. Rethrowing a Throwable compiles because the try body
     * can only throw SQLException or unchecked exceptions, which the method may pass on.
     */
    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.executeQuery(sql);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                // On the success path a failure of call.close() is not caught, so it leaves the
                // finally block and replaces the return value; the caller then gets that exception
                // instead of the ResultSet, which this code does not close.
                call.close();
            }
        }
    }

    /**
     * Same scope handling as executeQuery. If the scope close fails after a successful call, the
     * update has already run on the wrapped statement even though the caller sees an exception and
     * no row count.
     */
    @Override
    public int executeUpdate(final String sql) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.executeUpdate(sql);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The wrapped statement is closed first and the scope after, so when both fail the caller sees
     * the statement's SQLException with the scope failure suppressed inside it.
     */
    @Override
    public void close() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.close();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Even plain property reads open and close a scope, so a getter can fail because of the scope
     * although the wrapped statement answered; the value read is then discarded.
     */
    @Override
    public int getMaxFieldSize() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getMaxFieldSize();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The size is forwarded without range checks; under JDBC a negative value is rejected by the
     * wrapped driver with its own SQLException.
     */
    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setMaxFieldSize(max);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The wrapped statement's row cap is returned as is; under JDBC zero means no limit, and
     * nothing here adjusts it.
     */
    @Override
    public int getMaxRows() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getMaxRows();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * If the scope close fails after this call, the new limit is already set on the wrapped
     * statement although the caller sees an exception.
     */
    @Override
    public void setMaxRows(final int max) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setMaxRows(max);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The wrapper keeps no copy of this or any other setting; each setter only forwards, so the
     * wrapped statement alone holds the state.
     */
    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setEscapeProcessing(enable);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The timeout in seconds comes from the wrapped statement; zero, which under JDBC means no
     * limit, is passed back unchanged.
     */
    @Override
    public int getQueryTimeout() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getQueryTimeout();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * No check of the value is made here; a negative number of seconds is left for the wrapped
     * driver to reject.
     */
    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setQueryTimeout(seconds);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Cancel gets the same scope handling as the other calls; a failure in the wrapped statement's
     * cancel is rethrown after its scope has been closed.
     */
    @Override
    public void cancel() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.cancel();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Returns the wrapped statement's warning chain itself, so warnings read through the wrapper
     * and through the wrapped statement are the same objects.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getWarnings();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Clears the chain that getWarnings hands out, since both calls reach the same wrapped
     * statement.
     */
    @Override
    public void clearWarnings() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.clearWarnings();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The name is forwarded as is, null included; what a given name means is left to the wrapped
     * driver.
     */
    @Override
    public void setCursorName(final String name) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setCursorName(name);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The boolean tells which kind of result comes first, as in JDBC; callers then read it through
     * getResultSet or getUpdateCount, each of which is its own scoped call.
     */
    @Override
    public boolean execute(final String sql) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.execute(sql);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The current result set comes back unwrapped, or null when the wrapped statement has none, as
     * JDBC specifies.
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getResultSet();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Under JDBC, -1 means the current result is a result set or there are no more results; the
     * value passes through unchanged.
     */
    @Override
    public int getUpdateCount() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getUpdateCount();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Moving to the next result goes through the wrapped statement, which under JDBC closes a
     * ResultSet obtained earlier with getResultSet, including one handed out by this wrapper,
     * since it is the same object.
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getMoreResults();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The direction constant, such as ResultSet.FETCH_FORWARD, is forwarded without checks; an
     * unsupported value is for the driver to reject.
     */
    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setFetchDirection(direction);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Reports the direction held by the wrapped statement, including one set directly on it rather
     * than through this wrapper.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getFetchDirection();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The row-count hint is forwarded as is; under JDBC zero lets the driver choose.
     */
    @Override
    public void setFetchSize(final int rows) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setFetchSize(rows);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Returns the hint held by the wrapped statement; the wrapper does not remember the value last
     * passed to setFetchSize.
     */
    @Override
    public int getFetchSize() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getFetchSize();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Concurrency is fixed when the wrapped statement was created; this class only reports it.
     */
    @Override
    public int getResultSetConcurrency() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getResultSetConcurrency();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Like concurrency, the result set type comes from how the wrapped statement was created and
     * is reported unchanged.
     */
    @Override
    public int getResultSetType() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getResultSetType();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Batch commands accumulate in the wrapped statement, not in the wrapper, and each addBatch is
     * its own scoped call; three addBatch calls followed by executeBatch open four scopes in all.
     */
    @Override
    public void addBatch(final String sql) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.addBatch(sql);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Empties the command list held by the wrapped statement; nothing is kept in the wrapper to
     * clear.
     */
    @Override
    public void clearBatch() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.clearBatch();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The update-count array comes from the wrapped driver. If the scope close fails after
     * success, the batch has run but the counts are lost to the caller.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.executeBatch();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The connection comes straight from the wrapped statement; this class does not wrap it.
     */
    @Override
    public Connection getConnection() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getConnection();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * current is a JDBC constant such as Statement.CLOSE_CURRENT_RESULT or
     * Statement.KEEP_CURRENT_RESULT and is forwarded unchanged; which open results stay open is up
     * to the driver.
     */
    @Override
    public boolean getMoreResults(final int current) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getMoreResults(current);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The generated keys come back as the wrapped statement's own ResultSet, not wrapped here.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getGeneratedKeys();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The flag, such as Statement.RETURN_GENERATED_KEYS, is forwarded unchanged; the keys are then
     * read through getGeneratedKeys.
     */
    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.executeUpdate(sql, autoGeneratedKeys);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The index array is handed on as is; this class neither copies nor checks it.
     */
    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.executeUpdate(sql, columnIndexes);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The column-name array is passed by reference, as with the index variant, with no check here.
     */
    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.executeUpdate(sql, columnNames);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Same as execute(sql) plus the generated-keys flag; the boolean still tells whether a result
     * set comes first.
     */
    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.execute(sql, autoGeneratedKeys);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Index-based form of the generated-keys request; the array is forwarded unchecked.
     */
    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.execute(sql, columnIndexes);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Name-based form of the generated-keys request; the names go to the wrapped statement
     * unchecked.
     */
    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.execute(sql, columnNames);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Holdability is reported as the wrapped statement holds it; this class never sets it.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.getResultSetHoldability();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The wrapper has no closed flag of its own, so after close() this reports whatever the
     * wrapped statement says and still opens a scope to ask.
     */
    @Override
    public boolean isClosed() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.isClosed();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * The poolable hint goes to the wrapped statement; this class takes no part in pooling.
     */
    @Override
    public void setPoolable(final boolean poolable) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.setPoolable(poolable);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Reads back the hint held by the wrapped statement, whether it was set through this wrapper
     * or directly.
     */
    @Override
    public boolean isPoolable() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.isPoolable();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Close-on-completion is tracked by the wrapped statement, so it closes itself once its result
     * sets are closed, with no call to this wrapper's close().
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            delegate.closeOnCompletion();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Reports the wrapped statement's flag; nothing in this class records that closeOnCompletion
     * was called.
     */
    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.isCloseOnCompletion();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Unlike getImpl, this goes through a scope and asks the wrapped statement, so for
     * StatementDelegate.class it is the wrapped statement that decides, not this wrapper.
     */
    @Override
    public <T> T unwrap(final Class<T> type) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.unwrap(type);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }

    /**
     * Answered by the wrapped statement inside a scope; isProxyFor instead uses isInstance
     * directly and opens no scope.
     */
    @Override
    public boolean isWrapperFor(final Class<?> type) throws SQLException {
        final CallScope call = CallScope.open();
        Throwable thrown = null;
        try {
            return delegate.isWrapperFor(type);
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            if (call == null) {

            } else if (thrown != null) {
                try {
                    call.close();
                } catch (Throwable closeThrown) {
                    thrown.addSuppressed(closeThrown);
                }
            } else {
                call.close();
            }
        }
    }
    
}
