package JalvaNix;

public class ResourceHolder implements ClosableResource {

    
  public ManagedResource target = null;

    
  public ResourceHolder(ManagedResource target) {
    this.target = target;
  }

    
  @Override
  public void close() throws Exception {
    if (target != null) {
      target.release();
      target = null;
    }
  }

}
