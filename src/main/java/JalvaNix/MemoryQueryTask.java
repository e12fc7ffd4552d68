/*
 * Statement that adds the MEMORYQUERY option during preparation when the inherited memoryQuery
 * flag is set.
 */
package JalvaNix;

class MemoryQueryTask extends BaseStatement {
  
  @Override public void prepare() throws Exception {
    super.prepare();
    if ( memoryQuery ) {
      addOption(128, "MEMORYQUERY");
    }
  }

  @Override public ResultSource createOperation() throws Exception {
    QueryPlan spc = planner.newPlan(false);
    // The plan has a single SELECT node bound to the session catalog's name.
    planNode = spc.addNode(new StatementNode(new SqlStatement(session.getCatalog().getName(), null, StatementKind.SELECT), 1));
    return spc.build(planNode, parameters, 0);
  }
}
