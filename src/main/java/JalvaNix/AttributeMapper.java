package JalvaNix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * AttributeMapper copies attribute values from an input item to an output item according to a map string of "from -> to" pairs.
 */
public class AttributeMapper implements StatementVisitor {

  /**
   * The mapping tag is recognised under any of these four names.
   */
  static final TagNames mapNames = new TagNames("map", "rsb:map", "api:map", "arc:map");

  /**
   * Resolved name of the mapping type.
   */
  private String mapName = null;

  /**
   * The from expression.
   */
  private ValueExpression fromSource;

  /**
   * The to expression.
   */
  private ValueExpression toTarget;

  /**
   * The map expression.
   */
  private ValueExpression mapExpression;

  /**
   * Filled on the first visit from mapString and reused by later visits, so one mapper shares its
   * parsed pairs across requests.
   */
  Hashtable mappings = null;
  String mapString = null;

  private PathNode element;

  /**
   * Constructs a new AttributeMapper object.
   * 
   * @param element path node that holds the mapping attributes.
   * @throws MappingException if a required mapping parameter is missing or unknown.
   */
  public AttributeMapper(PathNode element) throws TagException {

    this.element = element;

    // Get the map name.
    mapName = mapNames.resolve(element);

    // Get the data mapping parameters.
    int parameterCount = 0;
    Enumeration en = this.element.tagAttributes.elements();
    while (en.hasMoreElements()) {
      // Get the condition.
      TagAttribute condition = (TagAttribute) en.nextElement();
      String fieldName = condition.getName();
      String fieldValue = condition.getValue();

      // Any attribute name beginning with "in" counts as the source and any beginning with "out"
      // as the target. A repeated attribute replaces the earlier expression.
      if (fieldName.equals("from") || fieldName.startsWith("in")) {
        fromSource = new ValueExpression(fieldValue, this.element);
      } else if (fieldName.equals("to") || fieldName.startsWith("out")) {
        toTarget = new ValueExpression(fieldValue, this.element);
      } else if (fieldName.equals("map")) {
        mapExpression = new ValueExpression(fieldValue, this.element);
      } else {
        throw new TagException(getName(), "Unknown attribute \"" + fieldName + "\".", this.element);
      }

      parameterCount++;
    }

    // All three expressions are required, in any order.
    if (fromSource == null || toTarget == null || mapExpression == null) {
      throw new TagException(getName(), "The \"from\", \"to\" and \"map\" attributes must be specified.", this.element);
    }
  }

  private static void copyMapped(String from, String to, AttributeItem src, AttributeItem target) throws PrefixedException {
    // Map the source to one or more values, as there may be multiple in a tree.
    Vector values = src.findVector(from, true);

    // If the source value was not found, do nothing.
    if (values == null) {
      return;
    }

    // Place the value into the target.
    for (int i = 0; i < values.size(); i++) {
      // Each value found gets a 1-based suffix: three values mapped to "b" become b#1, b#2 and
      // b#3.
      target.putValue(to + "#" + (i + 1), (String) values.elementAt(i));
    }
  }

  /**
   * Process the specified {@link ODataRequest} object as required by this component.
   * 
   * @param request the {@link ODataRequest} object to process.
   * @throws PrefixedException if an error occurs during processing.
   */
  @Override
  public void visit(ODataRequest request) throws PrefixedException {
    // Set up for exception processing and node reporting.
    request.setPosition(this.element.ordinal);
    // leave runs from finally, so it is paired with enter even when mapping fails. fail reports
    // the error before it is rethrown.
    request.enter(this);

    try {
      // Do mapping.
      applyMapping(this, request);
    } catch (PrefixedException ex) {
      // Report the error condition.
      request.fail(this, ex);
      throw ex;
    } finally {
      request.leave(this);
    }
  }

  public static void applyMapping(AttributeMapper mapper, ODataRequest request) throws PrefixedException {
    // Locate the input item.
    AttributeItem src = request.findInput(mapper.fromSource.evaluate(request));
    if (src == null) {
      throw new TagException(mapper.getName(), "The input item " + mapper.fromSource.evaluate(request) + " could not be found.",
          mapper.element);
    }

    // Locate the target item.
    AttributeItem target = request.findOutput(mapper.toTarget.evaluate(request));

    // Split the map string into from/to pairs.
    if (mapper.mapString == null || mapper.mapExpression.isDynamic()) {
      // Evaluate the map location.
      mapper.mapString = mapper.mapExpression.evaluate(request);
      // The map is parsed once and cached. A dynamic map expression is parsed again on every
      // visit.
      mapper.mappings = new Hashtable();

      // Initialize.
      final int MAPSTATE_LFROM = 1;
      final int MAPSTATE_LDELIMITER = 2;

      int mapState = MAPSTATE_LFROM;
      String mapData = "";
      String from = null;

      // Process the map string.
      for (int i = 0; i < mapper.mapString.length(); i++) {
        char c = mapper.mapString.charAt(i);
        // Name characters are letters, digits, ':', '@', '#', '_', '*' and any '-' not followed by
        // '>'. Everything else, including spaces, commas and the "->" arrow, separates tokens. A
        // '-' as the last character is also a separator.
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ':' || c == '@' || c == '#' || c == '_' || c == '*'
            || (c == '-' && i + 1 < mapper.mapString.length() && mapper.mapString.charAt(i + 1) != '>')) {

          mapData += c;
        } else {
          // Save the map string.
          if (mapData.equals("")) {
            // Runs of separators yield no empty tokens, so "a -> b" gives just "a" and "b".
            continue;
          }

          // Tokens alternate: the first of each pair is the key, the second its value. "a -> b, c
          // -> d" gives {a=b, c=d}.
          if (mapState == MAPSTATE_LFROM) {
            // Save "from" value.
            from = mapData.toString();
            mapData = "";
            mapState = MAPSTATE_LDELIMITER;
          } else {
            // Save the mapping.
            mapState = MAPSTATE_LFROM;
            mapper.mappings.put(from, mapData);
            mapData = "";
          }
        }
      }

      if (!mapData.equals("")) {
        // Complete last mapping if needed.
        if (mapState != MAPSTATE_LDELIMITER) {
          // Clearing mapString makes the next visit parse again instead of reusing the half-filled
          // mappings.
          mapper.mapString = null;
          throw new TagException(mapper.getName(), "Invalid map string.", mapper.element);
        }
        mapper.mappings.put(from, mapData);
      } else if (mapState == MAPSTATE_LDELIMITER) {
        mapper.mapString = null;
        throw new TagException(mapper.getName(), "Invalid map string.", mapper.element);
      }
    }

    // Check to see if we have to use an aggregate mode.
    boolean aggregate = false;
    Enumeration en = mapper.mappings.keys();
    while (en.hasMoreElements()) {
      // Get the mapping.
      String from = (String) en.nextElement();
      // Values are read from src under the value name and written to target under the key name, so
      // {a=b} copies b into a#1, a#2 and so on.
      String to = (String) mapper.mappings.get(from);

      int wildcardIndex = from.indexOf('*');
      int wildcardIndex2 = to.indexOf('*');

      // A '*' on the value side turns on aggregate mode. That is allowed only for a single
      // mapping, and the key must contain '*' as well.
      if (wildcardIndex2 != -1) {
        aggregate = true;
        if (mapper.mappings.size() > 1)
          throw new TagException(mapper.getName(), "The map can have only one mapping if an aggregate map (foo:* -> bar:*) is used.", mapper.element);

        // An aggregate mapping needs a wildcard on both sides.
        if (wildcardIndex == -1)
          throw new TagException(mapper.getName(), "If the source maps to more than one attribute, the destination cannot be a single attribute.",
              mapper.element);

        // Get the from values from the input dataset.
        Vector searchResults = src.searchItems(to);
        for (int i = 0; i < searchResults.size(); i++) {
          // Generate the remap convention.
          String fromBuffer = "" + from.substring(0, wildcardIndex);
          // The key's text before its '*' is joined to the match's text from the value's '*'
          // position onward. With key "out:*", value "in:*" and match "in:x", the result is
          // written as "out:x#1".
          String cur = (String) searchResults.elementAt(i);

          // Do mapping.
          copyMapped(cur, fromBuffer + cur.substring(wildcardIndex2), src, target);
        }

      } else {
        // Do mapping.
        copyMapped(to, from, src, target);
      }
    }
  }

  /**
   * Get the resolved map name.
   */
  public String getName() {
    return mapName;
  }
}
