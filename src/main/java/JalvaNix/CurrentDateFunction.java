/*
 * Rewrites a CURDATE call with no arguments, matched without regard to case, into a CURRENT_DATE
 * call. The rewritten call keeps the alias when the column has one.
 */
package JalvaNix;

final class CurrentDateFunction implements FunctionRewriter {
  @Override
  public Expression rewrite(SelectColumn expression) throws Exception {
    FunctionCall func = (FunctionCall)expression;

    return expression.isAliased() ? new FunctionCall("CURRENT_DATE", func.getAlias(), func.getArguments()) : new FunctionCall("CURRENT_DATE", func.getArguments());
  }

  @Override
  public boolean matches(SelectColumn expression) {
    if (!(expression instanceof FunctionCall)) {
      return false;
    }

    FunctionCall func = (FunctionCall)expression;

    return (StringUtil.equalsIgnoreCase("CURDATE", func.getName())) && (0 == func.getArguments().size());
  }
}
