package JalvaNix;

class QueryIgnoreStep extends BaseStatement {

	@Override
	public ResultSource execute() throws Exception {
		
		DriverStatement statement = getStatement();
	
		if(statement instanceof OptionAwareStatement) {
			try {
				StatementOption option = command.getOption();
				if (option != null) {
					((OptionAwareStatement)statement).applyOption(option.getValue());
				}
		
			} catch (ProcedureException pe) {
				if (QueryErrors.isIgnorable(pe)) {
					QueryLogger.log(0, LogCategory.EXECUTION, "Query Ignored: \"{0}\". {1}", command.getText(), ErrorFormatter.format(pe));
				} else {
					throw pe;
				}
			}
		} else {
			QueryLogger.log(0, LogCategory.EXECUTION, "Query Ignored: \"{0}\". ", command.getText());
		}
		
		return new ResultBuilder(context, null).withCount(0).build();
	}
}
