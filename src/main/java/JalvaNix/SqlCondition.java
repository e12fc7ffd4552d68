package JalvaNix;

public abstract class SqlCondition extends Expression
    implements Evaluable {

  @Override
  protected void handleChild(Expression exp) {
  }

  public abstract boolean isEnabled(boolean isAllRows);

  public abstract Value buildResult(boolean isAllRows);

  public abstract void process(SqlVisitor state) throws Exception;

}
