package JalvaNix;

/**
 * A value processor transforms a value within a given context.
 */
public interface ValueProcessor {

  /**
   * Applies a processor to the given data.
   */
  public Object process(Object val, ConversionOptions context) throws Exception;
}
