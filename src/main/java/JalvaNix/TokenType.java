package JalvaNix;

public enum TokenType {
    Parameter, Identifier, Keyword, Number, Bool, Null, Symbol, End, Literal
}
