package JalvaNix;

import java.util.Comparator;

/** Orders child-table rows by their path in the document. */
public class RowComparator implements Comparator<ColumnDescriptor> {
    @Override
    public int compare(ColumnDescriptor a, ColumnDescriptor b) {
        try {
            return StringUtil.defaultIfNull(a.getValue("other:ChildPath"), "")
                    .compareToIgnoreCase(StringUtil.defaultIfNull(b.getValue("other:ChildPath"), ""));
        } catch (PrefixedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
