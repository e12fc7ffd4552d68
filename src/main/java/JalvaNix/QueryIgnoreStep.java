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
		
			} catch (PrefixedException pe) {
				if (ErrorWrapper.isIgnorable(pe)) {
					Logger.DEFAULT.log(0, LogCategory.EXECUTION, "Query Ignored: \"{0}\". {1}", command.getSql(), StringUtil.getMessage(pe));
				} else {
					throw pe;
				}
			}
		} else {
			Logger.DEFAULT.log(0, LogCategory.EXECUTION, "Query Ignored: \"{0}\". ", command.getSql());
		}
		
		return new ResultBuilder(context, null).withCount(0).build();
	}
}
