package JalvaNix;

public class IndexFunction implements SqlFunction {

    /*
     * Returns the position of the first entry in the first parameter that equals
     * the first entry of the second parameter. The position starts counting at 1.
     * 
     * If there is no match found it returns -1.
     */
    @Override
    public String aggregate(String[] parameter, String[] options) throws PrefixedException {
        
        // Only options[0] is the value sought; any extra options are ignored.
        if(options.length < 1) {
            throw new PrefixedException(StringUtil.getClassName(this), "You must set one parameter.");
        }

        for(int i = 0; i < parameter.length; i++) {
            
            // Null entries never match. For example, {"a","b"} with "b" gives "2", and no match
            // gives "-1".
            if (parameter[i] != null)
            {   
                if(parameter[i].equals(options[0])) {
                    return StringUtil.valueOf(i + 1);
                }
            }
        }
        return  StringUtil.valueOf(-1);
    }
    
}
