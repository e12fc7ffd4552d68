package JalvaNix;

public class ResourceHolder implements ClosableResource {

    
  public RowCursor target = null;

    
  public ResourceHolder(RowCursor target) {
    this.target = target;
  }

    
  @Override
  public void close() throws Exception {
    if (target != null) {
      target.close();
      target = null;
    }
  }

}
