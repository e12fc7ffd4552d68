package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class RowBuffer {
    public HashMap columns;
    private ArrayList<Vector> rows = new ArrayList<Vector>();
    private int batchSize;
    private int timeout;

    public RowBuffer(int batchSize, int timeout) {
        this.batchSize = batchSize;
        this.timeout = timeout;
    }

    public ArrayList<Vector> newBatch() {
        rows = new ArrayList<Vector>();
        return rows;
    }

    public ArrayList<Vector> getRows() {
        return rows;
    }

    public void clear() {
        rows.clear();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void flush() {
        throw new UnsupportedOperationException();
    }
}
