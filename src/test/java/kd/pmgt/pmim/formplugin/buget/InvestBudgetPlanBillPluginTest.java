/*
 * Tests for the investment budget plan bill form, driven through a Host/Page harness that opens
 * bills, clicks tree nodes, sets values, runs operations and records tips, shown forms and visible
 * rows. setUp saves one organisation and the project kinds A, A1 (child of A) and B, which every
 * test uses. Most tests save a plan with plan() or open(), act on the page, then check the entry
 * model, the rows the grid shows, the header totals or the saved records. The helper o saves each
 * object as soon as it is built, so later lookups made by the form can find it.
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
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

class InvestBudgetPlanBillPluginTest {

    /**
     * BILL is the form every test opens, F7 is the proposal entity that imports and links read
     * from, and TREE is the project kind tree control.
     */
    static final String BILL = "pmim_investbugetplan";
    static final String F7 = "pmim_projectproposal_f7";
    static final String TREE = "projectkindtree";
    DynamicObject org;
    DynamicObject kA;
    DynamicObject kA1;
    DynamicObject kB;

    /**
     * Reads kv as alternating key and value pairs, so its length must be even and every even index
     * must hold a String; otherwise the cast or kv[i + 1] throws. For example o("bd_projectkind",
     * "number", "A") sets number to A and saves.
     */
    static DynamicObject o(String entity, Object... kv) {
        DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            d.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    static Date y(int year) {
        // Midnight on 1 January of the given year in the system default zone.
        return Date.from(LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static String id(DynamicObject d) {
        // Tree node ids are strings, so primary keys are compared in string form.
        return d.getPkValue().toString();
    }

    /** 组织与项目分类：A、A 的下级 A1、B */
    @BeforeEach
    void setUp() {
        Host.reset();
        org = o("bos_org", "name", "子公司");
        kA = o("bd_projectkind", "number", "A", "name", "A");
        // A1 sits under A, so selecting node A also covers A1 rows (ibp05).
        kA1 = o("bd_projectkind", "number", "A1", "name", "A1", "parent", kA);
        kB = o("bd_projectkind", "number", "B", "name", "B");
    }

    /** 已审核、待上报预算的 2025 年项目建议 */
    DynamicObject f7(String number, int version, int amt) {
        // Every field matches the import filters exercised in ibp06; projectproposalid is fixed at
        // 777 so ibp11 can check the opened primary key.
        return o(F7, "number", number, "version", new BigDecimal(version), "year", y(2025), "reportorg", org,
                "reportbudget", true, "status", "C", "datasource", "projectProposal", "isquote", false,
                "projectkind", kA, "yearbugamt", new BigDecimal(amt), "projectproposalid", 777L);
    }

    /** 已保存的申请单，每个分类一行（null 为无分类），金额依次 1、2、4… */
    DynamicObject plan(DynamicObject... kinds) {
        DynamicObject b = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
        b.set("billno", "IBP-001");
        b.set("org", org);
        b.set("year", y(2025));
        // Row amounts double (1, 2, 4, ...), so every subset of rows has its own sum: plan(null,
        // kA, kB) totals 7, and dropping the kA row leaves 5.
        int amt = 1;
        for (DynamicObject k : kinds) {
            DynamicObject r = b.getDynamicObjectCollection("inventry").addNew();
            r.set("inventry_projectkind", k);
            r.set("inventry_bugetamt", new BigDecimal(amt));
            amt *= 2;
        }
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b;
    }

    Page open(DynamicObject... kinds) {
        // Each call saves a new plan, so tests never share bill state.
        return Host.open(BILL, plan(kinds).getPkValue());
    }

    static List<Object> kinds(List<DynamicObject> rows) {
        // Keeps row order and maps rows without a kind to null, so expected lists can contain
        // null.
        return rows.stream().map(r -> r.getDynamicObject("inventry_projectkind"))
                .map(k -> k == null ? null : k.getPkValue()).collect(Collectors.toList());
    }

    static BigDecimal bugamt(Page p) {
        return p.model().getDataEntity().getBigDecimal("bugamt");
    }

    @Test
    void ibp01_auditScreenRemovesTitlePanel() {
        Object pk = plan().getPkValue();
        // Passing openSource=investBudgetAudit hides titlepanelflex; the same bill opened without
        // parameters shows it.
        assertFalse(Host.open(BILL, pk, Collections.singletonMap("openSource", "investBudgetAudit")).isVisible("titlepanelflex"));
        assertTrue(Host.open(BILL, pk).isVisible("titlepanelflex"));
    }

    @Test
    void ibp02_treeOfProjectKinds() {
        Page p = open();
        // The root node id is "001", and its direct children are only A and B, because A1 belongs
        // under A. The ids are sorted because child order is not part of the check.
        assertEquals("001", p.treeNodes(TREE).get(0).getId());
        assertEquals(Arrays.asList(id(kA), id(kB)), p.treeNodes(TREE).get(0).getChildren().stream()
                .map(n -> n.getId()).sorted().collect(Collectors.toList()));
        // A new, unsaved bill gets no tree nodes.
        assertTrue(Host.openNew(BILL).treeNodes(TREE).isEmpty());
    }

    @Test
    void ibp03_viewHidesReportModifyNew() {
        Page p = Host.open(BILL, plan().getPkValue(), Collections.singletonMap("isView", true));
        assertFalse(p.isVisible("bar_report") || p.isVisible("bar_modify") || p.isVisible("bar_new"));
    }

    /** 上报组织配置：带分类的行被跳过，无分类且申报组织含本组织的行给出上报组织 */
    DynamicObject conf(DynamicObject declareOrg) {
        // Saves an enabled config for BILL with two rows: one for kind A that reports to org, and
        // one without a kind that reports to the new "up" org. Both rows declare declareOrg.
        DynamicObject up = o("bos_org", "name", "集团");
        DynamicObject c = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_reqorgconf"));
        c.set("billcode", o("bos_formmeta", "number", BILL));
        c.set("enable", "1");
        for (DynamicObject k : new DynamicObject[]{kA, null}) {
            DynamicObject r = c.getDynamicObjectCollection("entryentity").addNew();
            r.set("projectkind", k);
            r.set("reportorg", k == null ? up : org);
            r.getDynamicObjectCollection("declarateorg").addNew().set("fbasedataid", declareOrg);
        }
        SaveServiceHelper.save(new DynamicObject[]{c});
        return up;
    }

    @Test
    void ibp04_reportToggleSetsReportOrg() {
        // With org declared, choosing node A and turning isreport on picks "up" from the row
        // without a kind. Only the A row stays visible, and turning isreport off clears reportorg.
        DynamicObject up = conf(org);
        Page p = open(kA, kB);
        p.clickTreeNode(TREE, id(kA));
        p.setValue("isreport", true);
        assertEquals(up.getPkValue(), ((DynamicObject) p.value("reportorg")).getPkValue());
        assertEquals(1, p.shownRows("inventry").size());
        p.setValue("isreport", false);
        assertNull(p.value("reportorg"));
    }

    @Test
    void ibp04_reportOrgRules() {
        Page p = open();
        // reportorg is set on the model first, so the check can tell whether the toggle changed
        // it.
        p.model().setValue("reportorg", org);
        p.setValue("isreport", true);
        assertEquals(org.getPkValue(), ((DynamicObject) p.value("reportorg")).getPkValue(), "no config: unchanged");
        // The config now declares a different org, so no row matches org. Toggling off, resetting
        // reportorg and toggling on is then expected to leave reportorg null.
        conf(o("bos_org", "name", "他组织"));
        p.setValue("isreport", false);
        p.model().setValue("reportorg", org);
        p.setValue("isreport", true);
        assertNull(p.value("reportorg"), "org not declared in any row");
    }

    @Test
    void ibp05_treeNodeFiltersGrid() {
        Page p = open(null, kA, kA1, kB);
        p.clickTreeNode(TREE, id(kA));
        // Node A shows the row without a kind plus the A and A1 rows in model order; the B row is
        // hidden but still counted among the 4 model rows.
        assertEquals(Arrays.asList(null, kA.getPkValue(), kA1.getPkValue()), kinds(p.shownRows("inventry")));
        assertEquals(4, p.model().getEntryRowCount("inventry"));
        p.clickTreeNode(TREE, "001");
        assertEquals(4, p.shownRows("inventry").size());
    }

    /**
     * P1 has two versions, and P3 is already quoted and has no kind. The result is exactly P1 and
     * P2 with a total of 25 = 20 + 5, so the version 2 amount of P1 is used. The kB row is gone,
     * and both new rows carry kind A, so both show under node A.
     */
    @Test
    void ibp06_autoImportOneRowPerNumber() {
        f7("P1", 1, 10);
        f7("P1", 2, 20);
        f7("P2", 1, 5);
        o(F7, "number", "P3", "year", y(2025), "reportorg", org, "reportbudget", true, "status", "C",
                "datasource", "projectProposal", "isquote", true, "yearbugamt", new BigDecimal(9));
        Page p = open(kB);
        p.clickTreeNode(TREE, id(kA));
        p.op("autoimppjproposaldata");
        List<DynamicObject> rows = p.model().getEntryEntity("inventry");
        assertEquals(Arrays.asList("P1", "P2"), rows.stream().map(r -> r.getString("inventry_bugetnumber")).sorted()
                .collect(Collectors.toList()));
        assertEquals(0, new BigDecimal(25).compareTo(bugamt(p)));
        assertEquals(2, p.shownRows("inventry").size());
    }

    @Test
    void ibp06_ibp07_yearMissingTip() {
        Page p = Host.openNew(BILL);
        p.op("autoimppjproposaldata");
        p.op("imppjproposaldata");
        // Without a year, both import operations give the same tip and open no form.
        assertEquals(Arrays.asList("请选择申报年度。", "请选择申报年度。"), p.tips());
        assertTrue(p.shown().isEmpty());
    }

    @Test
    void ibp07_pickProposalsReplacesRows() {
        DynamicObject p1 = f7("P1", 1, 10);
        DynamicObject p2 = f7("P2", 1, 5);
        DynamicObject b = plan(kB);
        // Linking the row to P2 is what makes the picker open with P2 preselected.
        b.getDynamicObjectCollection("inventry").get(0).set("inventry_projectproposal", p2);
        SaveServiceHelper.save(new DynamicObject[]{b});
        Page p = Host.open(BILL, b.getPkValue());
        p.op("imppjproposaldata");
        ListShowParameter lsp = (ListShowParameter) p.lastShown();
        assertEquals(F7, lsp.getFormId());
        assertTrue(lsp.isMultiSelect());
        assertEquals(Collections.singletonList(p2.getPkValue()), Arrays.asList(lsp.getSelectedRows()));
        // Returning P1 from the picker replaces every existing row, so only P1 remains and the
        // total becomes 10.
        p.closeChild(new ListSelectedRowCollection(Collections.singletonList(new ListSelectedRow(p1.getPkValue()))));
        assertEquals(Collections.singletonList("P1"), p.model().getEntryEntity("inventry").stream()
                .map(r -> r.getString("inventry_bugetnumber")).collect(Collectors.toList()));
        assertEquals(0, BigDecimal.TEN.compareTo(bugamt(p)));
    }

    @Test
    void ibp08_reportOnceToBudgetAudit() {
        Page p = open(kA);
        // A first report creates a budget audit record whose yearbugappno is the bill pk and sets
        // reportstatus to "1". A second report only shows a tip.
        p.op("report");
        Object pk = p.model().getDataEntity().getPkValue();
        assertEquals(Collections.singletonList("上报成功。"), p.successes());
        assertTrue(BusinessDataServiceHelper.loadSingle("pmim_budgetaudit", "id",
                new QFilter[]{new QFilter("yearbugappno", "=", pk)}) != null);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(pk, BILL).getString("reportstatus"));
        p.op("report");
        assertEquals(Collections.singletonList("当前投资预算申请单已上报，无需重复上报。"), p.tips());
    }

    @Test
    void ibp09_deleteUnderNodeDeletesSelectedRow() {
        Page p = open(null, kA, kB);
        p.clickTreeNode(TREE, id(kA));
        // Index 1 counts shown rows under node A (the row without a kind, then A), so the A row is
        // deleted. That leaves the rows without a kind and B, with a total of 1 + 4 = 5.
        p.selectRows("inventry", 1);
        p.op("deleteinventry");
        assertEquals(Arrays.asList(null, kB.getPkValue()), kinds(p.model().getEntryEntity("inventry")));
        assertEquals(0, new BigDecimal(5).compareTo(bugamt(p)));
        assertEquals(Collections.singletonList(null), kinds(p.shownRows("inventry")));
    }

    @Test
    void ibp10_newRowUnderSelectedNode() {
        Page p = open(kB);
        p.clickTreeNode(TREE, id(kA));
        p.op("newentry");
        // Under node A, newentry appends a row without a kind and then an A row; the last row gets
        // seq 3. With no node selected, only the row without a kind is added.
        assertEquals(Arrays.asList(kB.getPkValue(), null, kA.getPkValue()), kinds(p.model().getEntryEntity("inventry")));
        assertEquals(Arrays.asList(null, kA.getPkValue()), kinds(p.shownRows("inventry")));
        assertEquals(3, p.model().getEntryEntity("inventry").get(2).getInt("seq"));
    }

    @Test
    void ibp10_noNodeAddsNoKindRow() {
        Page p = open(kB);
        p.op("newentry");
        assertEquals(Arrays.asList(kB.getPkValue(), null), kinds(p.model().getEntryEntity("inventry")));
    }

    @Test
    void totals_rowAmountEditRetotalsHeader() {
        Page p = open(kA, kB);
        // Row 1 changes from 2 to 10, so bugamt = 1 + 10 = 11. yearbugamt is set only on row 0, so
        // the header yearbugamt is 3.
        p.setValue("inventry_bugetamt", new BigDecimal(10), 1);
        p.setValue("inventry_yearbugamt", new BigDecimal(3), 0);
        assertEquals(0, new BigDecimal(11).compareTo(bugamt(p)));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) p.value("yearbugamt")));
    }

    @Test
    void ibp11_linkOpensSourceProposal() {
        DynamicObject b = plan(kB, kA);
        b.getDynamicObjectCollection("inventry").get(1).set("inventry_projectproposal", f7("P1", 1, 1));
        SaveServiceHelper.save(new DynamicObject[]{b});
        Page p = Host.open(BILL, b.getPkValue());
        p.clickTreeNode(TREE, id(kA));
        // Shown index 0 under node A is model row 1, which links to P1. That opens
        // pmim_projectproposal with P1's projectproposalid (777) in view status with isView set.
        p.clickLink("inventry", "inventry_bugetnumber", 0);
        BillShowParameter sp = (BillShowParameter) p.lastShown();
        assertEquals("pmim_projectproposal", sp.getFormId());
        assertEquals(777L, sp.getPkId());
        assertEquals(OperationStatus.VIEW, sp.getStatus());
        assertEquals(Boolean.TRUE, sp.getCustomParam("isView"));
    }

    @Test
    void ibp12_importRejectsKnownBillno() {
        Page p = Host.openNew(BILL);
        // The plan with billno IBP-001 is saved after the page opens. Importing that billno
        // returns null with an error, while a new billno or no billno is accepted.
        plan();
        assertNull(p.importBill(Collections.singletonMap("billno", "IBP-001")));
        assertEquals(Collections.singletonList("投资预算申请单IBP-001已存在。"), p.errors());
        assertNotNull(p.importBill(Collections.singletonMap("billno", "IBP-002")));
        assertNotNull(p.importBill(Collections.emptyMap()));
    }
}
