/*
 * Drops the backup copy of a table and tracks backup progress as bit flags in state, while
 * subclasses supply the execution steps. dropBackupTable does nothing unless the flag of value 2
 * is set. It wraps the drop in the BackupSupport start, end or fail calls, puts back the
 * connection's original auto-commit setting, and resets state to 1 on success. Any failure is
 * logged, not rethrown.
 */
package JalvaNix;

abstract class BackupTableDropper {
	protected DatabaseConnection connection;

	protected Logger logger;

	protected int state;

	protected TableRef backupTable;

	private boolean autoCommit;

	public BackupTableDropper(DatabaseConnection connection, boolean autoCommit, Logger logger) {
		this.connection = connection;
		this.logger = logger;
		this.autoCommit = autoCommit;
		this.state = 1;
	}

	public abstract void executeWithContext(TableRef masterTable, ExecutionContext execution) throws Exception;
	
	public abstract void execute(TableRef masterTable) throws Exception;

	public void dropBackupTable(TableRef masterTable) {
		// If we're not backingup anything, return
		if (!hasState(2))
			return;

		// Build table_cdata_backup_table_
		if (backupTable == null)
			backupTable = backupTableFor(masterTable);

		try {
			// The original auto-commit value is read before any BackupSupport call, so the finally
			// block can put it back whether the drop succeeds or fails.
			boolean originalAutoCommit = connection.isAutoCommit();
			try {
				BackupSupport.startBackup(connection, true, autoCommit, logger);

				BackupSupport.dropTable(connection, backupTable);

				BackupSupport.endBackup(connection, true, autoCommit, logger);
			} catch (Exception ex) {
				BackupSupport.failBackup(connection, true, autoCommit, logger, ex);
				throw ex;
			} finally {
				BackupSupport.restoreAutoCommit(connection, originalAutoCommit);
			}

			// reset all states since the backup table has been dropped
			this.state = 1;
		} catch (Exception ex) {
			// Without a logger, a failed drop passes silently and state keeps its flags.
			if (logger != null)
				logger.log(2, MessageBundle.DROP_BACKUP_TABLE.format(connection.getName()),
					"Unable to drop the backup table of '{0}'. Error: {1}", masterTable.getDisplayName(), StringUtil.stackTraceOf(ex));
		}
	}

	public boolean hasState(int state) {
		// Bitwise test: with state 3, hasState(2) gives 2 & 3 = 2 > 0, so true; with state 1 it
		// gives 0, so false.
		return (state & this.state) > 0;
	}

	protected static TableRef backupTableFor(TableRef masterTable) {
		// Example: a master table named orders gives orders_cdata_backup_table_, in the same
		// catalog and schema.
		String tableName = masterTable.getName() + "_cdata_backup_table_";
		return TableRef.builder(masterTable.getCatalog(), masterTable.getSchema(), tableName).build();
	}
}
