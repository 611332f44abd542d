// Stand-in of the platform (kd.bos) for running the plugins here: a column of a list filter panel.
package kd.bos.filter;

public class FilterColumn {
}
