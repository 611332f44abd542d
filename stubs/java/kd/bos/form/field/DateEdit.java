// Stand-in of the platform (kd.bos) for running the plugins here: a date field control.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;

public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
