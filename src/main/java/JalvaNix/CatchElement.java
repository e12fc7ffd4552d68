package JalvaNix;

import java.util.Enumeration;

/**
 * This tag is used to catch and handle errors that occur inside
 * of its parent tag. The optional "code" attribute filters the errors
 * that can be caught.
 */
public class CatchElement implements StatementVisitor {

	/**
	 * Any of these four tag names is accepted. tagName keeps the one actually used so that error
	 * messages repeat it.
	 */
	static final TagNames CATCH_TAG =
		new TagNames("catch", "rsb:catch", "api:catch", "arc:catch");

	private String tagName = null;
	private ValueExpression matchExpr;
	private boolean handled = false;
	private String evaluatedCode;
	private AttributeItem errorRow;
	private String errorTable = null;
	private PrefixedException pendingError;
	private PathNode element;

	public CatchElement(PathNode element) throws TagException {
		this.element = element;
		this.tagName = CATCH_TAG.resolve(element);

		handled = false;
		TagChecks.check(this.element.getParent());
		
		// The parent's prefix must belong to one of these frames. Otherwise the tag is rejected
		// when it is built, not when it runs.
		if(!ContextFrame.allowedNames.contains(this.element.getParent().getPrefix()) &&
			!ConditionFrame.allowedNames.contains(this.element.getParent().getPrefix()) &&
			!TemplateRenderer.allowedNames.contains(this.element.getParent().getPrefix())&&
			!ResourceFrame.allowedNames.contains(this.element.getParent().getPrefix())) {
			throw new TagException(this.getTagName(), this.getTagName()+" is not allowed as a child of " + 
				this.element.getParent().getName()+".", element);
		}

		// read attributes
		int n = 0;
		// Without a code attribute the filter is "*", which matches any error code. Every other
		// attribute is rejected.
		matchExpr = new ValueExpression("*", element);
		Enumeration<TagAttribute> enm = this.element.tagAttributes.elements();
		while (enm.hasMoreElements()) {
			TagAttribute c = enm.nextElement();
			String name = c.getName();
			String value = c.getValue();
			if(name.equals("code")) {
				matchExpr = new ValueExpression(value, element);
				n++;
			}
			else {
				throw new TagException(this.getTagName(), "Unknown attribute " + name + ".",
					this.element);
			}
		}
	}

	public boolean isHandled() {
		return handled;
	}

	/**
	 * Executes the statement
	 */
	@Override
	public void visit(ODataRequest request) throws PrefixedException {
		request.setPosition(element.ordinal);
		request.enter(this);

		try {
			// Nothing runs unless setError supplied an error. The finally block still calls leave.
			if(pendingError == null)
				return;

			// handle the error
			handled = handleError(this, pendingError, request);

			// The children run only when the error matched. finishError is in a finally block so
			// the error state is cleared even if a child throws.
			if(handled) {
				try {
					// run the child statements of this catch block
					Enumeration<PathNode> enm = element.getChildren().elements();
					while (enm.hasMoreElements()) {
						PathNode n = enm.nextElement();
						StatementVisitor visitor = (StatementVisitor)n.userData;
						if (visitor != null) {
							visitor.visit(request);
						}
					}
				}
				finally {
					// clean out error data so it isnt duplicated
					finishError(this, request);
				}
			}
		}
		catch(PrefixedException e) {
			// The failure is reported to the request before it is rethrown.
			request.fail(this, e);
			throw e;
		}finally {request.leave(this);}
	}

	/**
	 * Static method that records the error in an error row if it matches
	 * the code filter. Returns true if the error was handled.
	 */
	public static boolean handleError(CatchElement catchStmt, PrefixedException e,
		ODataRequest request) throws PrefixedException {

		if(e != null) {

			// A static code filter is evaluated only once and then cached. A dynamic one is
			// evaluated again for each error.
			if(catchStmt.matchExpr.isDynamic() || catchStmt.evaluatedCode == null) {
				catchStmt.evaluatedCode = catchStmt.matchExpr.evaluate(request);
			}

			if(StringUtil.matches(e.getSource(), catchStmt.evaluatedCode)) {

				String desc = e.getMessage();
				// When the exception has no message, the stack trace is used as the description.
				if(desc == null) desc = StringUtil.stackTraceOf(e);
				
				// copy the error values to a row.
				String stackTraceStr = StringUtil.stackTraceOf(e);

				// Walks the whole cause chain, appending each inner message and stack trace after
				// the outer one.
				Throwable cause = e;
				while (cause.getCause() != null) {
					cause = cause.getCause();
					stackTraceStr += System.getProperty("line.separator");
					stackTraceStr += "InnerException: "+cause.getMessage()+System.getProperty("line.separator");
					stackTraceStr += StringUtil.stackTraceOf(cause);
				}

				AttributeItem parent = request.getCurrentRow();
				// Each handled error gets a fresh table name. The current row becomes a child of
				// the error row.
				catchStmt.errorTable = request.newTableName("_error");
				catchStmt.errorRow = request.getTable(catchStmt.errorTable);
	
				catchStmt.errorRow.putValue("_description", desc);
				catchStmt.errorRow.putValue("_message", desc);
				catchStmt.errorRow.putValue("_code", e.getSource());
				catchStmt.errorRow.putValue("_details", e.getFullMessage());
				catchStmt.errorRow.putValue("_stacktrace", stackTraceStr);
				
				catchStmt.errorRow.addChild(parent);
				request.addRow(catchStmt.errorRow);
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Clean up the error data from table so the next error doesn't have old data
	 */
	public static void finishError(CatchElement catchStmt, ODataRequest request) throws PrefixedException {
		request.clearError();
		catchStmt.pendingError = null;
		// errorRow is set only by a matching handleError, so this depends on handled being true,
		// as it is in visit.
		catchStmt.errorRow.clearValues((String)null);
		catchStmt.errorRow.clearChildren();
	}

	/**
	 * Sets the error that can be caught
	 */
	public void setError(PrefixedException pe) {
		// handled is reset so that an earlier caught error does not carry over to this one.
		handled = false;
		this.pendingError = pe;
	}

	/**
	 * Returns the authored name of this tag
	 */	
	public String getTagName() {
		return tagName;
	}
}
