package JalvaNix;

public enum AccessDecision {
    YES, NO, ABSTAIN
}
