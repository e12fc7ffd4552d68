/*
 * Presents a delegate result source through a column mapping built from a SQL statement. Row
 * movement, row count and close go straight to the delegate. getColumns resolves the mapping once
 * and fills columnIndexes, which turns exposed column positions into delegate positions, so
 * getColumns or getColumnCount must run before getValue.
 */
package JalvaNix;

// Column mapped view onto SqlStatement result set
class MappedResultSet
implements ResultSource
{
  private SqlStatement source;
  private ExecutionContext context;
  private ResultSource delegate;
  private Argument[] columns;
  private ColumnMapping mapping;
  private Integer[] columnIndexes;

  public MappedResultSet(ExecutionContext context,
    SqlStatement source, ResultSource delegate)
  throws Exception
  {
    this.source = source;
    this.context = context;
    this.delegate = delegate;
    this.mapping = new ColumnMapping(this.source, this.delegate.getColumns());

    // One slot per source column; in the mapped case slots are filled by target position, and a
    // target with no matching source name leaves its slot null.
    this.columnIndexes = new Integer[mapping.sourceColumns.length];
  }

  @Override
  public boolean hasRows() throws Exception
  {
    // Reports false whatever the delegate holds, and isNullAt below does the same.
    return false;
  }

  @Override
  public boolean next() throws Exception
  {
    return this.delegate.next();
  }

  @Override
  public boolean isNullAt(int index) throws Exception
  {
    return false;
  }

  @Override
  public void close() throws Exception
  {
    this.delegate.close();
  }

  @Override
  public Argument[] getColumns() throws Exception
  {
    if(this.columns == null)
    {
      this.context.resolveColumns(this.mapping);

      // No target columns means the delegate's own columns are exposed and position i maps to i.
      if(this.mapping.targetColumns == null)
      {
        this.columns = this.delegate.getColumns();

        for(int i = 0; i < this.mapping.sourceColumns.length; i++)
        {
          this.columnIndexes[i] = i;
        }
      }
      else
      {
        this.columns = this.mapping.targetColumns;

        //Map columns
        for(int i = 0; i < this.mapping.targetColumns.length; i++)
        {
          // Case-insensitive name match where the first hit wins: sources A, B, C and targets c, a
          // give indexes 2 and 0, so getValue(0) reads delegate column 2.
          String name = this.mapping.targetColumns[i].getName();

          for(int i1 = 0; i1 < this.mapping.sourceColumns.length; i1++)
          {
            if(StringUtil.equalsIgnoreCase(name, this.mapping.sourceColumns[i1].getName()))
            {
              this.columnIndexes[i] = i1;
              break;
            }
          }
        }
      }
    }

    return this.columns;
  }

  @Override
  public Object getValue(int index) throws Exception
  {
    return this.delegate.getValue(this.columnIndexes[index]);
  }

  @Override
  public Object getValue(int columnNumber, int requestedType) throws Exception
  {
    return this.delegate.getValue(this.columnIndexes[columnNumber].intValue(), requestedType);
  }

  @Override
  public int getColumnCount()
  {
    try
    {
      return this.getColumns().length;
    }
    catch(Exception ex)
    {
      // Errors while resolving columns are reported as zero columns.
      return 0;
    }
  }

  @Override
  public int getRowCount() throws Exception
  {
    return this.delegate.getRowCount();
  }

  @Override
  public void setListener(RowListener listener)
  {
  }
}
