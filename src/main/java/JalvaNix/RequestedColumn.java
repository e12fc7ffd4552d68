package JalvaNix;

public class RequestedColumn {
}
