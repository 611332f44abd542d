// Stand-in of the platform (kd.bos) for running the plugins here: a date column of a list filter panel.
package kd.bos.filter;

public class CommonDateFilterColumn extends FilterColumn {
    private boolean custom = true;

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isCustom() {
        return custom;
    }
}
