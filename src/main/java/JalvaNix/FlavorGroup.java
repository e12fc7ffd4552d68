package JalvaNix;

import java.util.ArrayList;

public class FlavorGroup {
    public final String flavorExpr;
    public final String flavorValue;
    public final ArrayList<ColumnDescriptor> rows = new ArrayList<ColumnDescriptor>();

    public FlavorGroup(String flavorExpr, String flavorValue) {
        this.flavorExpr = flavorExpr;
        this.flavorValue = flavorValue;
    }
}
