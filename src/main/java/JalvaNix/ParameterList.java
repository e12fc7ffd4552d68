package JalvaNix;

import java.util.ArrayList;

public class ParameterList extends ArrayList<Parameter> {
}
