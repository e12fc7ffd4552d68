package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class RowBuffer {
    public HashMap columns;
    private ArrayList<Vector> rows = new ArrayList<Vector>();
    private int batchSize;
    private int timeout;
    private boolean pending;

    public RowBuffer(int batchSize, int timeout) {
        this.batchSize = batchSize;
        this.timeout = timeout;
    }

    public synchronized ArrayList<Vector> newBatch() {
        long quit = System.currentTimeMillis() + timeout * 1000L;
        while (pending && System.currentTimeMillis() < quit) {
            try {
                wait(Math.max(1, quit - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        pending = false;
        rows = new ArrayList<Vector>();
        return rows;
    }

    public ArrayList<Vector> getRows() {
        return rows;
    }

    public synchronized void clear() {
        rows.clear();
        pending = false;
        notifyAll();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public synchronized void flush() {
        pending = true;
    }
}
