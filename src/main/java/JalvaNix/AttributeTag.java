/*
 * Builds a tag handler from a parsed path node. Its tag name is resolved from a fixed set of
 * reserved names, and the attr, action and item attributes are read into fields of the base
 * handler.
 */
package JalvaNix;

import java.util.Enumeration;

class AttributeTag extends TagHandler {
    static final TagNames RESERVED_NAMES = new TagNames("notexist",
            "rsb:notexist",
            "api:notexist",
            "arc:notexist",
            "notexists",
            "null");

    private String name = null;

    public AttributeTag(PathNode path) throws TagException {
        this.path = path;

        // The resolved name is also used as the tag name in every TagException thrown below.
        name = RESERVED_NAMES.resolve(path);

        filter = null;

        Enumeration elements = path.tagAttributes.elements();

        // Attribute names are compared ignoring case. Any name other than attr, action or item
        // stops construction with a TagException.
        while (elements.hasMoreElements()) {
            TagAttribute cond = (TagAttribute) elements.nextElement();
            String attrName = cond.getName();
            String attrValue = cond.getValue();

            if (attrName.equalsIgnoreCase("attr")) {
                attribute = new ValueExpression(attrValue, path);
            }
            else if (attrName.equalsIgnoreCase("action"))
                action = attrValue;
            else if (attrName.equalsIgnoreCase("item"))
                item = new ValueExpression(attrValue, path);
            else
                throw new TagException(name, "Unknown attribute " + attrName + ".", path);
        }

        defaultCheck = "null";

        // At least one of attr or item must be given, so a tag with only action is rejected.
        if (attribute == null && item == null)
            throw new TagException(name, "Attribute 'attr' must be specified for " + name + ".", path);

        return;
    }

    @Override
    public String getTagName() {
        return name;
    }

}
