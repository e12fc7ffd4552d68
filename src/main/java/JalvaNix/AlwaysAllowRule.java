package JalvaNix;

/**
 * AlwaysAllowRule is a rule that always evaluates to YES.
 */
final class AlwaysAllowRule extends AccessRule {

  /**
   * Constructs a new <code>AlwaysAllowRule</code> object.
   */
  public AlwaysAllowRule(String ruleName) {
    super(ruleName);
  }

  /**
   * Accepts the response from evaluating this rule.
   */
  @Override
  public void accept(AccessContext context, AccessDecision decision) {
  }

  /**
   * Evaluates this rule.
   */
  @Override
  public AccessDecision evaluate(AccessContext context) {
    // The context is never consulted; every request gets YES.
    return AccessDecision.YES;
  }

  /**
   * Creates a new AlwaysAllowRule by returning a reference to itself, as an AlwaysAllowRule is stateless.
   */
  @Override
  public Object clone() {
    // This class declares no fields, so every clone can share the one instance.
    return this;
  }
}
