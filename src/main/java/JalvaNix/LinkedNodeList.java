package JalvaNix;

class LinkedNodeList extends ListNode {
	private ListNode heads = null;
	private ListNode endpoint = null;
	private int size = 0;

	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public ListNode getHead() {
		return this.heads;
	}

	@Override
	public ListNode getTail() {
		return this.endpoint;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public void appendTail(ListNode nsc) {
		nsc.setParent(this);
		linkAfter(this.endpoint, nsc);
	}

	@Override
	public void insertAt(ListNode newcar, int atbefore) {
		newcar.setParent(this);
		if (atbefore == 1) {
			linkAfter(null, newcar);
		} else {
			this.appendTail(newcar);
		}
	}

	private void linkAfter(ListNode current, ListNode next) {
		this.size++;
		if (heads == null || this.endpoint == null || current == null) {
			prepend(next);
		} else {
			ListNode currentTail = current.getNext();
			current.setNext(next);
			next.setNext(currentTail);
			next.setPrevious(current);
			if (currentTail != null)
				currentTail.setPrevious(next);
			if (currentTail == null) 
				this.endpoint = next;
			return;
		}
	}

	private void prepend(ListNode newNode) {
		ListNode formerHead = this.heads;
		if (formerHead == null) {
			this.endpoint = newNode;
			this.heads = newNode;
			newNode.setPrevious(null);
			newNode.setNext(null);
		} else {
			newNode.setNext(formerHead);
			newNode.setPrevious(null);
			formerHead.setPrevious(newNode);
			this.heads = newNode;
		}
	}
}
