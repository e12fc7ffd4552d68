package JalvaNix;

import java.util.Vector;

public class InputTag extends ScriptBlock {
	private int rowCount = 0;
	private NodeVisitor innerHandler = null;

	public InputTag(ODataRequest req, String name, String docName) throws PrefixedException {
		super(req, name, docName);
	}

	public InputTag(ODataRequest req, String name) throws PrefixedException {
		super(req, name);
	}

	@Override
	public void run(ODataRequest req, boolean processNext) throws PrefixedException {
		// The root node is pushed here and popped in finally, so the stack stays balanced on
		// error.
		req.state.scriptStack.push(this.script.getRootNode());
		req.getItem("_input").setValue(this.inputData);

		rows = new Vector();

		try {
			this.innerHandler = req.getHandler();
			// This tag takes over row handling for the run; every row is still forwarded to the
			// previous handler, which is restored in finally.
			req.setHandler(this);

			if (req.getParameters() != null && req.getParameters().get("@info") != null)
				req.state.mode = "info";

			this.script.execute(req);

			// Rows are inserted only if any were collected; the first entry is the column header.
			if (rows != null && rows.size() > 0)
				script.getRootNode().getTempTable().insert(req, rows);

		} finally {
			req.restoreHandler();
			req.state.scriptStack.pop();
		}
	}	

	
	@Override
	public void visit(ODataRequest req, AttributeItem rowItem) throws PrefixedException {
		rowCount++;

		// always pass the row on to the inner handler
		if (this.innerHandler != null)
			this.innerHandler.visit(req, rowItem);
		
		if (this.script.getRootNode() != null && this.script.getRootNode().getTempTable() != null) {
			
			// get the temptable object
			TempTable tempTable = this.script.getRootNode().getTempTable();
			
			// only collect rows when the temptable has no error and is active
			if (tempTable.hasError() == false && tempTable.active) {
				
				// the header goes in first
				if (rows.size() == 0) {
					// create a clone of the column item 
					rows.add(AttributeItem.copy(req.getColumns(), false));
				}
				
				// store a copy of the row
				rows.add(AttributeItem.copy(rowItem, false));
			}
		}
	}
}
