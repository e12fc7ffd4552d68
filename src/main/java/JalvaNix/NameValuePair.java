package JalvaNix;

import java.util.Vector;

class NameValuePair {
    private String name     = "";
    private String value    = "";

    // given a source string and offsets, trim and unquote to form a String
    private static String trimmedSlice(char[] src,int begin,int end, boolean trim, boolean quotes) {
        // Whitespace is trimmed first. Then at most one leading and one trailing quote are each
        // removed on their own. For example, `  "a b"  ` gives a b, and `"a` gives a.
        if (trim) {
            while (begin < src.length && Character.isWhitespace(src[begin])) begin++;
            while (end > begin && Character.isWhitespace(src[end - 1])) end--;
        }
        if (quotes) {
            if ((begin < end) && src[begin] == '"') begin++;
            if ((begin < end) && src[end - 1] == '"') end--;
        }
        return new String(src,begin,end - begin);
    }

    /**
     * Parse a string to a vector of NameValuePair objects.  These strings contain a list of name value pairs separated
     * by a ';'.  A value may be enclosed in double quotes.
     *  e.g., "version=1.0; imdb=5; name=\"Garfield the cat\"".
     * 
     * @return Vector of NameValuePair
     * 
     */
    public static Vector parse(String s) throws CmsException { return parseList(s,';'); }

    /**
     * Text before a separator with no '=' is discarded, so "a; b=1" yields only b=1. A separator
     * inside quotes does not end a value, so n="x;y" yields x;y.
     */
    public static Vector parseList(String listText,char sep) throws CmsException {
        // states
        final int readingName = 0;
        final int readingValue = 1;

        Vector result = new Vector();
        boolean append = false;
        int state = readingName;
        int offset = 0;
        int pos = 0;
        int mark = 0;
        String name = "";
        String value = "";
        boolean quote = false;
        char[] inputChars = new char[0];

        if (listText != null && listText.length() > 0) {
            inputChars = listText.toCharArray();
        }

        for (pos = 0; pos < inputChars.length; pos++) {
            char ch = inputChars[pos];

            switch (state) {
                case readingName :
                    if (ch == sep) {
                        offset = pos + 1;
                        break;
                    } else if (ch == '=') {
                        name = trimmedSlice(inputChars,offset,pos,true,false);
                        offset = pos + 1;
                        state = readingValue;
                        // names ending in '*' or containing '*0' mark encoded or split values
                        if (name.endsWith("*") || name.contains("*0")) {
                            // Such names switch on continuation joining once parsing is done.
                            append = true;
                        }
                        break;
                    }
                    continue;
                case readingValue :
                    if (ch == '"') {
                        quote = ! quote;
                        continue;
                    } else if (ch == sep && ! quote) {
                        value = trimmedSlice(inputChars,offset,pos,true,true);
                        NameValuePair nvp = new NameValuePair(name,value);
                        result.addElement(nvp);
                        offset = pos + 1;
                        state = readingName;
                        continue;
                    } else {
                        continue;
                    }
            }
        }

        // The last value needs no trailing separator. A trailing name with no '=' is dropped.
        if (state == readingValue) {
            value = trimmedSlice(inputChars,offset,pos,true,true);
            NameValuePair nvp = new NameValuePair(name,value);
            result.addElement(nvp);
        }

        if (append) {
            result = joinContinuations(result);
        }
        return result;
    }

    // Pairs whose names contain '*' are grouped by base name, sorted and
    // decoded into a single pair.
    private static Vector joinContinuations(Vector parsedPairs) {
        Vector result = new Vector();

        // The input vector is emptied. Each joined group is placed where its first fragment stood.
        // A plain pair with the same base name that appears after that fragment is joined in as
        // well.
        while (parsedPairs.size() > 0) {
            NameValuePair firstPair = (NameValuePair) parsedPairs.get(0);

            if (!firstPair.name.contains("*")) {
                result.add(firstPair);
                parsedPairs.removeElementAt(0);
                continue;
            }

            // Collect fragments and order them correctly.
            String name = baseName(firstPair.name);
            Vector fragments = new Vector();
            int top = parsedPairs.size();

            for (int cnt = 0; cnt < top; cnt++) {
                if (name.equals(baseName(((NameValuePair) parsedPairs.get(cnt)).name))) {
                    fragments.add(parsedPairs.get(cnt));
                    // top and cnt are decremented so the scan continues at the element that
                    // shifted into this slot.
                    parsedPairs.removeElementAt(cnt);
                    top--;
                    cnt--;
                }
            }
            // Names are compared as strings, so "x*10" sorts before "x*2".
            sortByName(fragments);
            String decodedValue = decodeValues(fragments);
            result.add(new NameValuePair(name,decodedValue));
        }
        return result;
    }

    /**
     * Remove everything from the first '*' on.
     */
    private static String baseName(String s) {
        int offset = s.indexOf('*');
        // A name that starts with '*', or contains no '*', is returned unchanged.
        if (offset > 0) {
            s = s.substring(0,offset);
        }
        return s;
    }

    /**
     * Sort the name value pairs
     */
    private static void sortByName(Vector fragments) {
        for (int cnt1 = 0; cnt1 < fragments.size() - 1; cnt1++) {
            for (int cnt2 = cnt1 + 1; cnt2 < fragments.size(); cnt2++) {
                if (((NameValuePair) fragments.get(cnt1)).getName().compareTo(((NameValuePair) fragments.get(cnt2)).getName()) > 0) {
                    Object temp = fragments.get(cnt1);
                    fragments.setElementAt(fragments.get(cnt2),cnt1);
                    fragments.setElementAt(temp,cnt2);
                }
            }
        }
    }

    /**
     * Join and decode the values. The joined value may start with charset'language' (e.g.,
     * ISO-8859-1'en'), and may contain percent escapes.
     */
    private static String decodeValues(Vector fragments) {
        String value = "";
        String code = "";
        String lang = "";

        for (int cnt = 0; cnt < fragments.size(); cnt++) {
            value = value + ((NameValuePair) fragments.get(cnt)).getValue();
        }

        // extract any charset and language prefix (e.g., "ISO-8859-1'en'")
        int start = value.indexOf('\'',0);
        // The prefix is taken only when the first quote is not at position 0 and a second quote
        // follows. For example, "utf-8'en'%41" gives charset utf-8, language en and remaining text
        // %41.
        int end = value.indexOf('\'',start + 1);

        if (start > 0 && end > start) {
            code = value.substring(0,start);
            lang = value.substring(start + 1,end);
            value = value.substring(end + 1);
        }

        // convert hex values into bytes and then to string
        byte[] hex = CmsUtil.toBytes(value);
        ByteStringBuilder decodedText = new ByteStringBuilder();
        decodedText.setCharset(code);
        for (int pos = 0; pos < hex.length; ) {
            byte curr = hex[pos++];
            // A '%' and the two characters after it become one byte. All other bytes are copied
            // unchanged.
            if (curr == '%') {
                curr = HexUtil.decodeByte(hex,pos);
                pos += 2;
            }
            decodedText.append(curr);
        }

        return decodedText.build();
    }

    /**
     * Is a name contained in the parsed list.
     *
     * @param v the parsed list.
     * @param name the name to find
     * @return true if the name is in the list.
     */
    public static boolean containsName(Vector v,String name) {
        for (int i = 0; i < v.size(); i++) {
            NameValuePair nvp = (NameValuePair) v.elementAt(i);
            if (nvp.matchesName(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get text of the value (e.g., name="John Smith", name is not case sensitive).
     *
     * @param v the parsed list.
     * @param name the name to find
     * @return the value or an empty string if not found.
     */
    public static String valueFor(Vector v,String name) {
        for (int i = 0; i < v.size(); i++) {
            NameValuePair nvp = (NameValuePair) v.elementAt(i);
            if (nvp.matchesName(name)) {
                return nvp.getValue();
            }
        }
        // An absent name and an empty value both give "". The first match wins.
        return "";
    }

    public NameValuePair(String name,String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Get the name.
     *
     * @return the name (e.g., attr of attr="value").
     */
    public String getName() {
        return name;
    }

    /**
     * Get the value.
     *
     * @return the value (e.g., value of attr="value").
     */
    public String getValue() {
        return value;
    }

    public boolean matchesName(String name) {
        // The comparison ignores case. A null argument throws.
        return name.equalsIgnoreCase(this.name);
    }

    @Override
    public String toString() {
        return name + "=\"" + value + "\"";
    }
}
