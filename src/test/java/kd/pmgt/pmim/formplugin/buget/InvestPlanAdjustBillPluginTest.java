/*
 * Tests for the investment plan adjustment bill, driven through the Host/Page harness. seed saves
 * a currency, an org using it, kinds k1 (parent of k2) and k3, one own and one external fund
 * source type, and three projects, and it sets the org on the request context. Helpers build
 * annual or special declarations (declare, declareRow: inventry rows with funsourceentry) and
 * adjustment bills (adjustBill, row, fund: investentry rows with budgetfundssource). obj leaves
 * objects unsaved until save is called, so a test can add rows before saving. The tests cover
 * defaults, colouring and locking, tree filtering, year reloads, fund splits, totals, submit,
 * audit write-back, going effective, source links and the summary tab.
 */
package kd.pmgt.pmim.formplugin.buget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.DateEdit;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvestPlanAdjustBillPluginTest {
    private static final String ADJ = "pmim_investplanadjustment";
    private static final String ANNUAL = "pmim_aunualinvestplan";
    private static final String TIP_ONE_ROW = "请选择一条投资项目清单。";
    /**
     * Years are relative to the current year Y, and the year picker is expected to allow Y-2 to
     * Y+2.
     */
    private static final int Y = LocalDate.now().getYear();
    private DynamicObject org, cur, k1, k2, k3, own, ext, p1, p2, p3;

    @BeforeEach
    void seed() {
        Host.reset();
        cur = save(obj("bd_currency", "name", "人民币"));
        org = save(obj("bos_org", "name", "总部", "basecurrency", cur));
        // The context org is what a new bill uses as its default org (adj01).
        RequestContext.get().setOrgId(id(org));
        k1 = save(obj("bd_projectkind", "name", "基建"));
        // k2 sits under k1, so node k1 shows both k1 and k2 rows in adj03.
        k2 = save(obj("bd_projectkind", "name", "厂房", "parent", k1));
        k3 = save(obj("bd_projectkind", "name", "信息化"));
        // capitaltype own versus external decides whether an amount counts as owned or external
        // funds in adj06 and adj08.
        own = save(obj("pmas_fundsourcetype", "name", "自有", "capitaltype", "own"));
        ext = save(obj("pmas_fundsourcetype", "name", "贷款", "capitaltype", "external"));
        p1 = save(obj("bd_project", "name", "P1"));
        p2 = save(obj("bd_project", "name", "P2"));
        p3 = save(obj("bd_project", "name", "P3"));
    }

    @Test
    void adj01_newBillDefaultsAndAutoLoad() {
        // A year-Y annual declaration whose row has a year amount of 100 is loaded into a new bill
        // as one row, with an after-adjust total of 100.
        declare(ANNUAL, Y, k1, p1, 100, 300);
        Page page = Host.openNew(ADJ);
        assertEquals(id(org), id((DynamicObject) page.value("org")));
        assertEquals(id(cur), id((DynamicObject) page.value("currency")));
        assertEquals(Y, year((Date) page.value("year")));
        DateEdit yearEdit = page.view().getControl("year");
        assertEquals((Y - 2) + "-01-01", day(yearEdit.getMinDate()));
        assertEquals((Y + 2) + "-01-01", day(yearEdit.getMaxDate()));
        assertEquals("001", page.treeNodes("projectkindtree").get(0).getId());
        assertEquals(1, rows(page).size());
        eq(100, page.value("investbudamtafadjust"));
    }

    @Test
    void adj02_openSavedColoursAndLocks() {
        // Header after-adjust 600 exceeds the strategic 500 and is expected red. Row 0 has a fund
        // source and used budget 400 above its 300 project amount; row 1 has no fund source. Only
        // row 0's two amounts are locked, and only its project amount is red.
        DynamicObject bill = adjustBill(Y, "A");
        bill.set("annualstrategicplanamt", bd(500));
        bill.set("investbudamtafadjust", bd(600));
        DynamicObject r0 = row(bill, k1, p1, 100, 300);
        fund(r0, own, 300, 100);
        r0.set("usebudgetamt", bd(400));
        row(bill, k3, p2, 500, 500).set("yearusebudgetamt", bd(50));
        Page page = Host.open(ADJ, id(save(bill)));
        assertEquals("#FF0000", page.controlProp("investbudamtafadjust", "fc"));
        assertFalse(page.isEnabled("probudappamtafadjust", 0));
        assertFalse(page.isEnabled("yearappamtafadjust", 0));
        assertTrue(page.isEnabled("yearappamtafadjust", 1));
        assertEquals(Arrays.asList("0:probudappamtafadjust"), red(page));
    }

    @Test
    void adj03_treeNodeFiltersGrid() {
        DynamicObject bill = adjustBill(Y, "A");
        row(bill, k1, p1, 1, 1);
        row(bill, k2, p2, 1, 1);
        row(bill, k3, p3, 1, 1);
        Page page = Host.open(ADJ, id(save(bill)));
        // Node k1 shows the k1 and k2 rows (2 of 3) and stores its id in the page cache under
        // currentTreeNode.
        page.clickTreeNode("projectkindtree", k1.getPkValue().toString());
        assertEquals(2, page.shownRows("investentry").size());
        assertEquals(3, rows(page).size());
        assertEquals(k1.getPkValue().toString(), page.view().getPageCache().get("currentTreeNode"));
    }

    @Test
    void adj04_changeYearReloadsEffectiveAdjustmentPlusNewSpecialRows() {
        // For Y+1 there is an annual declaration (999), a special declaration with P2 (200) and P3
        // (70) rows, and an effective adjustment whose P2 row points at the special P2 row. The
        // reload takes the effective bill's rows plus the special P3 row, which it does not cover,
        // and leaves out the 999 row. That gives 3 rows and totals of 150 + 180 + 70 = 400.
        declare(ANNUAL, Y + 1, k1, p1, 999, 999);
        DynamicObject special = declare("pmim_specialdeclarainvest", Y + 1, k3, p2, 200, 200);
        declareRow(special, k3, p3, 70, 70);
        save(special);
        DynamicObject effective = adjustBill(Y + 1, "C");
        effective.set("effectivestatus", "B");
        row(effective, k1, p1, 150, 350).set("usebudgetamt", bd(20));
        DynamicObject covered = row(effective, k3, p2, 180, 180);
        covered.set("sourceentity", "pmim_specialdeclarainvest");
        covered.set("sourceentryid", special.getDynamicObjectCollection("inventry").get(0).getPkValue());
        save(effective);
        DynamicObject bill = adjustBill(Y, "A");
        row(bill, k1, p1, 1, 1);
        Page page = Host.open(ADJ, id(save(bill)));

        page.setValue("year", date(Y + 1));
        assertEquals("变更年度，将清空现有数据重新取数。请确认是否变更？", page.confirms().get(0).message);
        page.answer(MessageBoxResult.Yes);
        assertEquals(3, rows(page).size());
        DynamicObject first = rows(page).get(0);
        eq(150, first.get("yearapproveamt"));
        eq(350, first.get("probudappamt"));
        eq(20, first.get("usebudgetamt"));
        assertEquals(id(p3), id(rows(page).get(2).getDynamicObject("projectno")));
        eq(400, page.value("investbudamtbeadjust"));
        eq(400, page.value("investbudamtafadjust"));
    }

    @Test
    void adj04_answerNoRestoresYear() {
        DynamicObject bill = adjustBill(Y, "A");
        row(bill, k1, p1, 1, 1);
        Page page = Host.open(ADJ, id(save(bill)));
        page.setValue("year", date(Y + 1));
        // Answering No puts the year back to Y and keeps the existing row.
        page.answer(MessageBoxResult.No);
        assertEquals(Y, year((Date) page.value("year")));
        assertEquals(1, rows(page).size());
    }

    @Test
    void adj04_noDeclarationTipsAndClearsYear() {
        // Only a Y-1 declaration exists, so a new bill for Y gives the tip, clears the year and
        // loads no rows.
        declare(ANNUAL, Y - 1, k1, p1, 100, 300);
        Page page = Host.openNew(ADJ);
        assertEquals(Arrays.asList("“总部”不存在“" + Y + "”年已申报的数据，无需调整。"), page.tips());
        assertNull(page.value("year"));
        assertEquals(0, rows(page).size());
    }

    @Test
    void adj05_strategicAmountFromTip() {
        // An effective, issued strategic plan for org and year Y has an org row of 800. Tip
        // display returns false, and the field is filled with 800.
        DynamicObject plan = obj("pmim_tacticinvestplan", "org", org, "year", date(Y), "effectivestatus", "B", "issuestatus", "1");
        DynamicObject planRow = plan.getDynamicObjectCollection("treeentryentity").addNew();
        planRow.set("orgfield", org);
        planRow.set("currentyearamount", bd(800));
        save(plan);
        Page page = Host.open(ADJ, id(save(adjustBill(Y, "A"))));
        assertFalse(page.showTips("annualstrategicplanamt"));
        eq(800, page.value("annualstrategicplanamt"));
    }

    @Test
    void adj05_tipWithoutYear() {
        // With no year on the bill, the strategic tip is refused with the year tip.
        Page page = Host.open(ADJ, id(save(obj(ADJ, "org", org))));
        assertFalse(page.showTips("annualstrategicplanamt"));
        assertEquals("请选择申报年度。", page.tips().get(page.tips().size() - 1));
    }

    @Test
    void adj06_editFundSourcesSplitsOwnAndExternal() {
        // Row 0 starts with own 300/100 and external 200/50. Raising external to 500 gives project
        // 300 + 500 = 800 and own scale 300 / 800 = 37.5. Own year 150 then gives row year 150 +
        // 50 = 200 and header 200 + 60 = 260. Retyping the external line as own moves all 800 to
        // owned.
        Page page = Host.open(ADJ, id(save(billWithFunds())));
        assertTrue(page.postBack("entryamt", 1, bd(500)));
        DynamicObject r0 = rows(page).get(0);
        eq(800, r0.get("probudappamtafadjust"));
        eq(300, r0.get("proownedfunds"));
        eq(500, r0.get("proexternalfunds"));
        eq(37.5, r0.getDynamicObjectCollection("budgetfundssource").get(0).get("scale"));
        assertTrue(page.postBack("currententryamt", 0, bd(150)));
        eq(200, r0.get("yearappamtafadjust"));
        eq(150, r0.get("proyearownedfunds"));
        eq(260, page.value("investbudamtafadjust"));
        assertTrue(page.postBack("fundsourcetype", 1, own));
        eq(800, r0.get("proownedfunds"));
        eq(0, r0.get("proexternalfunds"));
    }

    @Test
    void adj07_rowAmountsAndConclusion() {
        DynamicObject bill = adjustBill(Y, "A");
        // After the edit, the header is 40 + 60 = 100. Marking row 1 unpass removes it from both
        // totals (after 40, before 100). A project amount of 10, below the used 50, turns red.
        row(bill, k1, p1, 100, 100).set("usebudgetamt", bd(50));
        row(bill, k3, p2, 60, 60);
        Page page = Host.open(ADJ, id(save(bill)));
        page.setValue("yearappamtafadjust", bd(40), 0);
        eq(100, page.value("investbudamtafadjust"));
        page.setValue("approvalcon", "unpass", 1);
        eq(40, page.value("investbudamtafadjust"));
        eq(100, page.value("investbudamtbeadjust"));
        page.setValue("probudappamtafadjust", bd(10), 0);
        assertEquals(Arrays.asList("0:probudappamtafadjust"), red(page));
    }

    @Test
    void adj08_addAndDeleteFundSourceRows() {
        Page page = Host.open(ADJ, id(save(billWithFunds())));
        page.op("newentry");
        DynamicObject r0 = rows(page).get(0);
        assertEquals(3, r0.getDynamicObjectCollection("budgetfundssource").size());
        page.selectRows("budgetfundssource", 1);
        page.op("deleteentry");
        assertEquals(2, r0.getDynamicObjectCollection("budgetfundssource").size());
        eq(300, r0.get("probudappamtafadjust"));
        eq(100, r0.get("yearappamtafadjust"));
        eq(0, r0.get("proexternalfunds"));
        eq(160, page.value("investbudamtafadjust"));
    }

    @Test
    void adj06_adj08_fundSourceEditsNeedOneRow() {
        Page page = Host.open(ADJ, id(save(billWithFunds())));
        // With two grid rows selected, the fund edit, add and delete are each refused with the
        // one-row tip, and the fund lines stay unchanged.
        page.selectRows("investentry", 0, 1);
        assertFalse(page.postBack("entryamt", 0, bd(1)));
        assertNull(page.op("newentry"));
        assertNull(page.op("deleteentry"));
        assertEquals(Arrays.asList(TIP_ONE_ROW, TIP_ONE_ROW, TIP_ONE_ROW), page.tips());
        DynamicObjectCollection funds = rows(page).get(0).getDynamicObjectCollection("budgetfundssource");
        assertEquals(2, funds.size());
        eq(300, funds.get(0).get("entryamt"));
    }

    @Test
    void adj09_submit() {
        DynamicObject bill = save(adjustBill(Y, "A"));
        Page page = Host.open(ADJ, id(bill));
        assertTrue(page.op("submit").isSuccess());
        assertEquals("B", load(bill).getString("billstatus"));
    }

    @Test
    void adj09_submitBlockedByAnotherSubmittedBill() {
        // Another year-Y bill in status B blocks submit. The operation returns null and the bill
        // stays in A.
        save(adjustBill(Y, "B"));
        DynamicObject bill = save(adjustBill(Y, "A"));
        Page page = Host.open(ADJ, id(bill));
        assertNull(page.op("submit"));
        assertEquals(Arrays.asList("当前组织" + Y + "年度存在“已提交”状态的投资计划调整单，无法提交。"), page.tips());
        assertEquals("A", load(bill).getString("billstatus"));
    }

    @Test
    void adj10_auditWritesBackUnauditRestores() {
        DynamicObject f7 = save(obj("pmim_projectproposal_f7", "yearbugappamt", bd(100)));
        DynamicObject annual = declare(ANNUAL, Y, k1, p1, 100, 300);
        // Annual rows: P1 with 100/300, base 20 and increase 80; P2 with 40 and increase 40; P3
        // with 5, marked unpass. The new bill's row 0 is set to year 80 and project 250. After
        // audit, approve is 80, increase is 80 - 20 = 60, investbudamt is 80 + 40 = 120 with P3
        // excluded, the add amount is 60 + 40 = 100, and the linked F7 year amount is 80. Unaudit
        // restores 100, 80, 140, 120, 300 and 100.
        declareRow(annual, k1, p2, 40, 0);
        declareRow(annual, k1, p3, 5, 0);
        DynamicObjectCollection rows = annual.getDynamicObjectCollection("inventry");
        rows.get(0).set("inventry_investlistid", f7.getPkValue().toString());
        rows.get(0).set("inventry_oriannualincest", bd(20));
        String[] cons = {"pass", "pass", "unpass"};
        for (int i = 0; i < 3; i++) {
            rows.get(i).set("inventry_approvalcon", cons[i]);
            rows.get(i).set("inventry_investbudincrea", rows.get(i).getBigDecimal("inventry_approveamt").subtract(rows.get(i).getBigDecimal("inventry_oriannualincest")));
        }
        save(annual);
        Page page = Host.openNew(ADJ);
        page.setValue("yearappamtafadjust", bd(80), 0);
        page.setValue("probudappamtafadjust", bd(250), 0);
        page.op("save");
        page.op("audit");
        DynamicObject annualRow = load(annual).getDynamicObjectCollection("inventry").get(0);
        eq(80, annualRow.get("inventry_approveamt"));
        eq(60, annualRow.get("inventry_investbudincrea"));
        eq(120, load(annual).get("investbudamt"));
        eq(100, load(annual).get("investbudaddamt"));
        eq(250, annualRow.get("projcetbugappamt"));
        eq(80, load(f7).get("yearbugappamt"));
        page.op("unaudit");
        annualRow = load(annual).getDynamicObjectCollection("inventry").get(0);
        eq(100, annualRow.get("inventry_approveamt"));
        eq(80, annualRow.get("inventry_investbudincrea"));
        eq(140, load(annual).get("investbudamt"));
        eq(120, load(annual).get("investbudaddamt"));
        eq(300, annualRow.get("projcetbugappamt"));
        eq(100, load(f7).get("yearbugappamt"));
    }

    @Test
    void adj11_makeEffective() {
        // Making the new bill effective sets its effectivestatus to B and moves the earlier
        // effective year-Y bill to C.
        DynamicObject old = adjustBill(Y, "C");
        old.set("effectivestatus", "B");
        save(old);
        DynamicObject bill = save(adjustBill(Y, "C"));
        Page page = Host.open(ADJ, id(bill));
        assertTrue(page.op("effective").isSuccess());
        assertEquals(Arrays.asList("生效成功。"), page.successes());
        assertEquals("B", page.value("effectivestatus"));
        assertEquals("C", load(old).getString("effectivestatus"));
    }

    @Test
    void adj12_openRowSource() {
        // Row 0, of type pmim_proposalbill_f7, opens the proposal by P1's pk. Row 1 opens P2's
        // approval in a new tab. Row 2, whose project has no approval, opens bd_project as a
        // modal.
        DynamicObject approval = save(obj("pmas_pro_approval", "pro", p2));
        DynamicObject bill = adjustBill(Y, "A");
        row(bill, k1, p1, 1, 1).set("projecttype", "pmim_proposalbill_f7");
        row(bill, k1, p2, 1, 1);
        row(bill, k1, p3, 1, 1);
        Page page = Host.open(ADJ, id(save(bill)));
        assertLink(page, 0, "pmim_projectproposal", id(p1), ShowType.MainNewTabPage);
        assertLink(page, 1, "pmas_pro_approval", id(approval), ShowType.MainNewTabPage);
        assertLink(page, 2, "bd_project", id(p3), ShowType.Modal);
    }

    @Test
    void adj13_summaryTab() {
        // Summary rows group by kind and skip the unpass row: k1 is 100 + 50 = 150, and k3 is 30.
        DynamicObject bill = adjustBill(Y, "A");
        row(bill, k1, p1, 100, 100);
        row(bill, k3, p2, 30, 30);
        row(bill, k1, p3, 50, 50);
        row(bill, k3, p1, 9, 9).set("approvalcon", "unpass");
        Page page = Host.open(ADJ, id(save(bill)));
        page.selectTab("suminvestamt");
        List<DynamicObject> sums = page.shownRows("suminvestlist");
        assertEquals(2, sums.size());
        assertEquals(id(k1), id(sums.get(0).getDynamicObject("sumprojectkind")));
        eq(150, sums.get(0).get("sumafadjustamt"));
        eq(30, sums.get(1).get("sumafadjustamt"));
    }

    // ------------------------------------------------------------------ seed and read helpers

    private void assertLink(Page page, int row, String formId, long pk, ShowType showType) {
        // Clicks the projectno link on one row and checks the last shown form. The pk is compared
        // through Number.longValue so any numeric key type matches.
        page.clickLink("investentry", "projectno", row);
        BillShowParameter shown = (BillShowParameter) page.lastShown();
        assertEquals(formId, shown.getFormId());
        assertEquals(pk, ((Number) shown.getPkId()).longValue());
        assertEquals(showType, shown.getOpenStyle().getShowType());
        assertEquals(Boolean.TRUE, shown.getCustomParam("isView"));
    }

    private DynamicObject billWithFunds() {
        // Row 0 has project 500 / year 150 split into own 300/100 and external 200/50. Row 1 is
        // 60/60 with no fund lines, so header after-adjust starts at 150 + 60 = 210.
        DynamicObject bill = adjustBill(Y, "A");
        DynamicObject r0 = row(bill, k1, p1, 150, 500);
        fund(r0, own, 300, 100);
        fund(r0, ext, 200, 50);
        row(bill, k3, p2, 60, 60);
        return bill;
    }

    private DynamicObject declare(String entity, int year, DynamicObject kind, DynamicObject project, double yearAmt, double proAmt) {
        // Saves the declaration as audited (status C) with one row; callers may add rows with
        // declareRow and save again.
        DynamicObject bill = obj(entity, "org", org, "year", date(year), "billstatus", "C");
        declareRow(bill, kind, project, yearAmt, proAmt);
        return save(bill);
    }

    private void declareRow(DynamicObject bill, DynamicObject kind, DynamicObject project, double yearAmt, double proAmt) {
        DynamicObject r = bill.getDynamicObjectCollection("inventry").addNew();
        r.set("inventry_projectkind", kind);
        r.set("projectno", project);
        r.set("projecttype", "bd_project");
        r.set("inventry_approveamt", bd(yearAmt));
        r.set("projcetbugappamt", bd(proAmt));
        // Each declared row gets one own fund line that carries the full project and year amounts.
        DynamicObject f = r.getDynamicObjectCollection("funsourceentry").addNew();
        f.set("fundsourcetype", own);
        f.set("entryamt", bd(proAmt));
        f.set("currententryamt", bd(yearAmt));
    }

    private DynamicObject adjustBill(int year, String status) {
        return obj(ADJ, "org", org, "year", date(year), "billstatus", status);
    }

    /**
     * Before- and after-adjust amounts start equal, so a new row shows no adjustment until a test
     * changes one.
     */
    private DynamicObject row(DynamicObject bill, DynamicObject kind, DynamicObject project, double yearAmt, double proAmt) {
        DynamicObject r = bill.getDynamicObjectCollection("investentry").addNew();
        r.set("projectkind", kind);
        r.set("projectno", project);
        r.set("projecttype", "bd_project");
        r.set("yearapproveamt", bd(yearAmt));
        r.set("yearappamtafadjust", bd(yearAmt));
        r.set("probudappamt", bd(proAmt));
        r.set("probudappamtafadjust", bd(proAmt));
        return r;
    }

    private void fund(DynamicObject row, DynamicObject type, double amt, double yearAmt) {
        DynamicObject f = row.getDynamicObjectCollection("budgetfundssource").addNew();
        f.set("fundsourcetype", type);
        f.set("entryamt", bd(amt));
        f.set("currententryamt", bd(yearAmt));
    }

    private static DynamicObject obj(String entity, Object... kv) {
        // Unlike save, this only builds the object; kv pairs follow the same even-length,
        // String-key rule.
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static DynamicObject load(DynamicObject o) {
        // Reloads the saved record by pk and entity name, so asserts see persisted values rather
        // than the in-memory object.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDynamicObjectType().getName());
    }

    private static List<DynamicObject> rows(Page page) {
        return page.model().getEntryEntity("investentry");
    }

    private static List<String> red(Page page) {
        // Collects "row:field" for each investentry cell whose foreground colour is #FF0000.
        List<String> cells = new ArrayList<>();
        for (CellStyle s : page.cellStyles("investentry")) {
            if ("#FF0000".equals(s.getForeColor())) {
                cells.add(s.getRow() + ":" + s.getFieldKey());
            }
        }
        return cells;
    }

    private static long id(DynamicObject o) {
        // The pk is parsed as a long, so a non-numeric key would throw.
        return Long.parseLong(o.getPkValue().toString());
    }

    private static BigDecimal bd(double v) {
        return BigDecimal.valueOf(v);
    }

    private static void eq(double expected, Object actual) {
        // compareTo ignores scale, so 37.5 matches 37.50. actual must be a non-null BigDecimal, or
        // the cast or compareTo throws.
        assertEquals(0, bd(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    private static Date date(int year) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the date is midnight on 1 March of the given year in
        // the default zone.
        c.clear();
        c.set(year, Calendar.MARCH, 1);
        return c.getTime();
    }

    private static int year(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR);
    }

    private static String day(Date d) {
        // Formats in the default zone, so it matches dates built with Calendar.getInstance.
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
