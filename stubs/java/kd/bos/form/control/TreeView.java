// Stand-in of the platform (kd.bos) for running the plugins here: a tree view: nodes, focus and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        listeners.add(l);
    }

    /** Focuses the node and calls the listeners synchronously. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Helper-side filling of the tree. */
    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    /** The nodes added (roots with their children). */
    public List<TreeNode> getTreeNodes() {
        return nodes;
    }
}
