package JalvaNix;

public class JoinHint {
}
