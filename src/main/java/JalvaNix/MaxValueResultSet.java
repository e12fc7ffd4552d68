/*
 * Wraps a result source and tracks the largest value of one column while rows are read. The
 * constructor finds the column by alias or name from the settings and records its SQL type. Each
 * successful next then feeds that column's value into updateMax. Every other call passes straight
 * through to the wrapped source. getMax stays null if no column matched, if no row has been read
 * yet, or if every value read so far was null.
 */
package JalvaNix;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Finds the max value of an attribute in the result set.
 */
public class MaxValueResultSet implements ResultSource {

	private MaxValueSettings settings;
	private ResultSource source;
	private Argument[] metadata;
	private Object currentMax; 
	/**
	 * -1 means no column matched, and then nothing is tracked.
	 */
	private int targetIndex = -1;
	/**
	 * The TIMESTAMP default stays only when no column matched.
	 */
	private int targetType = Types.TIMESTAMP;


	public MaxValueResultSet(ResultSource source, MaxValueSettings settings) throws Exception {
		this.source = source;
		this.settings = settings;
		// The order matters: resolveTargetType reads the targetIndex that findTargetColumn sets.
		findTargetColumn();
		resolveTargetType();
	}

	@Override
	public boolean hasRows() throws Exception {
		return source.hasRows();
	}

	@Override
	public boolean next() throws Exception {
		boolean rc = source.next();
		if(targetIndex > -1 && rc) {
			// Only rows actually read count, and the value is fetched as the column's own type.
			updateMax(source.getValue(targetIndex, targetType));
		}
		return rc;
	}

	@Override
	public boolean isNullAt(int col) throws Exception {
		return source.isNullAt(col);
	}

	@Override
	public void close() throws Exception {
		source.close();
	}

	@Override
	public Argument[] getColumns() throws Exception {
		// Column metadata is fetched once and cached.
		if(metadata == null) {
			metadata = source.getColumns();
		}
		return metadata;
	}

	@Override
	public Object getValue(int column) throws Exception {
		return source.getValue(column);
	}

	@Override
	public Object getValue(int column, int type) throws Exception {
		return source.getValue(column, type);
	}

	@Override
	public int getColumnCount() {
		return source.getColumnCount();
	}

	@Override
	public int getRowCount() throws Exception {
		return source.getRowCount();
	}

	@Override
	public void setListener(RowListener listener) {
		source.setListener(listener);
	}

	/**
	 * Returns the max value
	 */
	public Object getMax() {
		return currentMax;
	}

	/**
	 * Resolves the target column's type
	 */
	private void resolveTargetType() throws Exception {
		if(targetIndex > -1) {
			targetType = source.getColumns()[targetIndex].getDataType();
		}
	}

	/**
	 * Searches for the column and sets the target column index
	 */
	private void findTargetColumn() throws Exception {
		Argument[] cols = source.getColumns();
		for(int i=0; i<cols.length; i++) {
			// For each column, a non-null alias is compared first; otherwise the name is. The
			// first match ends the search.
			if(cols[i].getAliasName() != null
				&& StringUtil.equalsIgnoreCase(settings.columnName, cols[i].getAliasName())) {
				targetIndex = i;
				break;
			}
			else if(StringUtil.equalsIgnoreCase(settings.columnName, cols[i].getName())) {
				targetIndex = i;
				break;
			}
		}
	}

	/**
	 * Updates the current max with a new value
	 */
	private void updateMax(Object value) throws PrefixedException {
		if(value == null)
			return;

		// DATE values become DateValue and Timestamp values become DateParser, so the comparisons
		// below can cast them.
		if(targetType == Types.DATE)
			value = DateValue.fromDate((java.sql.Date)value);
		else if(value instanceof Timestamp) {
			value = new DateParser((Timestamp)value);
		}

		// The first non-null value seeds the max; for types not listed below, it is never
		// replaced.
		if(currentMax == null) {
			currentMax = value;
		}
		else if(targetType == Types.TIMESTAMP) {
			if(((DateParser)value).compareTo((DateParser)currentMax) > 0)
				currentMax = value;
		}
		else if(targetType == Types.DATE) {
			if(((DateValue)value).compareTo((DateValue)currentMax) > 0)
				currentMax = value;
		}
		else if(targetType == Types.BIGINT) {
			if((Long)value > (Long)currentMax)
				currentMax = value;
		}
		else if(targetType == Types.INTEGER) {
			if(((Integer)value).intValue() > ((Integer)currentMax).intValue())
				currentMax = value;
		}
		else if(targetType == Types.VARCHAR) {

			String str = (String)value;
			String strMax = (String)currentMax;

			// Both hex numbers
			if(str.startsWith("0x") && strMax.startsWith("0x")) {
				// check if same hex length - can't compare diff str values
				if(str.length() == strMax.length() && str.compareTo(strMax) >0)
					currentMax = value;
			}
			else if(StringUtil.isNumeric(str)
				&& StringUtil.isNumeric(strMax)) {

				// Numeric strings compare as longs, e.g. "10" beats "9" where string order would
				// pick "9". Long.MIN_VALUE is the fallback if a parse fails. A hex string paired
				// with a non-hex one never replaces the max.
				long num = StringUtil.toLong(str, Long.MIN_VALUE);
				long numMax = StringUtil.toLong(strMax, Long.MIN_VALUE);
				if(num > numMax)
					currentMax = value;
			}
		}
	}
}
