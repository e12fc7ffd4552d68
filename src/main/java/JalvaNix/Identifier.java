/*
 * Represents a column reference with an optional table, bind value and alias. Every shorter
 * constructor funnels into the six-argument one. They pass explicitName true exactly when a
 * separate name argument is given. getAlias falls back to the target name when no alias was set.
 * clone rebuilds the object from the same fields and then copies the inherited state.
 */
package JalvaNix;

/**
 * Implements the Identifier expression. The Identifier expression
 * is a reference to a column or an alias.
 */
public class Identifier extends SelectColumn {

	protected final TableRef table;
	private final Expression bindValue;
	private final String alias;

	/**
	 * The value doubles as the name, so the name counts as not explicit.
	 */
	public Identifier(String value) {
		this(null, value, value, null, false);
	}

	public Identifier(String value, String name) {
		this(null, value, name, null, true);
	}

	public Identifier(String value, Expression bindValue) {
		this(null, value, value, bindValue, false);
	}

	public Identifier(String value, String name, Expression bindValue) {
		this(null, value, name, bindValue, true);
	}

	public Identifier(TableRef table, String value) {
		this(table, value, value, null, false);
	}

	public Identifier(TableRef table, String value, String name) {
		this(table, value, name, null, true);
	}

	public Identifier(TableRef table, String value, String name, Expression bindValue) {
		this(table, value, name, bindValue, true);
	}

	public Identifier(TableRef table, String value, Expression bindValue) {
		this(table, value, value, bindValue, false);
	}

	public Identifier(TableRef table, String value, String name,
		Expression bindValue, boolean explicitName) {
		this(table, value, name, bindValue, explicitName, null);
	}

	public Identifier(TableRef table, String value, String name,
		Expression bindValue, boolean explicitName, String alias) {
		super(value, name, explicitName);
		this.table = table;
		this.bindValue = bindValue;
		this.alias = alias;
	}

	/**
	 * Sets ordinal and options after construction; this form never has a bind value.
	 */
	public Identifier(TableRef table, String value, String name, int ordinal, SchemaBundle options) {
		this(table, value, name, null, true);
		this.ordinal = ordinal;
		this.options = options;
	}

	/**
	 * Returns the bind parameter expression
	 */
	@Override
	public Expression getBindValue() {
		return bindValue;
	}

	/**
	 * Returns true if this identifier is a bind parameter.
	 */
	@Override
	public boolean isBindParameter() {
		return ExpressionUtils.isParameter(bindValue);
	}

	/**
	 * Returns true if the value for this column is a null.
	 */
	@Override
	public boolean isNullValue() {
		// A missing bind value, or any exception while reading it, counts as not null.
		try {
			Expression expr = getBindValue();
			if(expr == null)
				return false;

			Value v = expr.getValue();
			return (v.getType() == ValueType.NULL);
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	public Object clone() {
		// Rebuilds with getName as value, getTargetName as name and isAliased() as the
		// explicit-name flag, then copyFrom carries over inherited state such as ordinal.
		Identifier tn = new Identifier(table, this.getName(),
			this.getTargetName(), bindValue, this.isAliased(), alias);
		tn.copyFrom(this);
		return tn;
	}

	@Override
	public boolean matchesName(String other) {
		if(!StringUtil.isNullOrEmpty(other)) {
			// Only getName is compared, ignoring case; a null or empty name never matches.
			return (other.equalsIgnoreCase(this.getName()));
		}
		return false;
	}

	@Override
	public boolean isDerived() {
		return false;
	}

	@Override
	public Value getEmptyValue() {
		return Value.empty();
	}

	/**
	 * Returns the table reference
	 */
	@Override
	public TableRef getTable() {
		return table;
	}

	/**
	 * Returns the column alias if one is defined.
	 */
	public String getAlias() {
		// The explicit alias wins; without one the target name is returned.
		return alias != null ? alias : getTargetName();
	}
}
