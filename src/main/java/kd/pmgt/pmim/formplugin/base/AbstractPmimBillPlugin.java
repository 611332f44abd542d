/*
 * Base for the investment bill plugins, registered as an F7 listener whose empty beforeF7Select
 * leaves every lookup unchanged unless a subclass overrides it.
 */
package kd.pmgt.pmim.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 投资管理单据插件基类
 */
public abstract class AbstractPmimBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }
}
