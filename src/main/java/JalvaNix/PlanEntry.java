package JalvaNix;

public class PlanEntry {
}
