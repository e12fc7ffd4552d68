package JalvaNix;

import java.util.ArrayList;

public class ExpressionList<T> extends ArrayList<T> {
}
