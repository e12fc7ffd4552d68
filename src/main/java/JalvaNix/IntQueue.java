/*
 * Holds up to capacity ints in insertion order in a backing array, adding at the tail and removing
 * only from the head. Mutators return 0 on success and 1 on refusal instead of throwing. The
 * flags, callback and errorSink fields are stored here but not interpreted by this class.
 */
package JalvaNix;

/* A fixed-capacity queue of ints that also carries a callback and an exception. */
class IntQueue
{
    private int capacity = 128;
    private int [] items = null;
    private int size = 0;
    private int flags = 0;
    public QueueCallback callback;
    public CmsException errorSink = null;

    IntQueue()
    {
        items = new int [capacity];
    }

    public int push(int item)
    {
        int result = 0;
        if (size < capacity)
        {
            items[size] = item;
            size++;
        }
        else
        {
            result = 1;
        }
        return result;
    }

    public int remove(int item)
    {
        int result = 0;
        // Only the head item can be removed; any other value, or an empty queue, returns 1. A
        // removal shifts every later item down one slot.
        if (size > 0 && items[0] == item)
        {
        for (int i = 1; i < size; i++)
        {
            items[i-1] = items[i];
        }
        size--;

        }
        else
        {
            result = 1;
        }
        return result;
    }

    int peek()
    {
        int result = -1;
        if (size > 0)
        {
            result = items[0];
        }
        return result;
    }

    boolean isFull()
    {
        return size == capacity;
    }

    int getSize()
    {
        return size;
    }

    int getFlags()
    {
        return flags;
    }

    int setFlags(int f)
    {
        flags = f;
        return 0;
    }

    int setCapacity(int c)
    {
        capacity = c;
        // copyOf keeps the first c slots and zero-fills any slots it adds.
        items = java.util.Arrays.copyOf(items, c);
        return 0;
    }
}
