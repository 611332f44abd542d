// Stand-in of the platform (kd.bos) for running the plugins here: a tree-shaped entry grid.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
    }
}
