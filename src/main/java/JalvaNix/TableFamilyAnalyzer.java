package JalvaNix;

import java.util.ArrayList;
import java.util.Hashtable;

public class TableFamilyAnalyzer {

	private Hashtable<String, TableSchema> tableSchemas;
	private SchemaCache schemaCache;

	private ParsedStatement rootStatement;

	private ArrayList<TableRef> tables;
	private Hashtable<String, String> joinedTables;

	private ArrayList<Object> reasons;
	private String reasonText;

	private boolean hasFamily;
	private boolean hasUnsupported;
	private boolean enhancedSql;

	private String familyName;
	private String rootAlias;

	public TableFamilyAnalyzer(Hashtable<String, TableSchema> tableSchemas, SchemaCache schemaCache,
			ParsedStatement rootStatement) {

		this.tableSchemas = tableSchemas;
		this.schemaCache = schemaCache;
		this.rootStatement = rootStatement;

		tables = new ArrayList<TableRef>();
		joinedTables = new Hashtable<String, String>();

		reasons = new ArrayList<Object>();
		reasonText = null;

		hasFamily = false;

		familyName = null;
		rootAlias = null;
	}

	public void setEnhancedSql(boolean value) {
		enhancedSql = value;
	}

	public String getReasonText() {
		return reasonText;
	}

	public ArrayList<Object> getReasons() {
		return reasons;
	}

	private void addReason(String message, Object source) {
		if (reasonText == null) {
			reasonText = message;
		} else {
			reasonText = reasonText + "; " + message;
		}

		reasons.add(source);
	}

	public void analyze() throws PrefixedException {
		checkJoins(rootStatement);
		if (!hasFamily) {
			return;
		}

		if (!validateStatement(rootStatement)) {
			return;
		}

		checkFamilyConditions();
	}

	public boolean hasFamily() {
		return hasFamily;
	}

	public String getRootAlias() {
		if (rootAlias == null) {
			return familyName + "$root";
		} else
			return rootAlias;
	}

	public String getFamilyName() {
		return familyName;
	}

	public boolean isInFamily(TableRef ref) {
		if (!hasFamily) {
			return false;
		}

		return StringUtil.equalsIgnoreCase(ref.getName(), familyName);
	}

	public ArrayList<TableRef> getTables() {
		return tables;
	}

	public boolean hasUnsupported() {
		return hasUnsupported;
	}

	// The family's document table: its key is the document id
	public boolean isKeyed(TableRef ref) throws PrefixedException {
		return StringUtil.isNullOrEmpty(schemaCache.getChildPath(ref.getName()));
	}

	public String getBucket() {
		return familyName;
	}

	public String getScope() throws PrefixedException {
		return schemaCache.getScope(familyName);
	}

	private boolean isPhysicalTable(TableRef ref) {
		return !TableNames.isSystemTable(ref.getName()) && !TableNames.isTempTable(ref.getName());
	}

	private void checkJoins(ParsedStatement node) throws PrefixedException {
		if (node.getConstraints() != null && node.getConstraints().size() > 0) {
			addReason("WITH clause is not supported without enhanced SQL mode", node.getConstraints());
			return;
		}

		ExpressionList joins = null;
		ExpressionList from = null;

		if (node instanceof QueryNode) {
			joins = ((QueryNode) node).getJoins();

			if (node instanceof FromListStatement) {
				from = ((FromListStatement) node).getFromTables();
			}
		}

		if (node.getTable() != null) {
			checkTable(node.getTable());
		}

		if (from != null) {
			for (TableRef table : (ExpressionList<TableRef>) from) {
				checkTable(table);
			}
		}

		if (joins != null) {
			for (JoinClause join : (ExpressionList<JoinClause>) joins) {
				if (join.getJoinedTable() != null) {
					checkTable(join.getJoinedTable());
				}
			}
		}
	}

	private void checkTable(TableRef table) throws PrefixedException {
		if (table.getSubquery() != null) {
			return;
		}

		boolean virtualTable = false;

		if (table.getParent() != null) {
			addReason("Nested joins are not supported without enhanced SQL mode", table);

			if (table.getName().startsWith("mj123456790")) {
				virtualTable = true;
			}

			checkTable(table.getParent());
		}

		if (table.getFunctionCall() != null) {
			addReason("Table valued functions are not supported", table);
			return;
		}

		if (table.getJoin() != null) {
			TableRef childTable = table.getJoin().getJoinedTable();
			if (childTable != null) {
				checkTable(childTable);
			}
		}

		if (isPhysicalTable(table)) {
			if (!virtualTable) {
				if (!StringUtil.isNullOrEmpty(schemaCache.resolveSource(table.getName()))) {
					if (!hasFamily) {
						hasFamily = true;
						familyName = schemaCache.getFamilyRoot(table.getName());
					}
				}
			}
		} else {
			hasUnsupported = true;
		}
	}

	private boolean checkChildJoin(JoinClause join) throws PrefixedException {
		if (join.getJoinType() != JoinType.INNER) {
			addReason("Non-INNER joins on child tables are not supported without enhanced SQL mode", join);
		}

		if (!(join.getCondition() instanceof BinaryComparison)) {
			addReason("Complex criteria on child table joins are not supported without enhanced SQL mode", join);
			return false;
		}

		BinaryComparison comparison = (BinaryComparison) join.getCondition();

		if (comparison.getOperator() != ComparisonOperator.EQUAL) {
			addReason("Non-equals comparisons in child table joins are not supported without enhanced SQL mode", join);
		}

		if (!(comparison.getLeft() instanceof Identifier)) {
			addReason("Complex criteria on child table joins are not supported without enhanced SQL mode", join);
			return false;
		}

		Identifier left = (Identifier) comparison.getLeft();

		if (!(comparison.getRight() instanceof Identifier)) {
			addReason("Complex criteria on child table joins are not supported without enhanced SQL mode", join);
			return false;
		}

		Identifier right = (Identifier) comparison.getRight();

		if (enhancedSql) {
			return checkEnhancedChildJoin(left, right, join);
		} else {
			return checkBasicChildJoin(left, right, join);
		}
	}

	private boolean checkEnhancedChildJoin(Identifier left, Identifier right, JoinClause join)
			throws PrefixedException {
		TableRef resolvedLeftTable = resolveTable(left.getTable());
		TableRef resolvedRightTable = resolveTable(right.getTable());

		String leftTableSource;
		String rightTableSource;

		try {
			leftTableSource = schemaCache.resolveSource(resolvedLeftTable.getName());
			rightTableSource = schemaCache.resolveSource(resolvedRightTable.getName());
		} catch (PrefixedException e) {
			addReason("Cannot resolve joined constituent to source table", join);
			return false;
		}

		TableRef parentTable = null;
		Identifier parentField = null;

		TableRef childTable = null;
		Identifier childField = null;
		
		if (leftTableSource.contains(rightTableSource)) {
			parentTable = resolvedRightTable;
			parentField = right;

			childTable = resolvedLeftTable;
			childField = left;
		} else if (rightTableSource.contains(leftTableSource)) {
			parentTable = resolvedLeftTable;
			parentField = left;

			childTable = resolvedRightTable;
			childField = right;
		} else {
			addReason("Cannot determine relationship between tables", join);
			return false;
		}
		
		String childTableParent = schemaCache.getParentName(childTable.getName());
        if (! StringUtil.equalsIgnoreCase(childTableParent, parentTable.getName())) {
            addReason("Expected parent table different than actual table", join);
            return false;
        }

		TableSchema parentSchema = tableSchemas.get(parentTable.getName().toLowerCase());
		if (parentSchema == null)
			parentSchema = tableSchemas.get(parentTable.getAlias().toLowerCase());

		TableSchema childSchema = tableSchemas.get(childTable.getName().toLowerCase());
		if (childSchema == null)
			childSchema = tableSchemas.get(childTable.getAlias().toLowerCase());

		if (parentSchema == null || parentSchema.getColumnCount() == 0 || childSchema == null
				|| childSchema.getColumnCount() == 0) {
			// can't analyze subqueries
			addReason("Cannot perform subquery child table join without enhanced SQL mode", join);
			return false;
		}

		Argument parentKeyColumn = parentSchema.getColumn(parentField.getColumnName());
		Argument childKeyColumn = childSchema.getColumn(childField.getColumnName());

		if (!BaseProcedure.isKeyField(parentKeyColumn) || !BaseProcedure.isParentRefField(childKeyColumn)) {
			addReason("Child joins that are not on keys are not supported without enhanced SQL mode", join);
			return false;
		}

		joinedTables.put(parentTable.getName().toLowerCase(), "");
		joinedTables.put(childTable.getName().toLowerCase(), "");

		return true;
	}

	private boolean checkBasicChildJoin(Identifier left, Identifier right, JoinClause join) throws PrefixedException {
		TableRef resolvedLeftTable = resolveTable(left.getTable());
		TableRef resolvedRightTable = resolveTable(right.getTable());

		TableSchema leftSchema = tableSchemas.get(resolvedLeftTable.getName().toLowerCase());
		if (leftSchema == null)
			leftSchema = tableSchemas.get(resolvedLeftTable.getAlias().toLowerCase());

		TableSchema rightSchema = tableSchemas.get(resolvedRightTable.getName().toLowerCase());
		if (rightSchema == null)
			rightSchema = tableSchemas.get(resolvedRightTable.getAlias().toLowerCase());

		if (leftSchema == null || leftSchema.getColumnCount() == 0 || resolvedLeftTable.getSubquery() != null
				|| rightSchema == null || rightSchema.getColumnCount() == 0 || resolvedRightTable.getSubquery() != null) {
			// can't analyze subqueries
			addReason("Cannot perform subquery child table join without enhanced SQL mode", join);
			return false;
		}

		Argument leftKeyColumn = leftSchema.getColumn(left.getColumnName());
		Argument rightKeyColumn = rightSchema.getColumn(right.getColumnName());

		if (!BaseProcedure.isKeyField(leftKeyColumn) || !BaseProcedure.isKeyField(rightKeyColumn)) {
			addReason("Child joins that are not on keys are not supported without enhanced SQL mode", join);
			return false;
		}

		joinedTables.put(resolvedLeftTable.getName().toLowerCase(), "");
		joinedTables.put(resolvedRightTable.getName().toLowerCase(), "");

		return true;
	}

	private boolean validateStatement(ParsedStatement node) throws PrefixedException {
		ExpressionList joins = null;
		ExpressionList from = null;

		if (node instanceof QueryNode) {
			joins = ((QueryNode) node).getJoins();

			if (node instanceof FromListStatement) {
				from = ((FromListStatement) node).getFromTables();
			}
		}

		if (node.getTable() != null) {
			if (!validateTable(node.getTable(), node)) {
				return false;
			}
		}

		if (from != null) {
			for (TableRef table : (ExpressionList<TableRef>) from) {
				if (!validateTable(table, node)) {
					return false;
				}
			}
		}

		if (joins != null) {
			for (JoinClause join : (ExpressionList<JoinClause>) joins) {
				if (!checkChildJoin(join)) {
					return false;
				}

				if (join.getJoinedTable() != null) {
					if (!validateTable(join.getJoinedTable(), join)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	private boolean validateTable(TableRef ref, Object source) throws PrefixedException {
		if (isPhysicalTable(ref)) {
			String family = schemaCache.getFamilyRoot(ref.getName());
			if (!StringUtil.equalsIgnoreCase(family, familyName)) {
				addReason("Cannot select tables from multiple families without enhanced SQL mode", source);
				return false;
			}

			if (family.equalsIgnoreCase(ref.getName())) {
				rootAlias = ref.getAlias();
			}

			boolean exists = false;

			for (TableRef existingRef : tables) {
				boolean sameName = StringUtil.equalsIgnoreCase(existingRef.getName(), ref.getName());
				boolean sameAlias = StringUtil.equalsIgnoreCase(existingRef.getAlias(), ref.getAlias());

				if (sameName && !sameAlias) {
					addReason("Cannot query same child table multiple times without enhanced SQL mode", source);
					return false;
				}

				if (sameName && sameAlias) {
					exists = true;
				}
			}

			if (!exists)
				tables.add(ref);
		}

		if (ref.getParent() != null) {
			if (!validateTable(ref.getParent(), ref)) {
				return false;
			}
		}

		if (ref.getJoin() != null) {
			JoinClause join = ref.getJoin();

			if (!checkChildJoin(join)) {
				return false;
			}

			if (join.getJoinedTable() != null) {
				if (!validateTable(join.getJoinedTable(), join)) {
					return false;
				}
			}
		}

		return true;
	}

	private void checkFamilyConditions() {
		if (tables.size() == 1) {
			return;
		}

		for (TableRef ref : tables) {
			if (!joinedTables.containsKey(ref.getName().toLowerCase())) {
				addReason(
						"All tables in a family must be a part of at least one condition when not using Enhanced SQL mode",
						rootStatement);
				return;
			}
		}
	}

	private TableRef resolveTable(TableRef sourceTable) {
		if (sourceTable == null) {
			return rootStatement.getTable();
		}

		TableRef resolvedTable = rootStatement.findTableByAlias(sourceTable.getAlias());
		if (resolvedTable == null) {
			resolvedTable = sourceTable;
		}

		return resolvedTable;
	}
}
