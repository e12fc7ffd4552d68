package JalvaNix;

/**
 * Evaluates exactly two parameters through a shared {@link DefaultResolver}.
 */
public class DefaultValueFunction extends BaseFunction implements SqlFunction {

  // A backing method delegate.
  private final static DefaultResolver delegate = new DefaultResolver();

  @Override
  public String evaluate(String[] params) throws PrefixedException {

    // Only exactly two parameters are accepted. The resolver gets the second one followed by the
    // fixed values "1" and "0".
    if (params.length == 2) {
      return delegate.resolve(params[0], new String[] {
          params[1],
          "1",
          "0"
      });
    }

    throw ErrorWrapper.create(StringUtil.getClassName(this), "Two parameters are required.", new Object[0]);
  }

}
