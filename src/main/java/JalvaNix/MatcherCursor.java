/*
 * Wraps a regex Matcher and records the bounds of its latest match. Construction calls reset,
 * which rewinds the matcher and already performs the first find. As a result hasMatch reports
 * whether any match exists, and the first match's groups are readable without calling find.
 */
package JalvaNix;

import java.util.regex.Matcher;

class MatcherCursor {
    private Matcher matcher =  null;
    
    private int start = 0, end = 0, previousEnd = 0;
    
    private boolean matched = false;
    private String input = "";
    
    public MatcherCursor(String s, Matcher m) {
        
        input = s;
        
        matcher = m;
                
        reset();
    }
    
    public boolean hasMatch() { return matched; }
    
    public boolean find() {
        boolean result = false;
        
        if (matcher != null) {
            
            result = matcher.find();
            
            if (result) {
                
                // previousEnd keeps the end of the match before this one; a failed find leaves all
                // three bounds unchanged.
                previousEnd = end;
                
                start = matcher.start();
                end = matcher.end();
            }
        }
        
        return result;
        
    }
    
    public String group(int i) {
        return matcher.group(i);
    }
    
    public void reset() {
        
        if (matcher != null) {
            matcher.reset();
        }
        
        start = 0;
        end = 0;
        previousEnd = 0;
        
        matched = find();
        
    }
    
}
