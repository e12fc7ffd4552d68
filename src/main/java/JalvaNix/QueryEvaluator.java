package JalvaNix;

public class QueryEvaluator {
}
