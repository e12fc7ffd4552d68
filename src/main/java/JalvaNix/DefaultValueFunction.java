package JalvaNix;

/**
 * Evaluates exactly two parameters through a shared {@link DefaultResolver}.
 */
public class DefaultValueFunction extends BaseParamFunction implements SqlFunction {

  // A backing method delegate.
  private final static DefaultResolver delegate = new DefaultResolver();

  @Override
  public String evaluate(String[] params) throws ProcedureException {

    if (params.length == 2) {
      return delegate.resolve(params[0], new String[] {
          params[1],
          "1",
          "0"
      });
    }

    throw ErrorFactory.create(StringUtils.getClassName(this), "Two parameters are required.", new Object[0]);
  }

}
