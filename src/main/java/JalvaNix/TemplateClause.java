package JalvaNix;

public class TemplateClause {
}
