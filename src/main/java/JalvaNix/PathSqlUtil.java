package JalvaNix;

public class PathSqlUtil {
    // Removes a trailing "[" from the end of a string.
    public static String removeTrailingBracket(String path) {
        // Only one trailing '[' is removed.
        if (path.endsWith("[")) path = path.substring(0, path.length() - 1);
        return path;
    }

    // Splits a path into steps. Each step is preceded by "a" for an array step or "o" for an object step.
    public static String[] toPathSteps(String path, String type, String separator) {
        // Steps come out as alternating marker and name. For example, path "a.b.c" with type "{[{"
        // gives [o, a, o, b, a, c]. A trailing '[' is removed first because no step follows it.
        type = removeTrailingBracket(type);
        String[] pathElements = StringUtil.split(path, separator);
        int partIndex = 0;
        String[] steps = new String[(pathElements.length * 2)];
        int i = 0;
        boolean inArray = false;
        for (int t = -1; t < type.length(); t++) {
            // A leading '{' is assumed, so the first element is always an object step.
            char tc = (t == -1 ? '{' : type.charAt(t));
            if (tc == '[') inArray = true;
            else if (tc == '{') {
                steps[i++] = inArray ? "a" : "o";
                steps[i++] = pathElements[partIndex++];
                inArray = false;
            }
        }
        return steps;
    }

    // Rejoins path steps into the two strings (path and type) they describe.
    public static String[] joinPathSteps(String[] pathSteps, String separator) {
        StringBuilder path = new StringBuilder();
        StringBuilder type = new StringBuilder();
        // This reverses toPathSteps. For example, [o, a, o, b, a, c] with "." gives "a.b.c" and
        // "{[{". A leading "a" marker yields a '[' that has no '{' after it.
        for (int i = 0; i < pathSteps.length; i += 2) {
            String ptype = pathSteps[i];
            String pstep = pathSteps[i + 1];
            if (ptype.equals("a")) type.append("[");
            if (i > 0) {
                type.append("{");
                path.append(separator);
            }
            path.append(pstep);
        }
        return new String[]{path.toString(), type.toString()};
    }

    // Copies a range of path steps, optionally preceded by a root object marker.
    public static String[] sliceSteps(String[] pathSteps, int from, int to, boolean isRoot) {
        // to of -1 means the end. isRoot adds "o" in front, so from should point at a name entry.
        // For example, from 3 of [o, a, o, b, a, c] gives [o, b, a, c].
        if (to == -1) to = pathSteps.length;
        String[] s = new String[(to - from) + (isRoot ? 1 : 0)];
        if (isRoot) s[0] = "o";
        System.arraycopy(pathSteps, from, s, (isRoot ? 1 : 0), (to - from));
        return s;
    }

    /* 
     * The index just before the last array marker in the path, or -1 if there is none.
     */
    public static int lastArrayIndex(String[] pathSteps) {
        // The result is the name entry just before the last "a" marker. For [o, a, o, b, a, c]
        // that is 3.
        for (int i = pathSteps.length - 2; i >= 0; i -= 2) {
            if (pathSteps[i].equals("a")) return i - 1;
        }
        return -1;
    }


    /* Construction of UNNEST statements.
     * Each array step of the path is unnested under a `unnest$N` alias.
     */
    public static String buildUnnestClause(String[] pathSteps, String columnName) {
        int unnestCount = 0;
        StringBuilder out = new StringBuilder();
        out.append(" UNNEST ").append(columnName);
        for (int ptr = 0; ptr < pathSteps.length; ptr += 2) {
            String ptype = pathSteps[ptr];
            String pstep = pathSteps[ptr + 1];
            if (ptype.equals("a")) {
                // For example, [o, a, o, b, a, c] with column t gives " UNNEST t.`a`.`b` AS
                // `unnest$0` UNNEST `unnest$0`.`c`".
                String unnestlabel = "`unnest$" + (unnestCount++) + "`";
                out.append(" AS ").append(unnestlabel).append(" UNNEST ").append(unnestlabel);
            }
            out.append(".`").append(pstep).append("`");
        }
        return out.toString();
    }

    /* 
     * Construction of paths.
     * Each array step is indexed with the next entry of arrayIndexes, starting at position 1.
     */
    public static String buildPathExpression(String[] pathSteps, String[] arrayIndexes, String arrayName, boolean lastStepArray) {
        // Entry 0 of arrayIndexes is never used by array steps, and lastStepArray uses the last
        // entry. For example, [o, a, a, b] with ["x", "2", "7"] gives r.`a`[2].`b`[7].
        int arrayIndexPos = 1;
        StringBuilder out = new StringBuilder();
        out.append(arrayName);
        for (int ptr = 0; ptr < pathSteps.length; ptr += 2) {
            String ptype = pathSteps[ptr];
            String pstep = pathSteps[ptr + 1];
            if (ptype.equals("a")) {
                out.append("[").append(arrayIndexes[arrayIndexPos++]).append("]");
            }
            out.append(".`").append(pstep).append("`");
        }
        if (lastStepArray) out.append("[").append(arrayIndexes[arrayIndexes.length - 1]).append("]");
        return out.toString();
    }

    // A tail expression is just the name of a path from the last array to the value we're working on.
    public static String tailPathExpression(String[] pathSteps, String expressionName) {
        // This starts at the last "a" marker, or at 0 when there is none. For [o, a, o, b, a, c]
        // with e, it gives e.`c`.
        int last = lastArrayIndex(pathSteps) + 1;
        StringBuilder out = new StringBuilder();
        out.append(expressionName);
        for (int ptr = last; ptr < pathSteps.length; ptr += 2) {
            String pstep = pathSteps[ptr + 1];
            out.append(".`").append(pstep).append("`");
        }
        return out.toString();
    }

    // Given a path calculate the type definition for it: one character for each step after the first, '[' for a numeric step when cleanExact is set, otherwise '{'.
    public static String pathBrackets(String path, String separator, boolean cleanExact) {
        // The first part adds nothing. For example, "a.1.b" gives "[{" with cleanExact set and
        // "{{" without it.
        StringBuilder bldr = new StringBuilder();
        String[] pathParts = StringUtil.split(path, separator);
        boolean first = true;
        for (String curr: pathParts) {
            if (first) first = false;
            else if (cleanExact && StringUtil.isNumeric(curr)) bldr.append("[");
            else bldr.append("{");
        }
        return bldr.toString();
    }

    // Converts a path into a SQL path, using the type to choose between [index] and .field steps.
    public static String toSqlPath(String pathOrName, String type, String separator) {
        String[] pathParts = StringUtil.split(pathOrName, separator);
        StringBuilder bldr = new StringBuilder();
        if (StringUtil.isNullOrEmpty(type)) type = PathSqlUtil.pathBrackets(pathOrName, separator, true);
        int brackPtr = -1;
        for (String part: pathParts) {
            if (bldr.length() == 0) {
                bldr.append(BaseProcedure.quoteIdentifier(part));
            } else {
                // Type character k describes part k+1, and parts past the end of the type are
                // dropped. For example, t.items.0.name with "{[{" gives t.items[0].name, with
                // names passed through quoteIdentifier and indices left bare.
                boolean isArray = type.charAt(brackPtr) == '[';
                if (isArray) bldr.append("[").append(part).append("]");
                else bldr.append(".").append(BaseProcedure.quoteIdentifier(part));
            }
            brackPtr++;
            if (brackPtr == type.length()) break;
        }
        return bldr.toString();
    }
}
