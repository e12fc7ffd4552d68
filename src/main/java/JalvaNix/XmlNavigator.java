package JalvaNix;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XPath cursor over a parsed XML answer. Paths are "/" separated element names (local or prefixed), each with an
 * optional 1-based [n] among the siblings of that name; ".." goes up, a leading "/" starts at the document.
 */
public class XmlNavigator {
    private final Object parent;
    private final Object owner;
    private Element current;

    public XmlNavigator(Object parent, Object owner) {
        this.parent = parent;
        this.owner = owner;
    }

    public Document load(String xml) throws CmsException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // no external DTD or entity is fetched
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            current = document.getDocumentElement();
            return document;
        } catch (Exception e) {
            throw new CmsException(e, 203, "Invalid XML response: " + e.getMessage());
        }
    }

    static String nameOf(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    static List<Element> elements(Node node) {
        List<Element> result = new ArrayList<Element>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result.add((Element) child);
            }
        }
        return result;
    }

    public int getChildCount() {
        return current == null ? 0 : elements(current).size();
    }

    public List<XmlElementNode> getChildren() {
        List<XmlElementNode> result = new ArrayList<XmlElementNode>();
        if (current != null) {
            for (Element child : elements(current)) {
                result.add(new XmlElementNode(nameOf(child), child.getTextContent()));
            }
        }
        return result;
    }

    public String getElement() {
        return current == null ? "" : nameOf(current);
    }

    public String getParent() {
        return current == null || !(current.getParentNode() instanceof Element) ? "" : nameOf(current.getParentNode());
    }

    public String getPath() {
        if (current == null) {
            return "";
        }
        String path = "";
        for (Node node = current; node instanceof Element; node = node.getParentNode()) {
            int index = 1;
            for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
                if (sibling instanceof Element && nameOf(sibling).equals(nameOf(node))) {
                    index++;
                }
            }
            path = "/" + nameOf(node) + (index > 1 ? "[" + index + "]" : "") + path;
        }
        return path;
    }

    public void setPath(String path) {
        if (current == null) {
            throw new CmsException(203, "No XML document to select a path in.");
        }
        Node node = path.startsWith("/") ? current.getOwnerDocument() : current;
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals(".")) {
                continue;
            }
            if (step.equals("..")) {
                node = node.getParentNode() instanceof Element ? node.getParentNode() : null;
            } else {
                String name = step;
                int index = 1;
                int open = step.indexOf('[');
                if (open >= 0 && step.endsWith("]")) {
                    name = step.substring(0, open);
                    index = StringUtil.toInt(step.substring(open + 1, step.length() - 1), 0);
                }
                Node found = null;
                for (Element child : elements(node)) {
                    if ((name.isEmpty() || name.equals(nameOf(child)) || name.equals(child.getNodeName())) && --index == 0) {
                        found = child;
                        break;
                    }
                }
                node = found;
            }
            if (node == null) {
                throw new CmsException(203, "XPath not found: " + path);
            }
        }
        current = node instanceof Element ? (Element) node : current.getOwnerDocument().getDocumentElement();
    }

    public String getSubTree() {
        if (current == null) {
            return "";
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(current), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new CmsException(e, 203, e.getMessage());
        }
    }

    public String getText() {
        return current == null ? "" : current.getTextContent();
    }
}
