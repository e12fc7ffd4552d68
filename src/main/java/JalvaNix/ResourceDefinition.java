package JalvaNix;

import java.util.Vector;

public class ResourceDefinition {
    public Vector columns = new Vector();
    public Vector properties = new Vector();
}
