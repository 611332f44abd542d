/*
 * Exercises the tactic investment plan list plugin through the platform host. Each test resets the
 * host, saves one organization and opens the list page of BILL. It then drives filter setup, the
 * adjust operation or a bill-number link click, and checks what the page recorded: shown forms,
 * tips, errors and filters. plan() saves a bill bound to that organization so that tests can
 * select or click it by its pk.
 */
package kd.pmgt.pmim.formplugin.tacticinvestplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class TacticInvestPlanListPluginTest {

    static final String BILL = "pmim_tacticinvestplan";

    DynamicObject org;
    Page list;

    /**
     * Runs before every test, so each test gets a freshly saved org and a newly opened list page
     * after Host.reset.
     */
    @BeforeEach
    void seed() {
        Host.reset();
        org = save(obj("bos_org"));
        list = Host.openList(BILL);
    }

    static DynamicObject obj(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Saves a bill with version 1, the given billstatus and effectivestatus, and the seeded org,
     * and returns its pk. The tests show that effect "B" lets adjust go ahead, while "A" gives the
     * tip that only records in effect can be adjusted.
     */
    Object plan(String billStatus, String effect) {
        DynamicObject p = obj(BILL);
        p.set("billname", "Plan&1.0");
        p.set("version", BigDecimal.ONE);
        p.set("org", org);
        p.set("billstatus", billStatus);
        p.set("effectivestatus", effect);
        return save(p).getPkValue();
    }

    /**
     * Fails the test unless the filter targets orgpattern.id, then returns its value cast to
     * Long[].
     */
    static Long[] values(QFilter f) {
        assertEquals("orgpattern.id", f.getProperty());
        return (Long[]) f.getValue();
    }

    @Test
    void til01_yearFilterWithoutCustomRange() {
        list.filterInit("year");
        assertFalse(((CommonDateFilterColumn) list.lastFilterInit().getFilterColumn("year")).isCustom());
    }

    @Test
    void til02_orgChoicesInFilterPanel() {
        // The filter panel's custom filter and the F7 selector filter must both offer these org
        // ids, in this order.
        Long[] all = {1L, 2L, 7L, 8L};
        assertEquals(Arrays.asList(all), Arrays.asList(values(list.filterSetFilter("org.id").getCustomQFilters().get(0))));
        assertEquals(Arrays.asList(all), Arrays.asList(values(list.filterBeforeF7("org.name").getQfilters().get(0))));
    }

    @Test
    void til03_adjustOpensNewVersion() {
        Object pk = plan("C", "B");
        list.selectListRows(pk);
        // Adjust on one selected in-effect row must return a result and open a new BILL form
        // carrying the source pk and org id. The child's version must be the source's 1 raised to
        // 2.0.
        assertTrue(list.op("adjust") != null);
        FormShowParameter shown = list.lastShown();
        assertEquals(BILL, shown.getFormId());
        assertEquals(pk, shown.getCustomParam("adjustId"));
        assertEquals(org.getPkValue(), shown.getCustomParam("orgId"));
        assertEquals("2.0", ((BigDecimal) list.child().value("version")).toPlainString());
    }

    @Test
    void til03_errors_severalRowsOrNotInUse() {
        // Selecting two rows is refused with the batch tip, and one row with effect "A" is refused
        // with the in-effect tip. Both tips are kept in that order, and no form is opened.
        list.selectListRows(plan("C", "B"), plan("C", "B"));
        assertNull(list.op("adjust"));
        list.selectListRows(plan("C", "A"));
        assertNull(list.op("adjust"));
        assertEquals(Arrays.asList("不支持批量操作，请选择一条记录进行调整。", "只有生效状态的记录才能调整。"), list.tips());
        assertTrue(list.shown().isEmpty());
    }

    @Test
    void til04_permissionCheckOnBillnoLink() {
        // The saved item's name is what the denial message asserted below quotes.
        DynamicObject item = obj("perm_permitem");
        item.set("id", "47150e89000000ac");
        item.set("name", "查看");
        save(item);
        Object pk = plan("C", "B");
        // Before the deny, the link is not cancelled and opens the bill. After the same id is
        // denied, the click is cancelled with the missing-permission error, and the count of shown
        // forms stays at 1.
        assertFalse(list.clickListLink("billno", pk).isCancel());
        assertEquals(BILL, list.lastShown().getFormId());
        PermissionServiceHelper.deny("47150e89000000ac");
        assertTrue(list.clickListLink("billno", pk).isCancel());
        assertEquals(Arrays.asList("没有“查看”权限，请联系管理员。"), list.errors());
        assertEquals(1, list.shown().size());
    }
}
