/*
 * Contract for turning a column descriptor into a string value, with a default and a parts-aware
 * variant.
 */
package JalvaNix;

public interface ValueSource {

  public String getDefault() throws PrefixedException;

  public String evaluate(ColumnDescriptor value) throws PrefixedException;

  public String evaluateParts(ColumnDescriptor value, String[] parts)
      throws PrefixedException;
}
