// Stand-in of the platform (kd.bos) for running the plugins here: an entry grid: listeners, shared selection, sums, cell styles and column props.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProps = new HashMap<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperClickListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void selectRows(int row) {
        selectRows(row, true);
    }

    /** Selects one row (none for -1) and makes it the current row. */
    public void selectRows(int row, boolean focus) {
        selectRows(new int[]{row}, row);
    }

    /** Selects rows and makes {@code current} the current row. */
    public void selectRows(int[] rows, int current) {
        entryState.selectRow(rows);
        ((DataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), current);
    }

    /** The column sum over the current (sub-)rows. */
    public BigDecimal getSum(String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            BigDecimal v = row.getBigDecimal(field);
            if (v != null) {
                sum = sum.add(v);
            }
        }
        return sum;
    }

    public void setCellStyle(List<CellStyle> styles) {
        this.cellStyles = styles == null ? new ArrayList<CellStyle>() : new ArrayList<>(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setColumnProperty(String key, String prop, Object value) {
        columnProps.computeIfAbsent(key, k -> new HashMap<>()).put(prop, value);
    }

    public Object getColumnProperty(String key, String prop) {
        Map<String, Object> m = columnProps.get(key);
        return m == null ? null : m.get(prop);
    }
}
