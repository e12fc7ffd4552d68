/*
 * Builds the handler for the exist tag, which accepts the same element under several prefixed and
 * alternative names. The constructor reads the tag's attributes, keeps attr and item as
 * expressions bound to the tag node and action as raw text, and sets the default check to notnull.
 */
package JalvaNix;

import java.util.Enumeration;

/**
 * Handles the exist tag and its aliases.
 */
class ExistTagHandler extends TagHandler {
    /**
     * The name resolved from these aliases is the one reported in this handler's error messages.
     */
    static final TagNames EXIST_NAMES= new TagNames(
        "exist", "rsb:exist", "api:exist", "arc:exist", "exists", "notnull");
    private String tagName = null;


    /** Retrieves the tag name. */
    @Override
    public String getTagName() {
        return this.tagName;
    }
    /**
     * Parses the attributes of the tag.
     * @param path tag node.
     */
    public ExistTagHandler(PathNode path)
        throws TagException
    {
        this.path = path;
        tagName = EXIST_NAMES.resolve(path);
        filter = null;
        Enumeration e = this.path.tagAttributes.elements();
        while (e.hasMoreElements()) {
            TagAttribute c = (TagAttribute) e.nextElement();
            String key = c.getKey();
            String value = c.getValue();
            // Keys are compared case-insensitively; any key other than attr, action or item raises
            // an error naming that key.
            if (key.equalsIgnoreCase("attr")) {
                attribute = new ValueExpression(value, this.path);
            } else if (key.equalsIgnoreCase("action")) {
                action = value;
            } else if (key.equalsIgnoreCase("item")) {
                item = new ValueExpression(value, this.path);
            } else {
                throw new TagException(this.tagName,
                    "Unknown attribute " + key + ".",
                    this.path);
            }
        }

        this.defaultCheck = "notnull";
        // At least one of attr or item must be present; a tag carrying only action is rejected.
        if (this.attribute == null && this.item == null) {
            throw new TagException(tagName,
                "Attribute 'attr' must be specified for " + tagName + ".",
                this.path);
        }
    }

}
