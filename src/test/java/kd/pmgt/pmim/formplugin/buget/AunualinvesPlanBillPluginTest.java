/*
 * JUnit tests for the annual investment budget plan bill. Before each test the Host is reset and
 * the fixtures are saved: a currency, an org with that currency as base currency that also becomes
 * the request's org, and a kind tree of 01 with child 0101 plus a separate 02. Helpers build
 * entities from key/value pairs, add child rows, and make 2024 plan bills, invest rows, strategic
 * plans, proposal F7 records and projects. Tests open a Page, drive values, tree clicks, row
 * selection, operations, links and pickers, then check amounts, enabled states, shown forms, tips
 * and stored data.
 */
package kd.pmgt.pmim.formplugin.buget;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class AunualinvesPlanBillPluginTest {
    private static final String PLAN = "pmim_aunualinvestplan";
    private static final String TREE = "projectkindtree";
    /**
     * Expected tips for a fund source edit with no single invest row selected, for a missing org,
     * and for a missing year.
     */
    private static final String TIP4 = "请选择一条投资清单记录。";
    private static final String TIP6 = "请先选择组织！";
    private static final String TIP8 = "请选择申报年度。";
    private DynamicObject cur;
    private DynamicObject org;
    /**
     * k2 nests under k1, so a k1 tree node covers k2 rows, while k3 has no parent.
     */
    private DynamicObject k1;
    private DynamicObject k2;
    private DynamicObject k3;

    @BeforeEach
    void seed() {
        Host.reset();
        cur = save(n("bd_currency", "number", "CNY"));
        org = save(n("bos_org", "number", "O1", "basecurrency", cur));
        // New bills default their org to the request org, which aip01 checks and
        // yearAndOrgRequired sets to 0.
        RequestContext.get().setOrgId(id(org));
        k1 = save(n("bd_projectkind", "number", "01", "name", "K1"));
        k2 = save(n("bd_projectkind", "number", "0101", "name", "K2", "parent", k1));
        k3 = save(n("bd_projectkind", "number", "02", "name", "K3"));
    }

    // ---------------------------------------------------------------- seed helpers

    private static DynamicObject n(String entity, Object... kv) {
        // Empty entity of the named type from cached metadata, filled with the pairs and left
        // unsaved.
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), kv);
    }

    /**
     * Pairs alternate key and value; a later pair for the same key wins, which plan() relies on
     * for overrides.
     */
    private static DynamicObject fill(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Appends a new row to the named entry collection of parent and fills it; the parent is not
     * saved.
     */
    private static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Parses the key's string form, so keys of any numeric type compare as long values.
     */
    private static long id(DynamicObject o) {
        return Long.parseLong(o.getPkValue().toString());
    }

    private static String str(DynamicObject o) {
        return o.getPkValue().toString();
    }

    /**
     * 1 March of the year at local midnight, matching how plan, strategic and proposal years are
     * set.
     */
    private static Date y(int year) {
        return Date.from(LocalDate.of(year, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Casts to BigDecimal before comparing within 1e-9, so a null or non-BigDecimal value fails
     * with an exception, not an assertion message.
     */
    private static void num(double expected, Object actual) {
        assertEquals(expected, ((BigDecimal) actual).doubleValue(), 1e-9);
    }

    /**
     * Unsaved plan numbered P1 for org and 2024 in the given status; kv is applied afterwards and
     * can override any of these.
     */
    private DynamicObject plan(String status, Object... kv) {
        return fill(n(PLAN, "billno", "P1", "billname", "Plan", "billstatus", status, "org", org, "year", y(2024)), kv);
    }

    /** An invest row: kind, approved amount, original annual amount, approval condition. */
    private static DynamicObject inv(DynamicObject plan, DynamicObject kind, int appr, int ori, String con) {
        // Declared amount is set equal to the approved amount, and no increment field is set here.
        return row(plan, "inventry", "inventry_projectkind", kind, "inventry_approveamt", appr,
                "inventry_anlinvesdeclamt", appr, "inventry_oriannualincest", ori, "inventry_approvalcon", con);
    }

    /**
     * Saves a strategic plan for the year, status B and issued, whose single tree row gives org
     * the amount; plan bills for that year expect their strategic amount from it.
     */
    private void tactic(int year, int amount) {
        DynamicObject t = n("pmim_tacticinvestplan", "year", y(year), "effectivestatus", "B", "issuestatus", "1");
        row(t, "treeentryentity", "orgfield", org, "currentyearamount", amount);
        save(t);
    }

    private static Page open(DynamicObject bill) {
        return Host.open(PLAN, bill.getPkValue());
    }

    private static Page newPlan() {
        // The year is set because year-dependent operations only tip without it, as
        // yearAndOrgRequired shows.
        Page p = Host.openNew(PLAN);
        p.setValue("year", y(2024));
        return p;
    }

    private static DynamicObjectCollection rows(Page p) {
        return p.model().getEntryEntity("inventry");
    }

    private static DynamicObjectCollection funds(Page p, int row) {
        // Fund source rows under the given model row of inventry, not a row of the filtered grid.
        return ((DynamicObject) rows(p).get(row)).getDynamicObjectCollection("funsourceentry");
    }

    private static ListSelectedRowCollection picked(Object pk) {
        return new ListSelectedRowCollection(Collections.singletonList(new ListSelectedRow(pk)));
    }

    private DynamicObject f7(DynamicObject proposal, String number, int version, String source, String con) {
        // Proposal F7 record for 2024 under kind k1 reported by org, with project budget 300, year
        // budget 90 and one fund row of 300 with 70 current; number and version identify it,
        // source and condition vary per call.
        DynamicObject f = n("pmim_projectproposal_f7", "number", number, "version", version, "projectproposalid", id(proposal),
                "projectkind", k1, "reportorg", org, "reportbudget", true, "status", "C", "enable", "1", "year", y(2024),
                "datasource", source, "approvalcon", con, "projcetbugamt", 300, "yearbugamt", 90);
        row(f, "funsourceentry", "entryamt", 300, "currententryamt", 70);
        return save(f);
    }

    private DynamicObject project(String number, DynamicObject status) {
        // Enabled project under kind k3 created by org, with the given project status.
        return save(n("bd_project", "number", number, "status", "C", "pmascreateorg", org, "prostatus", status, "projectkind", k3));
    }

    // ---------------------------------------------------------------- one test per job

    @Test
    void aip01_newBillDefaults() {
        // A disabled kind is saved so the tree can be checked to leave it out: the root 全部 has
        // only k1 and k3 as children, with k2 under k1.
        save(n("bd_projectkind", "number", "03", "name", "旧分类", "enable", "0"));
        Page p = Host.openNew(PLAN);
        assertEquals(id(org), id((DynamicObject) p.value("org")));
        assertEquals(id(cur), id((DynamicObject) p.value("currency")));
        assertTrue(p.isEnabled("billname") && p.isEnabled("year") && p.isEnabled("inventry") && p.isVisible("bar_submit"));
        // The root's id 001 is also cached as the current tree node.
        TreeNode root = p.treeNodes(TREE).get(0);
        assertEquals("001", root.getId());
        assertEquals("全部", root.getText());
        assertEquals(str(k2), root.getChildren().get(0).getChildren().get(0).getId());
        assertEquals(2, root.getChildren().size());
        assertEquals("001", p.view().getPageCache().get("currentTreeNode"));
    }

    @Test
    void aip02_openSavedBillLocksAndColours() {
        // Strategic amount 1000 against a budget of 1200: the budget is expected in red, and a
        // view-mode open locks header, grid and submit, hides report and locks the strategic
        // amount.
        tactic(2024, 1000);
        DynamicObject b = save(plan("D", "annualstrategicplanamt", 1000, "investbudamt", 1200));
        Page p = Host.open(PLAN, b.getPkValue(), Collections.singletonMap("isView", true));
        assertFalse(p.isEnabled("billname") || p.isEnabled("year") || p.isEnabled("inventry") || p.isVisible("bar_submit"));
        assertFalse(p.isVisible("report"));
        assertEquals("#FF0000", p.controlProp("investbudamt", "fc"));
        assertFalse(p.isEnabled("annualstrategicplanamt"));
    }

    @Test
    void aip03_changeYear() {
        // A saved 2024 plan for the same org makes 2024 a clash on a new bill, which tips and
        // clears the year; 2025 has no plan and takes 800, locked, from the 2025 strategic plan.
        save(plan("A"));
        tactic(2025, 800);
        Page p = Host.openNew(PLAN);
        p.setValue("year", y(2024));
        assertEquals(Collections.singletonList("当前组织已存在该年度的年度投资预算申报。"), p.tips());
        assertNull(p.value("year"));
        p.setValue("year", y(2025));
        num(800, p.value("annualstrategicplanamt"));
        assertFalse(p.isEnabled("annualstrategicplanamt"));
    }

    @Test
    void aip04_editFundSourceAmounts() {
        // Row with original annual amount 60 and fund sources 30/10 and 90/20.
        DynamicObject b = plan("A");
        DynamicObject r = row(b, "inventry", "inventry_oriannualincest", 60);
        row(r, "funsourceentry", "entryamt", 30, "currententryamt", 10);
        row(r, "funsourceentry", "entryamt", 90, "currententryamt", 20);
        Page p = open(save(b));
        // Current amount 10 to 50: declared and approved become 50 + 20 = 70, increase 70 − 60 =
        // 10, and the header budget 70.
        assertTrue(p.postBack("currententryamt", 0, new BigDecimal(50)));
        num(70, p.value("inventry_anlinvesdeclamt", 0));
        num(70, p.value("inventry_approveamt", 0));
        num(10, p.value("inventry_investbudincrea", 0));
        num(70, p.value("investbudamt"));
        // Total 30 to 40: project budget 40 + 90 = 130 and scales 40/130 = 30.77 and 90/130 =
        // 69.23 at two decimals.
        assertTrue(p.postBack("entryamt", 0, new BigDecimal(40)));
        num(130, p.value("projcetbugamt", 0));
        num(30.77, funds(p, 0).get(0).get("scale"));
        num(69.23, funds(p, 0).get(1).get("scale"));
    }

    @Test
    void aip05_addOrDeleteFundSources() {
        // Deleting a fund source needs a selected fund row; without one it returns null and tips.
        DynamicObject b = plan("A");
        DynamicObject r = row(b, "inventry");
        row(r, "funsourceentry", "entryamt", 30, "currententryamt", 10);
        row(r, "funsourceentry", "entryamt", 90, "currententryamt", 20);
        Page p = open(save(b));
        assertNull(p.op("deletefunsource"));
        assertEquals(Collections.singletonList("请选择一行进行操作。"), p.tips());
        p.selectRows("funsourceentry", 0);
        // Removing 30/10 leaves 90/20: declared 20, project budget 90, that row's scale 100,
        // header budget 20.
        assertNotNull(p.op("deletefunsource"));
        assertEquals(1, funds(p, 0).size());
        num(20, p.value("inventry_anlinvesdeclamt", 0));
        num(90, p.value("projcetbugamt", 0));
        num(100, funds(p, 0).get(0).get("scale"));
        num(20, p.value("investbudamt"));
        // Adding a fund source appends a second row.
        assertNotNull(p.op("newfunsource"));
        assertEquals(2, funds(p, 0).size());
    }

    @Test
    void aip06_editApprovalFieldsInFilteredGrid() {
        // k3 row approved 100 with original 0, and k2 row approved 50 with original 40.
        DynamicObject b = plan("A");
        inv(b, k3, 100, 0, "pass");
        inv(b, k2, 50, 40, "pass");
        Page p = open(save(b));
        // Under the k1 node only k2's row is in the grid, so grid row 0 is model row 1; postBack
        // reports false for the edits below, yet their values land on model row 1.
        p.clickTreeNode(TREE, str(k1));
        // Approved 120: increase 120 − 40 = 80, row 0 stays 100, header budget 100 + 120 = 220.
        assertFalse(p.postBack("inventry_approveamt", 0, "120"));
        num(120, p.value("inventry_approveamt", 1));
        num(80, p.value("inventry_investbudincrea", 1));
        num(100, p.value("inventry_approveamt", 0));
        num(220, p.value("investbudamt"));
        // Declared 90 also sets approved 90 and increase 90 − 40 = 50; inv set no increment on row
        // 0, which is never edited, so the header increase total is that 50 alone.
        assertFalse(p.postBack("inventry_anlinvesdeclamt", 0, "90"));
        num(90, p.value("inventry_approveamt", 1));
        num(50, p.value("inventry_investbudincrea", 1));
        num(50, p.value("investbudaddamt"));
        // Finance approved 30 gives a finance increase of 30 on the row, which is also the header
        // finance total.
        assertFalse(p.postBack("inventry_finanapproveamt", 0, "30"));
        num(30, p.value("inventry_finaexbudincreas", 1));
        num(30, p.value("financialexbudamt"));
    }

    @Test
    void aip07_deleteInvestRowsUnderNode() {
        // With the k1 filter, selected grid row 0 is the k2 row; deleting it leaves only k3,
        // header budget 100, and an empty filtered grid.
        DynamicObject b = plan("A");
        inv(b, k3, 100, 0, "pass");
        inv(b, k2, 50, 0, "pass");
        Page p = open(save(b));
        p.clickTreeNode(TREE, str(k1));
        p.selectRows("inventry", 0);
        assertNotNull(p.op("deleteinventry"));
        assertEquals(1, rows(p).size());
        assertEquals(id(k3), id(rows(p).get(0).getDynamicObject("inventry_projectkind")));
        num(100, p.value("investbudamt"));
        assertEquals(0, p.shownRows("inventry").size());
    }

    @Test
    void aip08_autoImportProposals() {
        // Three F7 records for one proposal: N1 at versions 1 and 2 from source inveslist with
        // condition report, and N2 from project with pass; auto import is expected to bring only
        // N1's version 2.
        DynamicObject pp = save(n("pmim_projectproposal", "billno", "PP1", "projectkind", k1));
        f7(pp, "N1", 1, "inveslist", "report");
        DynamicObject latest = f7(pp, "N1", 2, "inveslist", "report");
        f7(pp, "N2", 1, "project", "pass");
        Page p = newPlan();
        assertNotNull(p.op("autoimppjproposaldata"));
        assertEquals(1, rows(p).size());
        DynamicObject r = rows(p).get(0);
        assertEquals("pmim_proposalbill_f7", r.getString("projecttype"));
        assertEquals(str(latest), r.getString("inventry_investlistid"));
        assertEquals(id(pp), id(r.getDynamicObject("projectno")));
        assertEquals(1, funds(p, 0).size());
        // Declared 70 is the fund row's current amount, budget 300 the project total, and the
        // header budget is that 70.
        num(70, r.get("inventry_anlinvesdeclamt"));
        num(300, r.get("projcetbugamt"));
        num(70, p.value("investbudamt"));
    }

    @Test
    void aip09_pickProposals() {
        // Manual import opens a multi-select proposal F7 list; picking one record adds its row,
        // sums its 70 into the header and selects the new grid row.
        DynamicObject pp = save(n("pmim_projectproposal", "billno", "PP1", "projectkind", k1));
        DynamicObject f = f7(pp, "N1", 1, "", "pass");
        Page p = newPlan();
        assertNotNull(p.op("imppjproposaldata"));
        ListShowParameter l = (ListShowParameter) p.lastShown();
        assertEquals("pmim_proproposal_listf7", l.getFormId());
        assertEquals("pmim_projectproposal_f7", l.getBillFormId());
        assertTrue(l.isMultiSelect());
        p.closeChild(picked(f.getPkValue()));
        assertEquals(str(f), rows(p).get(0).getString("inventry_investlistid"));
        num(70, p.value("investbudamt"));
        assertArrayEquals(new int[]{0}, ((EntryGrid) p.view().getControl("inventry")).getSelectRows());
    }

    @Test
    void aip10_pickProjects() {
        // p1 has status 01 and an approval, p2 an approval but status 06, p3 status 01 and no
        // approval; the id-in filter is expected to hold only p1.
        DynamicObject normal = save(n("bd_projectstatus", "number", "01"));
        DynamicObject closed = save(n("bd_projectstatus", "number", "06"));
        DynamicObject p1 = project("P1", normal);
        DynamicObject p2 = project("P2", closed);
        project("P3", normal);
        save(n("pmas_pro_approval", "pro", p1));
        save(n("pmas_pro_approval", "pro", p2));
        // p1's fund source is for 2023, a different year from the plan's 2024.
        DynamicObject fund = n("pmas_projfundsource", "project", p1, "isvalid", true, "year", y(2023));
        row(fund, "fundentry", "amount", 100, "currententryamt", 30);
        save(fund);
        Page p = newPlan();
        assertNotNull(p.op("selectpro"));
        ListShowParameter l = (ListShowParameter) p.lastShown();
        assertEquals("bd_projecttreelist", l.getFormId());
        QFilter f = l.getListFilterParameter().getQFilters().get(0);
        assertEquals("id in", f.getProperty() + " " + f.getCP());
        assertEquals(Arrays.asList(id(p1)), Arrays.asList((Object[]) f.getValue()));
        // Picking p1 takes kind k3 and budget 100 from its fund source amount, while the fund
        // row's current amount reads 0.
        p.closeChild(picked(p1.getPkValue()));
        DynamicObject r = rows(p).get(0);
        assertEquals("bd_project", r.getString("projecttype"));
        assertEquals(id(k3), id(r.getDynamicObject("inventry_projectkind")));
        num(100, r.get("projcetbugamt"));
        num(0, funds(p, 0).get(0).get("currententryamt"));
        // S10: the declared amount is the sum of the row's fund sources (the other year's 30 is not copied)
        num(0, r.get("inventry_anlinvesdeclamt"));
    }

    @Test
    void aip11_pickFromReserveLibrary() {
        // Reserve library proposal with budget 200, year budget 80 and one source row 200/80; the
        // picked row takes 200 as budget and 80 as approved.
        DynamicObject pp = n("pmim_projectproposal", "billno", "PP1", "projectkind", k1, "projcetbugamt", 200, "yearbugamt", 80);
        row(pp, "sourceentry", "sourceentry_amount", 200, "currententryamt", 80);
        save(pp);
        Page p = newPlan();
        assertNotNull(p.op("secreserve"));
        ListShowParameter l = (ListShowParameter) p.lastShown();
        assertEquals("bos_listf7", l.getFormId());
        assertEquals("pmim_reserveprolib", l.getBillFormId());
        p.closeChild(picked(pp.getPkValue()));
        DynamicObject r = rows(p).get(0);
        assertEquals("pmim_proposalbill_f7", r.getString("projecttype"));
        assertEquals(id(pp), id(r.getDynamicObject("projectno")));
        num(200, r.get("projcetbugamt"));
        num(80, r.get("inventry_approveamt"));
    }

    @Test
    void aip12_afterUnaudit() {
        // Plan in status C with a report row (k3) and a pass row (k2); unaudit puts the page in
        // edit, reopens header and row fields, and enables report org only on the report row.
        DynamicObject b = plan("C");
        inv(b, k3, 100, 0, "report");
        inv(b, k2, 50, 0, "pass");
        Page p = open(save(b));
        assertNotNull(p.op("unaudit"));
        assertEquals(OperationStatus.EDIT, p.view().getFormShowParameter().getStatus());
        assertTrue(p.isEnabled("billno") && p.isEnabled("org") && p.isEnabled("year") && p.isEnabled("description"));
        assertTrue(p.isEnabled("inventry_approvalcon", 1) && p.isEnabled("inventry_finanapproveamt", 1));
        assertTrue(p.isEnabled("inventry_reportorg", 0));
        assertFalse(p.isEnabled("inventry_reportorg", 1));
        // S11: under a kind node the redraw keeps the filter
        p.clickTreeNode(TREE, str(k1));
        assertNotNull(p.op("unaudit"));
        assertEquals(1, p.shownRows("inventry").size());
    }

    @Test
    void aip13_filterByTreeNode() {
        // Rows for k3, k2 and no kind; clicking k1 caches its key as the current node and shows
        // two rows, the first k2's 50. The model keeps all three rows and grid row 0 is selected.
        DynamicObject b = plan("A");
        inv(b, k3, 100, 0, "pass");
        inv(b, k2, 50, 0, "pass");
        inv(b, null, 10, 0, "pass");
        Page p = open(save(b));
        p.clickTreeNode(TREE, str(k1));
        assertEquals(str(k1), p.view().getPageCache().get("currentTreeNode"));
        List<DynamicObject> shown = p.shownRows("inventry");
        assertEquals(2, shown.size());
        num(50, shown.get(0).get("inventry_approveamt"));
        assertEquals(3, rows(p).size());
        assertArrayEquals(new int[]{0}, ((EntryGrid) p.view().getControl("inventry")).getSelectRows());
    }

    @Test
    void aip14_openRowSource() {
        // Row links follow projecttype: a project with an approval opens that approval in a new
        // tab, in view mode with isView; a project without one opens the project modally; a
        // proposal row opens the proposal.
        DynamicObject p1 = project("P1", null);
        DynamicObject p2 = project("P2", null);
        DynamicObject a1 = save(n("pmas_pro_approval", "pro", p1));
        DynamicObject b = plan("A");
        row(b, "inventry", "projecttype", "bd_project", "projectno", p1);
        row(b, "inventry", "projecttype", "bd_project", "projectno", p2);
        DynamicObject pp = save(n("pmim_projectproposal", "billno", "PP1", "org", org, "year", y(2024)));
        row(b, "inventry", "projecttype", "pmim_proposalbill_f7", "projectno", pp);
        Page p = open(save(b));
        p.clickLink("inventry", "projectno", 0);
        BillShowParameter s = (BillShowParameter) p.lastShown();
        assertEquals("pmas_pro_approval", s.getFormId());
        assertEquals(id(a1), Long.parseLong(s.getPkId().toString()));
        assertEquals(ShowType.MainNewTabPage, s.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, s.getStatus());
        assertEquals(Boolean.TRUE, s.getCustomParam("isView"));
        p.clickLink("inventry", "projectno", 1);
        s = (BillShowParameter) p.lastShown();
        assertEquals("bd_project", s.getFormId());
        assertEquals(id(p2), Long.parseLong(s.getPkId().toString()));
        assertEquals(ShowType.Modal, s.getOpenStyle().getShowType());
        p.clickLink("inventry", "projectno", 2);
        s = (BillShowParameter) p.lastShown();
        assertEquals("pmim_projectproposal", s.getFormId());
        assertEquals(id(pp), Long.parseLong(s.getPkId().toString()));
    }

    @Test
    void aip15_reportOrgPickerBlocked() {
        // On a row whose condition is report, the report org F7 is cancelled before it opens.
        DynamicObject b = plan("A");
        inv(b, k1, 10, 0, "report");
        Page p = open(save(b));
        assertTrue(p.f7("inventry_reportorg", 0).isCancel());
    }

    @Test
    void aip16_refreshStrategicAmountFromTip() {
        // Plan in status C saved without a strategic amount; showTips returns false yet fills 1000
        // from the 2024 strategic plan, locks the field and writes it to the stored bill.
        tactic(2024, 1000);
        DynamicObject b = save(plan("C"));
        Page p = open(b);
        assertFalse(p.showTips("annualstrategicplanamt"));
        num(1000, p.value("annualstrategicplanamt"));
        assertFalse(p.isEnabled("annualstrategicplanamt"));
        num(1000, BusinessDataServiceHelper.loadSingle(b.getPkValue(), PLAN).get("annualstrategicplanamt"));
    }

    @Test
    void aip17_summaryTab() {
        DynamicObject b = plan("A");
        inv(b, k1, 100, 0, "pass");
        inv(b, k3, 30, 0, "pass");
        inv(b, k1, 50, 0, "pass");
        inv(b, k3, 70, 0, "unpass");
        Page p = open(save(b));
        p.selectTab("suminvestamt");
        List<DynamicObject> sum = p.shownRows("suminvestlist");
        assertEquals(2, sum.size());
        assertEquals(2, sum.get(0).getInt("sum_projectcount"));
        num(150, sum.get(0).get("sum_approveamt"));
        num(30, sum.get(1).get("sum_approveamt"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    void yearAndOrgRequired() {
        // A new bill without a year: four import and pick operations and the strategic tip each
        // give the year tip, five in all.
        Page p = Host.openNew(PLAN);
        for (String op : new String[]{"autoimppjproposaldata", "imppjproposaldata", "selectpro", "secreserve"}) {
            p.op(op);
        }
        assertFalse(p.showTips("annualstrategicplanamt"));
        assertEquals(Collections.nCopies(5, TIP8), p.tips());
        // With request org 0, the project and reserve pickers tip for the org and open nothing.
        RequestContext.get().setOrgId(0L);
        Page noOrg = newPlan();
        noOrg.op("selectpro");
        noOrg.op("secreserve");
        assertEquals(Arrays.asList(TIP6, TIP6), noOrg.tips());
        assertNull(noOrg.lastShown());
    }

    @Test
    void yearChange_ownYearIsNoClash_rowsCleared_clearingKeepsStrategicOpen() {
        // Plan for 2024 with strategic 1000 and one k1 row of 500.
        tactic(2024, 1000);
        DynamicObject b = plan("A", "annualstrategicplanamt", 1000, "investbudamt", 500);
        inv(b, k1, 500, 0, "pass");
        Page p = open(save(b));
        num(500, p.value("investbudamt"));
        // Changing the year clears every invest row and sets the budget total to 0.
        p.setValue("year", y(2025));
        assertEquals(0, rows(p).size());
        num(0, p.value("investbudamt"));
        // Back to 2024: the bill's own year is not a clash, so there is no tip and the year stays.
        p.setValue("year", y(2024));
        assertTrue(p.tips().isEmpty());
        assertNotNull(p.value("year"));
        // Clearing the year resets the strategic amount to 0 and unlocks it.
        p.setValue("investbudamt", new BigDecimal(300));
        p.setValue("year", null);
        num(0, p.value("annualstrategicplanamt"));
        assertTrue(p.isEnabled("annualstrategicplanamt"));
    }

    @Test
    void fundSourceEditsNeedOneInvestRow() {
        // Calling selectRows with no indexes leaves no invest row selected. The fund edit, add and
        // delete then each give TIP4, and the amount stays 30.
        DynamicObject b = plan("A");
        row(row(b, "inventry"), "funsourceentry", "entryamt", 30);
        Page p = open(save(b));
        p.selectRows("inventry");
        assertFalse(p.postBack("entryamt", 0, new BigDecimal(40)));
        assertNull(p.op("newfunsource"));
        assertNull(p.op("deletefunsource"));
        assertEquals(Collections.nCopies(3, TIP4), p.tips());
        num(30, funds(p, 0).get(0).get("entryamt"));
    }

    @Test
    void approvalCondition_reportTakesConfiguredOrg_elseTipAndOtherValuesClearIt() {
        // Config for this form maps kind k1 and declaring org org to report org up.
        DynamicObject up = save(n("bos_org", "number", "UP"));
        DynamicObject conf = n("pmbs_reqorgconf", "billcode", save(n("bos_formmeta", "number", PLAN)), "enable", "1");
        DynamicObject confRow = row(conf, "entryentity", "projectkind", k1, "reportorg", up);
        row(confRow, "declarateorg", "fbasedataid", org);
        save(conf);
        DynamicObject b = plan("A");
        inv(b, k3, 100, 0, "pass");
        inv(b, k2, 50, 0, "pass");
        Page p = open(save(b));
        // k2 sits under k1, so report is kept and takes up from config.
        assertFalse(p.postBack("inventry_approvalcon", 1, "report"));
        assertEquals("report", p.value("inventry_approvalcon", 1));
        assertEquals(id(up), id((DynamicObject) p.value("inventry_reportorg", 1)));
        // k3 has no config row: the tip names the report org level setting and the condition
        // reverts to pass.
        assertFalse(p.postBack("inventry_approvalcon", 0, "report"));
        assertTrue(p.tips().get(0).contains("上报组织层级设置"));
        assertEquals("pass", p.value("inventry_approvalcon", 0));
        // unpass clears row 1's report org; the header budget of 100 is row 0 alone, without row
        // 1's 50.
        assertFalse(p.postBack("inventry_approvalcon", 1, "unpass"));
        assertNull(p.value("inventry_reportorg", 1));
        num(100, p.value("investbudamt"));
    }

    @Test
    void strategicTipNeedsEditPermission() {
        // Denying the permission item numbered new makes the strategic tip fail on both the annual
        // plan and the special declaration form, each with its own tip, and the typed 5 stays.
        PermissionServiceHelper.deny(str(save(n("perm_permitem", "number", "new"))));
        tactic(2024, 1000);
        Page p = newPlan();
        p.setValue("annualstrategicplanamt", new BigDecimal(5));
        assertFalse(p.showTips("annualstrategicplanamt"));
        Page special = Host.openNew("pmim_specialdeclarainvest");
        special.setValue("year", y(2024));
        assertFalse(special.showTips("annualstrategicplanamt"));
        assertEquals(Collections.singletonList("无年度投资预算申报单编辑权限，无法获取此值。"), p.tips());
        assertEquals(Collections.singletonList("无投资预算专项申报单编辑权限，无法获取此值。"), special.tips());
        num(5, p.value("annualstrategicplanamt"));
    }
}
