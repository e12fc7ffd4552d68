/*
 * Turns a non-negated equality comparison into an IN comparison, and a non-negated inequality into
 * a NOT around an IN, keeping both operands in each case. Every other predicate, negated ones
 * included, goes to the base rewriter.
 */
package JalvaNix;

public class InPredicateRewriter extends PredicateRewriter
{
  @Override
  protected Predicate rewritePredicate(Predicate pred)
    throws Exception
  {
    if ((pred instanceof ComparisonPredicate)) {
      ComparisonPredicate cp = (ComparisonPredicate)pred;
      if ((cp.getComparison() == ComparisonOperator.EQUAL) && 
        (!cp.isNegated()))
      {
        return new ComparisonPredicate(cp.getLeft(), cp.getRight(), false, ComparisonOperator.IN);
      }

      if ((cp.getComparison() == ComparisonOperator.NOT_EQUAL) && 
        (!cp.isNegated()))
      {
        return new NotPredicate(new ComparisonPredicate(cp.getLeft(), cp.getRight(), false, ComparisonOperator.IN));
      }

    }

    return super.rewritePredicate(pred);
  }
}
