/*
 * A fixed-capacity page of rows held in one flat cell array. Callers fill it with addRow followed
 * by setValue calls for that row, read it with getValue, and hand it to the sink with flush. The
 * cell for row r and column c sits at rowOffsets[r] + c, so the offsets the caller supplies decide
 * the layout. reset clears every cell and the row count so the page can be reused.
 */
package JalvaNix;

import java.util.Arrays;
import java.util.HashMap;

class RowPage
  implements PageBuffer
{
  private final PageSink sink;
  private final Object[] cells;
  private int rowCount;
  private final int maxRows;
  private final String[] columnNames;
  private final HashMap<String, Integer> columnIndex;
  /**
   * Needs at least maxRows entries, and each offset plus the column count must fit inside the
   * array. With 3 columns, offsets 0, 3 and 6 place the rows end to end.
   */
  private final int[] rowOffsets;

  public RowPage(PageSink sink, String[] columnNames, HashMap<String, Integer> columnIndex, int rows, int[] rowOffsets) {
    this.sink = sink;
    this.columnNames = columnNames;
    this.maxRows = rows;
    // Sized as rows times columns, so 4 rows of 3 columns give 12 cells.
    this.cells = new Object[rows * getColumnCount()];
    this.columnIndex = columnIndex;
    this.rowOffsets = rowOffsets;
  }

  @Override
  public void addRow() throws PrefixedException
  {
    // Only counts the new row; its cells keep whatever they held, which is null after reset or
    // construction.
    if (this.rowCount >= this.maxRows) {
      throw ErrorWrapper.create(ErrorCategory.CORE, 
        "Too many rows added to the page.");
    }

    this.rowCount += 1;
  }

  // writes into the most recently added row
  @Override
  public void setValue(int columnIdx, Object value) throws PrefixedException
  {
    if ((columnIdx < 0) || (columnIdx >= getColumnCount())) {
      throw ErrorWrapper.create(ErrorCategory.CORE, "Invalid column index");
    }
    if (this.rowCount <= 0) {
      throw ErrorWrapper.create(ErrorCategory.CORE, "Invalid row.");
    }

    int targetRow = this.rowCount - 1;

    this.cells[(this.rowOffsets[targetRow] + columnIdx)] = value;
  }

  @Override
  public void reset() {
    this.rowCount = 0;
    Arrays.fill(this.cells, null);
  }

  public int getColumnCount() {
    return this.columnNames.length;
  }

  @Override
  public int getRowCount() {
    return this.rowCount;
  }

  @Override
  public Object getValue(int rowIndex, int columnIdx)
    throws PrefixedException
  {
    if ((rowIndex < 0) || (rowIndex >= this.rowCount)) {
      throw ErrorWrapper.create(ErrorCategory.CORE, "Invalid row index");
    }
    if ((columnIdx < 0) || (columnIdx >= getColumnCount())) {
      throw ErrorWrapper.create(ErrorCategory.CORE, "Invalid column index");
    }

    return this.cells[(this.rowOffsets[rowIndex] + columnIdx)];
  }

  @Override
  public void flush() throws PrefixedException
  {
    // Passes this page object itself to the sink.
    this.sink.writePage(this);
  }
}
