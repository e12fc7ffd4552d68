/*
 * Supplies the lexical rules a tokenizer can query: escape, quote and operator characters, literal
 * prefixes, special tokens and a default type. Subclasses override what differs, and DEFAULT keeps
 * every base answer.
 */
package JalvaNix;

public abstract class SyntaxRules
{
    public static final SyntaxRules DEFAULT = new DefaultSyntaxRules();


    public char[] getEscapeChars()
    {
        // Each call returns a new array, so a caller may change it without affecting later calls.
        return new char[] { '\\' };
    }


    public char[] getQuoteChars()
    {
        return new char[] { '"', '`' };
    }
    
    public String[] getLiteralPrefixes()
    {
        return new String[] {  "_latin1", "_utf8", "N" };
    }
    
    
    public String[] getSpecialTokens()
    {
        return new String[] { "?", "@" };
    }

    
    public TypeCode getDefaultType(TypeName typeName) throws Exception
    {
        // With no type-specific mapping, every type name maps to UNKNOWN.
        return TypeCode.UNKNOWN;
    }
    
    
    
    
    public String getOperatorChars()
    {
        return "!<=>*,+-%/|&";
    }


    static final class DefaultSyntaxRules extends SyntaxRules
    {
        // uses the default responses of the base class
    }


}
