package JalvaNix;

/**
 * Has a single abstract method, so a lambda taking (long, int) can implement it.
 */
interface LongIntListener {
  
  /**
   * A listener for a long, int pair. The meaning of the parameters is
   * left to the implementing class.
   */
  public abstract void accept( long x, int y );
  
}
