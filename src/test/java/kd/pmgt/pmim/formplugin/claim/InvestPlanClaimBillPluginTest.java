/*
 * Drives the invest plan claim form through Host pages to check its layout, card panel, currency
 * conversion, report-org lookup, save stamps, and the new, adjust and continue pickers. Records
 * are put together with obj, set and save, and the row and sub helpers add projectentry cards and
 * their nested investentry, attchentry and config rows before a single save. Picker tests run an
 * operation, use listed to rerun the filters of the list it showed, and pass chosen ids back with
 * pick, which closes the child page. Each test starts after Host.reset with a newly saved
 * declaring org in the org field.
 */
package kd.pmgt.pmim.formplugin.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class InvestPlanClaimBillPluginTest {
    /**
     * F is the claim form key; REC is the claim record entity that the adjust and continue pickers
     * list and copy from.
     */
    private static final String F = "pmim_investplanclaim";
    private static final String REC = "pmim_invesclaimtrecord";
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = save(obj("bos_org", "name", "申报组织"));
    }

    /**
     * Builds an unsaved record; set then applies alternating name and value pairs and returns the
     * same object, so calls nest as save(set(obj(...), ...)).
     */
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        return set(o, kv);
    }

    static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Calendar.clear zeroes every field before the set, so each call gives exactly midnight on 1
     * March of the year and two calls for one year are equal; clm07 reads back only the year,
     * 2024.
     */
    static Date year(int y) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, Calendar.MARCH, 1);
        return c.getTime();
    }

    /**
     * Every project is saved under the test org as pmascreateorg, and extra pairs such as group or
     * prostatus are applied before that save.
     */
    DynamicObject project(String number, Object... kv) {
        return save(set(obj("bd_project", "number", number, "name", "项目" + number, "pmascreateorg", org), kv));
    }

    /**
     * An unsaved claim for the test org and year 2024; callers add cards and then save it.
     */
    DynamicObject bill(Object... kv) {
        return set(obj(F, "org", org, "yearperiod", year(2024)), kv);
    }

    /**
     * Appends one projectentry card bound to the project; the card's index in the bill is its
     * order of creation.
     */
    static DynamicObject row(DynamicObject bill, DynamicObject project, Object... kv) {
        DynamicObject r = bill.getDynamicObjectCollection("projectentry").addNew();
        r.set("project", project);
        return set(r, kv);
    }

    /**
     * Appends a row to any child collection of the given row, which covers investentry, attchentry
     * and subattachment, and also the config's entryentity and declarateorg.
     */
    static DynamicObject sub(DynamicObject row, String entry, Object... kv) {
        return set(row.getDynamicObjectCollection(entry).addNew(), kv);
    }

    static Object pk(Object o) {
        return ((DynamicObject) o).getPkValue();
    }

    /**
     * Compares as numbers through toString, so Integer, Double and BigDecimal values of any scale
     * match: 900 equals 900.00, which assertEquals on BigDecimal would reject.
     */
    static void eq(double expected, Object actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(new BigDecimal(actual.toString())), "got " + actual);
    }

    /** Ids the list opened last would show: its filters run over the store. */
    static List<Object> listed(Page p, String entity) {
        // The cast requires the last shown form to be a list; loading the entity's ids under that
        // list's QFilters gives the ids the list would show, without rendering it.
        ListShowParameter list = (ListShowParameter) p.lastShown();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    /**
     * Wraps each key as a selected list row and closes the child page with the collection, handing
     * the choice back to the claim page as a confirmed selection.
     */
    static void pick(Page p, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object k : pks) {
            rows.add(new ListSelectedRow(k));
        }
        p.closeChild(rows);
    }

    /**
     * A new claim with org and a 2024 year period set, the two fields clm08_preChecks shows are
     * checked before a picker opens.
     */
    Page newPage() {
        Page p = Host.openNew(F);
        p.setValue("org", org);
        p.setValue("yearperiod", year(2024));
        return p;
    }

    @Test
    void clm01_openLayout() {
        Page p = Host.openNew(F);
        // A new claim requires year period, month period and subconclusion, shows only the year
        // period, and keeps the card panel hidden until a card exists.
        assertTrue(p.isMustInput("yearperiod") && p.isMustInput("monthperiod") && p.isMustInput("subconclusion"));
        assertTrue(p.isVisible("yearperiod"));
        assertFalse(p.isVisible("monthperiod") || p.isVisible("investpanel"));
        assertTrue(p.isEnabled("investcycle"));
        // A saved monthly claim with a reportsup card reopens with the month period shown and
        // locked, the panel open on card 0, and subsuporg required.
        DynamicObject b = bill("investcycle", "monthplan", "subconclusion", "reportsup");
        row(b, project("P1"));
        save(b);
        p = Host.open(F, b.getPkValue());
        assertFalse(p.isVisible("yearperiod"));
        assertTrue(p.isVisible("monthperiod") && p.isVisible("investpanel") && p.isMustInput("subsuporg"));
        assertFalse(p.isEnabled("investcycle") || p.isEnabled("monthperiod"));
        assertEquals(0, p.model().getEntryCurrentRowIndex("projectentry"));
    }

    @Test
    void clm02_changeCycle() {
        Page p = newPage();
        // Switching to a monthly cycle clears the year period and swaps which period field is
        // shown.
        p.setValue("investcycle", "monthplan");
        assertNull(p.value("yearperiod"));
        assertFalse(p.isVisible("yearperiod"));
        assertTrue(p.isVisible("monthperiod"));
    }

    @Test
    void clm03_clickCard() {
        DynamicObject sup = save(obj("bos_org", "name", "上级"));
        DynamicObject b = bill("billstatus", "C");
        // Card 0 has only an amount, so the last check proves that clicking card 1 leaves card 0
        // as it was.
        row(b, project("P1"), "entryinvestamt", 10);
        row(b, project("P2"), "entryinvestamt", 100, "entrycurinvestamt", 40, "conclusion", "reportsup",
                "suporg", sup, "finalstate", "pass", "entryauditdesc", "ok");
        save(b);
        Page p = Host.open(F, b.getPkValue());
        // Clicking card 1 copies its amounts, conclusion, upper org, final state and note into the
        // sub panel fields; showfinalstate is read from the row itself.
        p.clickRow("projectentry", 1);
        eq(100, p.value("subinvestamt"));
        eq(40, p.value("subcurinvestamt"));
        assertEquals("reportsup", p.value("subconclusion"));
        assertEquals(sup.getPkValue(), pk(p.value("subsuporg")));
        assertEquals("pass", p.value("subfinalstate"));
        assertEquals("pass", p.value("showfinalstate", 1));
        assertEquals("ok", p.value("auditdesc"));
        eq(10, p.value("entryinvestamt", 0));
    }

    @Test
    void clm04_amountsConvertedToBillCurrency() {
        DynamicObject cny = save(obj("bd_currency", "name", "CNY"));
        DynamicObject usd = save(obj("bd_currency", "name", "USD"));
        DynamicObject table = save(obj("bd_exratetable", "name", "T"));
        // The exchange table is attached to the declaring org, and its one rate converts USD to
        // CNY at 7 from a date well before the bill's year.
        save(set(org, "exratetable", table));
        save(obj("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", 7, "effectdate", year(2000)));
        DynamicObject b = bill("currency", cny);
        DynamicObject r = row(b, project("P1"), "conclusion", "pass");
        // The card's first invest row is USD with no amount yet; the second is CNY 200.
        sub(r, "investentry", "investcurrency", usd);
        sub(r, "investentry", "investcurrency", cny, "entryamt", 200);
        save(b);
        Page p = Host.open(F, b.getPkValue());
        // 100 USD at 7 gives 700, and adding CNY 200 gives 900 for the card, its row amount and
        // the bill total, since the conclusion is pass.
        p.setValue("entryamt", 100, 0);
        eq(900, p.value("subinvestamt"));
        eq(900, p.value("entryinvestamt", 0));
        eq(900, p.value("investamt"));
        // The current amount is entered on the CNY row, so 30 stays 30 in both the card total and
        // the bill's current total.
        p.setValue("currententryamt", 30, 1);
        eq(30, p.value("subcurinvestamt"));
        eq(30, p.value("currentinvestamt"));
    }

    @Test
    void clm04_withoutRateTableRawSum() {
        // With no exchange table on the org, amounts are added as entered: 200 + 100 = 300.
        DynamicObject b = bill("currency", save(obj("bd_currency", "name", "CNY")));
        DynamicObject r = row(b, project("P1"), "conclusion", "nopass");
        sub(r, "investentry", "entryamt", 200);
        sub(r, "investentry");
        save(b);
        Page p = Host.open(F, b.getPkValue());
        p.setValue("entryamt", 100, 1);
        eq(300, p.value("subinvestamt"));
        // With a nopass conclusion the card's 300 is left out of investamt, which stays 0.
        eq(0, p.value("investamt"));
    }

    /** The enabled report-org config of a bill: rows of (kind or null, report org) declared by declOrg. */
    static void reqOrgConf(String bill, DynamicObject declOrg, DynamicObject... kindAndReportOrg) {
        DynamicObject conf = obj("pmbs_reqorgconf", "billcode", save(obj("bos_formmeta", "number", bill)), "enable", "1");
        for (int i = 0; i < kindAndReportOrg.length; i += 2) {
            DynamicObject r = sub(conf, "entryentity", "projectkind", kindAndReportOrg[i], "reportorg", kindAndReportOrg[i + 1]);
            sub(r, "declarateorg", "fbasedataid", declOrg);
        }
        save(conf);
    }

    @Test
    void clm05_conclusionSetsFinalStateAndReportOrg() {
        DynamicObject parent = save(obj("bd_projectkind", "name", "K"));
        DynamicObject kind = save(obj("bd_projectkind", "name", "K1", "parent", parent));
        DynamicObject sup = save(obj("bos_org", "name", "上级"));
        // The config names the parent kind K, while P1's group is its child K1, so the report org
        // sup is found through the kind's parent.
        reqOrgConf(F, org, parent, sup);
        DynamicObject b = bill();
        row(b, project("P1", "group", kind), "entryinvestamt", 30);
        save(b);
        Page p = Host.open(F, b.getPkValue());
        // Choosing reportsup copies the card's 30 into investamt, fills sup in the panel and on
        // row 0, makes it required and sets final state auditing; switching to pass sets pass and
        // clears both org fields.
        p.setValue("subconclusion", "reportsup");
        eq(30, p.value("investamt"));
        assertEquals(sup.getPkValue(), pk(p.value("subsuporg")));
        assertEquals(sup.getPkValue(), pk(p.value("suporg", 0)));
        assertTrue(p.isMustInput("subsuporg"));
        assertEquals("auditing", p.value("finalstate", 0));
        assertEquals("auditing", p.value("subfinalstate"));
        p.setValue("subconclusion", "pass");
        assertEquals("pass", p.value("finalstate", 0));
        assertEquals("pass", p.value("showfinalstate", 0));
        assertNull(p.value("subsuporg"));
        assertNull(p.value("suporg", 0));
    }

    @Test
    void clm05_reportOrgFallsBackToRowWithoutKind() {
        DynamicObject sup = save(obj("bos_org", "name", "上级"));
        // The first config row is for another kind and points to org, the second has no kind and
        // points to sup; P1's kind K matches neither, so the row without a kind supplies sup.
        reqOrgConf(F, org, save(obj("bd_projectkind", "name", "other")), org, null, sup);
        DynamicObject b = bill();
        row(b, project("P1", "group", save(obj("bd_projectkind", "name", "K"))));
        save(b);
        Page p = Host.open(F, b.getPkValue());
        p.setValue("subconclusion", "reportsup");
        assertEquals(sup.getPkValue(), pk(p.value("suporg", 0)));
    }

    @Test
    void clm06_panelNoteAndReportOrgGoToCurrentCard() {
        DynamicObject sup = save(obj("bos_org", "name", "上级"));
        DynamicObject b = bill();
        row(b, project("P1"));
        row(b, project("P2"));
        save(b);
        Page p = Host.open(F, b.getPkValue());
        // After card 1 is clicked, panel edits land on row 1 only, and row 0's note stays unset.
        p.clickRow("projectentry", 1);
        p.setValue("auditdesc", "说明");
        p.setValue("subsuporg", sup);
        assertEquals("说明", p.value("entryauditdesc", 1));
        assertEquals(sup.getPkValue(), pk(p.value("suporg", 1)));
        assertNotEquals("说明", p.value("entryauditdesc", 0));
    }

    @Test
    void clm07_saveStampsRows() {
        DynamicObject user = save(obj("bos_user", "name", "张三"));
        DynamicObject cny = save(obj("bd_currency", "name", "CNY"));
        // claimdate is the same 1 March 2024 as the year period.
        DynamicObject b = bill("claimperson", user, "claimdate", year(2024), "currency", cny);
        row(b, project("P1"));
        save(b);
        Page p = Host.open(F, b.getPkValue());
        // The stored bill is opened and saved so that the save-time stamps run; the asserts read
        // them back from the store.
        assertTrue(p.op("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(b.getPkValue(), F);
        DynamicObject r = stored.getDynamicObjectCollection("projectentry").get(0);
        // Period string and row period are the year of the year period, the row cycle is yearplan
        // though the bill's investcycle was never set, and org, claim person, currency, project
        // number and name are copied onto the row, with isvalid still false.
        assertEquals("2024", stored.getString("periodstr"));
        assertEquals("2024", r.getString("entryinvestperiod"));
        assertEquals("yearplan", r.getString("entryinvestcycle"));
        assertEquals(org.getPkValue(), r.getDynamicObject("specialorg").getPkValue());
        assertEquals(user.getPkValue(), r.getDynamicObject("specialperson").getPkValue());
        assertEquals(cny.getPkValue(), r.getDynamicObject("entrycurrency").getPkValue());
        assertEquals("P1", r.getString("projectnum"));
        assertEquals("项目P1", r.getString("projectname"));
        assertFalse(r.getBoolean("isvalid"));
    }

    @Test
    void clm07_saveChecks() {
        DynamicObject b = bill();
        row(b, project("P1"), "conclusion", "reportsup");
        save(b);
        Page p = Host.open(F, b.getPkValue());
        // Submitting a reportsup card with no upper org is refused with a tip naming P1; tips pile
        // up, so the next refusal is read at index 1.
        assertNull(p.op("submit"));
        assertTrue(p.tips().get(0).contains("P1"));
        p.setValue("project", null, 0);
        assertNull(p.op("save"));
        assertEquals("请先填写项目。", p.tips().get(1));
    }

    @Test
    void clm08_newInvestAddsPermittedProjects() {
        DynamicObject p1 = project("P1");
        // P2 with a status numbered 09, P3 with a status row for its stage, P4 with an existing
        // claim record and P5 under another org are all left out of the list, which holds only P1.
        project("P2", "prostatus", save(obj("bd_projectstatus", "id", 904L, "number", "09")));
        DynamicObject p3 = project("P3");
        save(obj("pmas_prostatus", "project", p3, "projectstage", 1201L,
                "projectstatus", save(obj("bd_projectstatus", "number", "DOING_S"))));
        save(obj(REC, "project", project("P4"), "billId", 999L));
        DynamicObject other = save(obj("bos_org", "name", "其他"));
        save(obj("bd_project", "number", "P5", "pmascreateorg", other));
        // A valid 2024 funding source of 80 for P1 provides the card's invest amount once P1 is
        // picked.
        DynamicObject fund = obj("pmas_projfundsource", "project", p1, "isvalid", true, "year", year(2024));
        sub(fund, "fundentry", "amount", 80, "formofinvest", "cash");
        save(fund);
        Page p = newPage();
        p.op("newinvest");
        assertEquals("bd_project", ((ListShowParameter) p.lastShown()).getBillFormId());
        assertEquals(Arrays.asList(p1.getPkValue()), listed(p, "bd_project"));
        pick(p, p1.getPkValue());
        // Picking P1 adds card 0 as a newinvest claim whose sourceentryid is its own id, with an
        // attachment row of text and an invest row marked isadd, then opens the panel and locks
        // the cycle.
        DynamicObject r = p.model().getEntryRowEntity("projectentry", 0);
        assertEquals(p1.getPkValue(), r.getDynamicObject("project").getPkValue());
        assertEquals("newinvest", r.getString("claimtype"));
        assertEquals(r.getPkValue().toString(), r.getString("sourceentryid"));
        assertEquals("text", r.getDynamicObjectCollection("attchentry").get(0).getString("attchtext"));
        DynamicObject inv = r.getDynamicObjectCollection("investentry").get(0);
        assertTrue(inv.getBoolean("isadd"));
        eq(80, p.value("subinvestamt"));
        assertTrue(p.isVisible("investpanel"));
        assertFalse(p.isEnabled("investcycle"));
    }

    @Test
    void clm08_preChecksAndPermission() {
        Page p = Host.openNew(F);
        // newinvest without an org and adjustinvest without a period each give one tip, and no
        // form is shown.
        p.op("newinvest");
        p.setValue("org", org);
        p.op("adjustinvest");
        assertEquals(Arrays.asList("请选择申报组织。", "投资期间不能为空。"), p.tips());
        assertTrue(p.shown().isEmpty());
        project("P1");
        // With view permission denied, the project list filters return nothing even though P1
        // exists.
        PermissionServiceHelper.deny("view");
        p.setValue("yearperiod", year(2024));
        p.op("newinvest");
        assertTrue(listed(p, "bd_project").isEmpty());
    }

    /** A stored source claim row (its id is the record id) and its record. */
    DynamicObject record(DynamicObject project, String period, Object... kv) {
        DynamicObject src = bill("billstatus", "C");
        DynamicObject r = row(src, project, "entryinvestcycle", "yearplan", "entryinvestperiod", period,
                "sourceentryid", "55");
        sub(r, "investentry", "entryamt", 50, "currententryamt", 20);
        // Two attachment rows with the same text, each holding one saved attachment.
        for (int i = 0; i < 2; i++) {
            sub(sub(r, "attchentry", "attchtext", "text"), "subattachment",
                    "fbasedataid", save(obj("bd_attachment", "name", "a" + i)));
        }
        save(src);
        return save(set(obj(REC, "id", r.getPkValue(), "project", project, "isvalid", true, "finalstate", "pass",
                "entryinvestcycle", "yearplan", "entryinvestperiod", period, "islatest", true), kv));
    }

    @Test
    void clm09_adjustCopiesRecord() {
        DynamicObject p1 = project("P1");
        // Two 2024 records exist but only rec is latest, and the adjust list offers rec alone.
        DynamicObject rec = record(p1, "2024");
        record(p1, "2024", "islatest", false);
        Page p = newPage();
        p.op("adjustinvest");
        assertEquals(Arrays.asList(rec.getPkValue()), listed(p, REC));
        // Picking copies the record as an adjustinvest card linked back through preentryid, keeps
        // source id 55 and amounts 50 and 20, and merges the two same-text attachment rows into
        // one row holding both attachments.
        pick(p, rec.getPkValue());
        DynamicObject r = p.model().getEntryRowEntity("projectentry", 0);
        assertEquals(rec.getPkValue().toString(), r.getString("preentryid"));
        assertEquals("55", r.getString("sourceentryid"));
        assertEquals("adjustinvest", r.getString("claimtype"));
        eq(50, p.value("subinvestamt"));
        eq(20, p.value("subcurinvestamt"));
        DynamicObjectCollection att = r.getDynamicObjectCollection("attchentry");
        assertEquals(1, att.size());
        assertEquals(2, att.get(0).getDynamicObjectCollection("subattachment").size());
    }

    @Test
    void clm10_continueOffersNewestEarlierRecord() {
        DynamicObject p1 = project("P1");
        // Against a 2024 bill with records for 2022, 2023 and 2024, the continue list offers only
        // 2023, the newest period before the bill's year.
        record(p1, "2022");
        DynamicObject rec = record(p1, "2023");
        record(p1, "2024");
        // The 2023 funding of 80 fills the invest amount, while the current amount starts at 0
        // rather than the record's 20.
        DynamicObject fund = obj("pmas_projfundsource", "project", p1, "isvalid", true, "year", year(2023));
        sub(fund, "fundentry", "amount", 80);
        save(fund);
        Page p = newPage();
        p.op("continueinvest");
        assertEquals(Arrays.asList(rec.getPkValue()), listed(p, REC));
        pick(p, rec.getPkValue());
        assertEquals("continueinvest", p.value("claimtype", 0));
        eq(80, p.value("subinvestamt"));
        eq(0, p.value("subcurinvestamt"));
    }

    /**
     * Card 0 is a new claim of 10, and card 1 adjusts rec through preentryid with 20; both cards
     * are passed.
     */
    DynamicObject twoCards(DynamicObject rec) {
        DynamicObject b = bill();
        row(b, project("P1"), "claimtype", "newinvest", "entryinvestamt", 10, "conclusion", "pass");
        row(b, project("P2"), "claimtype", "adjustinvest", "preentryid", rec.getPkValue().toString(),
                "entryinvestamt", 20, "conclusion", "pass");
        return save(b);
    }

    @Test
    void clm11_deleteCardRestoresRecordAndPanel() {
        // The record starts as not latest; deleting the adjust card that points to it sets
        // islatest back to true.
        DynamicObject rec = save(obj(REC, "islatest", false));
        Page p = Host.open(F, twoCards(rec).getPkValue());
        p.clickRow("projectentry", 1);
        assertTrue(p.op("deleteproentry").isSuccess());
        assertTrue(BusinessDataServiceHelper.loadSingle(rec.getPkValue(), REC).getBoolean("islatest"));
        // The panel moves to card 0, and editing its amount to 15 flows to the row and the bill
        // total.
        eq(10, p.value("subinvestamt"));
        p.setValue("subinvestamt", 15);
        eq(15, p.value("entryinvestamt", 0));
        eq(15, p.value("investamt"));
    }

    @Test
    void clm11_firstSelectedCardDecidesAndLastCardUnlocks() {
        DynamicObject rec = save(obj(REC, "islatest", false));
        Page p = Host.open(F, twoCards(rec).getPkValue());
        // Card 0 is the current row but the grid selection is row 1; the delete removes the adjust
        // card, as the record's islatest shows.
        p.clickRow("projectentry", 0);
        ((EntryGrid) p.view().getControl("projectentry")).getEntryState().selectRow(new int[] {1});
        p.op("deleteproentry");
        assertTrue(BusinessDataServiceHelper.loadSingle(rec.getPkValue(), REC).getBoolean("islatest"));
        p.selectRows("projectentry", 0);
        // Deleting the last card hides the panel, unlocks the cycle and clears the panel amount.
        p.op("deleteproentry");
        assertFalse(p.isVisible("investpanel"));
        assertTrue(p.isEnabled("investcycle"));
        assertNull(p.value("subinvestamt"));
    }

    @Test
    void clm12_deleteInvestDetails() {
        DynamicObject b = bill();
        DynamicObject r = row(b, project("P1"));
        sub(r, "investentry", "isadd", true, "entryamt", 30);
        sub(r, "investentry", "entryamt", 5);
        save(b);
        Page p = Host.open(F, b.getPkValue());
        p.clickRow("projectentry", 0);
        // Row 0 came in with isadd set, so any selection that includes it is refused; row 1 alone
        // is deleted, leaving 30.
        p.selectRows("investentry", 0, 1);
        assertNull(p.op("deleteinvestentry"));
        assertEquals("携带的投资详情记录项目P1只能修改，不允许删除。", p.tips().get(0));
        p.selectRows("investentry", 1);
        assertTrue(p.op("deleteinvestentry").isSuccess());
        assertEquals(1, p.model().getEntryRowCount("investentry"));
        eq(30, p.value("subinvestamt"));
    }

    @Test
    void clm13_deleteClosesPage() {
        DynamicObject b = save(bill());
        Page p = Host.open(F, b.getPkValue());
        // Delete removes the stored bill and closes the page.
        p.op("delete");
        assertTrue(p.isClosed());
        assertNull(BusinessDataServiceHelper.loadSingle(b.getPkValue(), F));
    }

    @Test
    void clm14_kanban() {
        DynamicObject p1 = project("P1");
        DynamicObject appr = save(obj("pmas_pro_approval", "pro", p1));
        DynamicObject b = bill();
        row(b, p1);
        save(b);
        Page p = Host.open(F, b.getPkValue());
        // Clicking a project name opens the project kanban with the id of the project's approval
        // record as proAppId.
        p.clickLink("projectentry", "projectname", 0);
        FormShowParameter shown = p.lastShown();
        assertEquals("pmba_projectkanban", shown.getFormId());
        assertEquals(appr.getPkValue().toString(), String.valueOf((Object) shown.getCustomParam("proAppId")));
    }
}
