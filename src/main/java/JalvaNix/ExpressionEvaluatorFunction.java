/*
 * Evaluates the expression text in the first parameter against the remaining parameters. Each
 * distinct expression text is compiled once and then reused from a cache held by this instance.
 */
package JalvaNix;

import java.util.Hashtable;

public class ExpressionEvaluatorFunction extends BaseFunction
  implements SqlFunction {
  /**
   * Keyed by the exact expression text. Entries are never removed, so the cache grows with each
   * distinct expression that this instance evaluates.
   */
  private Hashtable<String, CompiledExpression> compiledCache = new Hashtable();

  @Override
  public String evaluate(String[] parameters)
    throws PrefixedException {
    if (parameters.length < 1) {
      throw ErrorWrapper.create("EXPR", "You must set one parameter.", new Object[0]);
    }

    String expression = parameters[0];
    CompiledExpression compiledExpression = null;
    if (this.compiledCache.containsKey(expression)) {
      compiledExpression = this.compiledCache.get(expression);
    } else {
      try {
        // Only a successful compile is cached, so an expression that fails to compile is compiled
        // again, and fails again, on each call.
        compiledExpression = CompiledExpression.compile(expression);
        this.compiledCache.put(expression, compiledExpression);
      } catch (Exception ex) {
        throw new PrefixedException("EXPR", StringUtil.getMessage(ex));
      }
    }

    // Drops the expression itself: for parameters ["a+b", "1", "2"], the compiled expression
    // receives ["1", "2"].
    String[] trimmedParams = new String[parameters.length - 1];
    System.arraycopy(parameters, 1, trimmedParams, 0, parameters.length - 1);
    try {
      return compiledExpression.evaluate(trimmedParams);
    } catch (ExpressionException ex) {
      throw new PrefixedException("EXPR", StringUtil.getMessage(ex));
    }
  }
}
