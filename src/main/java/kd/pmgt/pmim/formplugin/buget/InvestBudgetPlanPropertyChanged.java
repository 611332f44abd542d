/*
 * Keeps the budget plan's header totals in step with its entry rows: when one of three entry
 * amount fields changes, it calls the owning plugin's summaryBudgetAmt and then redraws the header
 * fields bugamt, yearbugamt and yearfiamt.
 */
package kd.pmgt.pmim.formplugin.buget;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 投资预算申请值改变：分录金额改变时重算表头合计
 */
public class InvestBudgetPlanPropertyChanged implements IDataModelChangeListener {
    private static final Set<String> AMOUNT_FIELDS = new HashSet<>(
            Arrays.asList("inventry_bugetamt", "inventry_yearbugamt", "inventry_yearfiamt"));

    private final InvestBudgetPlanBillPlugin plugin;

    public InvestBudgetPlanPropertyChanged(InvestBudgetPlanBillPlugin plugin, IDataModel model) {
        this.plugin = plugin;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes to any other field return at once, so edits outside the three amount columns
        // trigger no re-summing or redraw.
        if (!AMOUNT_FIELDS.contains(e.getProperty().getName())) {
            return;
        }
        plugin.summaryBudgetAmt();
        for (String key : new String[] { "bugamt", "yearbugamt", "yearfiamt" }) {
            plugin.getView().updateView(key);
        }
    }
}
