// Stand-in of the platform (kd.bos) for running the plugins here: an F7 picker about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final ListShowParameter showParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, ListShowParameter showParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.showParameter = showParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    /** A ListShowParameter whose filter list is live. */
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
