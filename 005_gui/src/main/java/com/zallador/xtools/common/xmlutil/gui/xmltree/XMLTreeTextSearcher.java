package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;
import com.zallador.xtools.common.xmlutil.gui.search.TextMatcher;
import com.zallador.xtools.common.xmlutil.gui.search.TextSearchable;
import com.zallador.xtools.common.xmlutil.gui.search.TextSegment;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Search text in an {@link XMLTree XMLTree}. The search options are based on the given
 * {@link TextMatcher TextMatcher}, so the search can match the whole text of the selected
 * node or single words independent if the search is case sensitive.<br>
 * <br>
 * The selection path of the <code>XMLTree</code> is used to identify the current position of
 * the search itself, which means the search "hit" will be set to the <code>XMLTree</code>'s
 * selection path.
 */
public class XMLTreeTextSearcher implements TextSearchable, TreeSelectionListener {
	/**
	 * Whether precondition checks are enabled for this class.
	 */
	private static final boolean PRE_CHECK = Precondition.isEnabled(XMLTreeTextSearcher.class);
	
	/**
	 * Whether postcondition checks are enabled for this class.
	 */
	private static final boolean POST_CHECK = Postcondition.isEnabled(XMLTreeTextSearcher.class);
	
	/**
	 * Reference to the <code>XMLTree</code> where the text will be searched.
	 */
	protected XMLTree xmlTree = null;
	
	/**
	 * Reference to the <code>FragmentedTextNode</code>, which has been render with a search hit
	 * mark.
	 * @see #markNode(FragmentedTextNode, Interval)
	 * @see #clearMark()
	 */
	protected FragmentedTextNode markedNode = null;
	
	/**
	 * Constructs an XML tree text searcher for the given <code>XMLTree</code>.
	 * 
	 * @param xmlTree The <code>XMLTree</code> to search in, which must not be <code>null</code>
	 * 		and must be the same, which will be wrapped to a <code>JScrollPane</code> for the
	 * 		GUI.
	 */
	public XMLTreeTextSearcher(XMLTree xmlTree) {
		// The tree reference is used by every later call, so a null tree is rejected here instead
		// of failing at the first search.
		if(PRE_CHECK) {
			Precondition.check("Parameter 'xmlTree' must not be null", xmlTree != null); //$NON-NLS-1$
		}
		
		this.xmlTree = xmlTree;
		
		// Registering as a selection listener lets any selection change made outside a search
		// clear the current hit mark through valueChanged.
		xmlTree.addTreeSelectionListener(this);
	}

	/**
	 * @see TextSearchable#searchNext(String, TextMatcher)
	 */
	public boolean searchNext(String searchString, TextMatcher matcher) {
		if(PRE_CHECK) {
			Precondition.check("Parameter 'searchString' must not be null", searchString != null); //$NON-NLS-1$
		}
		if(PRE_CHECK) {
			Precondition.check("Parameter 'matcher' must not be null", matcher != null); //$NON-NLS-1$
		}

		TextSegment segment = null;
		if(xmlTree.getModel() instanceof XMLTreeModel) {
			// get current position
			FragmentedTextNode currentNode = getCurrentNode();
			Interval markInterval = currentNode.getMarkInterval();
			FragmentedTextNode node = null;
			int startIndex = 0;
			// The search stays in the same node only while the mark ends before the node's last
			// character. For example, with text length 10 and a mark of 2..5, the search resumes
			// at index 3. With a mark ending at 9, there is nothing left to scan, so the search
			// moves to the successor.
			if(markInterval != null && markInterval.getEnd()<currentNode.getFragmentedText().getText().length()-1) {
				node = currentNode;
				// The search restarts one past the start of the mark rather than after its end, so
				// matches that overlap the previous hit are still found.
				startIndex = markInterval.getBegin()+1;
			} else {
				// With no mark in the current node, the current node itself is skipped and the
				// search starts at the next node in document order.
				node = getSuccessor(currentNode);
			}
			
			// search
			clearMark();
			// The loop ends at the first match, or when getSuccessor returns null after the last
			// node in document order. The search does not wrap around to the root.
			while(segment == null && node != null) {
				segment = matcher.indexOf(node.getFragmentedText().getText(), searchString, startIndex);
				if(segment == null) {
					node = getSuccessor(node);
					// Every node after the first one scanned is searched from its beginning.
					startIndex = 0;
				} else {
					// found segment ==> select and mark node
					TreePath path = new TreePath(((XMLTreeModel)xmlTree.getModel()).getPathToRoot(node));
					
					// The selection must be set before markNode. The selection change triggers
					// valueChanged, which clears the mark and would wipe a mark set earlier.
					xmlTree.setSelectionPath(path);
					markNode(node, new Interval(segment.getStartIndex(), segment.getEndIndex()));
					// Scrolling comes last so the hit node is made visible after its path has been
					// expanded and selected.
					xmlTree.scrollPathToVisible(path);
				}
			}
		}
		// The result is false when the model is not an XMLTreeModel, since no search is attempted
		// then.
		return segment != null;
	}
	
	/**
	 * @see TextSearchable#searchPrevious(String, TextMatcher)
	 */
	public boolean searchPrevious(String searchString, TextMatcher matcher) {
		if(PRE_CHECK) {
			Precondition.check("Parameter 'searchString' must not be null", searchString != null); //$NON-NLS-1$
		}
		if(PRE_CHECK) {
			Precondition.check("Parameter 'matcher' must not be null", matcher != null); //$NON-NLS-1$
		}

		TextSegment segment = null;
		if(xmlTree.getModel() instanceof XMLTreeModel) {
			// get current position
			FragmentedTextNode currentNode = getCurrentNode();
			Interval markInterval = currentNode.getMarkInterval();
			FragmentedTextNode node = null;
			int startIndex = 0;
			// A mark ending at 0 leaves nothing before it in this node, so the search moves to the
			// predecessor instead.
			if(markInterval != null && markInterval.getEnd()>0) {
				node = currentNode;
				// The backward search is bounded by the end of the previous mark. For example, a
				// mark of 4..7 gives a start index of 7, so a match at 4 can be found again only
				// if the matcher treats the start index as exclusive.
				startIndex = markInterval.getEnd();
			} else {
				// A node without a mark, such as the one resetPosition(false) selects, is searched
				// from its end; after a mark ending at 0 the search moves to the predecessor.
				node = markInterval == null ? currentNode : getPredecessor(currentNode);
				if(node != null) {
					// In a new node, the backward search starts at the full text length so the
					// last occurrence in that node is found first.
					startIndex = node.getFragmentedText().getText().length();
				}
			}
			
			// search
			clearMark();
			// The loop ends at the first match, or when getPredecessor returns null after the
			// root. The search does not wrap around to the last node.
			while(segment == null && node != null) {
				segment = matcher.lastIndexOf(node.getFragmentedText().getText(), searchString, startIndex);
				if(segment == null) {
					node = getPredecessor(node);
					if(node != null) {
						startIndex = node.getFragmentedText().getText().length();
					} else {
						// This value is never used, because the loop stops once the node is null.
						startIndex = 0;
					}
				} else {
					// found segment ==> select and mark node
					TreePath path = new TreePath(((XMLTreeModel)xmlTree.getModel()).getPathToRoot(node));
					
					// As in searchNext, selecting before marking keeps valueChanged from erasing
					// the new mark.
					xmlTree.setSelectionPath(path);
					markNode(node, new Interval(segment.getStartIndex(), segment.getEndIndex()));
					xmlTree.scrollPathToVisible(path);
				}
			}
		}
		return segment != null;
	}
	
	/**
	 * @see TextSearchable#resetPosition(boolean)
	 */
	public void resetPosition(boolean fromFirst) {
		if(xmlTree.getModel() instanceof XMLTreeModel) {
			if(fromFirst) {
				// Selecting a boundary node only repositions the search. The next searchNext
				// starts after this node and the next searchPrevious at its end.
				xmlTree.setSelectionPath(new TreePath(((XMLTreeModel)xmlTree.getModel()).getPathToRoot(getFirstNode())));
			} else {
				xmlTree.setSelectionPath(new TreePath(((XMLTreeModel)xmlTree.getModel()).getPathToRoot(getLastNode())));
			}
		}
	}
	
	/**
	 * Render the given node as marked by setting the interval text rendering. Before clearing
	 * any previous marked node.
	 * 
	 * @param node The node to mark.
	 * @param interval The interval to mark in the node.
	 */
	protected void markNode(FragmentedTextNode node, Interval interval) {
		// Only one node carries a mark at a time, so the previous node's mark is removed and
		// repainted first.
		clearMark();
		
		markedNode = node;
		// nodeChanged below makes the tree repaint this node with its new mark interval.
		markedNode.setMarkInterval(interval);
		((XMLTreeModel)xmlTree.getModel()).nodeChanged(node);
	}
	
	/**
	 * Clear any previous marked section to be marked by the next search.
	 */
	protected void clearMark() {
		// The markedNode reference is kept after clearing. A second clear resets the same node
		// again, which has no further effect.
		if(markedNode != null) {
			markedNode.setMarkInterval(null);
			((XMLTreeModel)xmlTree.getModel()).nodeChanged(markedNode);
		}
	}
	
	/**
	 * Returns tree's first node (root).
	 * 
	 * @return The root of the tree.
	 */
	protected FragmentedTextNode getFirstNode() {
		// The cast assumes every node in the model is a FragmentedTextNode. This holds for every
		// navigation helper below.
		return (FragmentedTextNode)xmlTree.getModel().getRoot();
	}
	
	/**
	 * Returns tree's last node.
	 * 
	 * @return The last child of the tree.
	 */
	protected FragmentedTextNode getLastNode() {
		// get root
		FragmentedTextNode node = (FragmentedTextNode)xmlTree.getModel().getRoot();
		
		// get right bottom node
		while(node.getChildCount()>0) {
			// The last child is followed at each level, so the result is the final node in
			// document order, not just the root's last child.
			node = (FragmentedTextNode)node.getChildAt(node.getChildCount()-1);
		}
		return node;
	}
	
	/**
	 * Returns the current selected node. If no selection is set, the root of the tree is returned.
	 * 
	 * @return The current node of the tree, <code>never</code> <tt>null</tt>.
	 */
	protected FragmentedTextNode getCurrentNode() {
		FragmentedTextNode currentNode = null;
		TreePath path = xmlTree.getSelectionPath();
		if(path != null) {
			currentNode = (FragmentedTextNode)path.getLastPathComponent();
		}
		// The root is used when nothing is selected, so a search with no selection starts relative
		// to the root.
		if(currentNode == null) {
			currentNode = getFirstNode();
		}
		return currentNode;
	}
	
	/**
	 * Returns the successor of the current node in the tree. The successor is set based
	 * on the document order.
	 * 
	 * @param node The current node.
	 * @return The succeeding tree node of the current node.
	 */
	protected FragmentedTextNode getSuccessor(FragmentedTextNode node) {
		FragmentedTextNode successor = null;
		
		// In document order a node with children is followed by its first child. Only leaves move
		// sideways or upwards.
		if(node.getChildCount()>0) {
			// set first child
			successor = (FragmentedTextNode)node.getChildAt(0);
		} else {
			// set next sibling
			successor = getNextSibling(node);
		}
		return successor;
	}
	
	/**
	 * Returns the predecessor of the current node in the tree. The predecessor is set based
	 * on the document order and could be a parent or a sibling.
	 * 
	 * @param node The current node.
	 * @return The preceding tree node of the current node.
	 */
	protected FragmentedTextNode getPredecessor(FragmentedTextNode node) {
		FragmentedTextNode predecessor = null;
		
		// The root has no parent and so no predecessor; null here ends a backward search.
		if(node.getParent() != null) {
			FragmentedTextNode parent = (FragmentedTextNode)node.getParent();
			int myNumber = parent.getIndex(node);
			
			if(myNumber>0) {
				// node has sibling
				predecessor = getDeepestRightChild((FragmentedTextNode)parent.getChildAt(myNumber-1));
			} else {
				// first sibling ==> take parent
				predecessor = parent;
			}
		}
		return predecessor;
	}
	
	/**
	 * Returns next sibling of given node. If current node is the last sibling,
	 * the parent's next sibling is returned.
	 * 
	 * @param node The current node.
	 * @return The following sibling of the current node.
	 */
	protected FragmentedTextNode getNextSibling(FragmentedTextNode node) {
		FragmentedTextNode sibling = null;
		// Only the root reaches this point with a null parent, so null means the node was the last
		// in document order.
		if(node.getParent() != null) {
			FragmentedTextNode parent = (FragmentedTextNode)node.getParent();
			int myNumber = parent.getIndex(node);
			if(myNumber<parent.getChildCount()-1) {
				// node has sibling
				sibling = (FragmentedTextNode)parent.getChildAt(myNumber+1);
			} else {
				// For the last child, the search climbs to the ancestors until one has a following
				// sibling.
				sibling = getNextSibling(parent);
			}
		}
		return sibling;
	}
	
	/**
	 * Returns the deepest right tree child of the given <code>node</code>. Starting from
	 * the given node, always the right deepest tree child is returned to get the preceding 
	 * document node tree direction.
	 * 
	 * @param node The current node, which's deepest right tree child should be established.
	 * @return The deepest child of this node.
	 */
	protected FragmentedTextNode getDeepestRightChild(FragmentedTextNode node) {
		FragmentedTextNode deepestChild = node;
		// Null input returns null, and a leaf returns itself.
		if(node != null && node.getChildCount()>0) {
			deepestChild = getDeepestRightChild((FragmentedTextNode)node.getChildAt(node.getChildCount()-1));
		}
		return deepestChild;
	}
	
	/**
	 * Remove mark, if selection has changed since last search.
	 * @param e Tree selection event causing this method.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		if(xmlTree.getModel() instanceof XMLTreeModel) {
			// This also runs on selection changes caused by the searcher itself. That is why the
			// searcher sets the selection before marking.
			clearMark();
		}
	}
}
