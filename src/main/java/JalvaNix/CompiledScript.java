package JalvaNix;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The script compiler: script text into a PathNode tree, with each tag's object in its node's userData.
 */
public class CompiledScript implements ParsedScript {
    interface TagFactory {
        Object create(PathNode node) throws PrefixedException;
    }

    static final Hashtable<String, TagFactory> TAGS = new Hashtable<String, TagFactory>();

    static {
        TAGS.put("script", ScriptTag::new);
        TAGS.put("info", InfoTag::new);
        TAGS.put("set", SetTag::new);
        TAGS.put("push", PushTag::new);
        TAGS.put("call", CallTagHandler::new);
        TAGS.put("choose", ChooseClause::new);
        TAGS.put("include", IncludeTag::new);
        TAGS.put("first", FirstTagHandler::new);
        TAGS.put("else", ElseClause::new);
        TAGS.put("case", CaseMatcher::new);
        TAGS.put("catch", CatchElement::new);
        TAGS.put("map", AttributeMapper::new);
        TAGS.put("alias", KeywordGroup::new);
        for (String name : new String[] { "exist", "exists", "notnull" }) {
            TAGS.put(name, ExistTagHandler::new);
        }
        for (String name : new String[] { "notexist", "notexists", "null" }) {
            TAGS.put(name, AttributeTag::new);
        }
    }

    public PathNode rootNode;
    private String fullPath;
    private String homeDir;
    private String text;

    public CompiledScript(String fullPath, String homeDir) {
        this.fullPath = fullPath;
        this.homeDir = homeDir;
    }

    /**
     * A script whose text is given (the product's own scripts).
     */
    public CompiledScript(String fullPath, String homeDir, String text) {
        this(fullPath, homeDir);
        this.text = text;
    }

    public void compile() throws PrefixedException {
        String source = text != null ? text : XmlEscaper.readFile((RequestContext) null, fullPath);
        NodeKind kind = new NodeKind(homeDir);
        DefaultHandler handler = new DefaultHandler() {
            private Locator locator;
            private PathNode current;

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs)
                    throws SAXException {
                Vector tagAttributes = new Vector();
                Vector declarations = new Vector();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String name = attrs.getQName(i);
                    if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                        declarations.add(new NamespaceDeclaration(name.substring(Math.min(6, name.length())),
                                attrs.getValue(i)));
                    } else {
                        int colon = name.indexOf(':');
                        tagAttributes.add(new TagAttribute(colon < 0 ? "" : name.substring(0, colon),
                                name.substring(colon + 1), attrs.getValue(i)));
                    }
                }
                int colon = qName.indexOf(':');
                String prefix = colon < 0 ? "" : qName.substring(0, colon);
                PathNode node = new PathNode(current, qName.substring(colon + 1), prefix, "", "", tagAttributes,
                        declarations, locator.getColumnNumber(), current == null ? 0 : current.getChildCount(),
                        kind, locator.getLineNumber());
                if (current == null) {
                    rootNode = node;
                } else {
                    current.appendChild(node);
                }
                current = node;
                try {
                    node.userData = createTag(node);
                } catch (PrefixedException e) {
                    e.setFullMessage(e.getFullMessage() + " (line " + node.ordinal + ")");
                    throw new SAXException(e);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                current = current.getParent();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (current != null) {
                    current.text.append(ch, start, length);
                }
            }
        };
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.newSAXParser().parse(new InputSource(new StringReader(source)), handler);
            rootNode.tempTable = new TempTable();
        } catch (SAXParseException e) {
            throw new PrefixedException("rsb:script", "The script " + fullPath + " is not valid XML: "
                    + e.getMessage() + " (line " + e.getLineNumber() + ")");
        } catch (SAXException e) {
            if (e.getException() instanceof PrefixedException) {
                throw (PrefixedException) e.getException();
            }
            throw new PrefixedException("rsb:script", "The script " + fullPath + " could not be compiled. "
                    + StringUtil.getMessage(e), e);
        } catch (Exception e) {
            throw new PrefixedException("rsb:script", "The script " + fullPath + " could not be compiled. "
                    + StringUtil.getMessage(e), e);
        }
    }

    /**
     * The tag object of a node; elements outside the engine's prefixes stay plain nodes.
     */
    static Object createTag(PathNode node) throws PrefixedException {
        String prefix = node.getPrefix();
        if (!prefix.equals("") && !prefix.equals("rsb") && !prefix.equals("api") && !prefix.equals("arc")) {
            return null;
        }
        TagFactory factory = TAGS.get(node.getLocalName());
        if (factory == null && !prefix.equals("")) {
            throw new TagException(node.getName(), "Unknown tag " + node.getName() + ".", node);
        }
        return factory == null ? null : factory.create(node);
    }

    @Override
    public PathNode getRootNode() {
        return rootNode;
    }

    @Override
    public void execute(ODataRequest request) throws PrefixedException {
        try {
            if (rootNode.userData instanceof StatementVisitor) {
                ((StatementVisitor) rootNode.userData).visit(request);
            } else {
                request.runChildren(rootNode);
            }
        } finally {
            request.stopped = false;
        }
    }
}
