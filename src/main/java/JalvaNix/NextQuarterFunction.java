/*
 * Gives the date range for NEXT_QUARTER. The lower bound is midnight on the first day of the next
 * calendar quarter and the upper bound is midnight on the first day of the quarter after that,
 * both taken from a new DateParser and formatted with the context's date formatter.
 */
package JalvaNix;

class NextQuarterFunction
  extends DateRangeFunction
{

  // Constructors -----------------------------------------------------------
  
  public NextQuarterFunction(ParseContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "NEXT_QUARTER";
  }
  
  // first day of the next quarter
  @Override
  public ColumnExpression getLowerBound()
  {
    DateParser d = new DateParser();
    // For May, month 5: (5-1)%3 is 1, so 2 months ahead gives July, and the day is then set to 1,
    // giving July 1.
    int monthsAhead = 3 - (d.getMonth() - 1) % 3;
    d.addMonths(monthsAhead);
    d = new DateParser(d.getYear(), d.getMonth(), 1, 0, 0, 0);

    return new ColumnExpression(ValueType.DATETIME, context.getDateFormatter().format(d));
  }

  // first day of the quarter after the next one
  @Override
  public ColumnExpression getUpperBound()
  {
    DateParser d = new DateParser();
    // For May, 6-1 gives 5 months ahead, which is October 1. For March: (3-1)%3 is 2, so 4 months
    // ahead gives July 1.
    int monthsAhead = 6 - (d.getMonth() - 1) % 3;
    d.addMonths(monthsAhead);
    d = new DateParser(d.getYear(), d.getMonth(), 1, 0, 0, 0);

    return new ColumnExpression(ValueType.DATETIME, context.getDateFormatter().format(d));
  }

}
