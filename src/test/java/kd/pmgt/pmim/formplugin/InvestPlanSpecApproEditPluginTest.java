/*
 * JUnit tests for the special approval bill form; before each test the Host is reset and an
 * approving org, a declaring org and one project are saved. Helpers build and save entities from
 * key/value pairs. They also make claim records that default to a yearly 2024 claim reported up to
 * the approving org, and build a saved bill with one project row copied from each record. Each
 * test opens a Page on a new or saved bill and drives it through values, row clicks, operations,
 * links and F7 pickers. It then checks field values, visibility, required flags, shown forms, tips
 * and stored records.
 */
package kd.pmgt.pmim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvestPlanSpecApproEditPluginTest {
    private static final String F = "pmim_specialapproval";
    private static final String REC = "pmim_invesclaimtrecord";
    /**
     * Per-test fixtures: org approves the bills and is the default report-up target of records,
     * declOrg is the records' declaring org, and project is the single project every record and
     * row points at.
     */
    private DynamicObject org;
    private DynamicObject declOrg;
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        // The reset comes before any save, so the fixtures below and everything a test saves start
        // from the reset host.
        Host.reset();
        org = save(obj("bos_org", "name", "审批组织"));
        declOrg = save(obj("bos_org", "name", "申报组织"));
        project = save(obj("bd_project", "number", "P1", "name", "项目一"));
    }

    /**
     * Creates an empty entity of the named type from cached metadata and fills it through set;
     * nothing is saved here.
     */
    static DynamicObject obj(String entity, Object... kv) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), kv);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, a non-String key throws ClassCastException, and a later pair for the same key
     * overwrites an earlier one, which is how record() applies overrides.
     */
    static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Saves one entity and returns the same instance, so creation, saving and key lookup can be
     * chained in one expression.
     */
    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * clear() zeroes every field first, so the result is exactly 1 March of the year at midnight
     * and two calls for the same year give equal dates.
     */
    static Date year(int y) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, Calendar.MARCH, 1);
        return c.getTime();
    }

    /**
     * Key of a base data value, or null when the field is empty, so tests compare references by
     * key instead of by object.
     */
    static Object pk(Object o) {
        return o == null ? null : ((DynamicObject) o).getPkValue();
    }

    /**
     * compareTo ignores scale, so an expected 100 matches 100, 100.0 or 100.00; the actual value
     * is read through toString, so a null actual throws NullPointerException instead of failing
     * the assertion.
     */
    static void eq(double expected, Object actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(new BigDecimal(actual.toString())), "got " + actual);
    }

    /** A claim record reported up to org for 2024. */
    DynamicObject record(Object... kv) {
        // Defaults: project P1, conclusion reportsup to org, yearly period 2024 declared by
        // declOrg, invest 100 with 40 current, latest, valid, new investment, source entry id 7;
        // set runs after these, so any default can be replaced before the single save.
        DynamicObject r = obj(REC, "project", project, "projectnum", "P1", "projectname", "项目一", "suporg", org,
                "entryinvestcycle", "yearplan", "entryinvestperiod", "2024", "conclusion", "reportsup", "islatest", true,
                "specialorg", declOrg, "entryclaimdate", year(2024), "entryinvestamt", 100, "entrycurinvestamt", 40,
                "claimtype", "newinvest", "isvalid", true, "sourceentryid", "7");
        return save(set(r, kv));
    }

    /** A saved approval bill with one row per record (row values after the record). */
    DynamicObject bill(String status, DynamicObject... recs) {
        // Bill for org and 2024 in the given status; it is saved only after all rows are added.
        DynamicObject b = obj(F, "org", org, "yearperiod", year(2024), "billstatus", status);
        // Each row links back through preentryid as the record key's string and copies the
        // record's amount, conclusion, final state, report org and note as they were after its
        // overrides.
        for (DynamicObject rec : recs) {
            set(b.getDynamicObjectCollection("projectentry").addNew(), "project", project, "preentryid", rec.getPkValue().toString(), "entryinvestamt", rec.get("entryinvestamt"),
                    "conclusion", rec.get("conclusion"), "finalstate", rec.get("finalstate"),
                    "suporg", rec.get("suporg"), "entryauditdesc", rec.get("entryauditdesc"));
        }
        return save(b);
    }

    /**
     * Opening a bill with rows fills the invest panel from row 0, and a new bill shows no panel.
     */
    @Test
    void spa01_openBill() {
        DynamicObject up = save(obj("bos_org", "name", "上级"));
        DynamicObject r0 = record("suporg", up, "finalstate", "pass", "entryauditdesc", "d");
        DynamicObject r1 = record("conclusion", "nopass", "finalstate", "nopass");
        DynamicObject r2 = record("conclusion", "pass", "finalstate", "auditing");
        Page p = Host.open(F, bill("C", r0, r1, r2).getPkValue());
        // Row 0's record gives declaring org declOrg and plan total 100; its reportsup conclusion
        // makes conclusion and report org required, and its org up, final state pass and note d
        // show in the panel.
        assertTrue(p.isVisible("investpanel"));
        assertEquals(declOrg.getPkValue(), pk(p.value("declareorg")));
        eq(100, p.value("planinvtotalamt"));
        assertEquals("reportsup", p.value("subconclusion"));
        assertTrue(p.isMustInput("subconclusion") && p.isMustInput("subsuporg"));
        assertEquals(up.getPkValue(), pk(p.value("subsuporg")));
        assertEquals("pass", p.value("subfinalstate"));
        assertEquals("d", p.value("subdescription"));
        // Row 0 was reported up but ended pass, so it shows pass; row 1 ended nopass; row 2 is
        // still auditing and shows its own conclusion, pass.
        assertEquals(Arrays.asList("pass", "nopass", "pass"),
                Arrays.asList(p.value("showconclusion", 0), p.value("showconclusion", 1), p.value("showconclusion", 2)));
        // A new bill has no rows, so the panel stays hidden and cycle and year stay editable.
        p = Host.openNew(F);
        assertFalse(p.isVisible("investpanel"));
        assertTrue(p.isEnabled("investcycle") && p.isEnabled("yearperiod"));
    }

    /**
     * Clicking a row reloads the panel from that row: row 1's record was declared by another org
     * with amount 60, and both values replace row 0's.
     */
    @Test
    void spa02_clickCard() {
        DynamicObject other = save(obj("bos_org", "name", "另一申报组织"));
        Page p = Host.open(F, bill("A", record(), record("specialorg", other, "entryinvestamt", 60)).getPkValue());
        p.clickRow("projectentry", 1);
        assertEquals(other.getPkValue(), pk(p.value("declareorg")));
        eq(60, p.value("planinvtotalamt"));
    }

    /**
     * Picking records for a new bill: the list filter must admit only records reported up to this
     * bill's org for its year, and the picked record fills a row, the header and the panel.
     */
    @Test
    void spa03_pickReportedUpRecords() {
        // The record to be picked carries a currency, one invest row of 100 with 40 current and
        // comment c, and one attachment row, so copying of each can be checked.
        DynamicObject cny = save(obj("bd_currency", "name", "CNY"));
        DynamicObject rec = record("entrycurrency", cny);
        rec.getDynamicObjectCollection("investentry").addNew().set("entryamt", 100);
        set(rec.getDynamicObjectCollection("investentry").get(0), "currententryamt", 40, "comment", "c");
        rec.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("planattch").addNew()
                .set("fbasedataid", save(obj("bd_attachment", "name", "a")));
        // record() already saved rec once; it is saved again so the child rows added above are
        // stored.
        save(rec);
        // Four decoys each break one condition: conclusion pass instead of reportsup, not latest,
        // reported to declOrg instead of org, and period 2023 instead of 2024.
        record("conclusion", "pass");
        record("islatest", false);
        record("suporg", declOrg);
        record("entryinvestperiod", "2023");
        Page p = Host.openNew(F);
        p.setValue("org", org);
        p.setValue("yearperiod", year(2024));
        p.op("addproject");
        // addproject opens a record list; its filters are run straight against the record entity
        // to see which records they admit.
        ListShowParameter list = (ListShowParameter) p.lastShown();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(REC, "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        assertEquals(Arrays.asList(rec.getPkValue()), ids);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(rec.getPkValue()));
        // Returning the selection as if the picker closed adds one project row built from rec.
        p.closeChild(picked);
        DynamicObject row = p.model().getEntryRowEntity("projectentry", 0);
        assertEquals(rec.getPkValue().toString(), row.getString("preentryid"));
        assertEquals("pass", row.getString("showconclusion"));
        assertEquals("pass", row.getString("finalstate"));
        assertEquals("7", row.getString("sourceentryid"));
        assertEquals(cny.getPkValue(), pk(p.value("currency")));
        assertEquals(declOrg.getPkValue(), pk(p.value("declareorg")));
        // The record's invest row maps entryamt 100 to planinvestamt and currententryamt 40 to
        // curinvestamt.
        DynamicObject inv = row.getDynamicObjectCollection("investentry").get(0);
        eq(100, inv.get("planinvestamt"));
        eq(40, inv.get("curinvestamt"));
        // The attachment row lands in subentryentity with label text and its one attachment.
        DynamicObject att = row.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("text", att.getString("attchtext"));
        assertEquals(1, att.getDynamicObjectCollection("planattch").size());
        // Once a row exists the panel shows and the investment cycle locks.
        assertTrue(p.isVisible("investpanel"));
        assertFalse(p.isEnabled("investcycle"));
    }

    /**
     * Without an approval org, addproject only tips; the attempt after an org is set is expected
     * to give the same tip, and no form is shown either time.
     */
    @Test
    void spa03_withoutOrgTipAndNoPicker() {
        Page p = Host.openNew(F);
        p.op("addproject");
        p.setValue("org", save(obj("bos_org", "name", "")));
        p.op("addproject");
        assertEquals(Arrays.asList("请先填写专项审批组织。", "请先填写专项审批组织。"), p.tips());
        assertTrue(p.shown().isEmpty());
    }

    /**
     * Deleting a row must set the record it replaced back to latest.
     */
    @Test
    void spa04_deleteRowRestoresEarlierRecord() {
        DynamicObject earlier = record("islatest", false);
        DynamicObject b = bill("A", earlier);
        Object rowId = b.getDynamicObjectCollection("projectentry").get(0).getPkValue();
        // This record's id equals the bill row's id and its preentryid names earlier, so deleting
        // the row has to follow this link to set earlier's islatest back to true.
        record("id", rowId, "preentryid", earlier.getPkValue().toString());
        Page p = Host.open(F, b.getPkValue());
        p.clickRow("projectentry", 0);
        assertTrue(p.op("deleteproentry").isSuccess());
        assertTrue(BusinessDataServiceHelper.loadSingle(earlier.getPkValue(), REC).getBoolean("islatest"));
        // With no rows left the panel hides, and cycle and month period become editable again.
        assertFalse(p.isVisible("investpanel"));
        assertTrue(p.isEnabled("investcycle") && p.isEnabled("monthperiod"));
    }

    /**
     * Save returns null and tips while the bill has no project rows; one row is enough for it to
     * succeed.
     */
    @Test
    void spa05_saveNeedsAProjectRow() {
        Page p = Host.openNew(F);
        assertNull(p.op("save"));
        assertEquals("请选择至少一个待审批项目。", p.tips().get(0));
        p = Host.open(F, bill("A", record()).getPkValue());
        assertTrue(p.op("save").isSuccess());
    }

    /**
     * The project name link opens the project kanban; proAppId is null until an approval exists
     * for the project and then carries that approval's key as a string.
     */
    @Test
    void spa06_kanban() {
        Page p = Host.open(F, bill("A", record()).getPkValue());
        p.clickLink("projectentry", "projectname", 0);
        assertEquals("pmba_projectkanban", p.lastShown().getFormId());
        assertNull((Object) p.lastShown().getCustomParam("proAppId"));
        DynamicObject appr = save(obj("pmas_pro_approval", "pro", project));
        p.clickLink("projectentry", "projectname", 0);
        assertEquals(appr.getPkValue().toString(), String.valueOf((Object) p.lastShown().getCustomParam("proAppId")));
    }

    /**
     * Setting the panel conclusion writes through to the current row, and reportsup takes the
     * report org from configuration.
     */
    @Test
    void spa07_setConclusion() {
        DynamicObject kind = save(obj("bd_projectkind", "name", "K"));
        // The project's group is child kind K1 while the config row below names its parent K, so
        // the expected report org lookup matches through the parent kind.
        save(set(project, "group", save(obj("bd_projectkind", "name", "K1", "parent", kind))));
        DynamicObject up = save(obj("bos_org", "name", "上级"));
        // Report org config for this bill form, enabled, mapping kind K and declaring org org to
        // report org up.
        DynamicObject conf = obj("pmbs_reqorgconf", "billcode", save(obj("bos_formmeta", "number", F)), "enable", "1");
        DynamicObject confRow = conf.getDynamicObjectCollection("entryentity").addNew();
        set(confRow, "projectkind", kind, "reportorg", up);
        confRow.getDynamicObjectCollection("declarateorg").addNew().set("fbasedataid", org);
        save(conf);
        Page p = Host.open(F, bill("A", record("conclusion", "pass", "finalstate", "pass")).getPkValue());
        // reportsup fills report org up in both panel and row, sets both final states to auditing,
        // stores reportsup on the row, clears showconclusion and makes report org required.
        p.setValue("subconclusion", "reportsup");
        assertEquals(up.getPkValue(), pk(p.value("subsuporg")));
        assertEquals(up.getPkValue(), pk(p.value("suporg", 0)));
        assertEquals("auditing", p.value("subfinalstate"));
        assertEquals("auditing", p.value("finalstate", 0));
        assertEquals("reportsup", p.value("conclusion", 0));
        assertNull(p.value("showconclusion", 0));
        assertTrue(p.isMustInput("subsuporg"));
        // nopass shows on the row, becomes its final state, clears its report org and drops the
        // required flag.
        p.setValue("subconclusion", "nopass");
        assertEquals("nopass", p.value("showconclusion", 0));
        assertEquals("nopass", p.value("finalstate", 0));
        assertNull(p.value("suporg", 0));
        assertFalse(p.isMustInput("subsuporg"));
        // Passing through reportsup to pass must not leave report org required.
        p.setValue("subconclusion", "reportsup");
        p.setValue("subconclusion", "pass");
        assertFalse(p.isMustInput("subsuporg"));
    }

    /**
     * On a bill in status C, changing the conclusion, even to null and then reportsup, leaves the
     * row's nopass final state and shown conclusion as they were.
     */
    @Test
    void spa07_checkedBillKeepsFinalState() {
        Page p = Host.open(F, bill("C", record("finalstate", "nopass")).getPkValue());
        p.setValue("subconclusion", null);
        p.setValue("subconclusion", "reportsup");
        assertEquals("nopass", p.value("finalstate", 0));
        assertEquals("nopass", p.value("showconclusion", 0));
    }

    /**
     * Panel note and report org are written only to the clicked row: row 1 gets them while row 0
     * keeps org.
     */
    @Test
    void spa08_panelNoteAndReportOrg() {
        Page p = Host.open(F, bill("A", record(), record()).getPkValue());
        p.clickRow("projectentry", 1);
        p.setValue("subdescription", "意见");
        p.setValue("subsuporg", declOrg);
        assertEquals("意见", p.value("entryauditdesc", 1));
        assertEquals(declOrg.getPkValue(), pk(p.value("suporg", 1)));
        assertEquals(org.getPkValue(), pk(p.value("suporg", 0)));
    }

    /**
     * The report org F7 filter, run against the three saved orgs, admits only up, leaving out org,
     * which owns the bill, and declOrg, which declared the record.
     */
    @Test
    void spa09_reportOrgPickerLeavesOutOwnAndDeclaringOrg() {
        DynamicObject up = save(obj("bos_org", "name", "上级"));
        Page p = Host.open(F, bill("A", record("suporg", up)).getPkValue());
        ListShowParameter list = (ListShowParameter) p.f7("subsuporg", -1).getFormShowParameter();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load("bos_org", "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        assertEquals(Arrays.asList(up.getPkValue()), ids);
    }

    /**
     * Closing a new bill whose project row is empty is expected to succeed and leave the page
     * closed, without field checks stopping it.
     */
    @Test
    void spa10_closeSkipsFieldCheck() {
        Page p = Host.openNew(F);
        p.model().createNewEntryRow("projectentry");
        assertTrue(p.close());
        assertTrue(p.isClosed());
    }
}
