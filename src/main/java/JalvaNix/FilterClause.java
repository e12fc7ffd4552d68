package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One parsed filter term: attribute, operator and value.
 */
class FilterClause {
    
    public final String attribute;
    public final String operator;
    /**
     * Kept as parsed, quotes and escapes included; getValue gives the unquoted form.
     */
    public final String value; // quoted + escaped
    
    public FilterClause(String attribute, String operator, String value) {
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }
    
    
    public String getValue() {
        return CouchbaseRestClient.unquote(value, (boolean[]) null);
    }
    
    
    @Override
    public String toString() {
        // The attribute is wrapped in backticks and the value is printed raw, e.g. `type` =
        // "beer".
        return new StringBuilder().append("`").append(attribute).append("` ").append(operator).append(" ").append(value).toString();
    }
    
    
    
//STATIC
    
    
    public static String mostCommonAttribute(ArrayList<ArrayList<FilterClause>> inner) {
        // Counts each attribute over every clause of all groups. Example: groups {a, b} and {a, c}
        // give a=2, b=1, c=1, so a wins alone. Empty input gives null.
        Hashtable<String, Integer> attrCounts = new Hashtable<String, Integer>();
        for (ArrayList<FilterClause> terms: inner) {
            for (FilterClause term: terms) {
                String attr = term.attribute;
                if (!attrCounts.containsKey(attr)) attrCounts.put(attr, 1);
                else attrCounts.put(attr,  attrCounts.get(attr) + 1);
            }
        }
        
        int maxCount = 0;
        ArrayList<String> maxAttrs = new ArrayList<String>();
        for (Enumeration<String> e = attrCounts.keys(); e.hasMoreElements();) {
            String attr = e.nextElement();
            int count = attrCounts.get(attr).intValue();
            if (count > maxCount) {
                maxAttrs.clear();
                maxAttrs.add(attr);
                maxCount = count;
            }
            else if (count == maxCount) maxAttrs.add(attr);
        }
        
        if (maxCount == 1 || maxAttrs.size() > 1) {
            // either every ANDed clause draws from a different attribute, or there are multiple independent overlap sets. take "type" or failing that, the first of the sorted names
            for (String attr: maxAttrs) {
                if (StringUtil.equalsIgnoreCase(attr, "type")) return attr;
            }
            String[] ro = StringUtil.sortedCopy(maxAttrs.toArray(new String[maxAttrs.size()]), true);
            return ro[0];
        }
        else return maxAttrs.size() > 0? maxAttrs.get(0) : null; // none, or exactly one "winner"/cluster
    }
    
    
    
    public static FilterClause match(ArrayList<FilterClause> terms, String attrName) {
        for (FilterClause term: terms) {
            if (term.attribute.equals(attrName)) return term;
        }
        return null;
    }
    
    
    
    /**
     * Splits text such as type = "beer", abv > 5 into clauses (type, =, "beer") and (abv, >, 5).
     * An attribute name ends only at a space or a backtick, so a=1 does not split.
     */
    public static ArrayList<FilterClause> parseList(String conditionsStr) {
        ArrayList<FilterClause> ret = new ArrayList<FilterClause>();

        StringBuilder attr = new StringBuilder();
        StringBuilder op = new StringBuilder();
        StringBuilder value = new StringBuilder();

        char[] filterChars = (conditionsStr + ",").toCharArray(); // the comma ends the last clause as any other
        int s = 0;
        boolean escaped = false;

        // Only the exact two-character string "" means no filter; the check sits after building
        // the array, so a null input still fails above.
        if (conditionsStr.equals("\"\"")) return ret; // no filter
        
        for (int i = 0; i < filterChars.length; i++) {
            char c = filterChars[i];

            // state-independent escape detection
            if (c == '\\' && !escaped) {
                // The backslash itself is never stored. The next character, even another
                // backslash, is then handled by the current state as usual.
                escaped = true;
                continue;
            }

            switch(s) {

                case 0: // start/skipping over leading space
                    if (c == '"') s = 1; // start of filter phrase (with double-quotes around it)
                    else if (c != ' ') { // no double quotes at start
                        // The first character is read again in state 1 as the start of the
                        // attribute name.
                        i--;
                        s = 1;
                    }
                    break;

                case 1: // in attr name
                    if (c == '`') s = 2;
                    else if (c == ' ') s = 3;
                    else attr.append(c); 
                    break;

                case 2: // quoted attr name
                    if (c == '`') s = 3;
                    else attr.append(c);
                    break;

                case 3: // skipping over spaces until start of op
                    if (c == ' ' || c == '!' || c == '=' || c == '<' || c == '>') {
                        // The operator is every !, =, < and > in the run, with spaces dropped, so
                        // "! =" becomes "!=".
                        if (c != ' ') op.append(c);
                    }
                    else {
                        i--; // "unread"
                        s = 4; // value section
                    }
                    break;

                case 4: // in value section
                    // The first value character decides the mode: a double quote starts a quoted
                    // value, anything else an unquoted one.
                    value.append(c);
                    if (c == '"') {
                        s = 5; // quoted value
                    }
                    else {
                        s = 6; // not quoted, terminate with comma or double-quote phrase terminator
                    }
                    break;

                case 5: // quoted value section
                    value.append(c);
                    if (c == '"') s = 7; // finished quoted value end - expecting only comma or phrase end
                    break;

                case 6: // unquoted value section
                    // ANY commas or double quotes are the end of the phrase
                    if (c == ',' || c == '"') {
                        i--; // unread
                        s = 7; // finished unquoted value
                    }
                    else value.append(c);
                    break;

                case 7: // post-value - expecting comma or (if not reached yet) doublequote end-string
                    if (c == ',') s = 0;
                    // A clause is emitted on the first character after its value. Without an
                    // attribute nothing is emitted, and the buffers are cleared only after an
                    // emit.
                    if (attr.length() > 0) {
                        String valueStr = value.toString();
                        if (!valueStr.endsWith("...\"")) { // skip truncated values
                            FilterClause term = new FilterClause(attr.toString(), op.toString(), valueStr);
                            ret.add(term);
                        }

                        attr.setLength(0);
                        op.setLength(0);
                        value.setLength(0);
                    }
                    break;

            }
            escaped = false;
        }

        return ret;
    }
    
    
}
