package JalvaNix;

import java.util.Enumeration;

class AttributeTag extends TemplateTag {
    static final PrefixedEndpoints RESERVED_NAMES = new PrefixedEndpoints("notexist",
            "rsb:notexist",
            "api:notexist",
            "arc:notexist",
            "notexists",
            "null");

    private String name = null;

    public AttributeTag(PathNode path) throws TemplateException {
        node = path;

        name = RESERVED_NAMES.resolve(path);

        expression = null;

        Enumeration elements = node.conditions.elements();

        while (elements.hasMoreElements()) {
            Condition cond = (Condition) elements.nextElement();
            String attrName = cond.getName();
            String attrValue = cond.getValue();

            if (attrName.equalsIgnoreCase("attr")) {
                attribute = new AttributeReference(attrValue, node);
            }
            else if (attrName.equalsIgnoreCase("action"))
                action = attrValue;
            else if (attrName.equalsIgnoreCase("item"))
                item = new AttributeReference(attrValue, node);
            else
                throw new TemplateException(name, "Unknown attribute " + attrName + ".", node);
        }

        defaultValue = "null";

        if (attribute == null && item == null)
            throw new TemplateException(name, "Attribute 'attr' must be specified for " + name + ".", node);

        return;
    }

    @Override
    public String getName() {
        return name;
    }

}
