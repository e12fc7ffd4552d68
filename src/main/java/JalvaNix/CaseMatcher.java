package JalvaNix;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents an &lt;rsb:case&gt;, &lt;api:case&gt; or
 * &lt;arc:case&gt; handler. 
 */
public class CaseMatcher implements StatementVisitor {

  /**
   * The same handler is accepted under the plain name and under the rsb, api and arc prefixes.
   */
  final static TagNames CASE_TYPE = new TagNames("case", "rsb:case",
      "api:case",
      "arc:case");
  
  // Name of the handler
  private String name = null;

  // Case matching uses Pattern objects.
  private Pattern pattern;
  
  // The value attribute from the XML.
  private ValueExpression value;

  // The match attribute from the XML: 0 for "exact", 1 for "glob", 2 for "regex"
  private int matchMode;
  
  private PathNode node;

  public CaseMatcher(PathNode node) throws TagException {
    this.node = node;
    name = CASE_TYPE.resolve(node);
    matchMode = 0;
    
    // Check that the process handler is in the right place.
    TagChecks.check(this.node.getParent());
    // The parent must be one of the container prefixes, or the tag fails when it is built rather
    // than when a request runs.
    if (!HandlerPrefixes.CONTAINERS.contains(this.node.getParent().getPrefix()))
      throw new TagException(getName(), this.getName() + " cannot " +
          "be within " + this.node.getParent().getName() + ".", this.node);

    // Verify that there are no unknown attributes
    int conditionCount = 0; 
    Enumeration e = this.node.tagAttributes.elements();
    while (e.hasMoreElements()) {
      TagAttribute cn = (TagAttribute)e.nextElement();
      String key = cn.getKey();
      String s = cn.getValue();

      if (key.equals("value")) value = new ValueExpression(s, this.node);
      else if (key.equals("match")) {
        // Without a match attribute the mode stays 0 (exact); any other word is rejected here.
        if (s.equals("exact")) matchMode = 0; 
        else if (s.equals("glob")) matchMode = 1;
        else if (s.equals("regex")) matchMode = 2;
        else throw new TagException(getName(), "The attribute " +
            "match can only take the values exact, glob and regex.", this.node);
      } else
        throw new TagException(getName(), "Unknown attribute " + key + ".", this.node);
      conditionCount++;
    }

    // value is the only required attribute, so every later evaluate call has a non-null
    // expression.
    if (value == null)
      throw new TagException(getName(), "Attribute value must be specified.", this.node);

    compilePattern();
  }

  // Verify the pattern is valid.
  private void compilePattern() throws TagException {
    // Only a non-dynamic regex is compiled up front, so a bad literal pattern fails at build time;
    // dynamic values are compiled on each match.
    if ((matchMode == 2) && (!value.isDynamic())) {
      try {
        // A null request is passed because a non-dynamic value needs no request to evaluate.
        pattern = Pattern.compile(value.evaluate((ODataRequest) null));
      } catch (PrefixedException e) {
        throw new TagException(getName(), e.getMessage(), node);
      }
    }
  }

  @Override
  public void visit(ODataRequest cc) throws PrefixedException {
    cc.setPosition(node.ordinal);
    cc.enter(this);
    try {
      // Visit all the children
      Enumeration e = node.getChildren().elements();
      while (e.hasMoreElements()) {
        PathNode tmpNode = (PathNode) e.nextElement();
        // Children without a visitor in userData are skipped.
        StatementVisitor op = (StatementVisitor) tmpNode.userData;
        if (op != null) op.visit(cc);
      }
    } catch (PrefixedException t) {
      // The failure is reported to the request before it is rethrown, and leave still runs in
      // finally, so enter and leave always pair.
      cc.fail(this, t);
      throw t;
    } finally {
      cc.leave(this);
    }
  }

  // The regex pattern is cached; it is recompiled when the value is dynamic.
  public boolean matches(String token, ODataRequest cc) throws PrefixedException {
    switch (matchMode) {
    case 0:
      if (token.equals(value.evaluate(cc))) return true;
      return false;

    case 1:
      return (StringUtil.matches(token, value.evaluate(cc)));

    case 2:
      // Compile the pattern when the value is dynamic or not compiled yet.
      if (value.isDynamic() || (pattern == null)) pattern = Pattern.compile(value.evaluate(cc));
      Matcher matcher = pattern.matcher(token);
      // find accepts a hit anywhere in the token; the pattern needs ^ and $ to require a whole
      // match.
      return matcher.find();
    }
    
    return false;
  }

  public String getName() {
    return name;
  }
}
