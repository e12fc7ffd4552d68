package JalvaNix;

public class FilterCriteria {
}
