/*
 * Receives a single integer index through one callback method.
 */
package JalvaNix;

public interface IndexCallback
{
  public void onIndex(int index); 
}
