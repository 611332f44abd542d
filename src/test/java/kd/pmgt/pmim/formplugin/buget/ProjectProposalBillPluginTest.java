/*
 * Exercises the project proposal form through Host and Page, checking field values, tips, errors,
 * success messages and the forms it opens. setUp builds a shared CNY currency and accounting org
 * before every test. The helpers o, set, bill and kindWithSetting build and save records, so a
 * test can open a stored bill by primary key. Page calls such as setValue, op, selectRows,
 * clickLink and closeChild then cover currency defaulting, picker filters, funding-source totals,
 * annual-row adjust and delete checks, cancel, uncancel and Excel import. Several tests reload
 * stored data after an operation to confirm it was saved, not just shown on the page.
 */
package kd.pmgt.pmim.formplugin.buget;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProjectProposalBillPluginTest {

    /**
     * PP is the proposal bill entity; F7 is loaded with the primary key of an annual pmsgentry
     * row, so the tests expect a matching F7 record that shares the row's pk.
     */
    static final String PP = "pmim_projectproposal";
    static final String F7 = "pmim_projectproposal_f7";
    /**
     * Rebuilt in setUp for each test; org's basecurrency is cny, which is why currency-following
     * assertions compare against cny's pk.
     */
    DynamicObject cny;
    DynamicObject org;

    @BeforeEach
    void setUp() {
        // Runs before the fixtures below, so the currency and org are created after the reset in
        // every test.
        Host.reset();
        cny = o("bd_currency", "number", "CNY");
        org = o("bos_org", "name", "O1", "basecurrency", cny, "fisaccounting", true);
    }

    /**
     * Creates a record of the given entity, fills it from alternating key/value pairs, saves it
     * and returns that same in-memory object, whose pk the tests then read.
     */
    static DynamicObject o(String entity, Object... kv) {
        DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        set(d, kv);
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    /**
     * kv must alternate String key and value; an odd length throws ArrayIndexOutOfBoundsException
     * at kv[i + 1] and a non-String key throws ClassCastException. Example: set(d, "a", 1, "b", 2)
     * sets a to 1, then b to 2.
     */
    static void set(DynamicObject d, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            d.set((String) kv[i], kv[i + 1]);
        }
    }

    /**
     * y(2024) is midnight on 1 January 2024 in the JVM default zone; tests compare such dates with
     * equals, so both sides must come from y.
     */
    static Date y(int year) {
        return Date.from(LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** 已保存的建议书：rows 每项为 {年份, 版本, 上报, 已引用, 申报结果} */
    DynamicObject bill(String status, Object[]... rows) {
        // Every bill gets billno PP-1, header year 2024, the shared org and currency; pp17 relies
        // on that fixed number to hit the duplicate error. The bill is reloaded after saving, so
        // callers see the stored state.
        DynamicObject b = new DynamicObject(EntityMetadataCache.getDataEntityType(PP));
        set(b, "billno", "PP-1", "billname", "P", "org", org, "currency", cny, "year", y(2024), "billstatus", status);
        for (Object[] r : rows) {
            set(b.getDynamicObjectCollection("pmsgentry").addNew(), "pmsgentry_year", y((Integer) r[0]),
                    "version", new BigDecimal(r[1].toString()), "pmsg_reportbudget", r[2], "pmsgentry_isquote", r[3],
                    "budgetapplyresult", r[4]);
        }
        SaveServiceHelper.save(new DynamicObject[]{b});
        return BusinessDataServiceHelper.loadSingle(b.getPkValue(), PP);
    }

    /**
     * Packs one annual row in the order bill reads it; r(2024, 2, false, true, "PASS") is version
     * 2 of 2024, not reported, quoted, result PASS. The version becomes a BigDecimal through
     * toString.
     */
    static Object[] r(int year, int version, boolean report, boolean quote, String result) {
        return new Object[]{year, version, report, quote, result};
    }

    static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, PP);
    }

    /**
     * Maps a null reference field to null so assertions can compare reference values by pk and not
     * by object identity.
     */
    static Object pk(Object v) {
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    // ---- jobs ----

    @Test
    void pp01_currencyFollowsOrg() {
        // A new bill starts with no currency; setting org must fill currency with the org's
        // basecurrency, and once the request context carries the org id, a fresh page defaults
        // both.
        Page p = Host.openNew(PP);
        assertNull(p.value("currency"));
        p.setValue("org", org);
        assertEquals(cny.getPkValue(), pk(p.value("currency")));
        RequestContext.get().setOrgId((Long) org.getPkValue());
        p = Host.openNew(PP);
        assertEquals(org.getPkValue(), pk(p.value("org")));
        assertEquals(cny.getPkValue(), pk(p.value("currency")));
    }

    @Test
    void pp02_openSavedBill() {
        // The bill is stored in status A with reportbudget true; even when opened with isView
        // false, the page must end with isView TRUE and reportorg required.
        DynamicObject b = bill("A");
        b.set("reportbudget", true);
        SaveServiceHelper.save(new DynamicObject[]{b});
        Page p = Host.open(PP, b.getPkValue(), Collections.<String, Object>singletonMap("isView", false));
        assertEquals(Boolean.TRUE, p.value("isView"));
        assertTrue(p.isMustInput("reportorg"));
    }

    @Test
    void pp03_projectKindPickerFilter() {
        // Three kinds: a non-leaf parent, a leaf under it, and a leaf whose control setting has
        // enable "0". The first filter must exclude exactly parent and off with "not in", the
        // second must carry three values, and the tree nodes must include the leaf.
        DynamicObject parent = o("bd_projectkind", "name", "P", "isleaf", false);
        DynamicObject leaf = o("bd_projectkind", "name", "L", "isleaf", true, "parent", parent);
        DynamicObject off = o("bd_projectkind", "name", "X", "isleaf", true);
        o("pmbs_prokindctrlsetting", "projectkind", off, "enable", "0");
        BeforeF7SelectEvent e = Host.openNew(PP).f7("projectkind", 0);
        List<QFilter> fs = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        assertEquals("not in", fs.get(0).getCP());
        assertEquals(new HashSet<>(Arrays.asList(parent.getPkValue(), off.getPkValue())), new HashSet<>(Arrays.asList((Object[]) fs.get(0).getValue())));
        assertEquals(3, ((List<?>) fs.get(1).getValue()).size());
        String tree = (String) e.getFormShowParameter().getCustomParam("treeNodes");
        assertTrue(tree.contains(leaf.getPkValue().toString()));
    }

    @Test
    void pp04_quickAddProjectKind() {
        FormShowParameter sp = Host.openNew(PP).quickAddNew("projectkind").getShowParameter();
        assertEquals(ShowType.Modal, sp.getOpenStyle().getShowType());
        assertEquals(Boolean.TRUE, sp.getCustomParam("quickAddNew"));
    }

    /**
     * Builds a leaf kind with an enabled control setting using bill type BT and one index row per
     * argument; row i gets standard 5 + i and excellent 9 + i, so the second row has standard 6.
     */
    DynamicObject kindWithSetting(DynamicObject... indexes) {
        DynamicObject kind = o("bd_projectkind", "name", "K", "isleaf", true);
        DynamicObject s = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
        set(s, "projectkind", kind, "enable", "1", "proposalbilltype", o("bos_billtype", "number", "BT"));
        for (int i = 0; i < indexes.length; i++) {
            set(s.getDynamicObjectCollection("indexentry").addNew(), "indexname", indexes[i],
                    "standardindex", new BigDecimal(5 + i), "excellentindex", new BigDecimal(9 + i));
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        return kind;
    }

    @Test
    void pp05_changeProjectKind() {
        DynamicObject kind = kindWithSetting(o("pmbs_index", "name", "I1"), o("pmbs_index", "name", "I2"));
        Page p = Host.openNew(PP);
        p.setValue("projectkind", kind);
        assertEquals(2, p.model().getEntryRowCount("indexentity"));
        assertEquals(new BigDecimal(6), p.value("standardindex", 1));
        assertEquals("BT", ((DynamicObject) p.value("billtype")).getString("number"));
    }

    @Test
    void pp05_rejectedKindKeepsOldKindAndIndexes() {
        DynamicObject kind = kindWithSetting(o("pmbs_index", "name", "I1"));
        Page p = Host.openNew(PP);
        p.setValue("projectkind", kind);
        // NoSet has no control setting, so the change is refused with a tip naming it, and the
        // earlier kind and its single index row stay.
        p.setValue("projectkind", o("bd_projectkind", "name", "NoSet", "isleaf", true));
        assertTrue(p.tips().contains("请先对“NoSet”进行项目分类管控设置，再操作。"));
        assertEquals(kind.getPkValue(), pk(p.value("projectkind")));
        assertEquals(1, p.model().getEntryRowCount("indexentity"));
    }

    @Test
    void pp06_ownerPickerFilter() {
        // The current user belongs to department D1 through entryentity; the owner picker must use
        // F7 style 3 with a single filter on entryentity.dpt.id.
        DynamicObject dpt = o("bos_org", "name", "D1");
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dpt);
        SaveServiceHelper.save(new DynamicObject[]{user});
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        ListShowParameter sp = (ListShowParameter) Host.openNew(PP).f7("projectower", 0).getFormShowParameter();
        assertEquals(3, sp.getF7Style());
        assertEquals(1, sp.getListFilterParameter().getQFilters().size());
        assertTrue(sp.getListFilterParameter().getQFilters().get(0).toString().contains("entryentity.dpt.id"));
    }

    @Test
    void pp07_pickMeasurementIndex() {
        DynamicObject i1 = o("pmbs_index", "name", "I1");
        DynamicObject i2 = o("pmbs_index", "name", "I2");
        Page p = Host.openNew(PP);
        p.setValue("projectkind", kindWithSetting(i1));
        // The kind puts i1 in row 0; row 1 first takes i2, which is not in the setting and so gets
        // no standard index. Picking i1 again on row 1 duplicates row 0: a tip appears, row 1
        // keeps i2 and its declarevalue of 3. The row 0 picker preselects i1.
        p.model().createNewEntryRow("indexentity");
        p.setValue("indexname", i2, 1);
        assertNull(p.value("standardindex", 1));
        p.setValue("declarevalue", new BigDecimal(3), 1);
        p.setValue("indexname", i1, 1);
        assertTrue(p.tips().contains("存在同名的考量指标，请重新输入。"));
        assertEquals(i2.getPkValue(), pk(p.value("indexname", 1)));
        assertEquals(new BigDecimal(3), p.value("declarevalue", 1));
        ListShowParameter sp = (ListShowParameter) p.f7("indexname", 0).getFormShowParameter();
        assertEquals(i1.getPkValue(), sp.getSelectedRow());
    }

    @Test
    void pp08_fundingSourceTotals() {
        // USD to CNY at 7 from 2000. Row 0: 100 USD × 7 = 700, row 1: 300 CNY, so projcetbugamt is
        // 1000 and row 0's scale is 700 / 1000 = 70. yearbugamt is 10 × 7 = 70. Deleting row 0
        // leaves 300 and a yearbugamt of 0.
        DynamicObject usd = o("bd_currency", "number", "USD");
        DynamicObject table = o("bd_exratetable", "number", "T");
        set(org, "exratetable", table);
        SaveServiceHelper.save(new DynamicObject[]{org});
        o("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal(7), "effectdate", y(2000));
        Page p = Host.openNew(PP);
        p.setValue("org", org);
        p.model().createNewEntryRow("sourceentry");
        p.model().createNewEntryRow("sourceentry");
        p.setValue("sourceentry_currency", usd, 0);
        p.setValue("sourceentry_amount", new BigDecimal(100), 0);
        p.setValue("currententryamt", new BigDecimal(10), 0);
        p.setValue("sourceentry_currency", cny, 1);
        p.setValue("sourceentry_amount", new BigDecimal(300), 1);
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) p.value("projcetbugamt")));
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) p.value("sourceentry_scale", 0)));
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) p.value("yearbugamt")));
        p.selectRows("sourceentry", 0);
        p.op("fundsourcedeleteentry");
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) p.value("projcetbugamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) p.value("yearbugamt")));
    }

    @Test
    void pp08_rowWithoutRateCountsUnconverted() {
        // The org has no rate table and row 1 has no currency, yet the scales come out 300 / 1000
        // = 30 and 700 / 1000 = 70, so both amounts count at face value.
        Page p = Host.openNew(PP);
        p.setValue("org", org);
        p.model().createNewEntryRow("sourceentry");
        p.model().createNewEntryRow("sourceentry");
        p.setValue("sourceentry_currency", cny, 0);
        p.setValue("sourceentry_amount", new BigDecimal(300), 0);
        p.setValue("sourceentry_amount", new BigDecimal(700), 1);
        assertEquals(0, new BigDecimal(30).compareTo((BigDecimal) p.value("sourceentry_scale", 0)));
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) p.value("sourceentry_scale", 1)));
    }

    @Test
    void pp09_saveAndSubmitMirrorHeaderIntoRow0() {
        // Save must copy the header year and yearbugamt into stored pmsgentry row 0 with isquote
        // false and create an F7 record with the same year; submit then sets the stored isquote to
        // true.
        Page p = Host.openNew(PP);
        p.setValue("org", org);
        p.setValue("year", y(2024));
        p.setValue("yearbugamt", new BigDecimal(50));
        p.op("save");
        DynamicObject row = load(p.model().getDataEntity().getPkValue()).getDynamicObjectCollection("pmsgentry").get(0);
        assertEquals(0, new BigDecimal(50).compareTo(row.getBigDecimal("pmsgentry_yearbugamt")));
        assertFalse(row.getBoolean("pmsgentry_isquote"));
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(row.getPkValue(), F7);
        assertEquals(y(2024), rec.getDate("year"));
        p.op("submit");
        assertTrue(load(p.model().getDataEntity().getPkValue()).getDynamicObjectCollection("pmsgentry").get(0).getBoolean("pmsgentry_isquote"));
    }

    @Test
    void pp10_auditSyncsRecordStatus() {
        // Auditing a bill in status B must set the matching F7 record's status to C.
        Page p = Host.open(PP, bill("B").getPkValue());
        p.op("save");
        p.op("audit");
        Object rowPk = p.model().getEntryRowEntity("pmsgentry", 0).getPkValue();
        assertEquals("C", BusinessDataServiceHelper.loadSingle(rowPk, F7).getString("status"));
    }

    @Test
    void pp11_reimportAnnualRecord() {
        // On an audited bill, importprojectmsg opens F7 with type resubmit and selectRow -1,
        // meaning no row is chosen.
        Page p = Host.open(PP, bill("C", r(2024, 1, false, true, "PASS")).getPkValue());
        p.op("importprojectmsg");
        FormShowParameter sp = p.lastShown();
        assertEquals(F7, sp.getFormId());
        assertEquals("resubmit", sp.getCustomParam("type"));
        assertEquals(-1, ((Number) sp.getCustomParam("selectRow")).intValue());
    }

    @Test
    void pp11_refusedOnUnauditedBill() {
        // Status A refuses the operation: it returns null, adds one tip and opens no form.
        Page p = Host.open(PP, bill("A").getPkValue());
        assertNull(p.op("importprojectmsg"));
        assertEquals(1, p.tips().size());
        assertTrue(p.shown().isEmpty());
    }

    @Test
    void pp11_accountingOrgWithoutCurrencyOpensNoForm() {
        // O2 is an accounting org with no basecurrency and the bill currency is cleared; the
        // operation must report an error about the accounting org's base currency setting and open
        // nothing.
        DynamicObject b = bill("C");
        set(b, "currency", null, "org", o("bos_org", "name", "O2", "fisaccounting", true));
        SaveServiceHelper.save(new DynamicObject[]{b});
        Page p = Host.open(PP, b.getPkValue());
        p.op("importprojectmsg");
        assertTrue(p.errors().get(0).contains("核算组织本位币设置"));
        assertTrue(p.shown().isEmpty());
    }

    @Test
    void pp12_adjustAnnualRow() {
        // Row 1 is the selected reported row; adjust opens with type adjust, selectRow 1 and the
        // adjustment caption.
        Page p = Host.open(PP, bill("C", r(2024, 1, false, true, "PASS"), r(2024, 1, true, true, "PASS")).getPkValue());
        p.selectRows("pmsgentry", 1);
        p.op("adjust");
        assertEquals("adjust", p.lastShown().getCustomParam("type"));
        assertEquals(1, ((Number) p.lastShown().getCustomParam("selectRow")).intValue());
        assertEquals("项目年度投资调整", p.lastShown().getCaption());
    }

    @Test
    void pp12_adjustChecks() {
        // Rows: 2024 v1, 2024 v2, 2025 reported and unquoted, 2026 reported and quoted with a
        // blank result. The selections are nothing, two rows, superseded row 0, row 2 and row 3;
        // each returns null and ends with its own tip, and no form opens.
        Page p = Host.open(PP, bill("C", r(2024, 1, false, true, "PASS"), r(2024, 2, false, true, "PASS"),
                r(2025, 1, true, false, ""), r(2026, 1, true, true, "")).getPkValue());
        String[] tips = {"请选择要调整的年度信息。", "一次只能调整一行年度信息。", "该年度预算已调整，请选择最新版调整。",
                "该年度预算未申报，无法调整。", "该年度预算正在申报中，无法调整。"};
        int[][] sel = {{}, {0, 1}, {0}, {2}, {3}};
        for (int i = 0; i < sel.length; i++) {
            p.selectRows("pmsgentry", sel[i]);
            assertNull(p.op("adjust"));
            assertEquals(tips[i], p.tips().get(p.tips().size() - 1));
        }
        assertTrue(p.shown().isEmpty());
    }

    @Test
    void pp13_openAnnualRowFromYearLink() {
        // The year link on row 1, the latest 2024 version, opens adjust with modify TRUE; on older
        // row 0 it opens resubmit.
        Page p = Host.open(PP, bill("C", r(2024, 1, false, true, "PASS"), r(2024, 2, false, true, "PASS")).getPkValue());
        p.clickLink("pmsgentry", "pmsgentry_year", 1);
        assertEquals("adjust", p.lastShown().getCustomParam("type"));
        assertEquals(Boolean.TRUE, p.lastShown().getCustomParam("modify"));
        p.clickLink("pmsgentry", "pmsgentry_year", 0);
        assertEquals("resubmit", p.lastShown().getCustomParam("type"));
    }

    @Test
    void pp14_deleteAnnualRows() {
        // Row 2 is the latest 2025 version; deleting it must return a result and a success tip,
        // drop the stored rows to 2, remove its F7 record and leave 2 rows on the page.
        DynamicObject b = bill("C", r(2024, 1, false, true, "PASS"), r(2025, 1, false, true, "PASS"), r(2025, 2, false, true, "PASS"));
        Page p = Host.open(PP, b.getPkValue());
        p.op("save");
        Object rowPk = p.model().getEntryRowEntity("pmsgentry", 2).getPkValue();
        p.selectRows("pmsgentry", 2);
        assertNotNull(p.op("deleteentry"));
        assertTrue(p.successes().contains("分录数据已成功删除。"));
        assertEquals(2, load(b.getPkValue()).getDynamicObjectCollection("pmsgentry").size());
        assertNull(BusinessDataServiceHelper.loadSingle(rowPk, F7));
        assertEquals(2, p.model().getEntryRowCount("pmsgentry"));
    }

    @Test
    void pp14_deleteChecks() {
        // Row 4's pk is referenced by an investment plan entry. Selecting rows 1 and 4 yields only
        // the not-latest-version tip, since subList must hold exactly one tip per attempt. Row 3
        // is reported and row 4 is referenced.
        DynamicObject b = bill("C", r(2024, 1, false, true, "PASS"), r(2025, 1, false, true, "PASS"),
                r(2025, 2, false, true, "PASS"), r(2026, 1, true, true, "PASS"), r(2027, 1, false, true, "PASS"));
        DynamicObject plan = new DynamicObject(EntityMetadataCache.getDataEntityType("pmim_investbugetplan"));
        plan.getDynamicObjectCollection("inventry").addNew().set("inventry_projectproposal",
                o(F7, "id", b.getDynamicObjectCollection("pmsgentry").get(4).getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        Page p = Host.open(PP, b.getPkValue());
        String[] tips = {"首行数据不可删除。", "年度项目信息不是最新版本，无法删除。", "当前年度项目信息已申报，无法删除。", "当前年度项目信息已被引用，无法删除。"};
        int[][] sel = {{0}, {1, 4}, {3}, {4}};
        for (int i = 0; i < sel.length; i++) {
            int before = p.tips().size();
            p.selectRows("pmsgentry", sel[i]);
            assertNull(p.op("deleteentry"));
            assertEquals(Collections.singletonList(tips[i]), p.tips().subList(before, p.tips().size()));
        }
        // With the header year cleared, even row 2 gets the first-row tip, and all five stored
        // rows remain.
        p.setValue("year", null);
        p.selectRows("pmsgentry", 2);
        assertNull(p.op("deleteentry"));
        assertEquals("首行数据不可删除。", p.tips().get(p.tips().size() - 1));
        assertEquals(5, load(b.getPkValue()).getDynamicObjectCollection("pmsgentry").size());
    }

    @Test
    void pp15_cancelProposal() {
        // Cancel opens pmim_ppcancelpage with the bill pk under key pmim_projectproposal. The
        // stored bill is then changed and the child closed with null; the page must show the
        // stored bizstatus, the description and the success tip.
        DynamicObject b = bill("C", r(2024, 1, false, true, "PASS"));
        Page p = Host.open(PP, b.getPkValue());
        p.op("cancel");
        assertEquals("pmim_ppcancelpage", p.lastShown().getFormId());
        assertEquals(b.getPkValue(), ((Number) p.lastShown().getCustomParam("pmim_projectproposal")).longValue());
        DynamicObject stored = load(b.getPkValue());
        set(stored, "bizstatus", "cancel", "canceldescription", "why");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        p.closeChild(null);
        assertEquals("cancel", p.value("bizstatus"));
        assertEquals("why", p.value("canceldescription"));
        assertTrue(p.successes().contains("作废成功。"));
    }

    @Test
    void pp15_cancelSilentlyRefused() {
        // Cancel must open nothing for a status B bill, a bill with a reported row, or a bill with
        // a pmim_investbugetplan target registered through setTargets.
        DynamicObject quoted = bill("C", r(2024, 1, true, true, "PASS"));
        DynamicObject linked = bill("C");
        BFTrackerServiceHelper.setTargets(PP, (Long) linked.getPkValue(), "pmim_investbugetplan", 9L);
        for (Object id : new Object[]{bill("B").getPkValue(), quoted.getPkValue(), linked.getPkValue()}) {
            Page p = Host.open(PP, id);
            p.op("cancel");
            assertTrue(p.shown().isEmpty());
        }
    }

    @Test
    void pp16_uncancel() {
        // Uncancel on a cancelled audited bill must store bizstatus normal.
        DynamicObject b = bill("C");
        b.set("bizstatus", "cancel");
        SaveServiceHelper.save(new DynamicObject[]{b});
        Host.open(PP, b.getPkValue()).op("uncancel");
        assertEquals("normal", load(b.getPkValue()).getString("bizstatus"));
    }

    @Test
    void pp17_excelImport() {
        // The existing PP-1 makes importing PP-1 return null with that exact error; PP-2 yields
        // one annual row mirroring year and yearbugamt, and an import with no billno still returns
        // a page.
        bill("A");
        Map<String, Object> data = new HashMap<>();
        data.put("billno", "PP-1");
        Page host = Host.openList(PP);
        assertNull(host.importBill(data));
        assertEquals(Collections.singletonList("项目建议书PP-1已存在。"), host.errors());
        data.put("billno", "PP-2");
        data.put("year", y(2023));
        data.put("yearbugamt", new BigDecimal(8));
        Page p = host.importBill(data);
        DynamicObjectCollection rows = p.model().getEntryEntity("pmsgentry");
        assertEquals(1, rows.size());
        assertEquals(y(2023), rows.get(0).getDate("pmsgentry_year"));
        assertEquals(0, new BigDecimal(8).compareTo(rows.get(0).getBigDecimal("pmsgentry_yearbugamt")));
        data.remove("billno");
        assertNotNull(host.importBill(data));
    }
}
