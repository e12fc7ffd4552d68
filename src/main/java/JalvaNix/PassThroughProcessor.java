package JalvaNix;

class PassThroughProcessor implements ValueProcessor {

  /**
   * Returns the record unchanged.
   */
  @Override
  public Object process(Object record, ConversionOptions lookup) throws Exception {
    return record;
  }
}
