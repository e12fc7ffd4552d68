/*
 * Immutable holder that groups two connectors with their owner; the constructor sets all three
 * references once and the getters only read them.
 */
package JalvaNix;

public final class ConnectorPair {
  
  private final ConnectorOwner owner;
  private final Connector left;
  private final Connector right;
  
  public ConnectorPair(ConnectorOwner owner, Connector left, Connector right) {
    this.owner = owner;
    this.left = left;
    this.right = right;
  }

  public Connector getLeft() {
    return left;
  }
  
  public Connector getRight() {
    return right;
  }

  public ConnectorOwner getOwner() {
    return owner;
  }
  
}
