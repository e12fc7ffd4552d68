/*
 * Rebuilds a table reference that keeps catalog, schema, name and alias, and also the option only
 * for table-valued functions; filters and projections are always allowed.
 */
package JalvaNix;

final class TvfAwareRewriter implements ScopeRule {
	@Override
	public TableRef rewrite(TableRef table, SourceKind sourceKind) {
		if (SourceKind.TVF == sourceKind) {
			// table-valued functions also keep their options
			return TableRef.builder(table.getCatalog(), table.getSchema(), table.getName())
					.option(table.getOption())
					.alias(table.getAlias())
					.build();
		}
		else
		{
			// For every other source kind, the table's option is dropped.
			return TableRef.builder(table.getCatalog(), table.getSchema(), table.getName())
					.alias(table.getAlias())
					.build();
		}
	}	
	
	@Override
	public boolean allowsFilter(TableRef table, SourceKind sourceKind) {
		return true;
	}

	@Override
	public boolean allowsProjection(TableRef table, SourceKind sourceKind) {
		return true;
	}
}
