/*
 * Holds a text string and a code string, both empty on construction, exposed through read-only
 * getters.
 */
package JalvaNix;

public class StringPair extends MimeBase
{
    private String text;
    private String code;
    
    public StringPair() {
        this.text = "";
        this.code = "";
    }
    
    public String getText() {
        return this.text;
    }
    
    public String getCode() {
        return this.code;
    }
}
