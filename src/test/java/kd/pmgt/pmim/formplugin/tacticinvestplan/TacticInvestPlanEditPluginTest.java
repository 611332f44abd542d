/*
 * Tests the tactic investment plan form: new versions, changes of year and unit, upper-level
 * totals, autoload and autofill, submit, take-effect, unaudit and Excel import. seed builds the
 * org tree R, A under R, and B, C and X under A, with patterns 1, 2, 7 and 3, plus a currency with
 * two-decimal precision, and registers R as root org. Plans are put together with plan and row,
 * where row links tree rows through generated id and pid, and are saved before a page opens on
 * them. Amounts are compared as numbers by eq, and the page's tips, errors, messages and confirms
 * are read as lists that grow during a test.
 */
package kd.pmgt.pmim.formplugin.tacticinvestplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.DateEdit;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class TacticInvestPlanEditPluginTest {

    static final String BILL = "pmim_tacticinvestplan";
    static final String TREE = "treeentryentity";
    static final int Y = 2024;

    DynamicObject cny;
    DynamicObject root;
    DynamicObject a;
    DynamicObject b;
    DynamicObject c;

    @BeforeEach
    void seed() {
        Host.reset();
        // Patterns 1, 2, 3, 7 and 8 are saved with fixed ids because org loads its pattern by id;
        // tip06 expects the org picker to keep every one of them except 3.
        for (long id : new long[] {1, 2, 3, 7, 8}) {
            DynamicObject p = obj("bos_org_pattern");
            p.set("id", id);
            save(p);
        }
        cny = obj("bd_currency");
        // Two decimals of amount precision, which is why tip11 messages show totals as 120.00 and
        // 80.00.
        cny.set("amtprecision", 2);
        save(cny);
        root = org("R", null, 1);
        a = org("A", root, 1);
        b = org("B", a, 2);
        c = org("C", a, 7);
        org("X", a, 3);
        // R is registered as root org; the upper plans in several tests belong to R.
        OrgUnitServiceHelper.setRootOrgId(root.getLong("id"));
    }

    static DynamicObject obj(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Each org gets one structure row in view 1 whose viewparent forms the tree; a null parent
     * makes a top org.
     */
    static DynamicObject org(String name, DynamicObject parent, long pattern) {
        DynamicObject o = obj("bos_org");
        o.set("name", name);
        o.set("orgpattern", BusinessDataServiceHelper.loadSingle(pattern, "bos_org_pattern"));
        DynamicObject s = o.getDynamicObjectCollection("structure").addNew();
        s.set("view", 1L);
        s.set("viewparent", parent);
        return save(o);
    }

    /**
     * Only the year of these dates matters to the tests, and it is taken back out with yearOf.
     */
    static Date date(int year) {
        return new GregorianCalendar(year, Calendar.MARCH, 1).getTime();
    }

    static BigDecimal bd(Object v) {
        return new BigDecimal(v.toString());
    }

    /** A plan of the org for year Y (checked, pending) without rows. */
    DynamicObject plan(DynamicObject org, int year, String effect) {
        DynamicObject p = obj(BILL);
        p.set("billno", "TP-" + org.getString("name") + year);
        p.set("billname", "Plan&1.0");
        p.set("version", bd("1.0"));
        p.set("org", org);
        p.set("createorg", org);
        p.set("year", date(year));
        p.set("currencyfield", cny);
        p.set("billstatus", "C");
        p.set("effectivestatus", effect);
        return p;
    }

    /**
     * The row id is generated at once so child rows can hold it in pid before any save, and pid 0
     * marks a top row; cur goes through bd, so ints and decimal strings both work.
     */
    static DynamicObject row(DynamicObject plan, DynamicObject org, DynamicObject parent, Object cur) {
        DynamicObject r = plan.getDynamicObjectCollection(TREE).addNew();
        r.set("id", kd.bos.orm.ORM.create().genLongId(r.getDynamicObjectType()));
        r.set("pid", parent == null ? 0L : parent.getLong("id"));
        r.set("orgfield", org);
        r.set("currentyearamount", bd(cur));
        return r;
    }

    /** Saved plan of A (pending): total 100, rows B 80 (top) and C 80 under B. */
    DynamicObject planA() {
        DynamicObject p = plan(a, Y, "A");
        p.set("totalinvestamount", bd(100));
        row(p, c, row(p, b, null, 80), 80);
        return save(p);
    }

    static DynamicObject stored(DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), BILL);
    }

    static void eq(Object expected, Object actual) {
        // compareTo ignores scale, and the message is built only if the check fails.
        assertEquals(0, bd(expected).compareTo((BigDecimal) actual), () -> expected + " vs " + actual);
    }

    @Test
    void tip01_newVersion() {
        // The source is R's plan in use, in unit 10000, with total 1000000 and rows A 200000 and B
        // 50000 under A.
        DynamicObject src = plan(root, Y, "B");
        src.set("monetaryunit", "10000");
        src.set("totalinvestamount", bd(1000000));
        row(src, b, row(src, a, null, 200000), 50000);
        save(src);
        // One attachment is uploaded on the source, and the new version must carry it.
        Host.open(BILL, src.getPkValue()).upload("attachmentpanel", "/tmp/plan.pdf");

        // adjustId opens a new page filled from the source: version 1.0 becomes 2.0 and the name
        // follows, amounts show in the unit (1000000 / 10000 = 100, 200000 / 10000 = 20), and rows
        // get new ids with the child pointing to the copied top row.
        Page p = Host.openNew(BILL, Collections.singletonMap("adjustId", src.getPkValue()));
        assertEquals("2.0", ((BigDecimal) p.value("version")).toPlainString());
        assertEquals("Plan&2.0", p.value("billname"));
        eq(100, p.value("totalinvestamount"));
        List<DynamicObject> rows = p.model().getEntryEntity(TREE);
        assertEquals(2, rows.size());
        assertNotEquals(src.getDynamicObjectCollection(TREE).get(0).getPkValue(), rows.get(0).getPkValue());
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        eq(20, rows.get(0).get("currentyearamount"));
        Object pk = p.model().getDataEntity().getPkValue();
        assertEquals(1, AttachmentServiceHelper.getAttachments(BILL, pk, "attachmentpanel").size());
    }

    @Test
    void tip02_bindSetsPickerHeadersAndPercent() {
        Page p = Host.open(BILL, planA().getPkValue());
        // Column headers come from the plan year 2024: two years before it, the year itself, and
        // two years after.
        assertEquals("2022年", p.columnHeader(TREE, "beforelastyeargroupap"));
        assertEquals("2024年", p.columnHeader(TREE, "currentyearamount"));
        assertEquals("2026年", p.columnHeader(TREE, "afternextyearamount"));
        // The percent field reads 20 when the page opens; tip12 and tip14 expect 20 again after a
        // state change.
        eq(20, p.value("percent"));
        Calendar min = Calendar.getInstance();
        // The year picker's minimum is 1 January two years before the current year on the clock,
        // not two years before the plan year.
        min.setTime(((DateEdit) p.view().getControl("year")).getMinDate());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2, min.get(Calendar.YEAR));
        assertEquals(1, min.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    void tip03_savedAmountsShownInUnit() {
        DynamicObject plan = planA();
        // Stored amounts are shown divided by the unit: total 100 / 10000 = 0.01 and B's 80 /
        // 10000 = 0.008.
        plan.set("monetaryunit", "10000");
        save(plan);
        Page p = Host.open(BILL, plan.getPkValue());
        eq("0.01", p.value("totalinvestamount"));
        eq("0.008", p.value("currentyearamount", 0));
    }

    /** Root plan (issued, in use) for year Y giving A 5000. */
    DynamicObject rootPlan(boolean withChildOfA) {
        DynamicObject p = plan(root, Y, "B");
        p.set("issuestatus", "1");
        DynamicObject ra = row(p, a, null, 5000);
        if (withChildOfA) {
            row(p, b, ra, 5000);
        }
        return save(p);
    }

    @Test
    void tip04_upperLevelTotal() {
        rootPlan(false);
        Page p = Host.openNew(BILL);
        // Choosing A and 2024 takes A's 5000 from R's issued plan as the total.
        p.setValue("org", a.getPkValue());
        p.setValue("year", date(Y));
        eq(5000, p.value("totalinvestamount"));
    }

    @Test
    void tip04_errors_noUpperPlanOrAllocatedBelow() {
        Page p = Host.openNew(BILL);
        p.setValue("org", a.getPkValue());
        p.setValue("year", date(Y));
        // With no upper plan the year is refused with an error and cleared.
        assertEquals(Arrays.asList("未获取到上级规划的年度投资额，请等待。"), p.errors());
        assertNull(p.value("year"));
        // S2: the year is null now; changing the org must not crash
        p.setValue("org", b.getPkValue());
        // Once R's plan already gives B under A, choosing A for 2024 is refused with the second
        // error and the year is cleared again.
        rootPlan(true);
        p.setValue("org", a.getPkValue());
        p.setValue("year", date(Y));
        assertEquals("上级已分配投资规划额，不允许本组织再规划。", p.errors().get(1));
        assertNull(p.value("year"));
    }

    @Test
    void tip05_changeYear() {
        Page p = Host.open(BILL, planA().getPkValue());
        // R's plan gives A 6000 for 2025 through nextyearamount.
        DynamicObject rp = rootPlan(false);
        rp.getDynamicObjectCollection(TREE).get(0).set("nextyearamount", bd(6000));
        save(rp);
        // A year change asks for confirmation first: Cancel restores 2024 with both rows kept,
        // while Yes clears the rows, moves the headers to 2025 and takes the upper total of 6000.
        p.setValue("year", date(Y + 1));
        assertEquals("变动年度将清空现有数据，请确认是否继续？", p.confirms().get(0).message);
        p.answer(MessageBoxResult.Cancel);
        assertEquals(Y, yearOf(p.value("year")));
        assertEquals(2, p.model().getEntryEntity(TREE).size());
        p.setValue("year", date(Y + 1));
        p.answer(MessageBoxResult.Yes);
        assertTrue(p.model().getEntryEntity(TREE).isEmpty());
        assertEquals("2025年", p.columnHeader(TREE, "currentyearamount"));
        eq(6000, p.value("totalinvestamount"));
    }

    static int yearOf(Object d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime((Date) d);
        return cal.get(Calendar.YEAR);
    }

    @Test
    void tip05_s1_unitChangeDoesNotSpoilYearRestore() {
        DynamicObject plan = planA();
        // The plan is stored with no year, so the year set later starts from null.
        plan.set("year", null);
        save(plan);
        Page p = Host.open(BILL, plan.getPkValue());
        // The unit changes first, then a year change is cancelled; the year still reads 2024 and B
        // shows 80 in unit 10000.
        p.setValue("monetaryunit", "10000");
        p.setValue("year", date(Y));
        p.answer(MessageBoxResult.Cancel);
        assertEquals(Y, yearOf(p.value("year")));
        eq("0.008", p.value("currentyearamount", 0));
    }

    @Test
    void tip06_orgPickerLimitedToPatterns() {
        Page p = Host.openNew(BILL);
        // The org picker's first filter limits orgpattern.id to 1, 2, 7 and 8, which leaves out
        // X's pattern 3.
        ListShowParameter lsp = (ListShowParameter) p.f7("org", -1).getFormShowParameter();
        QFilter f = lsp.getListFilterParameter().getQFilters().get(0);
        assertEquals("orgpattern.id", f.getProperty());
        assertEquals(Arrays.asList(1L, 2L, 7L, 8L), Arrays.asList((Long[]) f.getValue()));
    }

    @Test
    void tip07_rollUpEditedAmount() {
        DynamicObject plan = plan(root, Y, "A");
        DynamicObject top = row(plan, a, null, 100);
        row(plan, b, top, 30);
        row(plan, c, top, 70);
        Page p = Host.open(BILL, save(plan).getPkValue());
        // Rows are A 100 at the top with B 30 and C 70 under it; changing B to 50 makes A the sum
        // of its children, 50 + 70 = 120.
        p.selectRows(TREE, 1);
        p.setValue("currentyearamount", bd(50), 1);
        eq(120, p.value("currentyearamount", 0));
    }

    @Test
    void tip08_changeUnit_blankOldUnitAndNoCachedParent() {
        DynamicObject plan = planA();
        // With a blank old unit, switching to 10000 divides the stored amounts: B 80 becomes 0.008
        // and total 100 becomes 0.01.
        plan.set("monetaryunit", "");
        Page p = Host.open(BILL, save(plan).getPkValue());
        p.setValue("monetaryunit", "10000");
        eq("0.008", p.value("currentyearamount", 0));
        eq("0.01", p.value("totalinvestamount"));
    }

    DynamicObject period(int year) {
        DynamicObject per = obj("bd_period");
        per.set("periodyear", year);
        return save(per);
    }

    @Test
    void tip09_autoload() {
        // Last year's checked cost split of 300 and payment of 200 for A add up to A's
        // lastyearamount of 500.
        DynamicObject cost = obj("pmco_procostsplit");
        cost.set("org", a);
        cost.set("period", period(Y - 1));
        cost.set("billstatus", "C");
        cost.set("totalcostamt", bd(300));
        save(cost);
        DynamicObject pay = obj("pmct_paymentregister");
        pay.set("org", a);
        pay.set("period", period(Y - 1));
        pay.set("billstatus", "C");
        pay.getDynamicObjectCollection("entryentity").addNew().set("thispaymentoftaxamount", bd(200));
        save(pay);
        // R's 2023 plan gives A 900 for the next year, which becomes A's 2024 currentyearamount.
        DynamicObject prior = plan(root, Y - 1, "B");
        row(prior, a, null, 1).set("nextyearamount", bd(900));
        save(prior);

        Page p = Host.openNew(BILL);
        p.setValue("org", root.getPkValue());
        p.setValue("year", date(Y));
        // With orglevel 2, autoload returns three rows, A first, and row 1 holds A's row id as
        // pid.
        p.setValue("orglevel", "2");
        p.op("autoload");
        List<DynamicObject> rows = p.model().getEntryEntity(TREE);
        assertEquals(3, rows.size());
        assertEquals(a.getPkValue(), rows.get(0).getDynamicObject("orgfield").getPkValue());
        eq(500, rows.get(0).get("lastyearamount"));
        eq(900, rows.get(0).get("currentyearamount"));
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
    }

    @Test
    void tip09_errors_noYearAndReloadConfirm() {
        Page p = Host.openNew(BILL);
        p.setValue("org", root.getPkValue());
        // Autoload without a year is refused with a tip; after a first load and a typed total, a
        // second load asks for confirmation, and Yes rebuilds one row and clears the total.
        assertNull(p.op("autoload"));
        assertEquals(Arrays.asList("请选择所属年度。"), p.tips());
        p.setValue("year", date(Y));
        p.op("autoload");
        p.setValue("totalinvestamount", bd(7));
        assertNull(p.op("autoload"));
        assertEquals(1, p.confirms().size());
        p.answer(MessageBoxResult.Yes);
        assertEquals(1, p.model().getEntryEntity(TREE).size());
        assertNull(p.value("totalinvestamount"));
    }

    @Test
    void tip10_autofill() {
        DynamicObject plan = planA();
        // C, at row 1, gets lastyearamount 100.
        plan.getDynamicObjectCollection(TREE).get(1).set("lastyearamount", bd(100));
        Page p = Host.open(BILL, save(plan).getPkValue());
        p.selectRows(TREE, 1);
        // With percent 20, autofill compounds from last year: 100 × 1.2 = 120, 120 × 1.2 = 144,
        // and 144 × 1.2 = 172.8.
        p.op("autofill");
        eq(120, p.value("currentyearamount", 1));
        eq(144, p.value("nextyearamount", 1));
        eq("172.8", p.value("afternextyearamount", 1));
    }

    @Test
    void tip10_errors_noRowOrNoPercent() {
        Page p = Host.open(BILL, planA().getPkValue());
        // With no row selected the first tip appears, and percent 0 gives the second.
        assertNull(p.op("autofill"));
        p.selectRows(TREE, 0);
        p.setValue("percent", BigDecimal.ZERO);
        assertNull(p.op("autofill"));
        assertEquals(Arrays.asList("请选择需要计算的企业行。", "请先设置“计算百分比”。"), p.tips());
    }

    @Test
    void tip11_submitConfirmsTotal() {
        // R's issued plan gives A 100 for 2024.
        DynamicObject upper = plan(root, Y, "B");
        upper.set("issuestatus", "1");
        row(upper, a, null, 100);
        save(upper);
        Page p = Host.openNew(BILL);
        p.setValue("org", a.getPkValue());
        p.setValue("year", date(Y));
        p.setValue("billno", "TP-N");
        p.setValue("billname", "Plan");
        p.setValue("createorg", a.getPkValue());
        p.setValue("currencyfield", cny);
        p.op("autoload");
        // 70 + 50 = 120 exceeds the upper 100, so submit stops at a confirm; after Cancel, 30 + 50
        // = 80 is below 100 and asks again, and Yes submits, storing total 80 with status B.
        p.setValue("currentyearamount", bd(70), 0);
        p.setValue("currentyearamount", bd(50), 1);
        assertNull(p.op("submit"));
        assertTrue(p.confirms().get(0).message.contains("120.00、元，超过"));
        p.answer(MessageBoxResult.Cancel);
        p.setValue("currentyearamount", bd(30), 0);
        assertNull(p.op("submit"));
        assertEquals("年度规划投资额80.00、元，小于上级下达的年度投资总额100.00、元，是否继续？", p.confirms().get(1).message);
        p.answer(MessageBoxResult.Yes);
        DynamicObject plan = p.model().getDataEntity();
        eq(80, stored(plan).get("totalinvestamount"));
        assertEquals("B", stored(plan).get("billstatus"));
        eq(80, p.value("totalinvestamount"));
    }

    @Test
    void tip11_rootTakesSumAndChecks() {
        DynamicObject plan = plan(root, Y, "A");
        DynamicObject top = row(plan, a, null, 60);
        row(plan, b, top, 60);
        // C is a second top row holding 0.004, below the currency's two decimals; the first submit
        // is refused with the 2024 amount tip, and after C is set to 40 that tip does not come
        // back.
        row(plan, c, null, "0.004");
        Page p = Host.open(BILL, save(plan).getPkValue());
        assertNull(p.op("submit"));
        assertEquals(Arrays.asList("请填写2024年的投资规划额。"), p.tips());
        p.setValue("currentyearamount", bd(40), 2);
        // Each pair blanks one required field (null stands for the org field), expects the submit
        // to be refused, then restores the field, using R for the org.
        String[][] blanks = {{"billno", "TP-9"}, {"billname", "Plan"}, {"createorg", null}};
        for (String[] f : blanks) {
            p.setValue(f[0], f[1] == null ? null : "");
            assertNull(p.op("submit"));
            p.setValue(f[0], f[1] == null ? root : f[1]);
        }
        p.op("submit");
        // R's plan takes the sum of its top rows as its total: A 60 + C 40 = 100, with B under A
        // and not counted.
        eq(100, stored(plan).get("totalinvestamount"));
        assertEquals(Arrays.asList("请填写编号。", "请填写名称。", "请选择创建部门。"), p.tips().subList(1, 4));
        // Clearing the tree makes submit refuse with the fifth tip.
        p.model().getEntryEntity(TREE).clear();
        assertNull(p.op("submit"));
        assertEquals("请先获取组织并规划投资额，再提交。", p.tips().get(4));
    }

    @Test
    void tip12_takeEffectAfterConfirm() {
        DynamicObject plan = planA();
        // Another version of A's 2024 plan is in use, so take-effect asks before switching.
        save(plan(a, Y, "B"));
        Page p = Host.open(BILL, plan.getPkValue());
        assertNull(p.op("takeeffect"));
        assertEquals("已存在生效版本，是否启用此版本？", p.confirms().get(0).message);
        // percent is changed before Yes; afterwards it reads 20 again and no notices have been
        // raised.
        p.setValue("percent", bd(50));
        p.answer(MessageBoxResult.Yes);
        eq(20, p.value("percent"));
        assertTrue(p.allNotices().isEmpty());
    }

    @Test
    void tip12_errors_statusAndUpperVersion() {
        DynamicObject plan = planA();
        plan.set("effectivestatus", "B");
        Page p = Host.open(BILL, save(plan).getPkValue());
        assertNull(p.op("takeeffect"));
        // A plan already in use refuses take-effect with an error.
        assertEquals(Arrays.asList("单据使用状态为使用中，无法执行生效操作。"), p.errors());
        // S3: an upper plan in use lists A; checked before the own-version confirm
        plan.set("effectivestatus", "A");
        save(plan);
        save(plan(a, Y, "B"));
        rootPlan(false);
        p = Host.open(BILL, plan.getPkValue());
        assertNull(p.op("takeeffect"));
        assertEquals(Arrays.asList("已存在上级企业生效版本，此版本不可使用。"), p.messages());
        assertTrue(p.confirms().isEmpty());
    }

    @Test
    void tip12_notCheckedIsRefused() {
        DynamicObject plan = planA();
        plan.set("billstatus", "B");
        Page p = Host.open(BILL, save(plan).getPkValue());
        // A plan not yet checked (status B) is refused take-effect.
        assertNull(p.op("takeeffect"));
        assertEquals(Arrays.asList("单据未审核，无法生效。"), p.errors());
    }

    @Test
    void tip13_unauditInUseAfterConfirm() {
        DynamicObject plan = planA();
        plan.set("effectivestatus", "B");
        Page p = Host.open(BILL, save(plan).getPkValue());
        // Unaudit of a plan in use asks first, and Yes stores status A.
        assertNull(p.op("unaudit"));
        assertEquals("单据数据已使用，请确认是否反审核？", p.confirms().get(0).message);
        p.answer(MessageBoxResult.Yes);
        assertEquals("A", stored(plan).get("billstatus"));
    }

    @Test
    void tip13_errors_issuedOrLowerPlanInUse() {
        DynamicObject plan = planA();
        plan.set("issuestatus", "1");
        Page p = Host.open(BILL, save(plan).getPkValue());
        assertNull(p.op("unaudit"));
        // An issued plan refuses unaudit outright.
        assertEquals(Arrays.asList("单据数据已下发，不允许反审核。"), p.errors());
        // S4: a plan in use of a row's org blocks the unaudit
        plan.set("issuestatus", "0");
        save(plan);
        save(plan(b, Y, "B"));
        p = Host.open(BILL, plan.getPkValue());
        assertNull(p.op("unaudit"));
        assertEquals(Arrays.asList("下级已被引用，无法执行反审核操作。"), p.errors());
        // The refused unaudit leaves the stored status at C.
        assertEquals("C", stored(plan).get("billstatus"));
    }

    @Test
    void tip14_refreshAfterStateChange() {
        DynamicObject plan = planA();
        plan.set("billstatus", "B");
        Page p = Host.open(BILL, save(plan).getPkValue());
        // percent is changed to 50 before the audit and reads 20 after it, while the status field
        // shows C, so the page reloads after the state change.
        p.setValue("percent", bd(50));
        p.op("audit");
        eq(20, p.value("percent"));
        assertEquals("C", p.value("billstatus"));
    }

    @Test
    void tip15_importWorkbookIntoTree() throws Exception {
        Page p = Host.open(BILL, planA().getPkValue());
        p.op("import");
        FormShowParameter shown = p.lastShown();
        assertEquals("pmim_tacticexcelimport", shown.getFormId());
        // Import opens the Excel dialog with twelve column titles.
        assertEquals(12, ((List<?>) shown.getCustomParam("title")).size());
        Page dialog = p.child();
        dialog.op("downloadtemplate");
        File file = new File(dialog.downloadUrl());
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            // The fourth sheet row is the second data row after the key and title rows, so it maps
            // to tree row 1 (C), and one cell there is set to 777.
            wb.getSheetAt(0).getRow(3).getCell(8).setCellValue(777);
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
        dialog.upload("attachmentpanel", file.getPath());
        dialog.op("confirm");
        assertTrue(dialog.isClosed());
        // After confirm, C's current amount is 777, B keeps 80, and the link from C to B survives.
        eq(777, p.value("currentyearamount", 1));
        eq(80, p.value("currentyearamount", 0));
        List<DynamicObject> rows = p.model().getEntryEntity(TREE);
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
    }

    @Test
    void tip15_errors_noRowsOrForeignWorkbook() throws Exception {
        Page p = Host.open(BILL, save(plan(a, Y, "A")).getPkValue());
        // A plan with no rows refuses import with a tip pointing to autoload.
        assertNull(p.op("import"));
        assertEquals(Arrays.asList("请先点击自动取数按钮，获取组织层级。"), p.tips());
        File file = File.createTempFile("foreign", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            wb.createSheet("s").createRow(0).createCell(0).setCellValue("x");
            wb.write(out);
        }
        p = Host.open(BILL, planA().getPkValue());
        p.op("import");
        // A workbook not built from the template, returned as the dialog's result, is rejected
        // with a format tip.
        p.closeChild(file.toURI().toString());
        assertEquals(Arrays.asList("导入的Excel文件格式与模板不一致，请检查Excel文件。"), p.tips());
    }

    @Test
    void tip16_closeWithoutNeedlessPrompt() {
        Page p = Host.open(BILL, planA().getPkValue());
        // Closing an unchanged page returns true without any confirm.
        assertTrue(p.close());
        assertTrue(p.confirms().isEmpty());
    }
}
