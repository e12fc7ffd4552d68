package JalvaNix;

public class InPredicateRewriter extends PredicateRewriter
{
  @Override
  protected Predicate rewritePredicate(Predicate pred)
    throws Exception
  {
    if ((pred instanceof ComparisonPredicate)) {
      ComparisonPredicate cp = (ComparisonPredicate)pred;
      if ((cp.getComparison() == ComparisonType.EQUAL) && 
        (!cp.isNegated()))
      {
        return new ComparisonPredicate(cp.getLeft(), cp.getRight(), false, ComparisonType.IN);
      }

      if ((cp.getComparison() == ComparisonType.NOT_EQUAL) && 
        (cp.isNegated()))
      {
        return new NotPredicate(new ComparisonPredicate(cp.getLeft(), cp.getRight(), false, ComparisonType.IN));
      }

    }

    return super.rewritePredicate(pred);
  }
}
