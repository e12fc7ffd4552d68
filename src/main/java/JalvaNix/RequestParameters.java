package JalvaNix;

import java.util.Hashtable;

/**
 * The parameters of an engine request, by name.
 */
public class RequestParameters extends Hashtable<String, Object> {
}
