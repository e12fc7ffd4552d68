/*
 * Records which local-view operation a statement carries when tracking is on; on execute it
 * converts the statement into a plan and builds the result from that plan.
 */
package JalvaNix;

class CreateLocalViewStatement extends BaseStatement {
    @Override
    public void prepare() throws Exception {
        super.prepare();
        String operation;
        if (this.trackingEnabled) {
            if (this.statement.getCreateViewCommand() != null) {
                operation = "CREATE LOCAL VIEW";
            } else if (this.statement.getAlterViewCommand() != null) {
                operation = "ALTER LOCAL VIEW";
            } else if (this.statement.getDropCommand() == null || !StringUtil.equalsIgnoreCase(this.statement.getDropCommand().getObjectType(), "LOCAL VIEW")) {
                operation = "Unknown";
            } else {
                operation = "DROP LOCAL VIEW";
            }
            this.tracker.record(4096, operation);
        }
    }

    @Override
    public ResultSource execute() throws Exception {
        PlanContext context = new PlanContext(this.statement, this.parameters, null, null);
        PlanConverter converter = createConverter();
        this.plan = converter.convert(context);
        return converter.createResult(this.plan, this.session, this.settings);
    }
}
