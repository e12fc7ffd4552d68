package JalvaNix;

import java.util.List;

public interface ViewProvider {

    void collectKeys() throws Exception;

    List<ColumnDescriptor> getResults() throws Exception;
}
