package JalvaNix;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads a WebDAV answer: loads it into the resource's XPath cursor and turns a multistatus into resources and properties. */
public class DavResponseParser {
    private static final String DAV = "DAV:";
    private final DavResource resource;
    private final Object owner;
    private boolean cancelled;

    public DavResponseParser(DavResource resource, Object owner) {
        this.resource = resource;
        this.owner = owner;
    }

    public void cancel() {
        cancelled = true;
    }

    public void parse(String text) throws CmsException {
        cancelled = false;
        Document document = resource.getNavigator().load(text);
        NodeList responses = document.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength() && !cancelled; i++) {
            Element response = (Element) responses.item(i);
            String href = childText(response, "href");
            String name = "", modTime = "", resourceOwner = "", attributes = "";
            long size = 0;
            NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
            for (int j = 0; j < propstats.getLength(); j++) {
                Element propstat = (Element) propstats.item(j);
                String status = childText(propstat, "status");
                NodeList props = propstat.getElementsByTagNameNS(DAV, "prop");
                if (props.getLength() == 0) {
                    continue;
                }
                for (Element prop : XmlNavigator.elements(props.item(0))) {
                    int index = resource.getPropertyCount();
                    resource.setPropertyCount(index + 1);
                    DavProperty property = resource.getProperty(index);
                    property.setName(XmlNavigator.nameOf(prop));
                    property.setNamespace(StringUtil.defaultIfNull(prop.getNamespaceURI(), ""));
                    property.setValue(prop.getTextContent());
                    property.setStatus(status);
                    if (!DAV.equals(prop.getNamespaceURI()) || !status.contains(" 200")) {
                        continue;
                    }
                    switch (prop.getLocalName()) {
                        case "displayname": name = prop.getTextContent(); break;
                        case "getlastmodified": modTime = prop.getTextContent(); break;
                        case "getcontentlength": size = StringUtil.toLong(prop.getTextContent().trim(), 0L); break;
                        case "owner": resourceOwner = prop.getTextContent(); break;
                        case "resourcetype":
                            attributes = prop.getElementsByTagNameNS(DAV, "collection").getLength() > 0 ? "collection" : "";
                            break;
                        default: break;
                    }
                }
            }
            if (name.isEmpty()) {
                String path = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
                name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            }
            resource.addResource(name, modTime, attributes, size, resourceOwner, href, false);
        }
    }

    private static String childText(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(DAV, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
