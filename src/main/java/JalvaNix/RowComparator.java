package JalvaNix;

import java.util.Comparator;

public class RowComparator implements Comparator<ColumnDescriptor> {
    @Override
    public int compare(ColumnDescriptor a, ColumnDescriptor b) {
        throw new UnsupportedOperationException();
    }
}
