/*
 * Describes one result column: its names, type, value, labels, schema location, size, nullability
 * and flags. The text is held in TextBuffer fields that reset clears in place rather than
 * replacing them.
 */
package JalvaNix;

public class ResultState implements Cloneable {
    private boolean dirty;

    private TextBuffer name = new TextBuffer();
    private TextBuffer alias = new TextBuffer();
    private TextBuffer type = new TextBuffer();
    private TextBuffer value = new TextBuffer();
    private TextBuffer label = new TextBuffer();
    private TextBuffer source = new TextBuffer();
    private TextBuffer schemaName = new TextBuffer();
    private TextBuffer catalogName = new TextBuffer();
    private TextBuffer tableName = new TextBuffer();
    private TextBuffer columnName = new TextBuffer();
    private TextBuffer typeName = new TextBuffer();
    private TextBuffer defaultValue = new TextBuffer();
    private TextBuffer description = new TextBuffer();
    private TextBuffer comment = new TextBuffer();
    private long size;
    private boolean nullable;
    private TextBuffer format = new TextBuffer();
    private boolean readOnly;
    private int ordinal;
    private boolean primaryKey;
    private TextBuffer extra = new TextBuffer();
    
    public ResultState() {
        // Running reset here means a new object starts in the same state as a cleared one: false
        // flags, zero size and ordinal, and empty buffers.
        reset();
    }

    public void reset() {
        dirty = false;
        size = 0L;
        nullable = false;
        readOnly = false;
        ordinal = 0;
        primaryKey = false;

        // The buffers are cleared, not reallocated, so the same TextBuffer instances last across
        // resets.
        name.clear();
        alias.clear();
        type.clear();
        value.clear();
        label.clear();
        source.clear();
        schemaName.clear();
        catalogName.clear();
        tableName.clear();
        columnName.clear();
        typeName.clear();
        defaultValue.clear();
        description.clear();
        comment.clear();
        format.clear();
        extra.clear();
    }

    /**
     * Each getter returns the current text of its buffer through value().
     */
    public String getName() {
        return name.value();
    }

    public String getAlias() {
        return alias.value();
    }

    public String getType() {
        return type.value();
    }

    public String getValue() {
        return value.value();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly. The copy shares the same TextBuffer objects,
        // so clearing or writing through one object also changes the other.
        return super.clone();
    }
}
