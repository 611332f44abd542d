// Stand-in of the platform (kd.bos) for running the plugins here: listener of tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
