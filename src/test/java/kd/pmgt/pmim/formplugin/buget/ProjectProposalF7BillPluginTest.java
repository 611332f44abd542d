/*
 * Tests the project proposal's yearly record form as a child page of a saved proposal, covering
 * adjust, resubmit, opening an existing record, toggling the report flag and saving. setUp stores
 * one proposal with two entry rows, opens it in a Host page and runs its save. Each test then
 * reaches the record form through an operation or a row link on that page, reads the child with
 * pp.child(), and checks values, visibility and enabled state. Saving a record and closing the
 * child is how data flows back into the proposal's pmsgentry rows.
 */
package kd.pmgt.pmim.formplugin.buget;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.host.Page;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProjectProposalF7BillPluginTest {

    static final String PP = "pmim_projectproposal";
    DynamicObject org;
    DynamicObject kind;
    Page pp;

    /**
     * Builds a record of the entity from alternating field names and values, then saves it at
     * once, so kv needs an even length with a String at every even index.
     */
    static DynamicObject o(String entity, Object... kv) {
        DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            d.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    /**
     * Returns midnight on 1 January of the year in the JVM's default zone, so assertEquals on year
     * fields holds only while the page stores exactly this instant.
     */
    static Date y(int year) {
        return Date.from(LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** 已审核建议书：2024 首行（不上报）与 2025 已上报行，打开并保存以生成年度记录 */
    @BeforeEach
    void setUp() {
        // Host.reset runs before any save, so the org, kind and proposal saved below are the data
        // each test builds on.
        Host.reset();
        org = o("bos_org", "name", "O1");
        kind = o("bd_projectkind", "name", "K");
        // The proposal is built by hand rather than through o because its entry rows must exist
        // before its one save.
        DynamicObject b = new DynamicObject(EntityMetadataCache.getDataEntityType(PP));
        b.set("billno", "PP-1");
        b.set("org", org);
        b.set("projectkind", kind);
        b.set("year", y(2024));
        // Billstatus C is written straight onto the record, so the proposal opens in that state
        // without running an operation.
        b.set("billstatus", "C");
        // Row 0 (2024) holds only a year, and row 1 (2025) is reported, quoted and passed with
        // amount 40; later tests address the rows by these indexes.
        b.getDynamicObjectCollection("pmsgentry").addNew().set("pmsgentry_year", y(2024));
        DynamicObject r1 = b.getDynamicObjectCollection("pmsgentry").addNew();
        r1.set("pmsgentry_year", y(2025));
        r1.set("pmsg_reportbudget", true);
        r1.set("pmsgentry_isquote", true);
        r1.set("pmsg_reportorg", org);
        r1.set("budgetapplyresult", "PASS");
        r1.set("pmsgentry_yearbugamt", new BigDecimal(40));
        SaveServiceHelper.save(new DynamicObject[]{b});
        // The save operation runs on the opened page over the stored bill; ppf02 later opens
        // records through the year links of both rows.
        pp = Host.open(PP, b.getPkValue());
        pp.op("save");
    }

    /**
     * Selects one pmsgentry row before running adjust and returns the child page that operation
     * opened, so row must be an existing entry index.
     */
    Page adjust(int row) {
        pp.selectRows("pmsgentry", row);
        pp.op("adjust");
        return pp.child();
    }

    /**
     * Runs importprojectmsg with no row selected; ppf04 shows the record it opens is stored with
     * declaretype resubmit.
     */
    Page resubmit() {
        pp.op("importprojectmsg");
        return pp.child();
    }

    @Test
    void ppf01_newAdjustRecordPrefilled() {
        // conf is called only to create the report-org config; the asserted report org is still
        // row 1's own org, not the config's org R.
        conf();
        Page f = adjust(1);
        // The adjust record takes the proposal number, row 1's year 2025 (then locked) and amount
        // 40, with version 2, while a resubmit record starts at version 1.
        assertEquals(new BigDecimal(2), f.value("version"));
        assertEquals("PP-1", f.value("number"));
        assertEquals(y(2025), f.value("year"));
        assertFalse(f.isEnabled("year"));
        // compareTo is used because BigDecimal.equals also compares scale, so 40 and 40.00 would
        // not be equal.
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) f.value("yearbugamt")));
        assertTrue(f.isVisible("reportorg"));
        assertEquals(org.getPkValue(), ((DynamicObject) f.value("reportorg")).getPkValue());
        assertEquals("projectProposal", f.value("datasource"));
    }

    @Test
    void ppf01_resubmitNumberFromCodeRule() {
        // The code rule for the record form is preset, so the number the resubmit page takes can
        // be checked as exactly R-9.
        CodeRuleServiceHelper.setNumber("pmim_projectproposal_f7", "R-9");
        Page f = resubmit();
        assertEquals("R-9", f.value("number"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) f.value("version")));
        assertFalse(f.isVisible("reportorg"));
        assertFalse(f.isVisible("createorg"));
    }

    @Test
    void ppf02_openExistingRecordLocks() {
        // Clicking a row's year link opens that row's record: row 0 stays savable with its amount
        // locked, and row 1, reported and passed, opens with report flag, save and attachments
        // disabled.
        pp.clickLink("pmsgentry", "pmsgentry_year", 0);
        Page f = pp.child();
        assertEquals(org.getPkValue(), ((DynamicObject) f.value("createorg")).getPkValue());
        assertFalse(f.isVisible("createorg"));
        assertFalse(f.isEnabled("yearbugamt"));
        assertTrue(f.isEnabled("bar_save"));
        pp.clickLink("pmsgentry", "pmsgentry_year", 1);
        f = pp.child();
        assertFalse(f.isEnabled("reportbudget"));
        assertFalse(f.isEnabled("bar_save"));
        assertFalse(f.isEnabled("attachmentfield"));
    }

    /** 上报组织设置：无项目分类的行，申报组织含 org */
    DynamicObject conf() {
        // Creates report org R and a config for the proposal form whose only row has no project
        // kind and lists org as declaring org; it returns R for the caller to compare.
        DynamicObject rorg = o("bos_org", "name", "R");
        DynamicObject conf = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_reqorgconf"));
        conf.set("billcode", o("bos_formmeta", "number", PP));
        DynamicObject row = conf.getDynamicObjectCollection("entryentity").addNew();
        row.set("reportorg", rorg);
        row.getDynamicObjectCollection("declarateorg").addNew().set("fbasedataid", org);
        SaveServiceHelper.save(new DynamicObject[]{conf});
        return rorg;
    }

    @Test
    void ppf03_toggleReportBudget() {
        DynamicObject rorg = conf();
        Page f = resubmit();
        // Turning the flag on fills the report org from the config and makes it required and
        // visible; turning it off clears it and hides it again.
        f.setValue("reportbudget", true);
        assertEquals(rorg.getPkValue(), ((DynamicObject) f.value("reportorg")).getPkValue());
        assertTrue(f.isMustInput("reportorg") && f.isVisible("reportorg"));
        f.setValue("reportbudget", false);
        assertNull(f.value("reportorg"));
        assertFalse(f.isMustInput("reportorg") || f.isVisible("reportorg"));
    }

    @Test
    void ppf03_noConfigResetsAndHides() {
        Page f = resubmit();
        f.setValue("reportbudget", true);
        // With no config saved in this test, turning the flag on gives a tip and sets the flag
        // back to false.
        assertTrue(f.tips().get(0).contains("上报组织设置"));
        assertEquals(Boolean.FALSE, f.value("reportbudget"));
        assertFalse(f.isMustInput("reportorg") || f.isVisible("reportorg"));
    }

    @Test
    void ppf04_saveWritesBackToProposal() {
        Page f = resubmit();
        f.setValue("year", y(2026));
        f.setValue("yearbugamt", new BigDecimal(20));
        // op returns null when a save is refused, as ppf04_saveChecks shows, so a non-null result
        // means the record was stored.
        assertNotNull(f.op("save"));
        Object id = f.model().getDataEntity().getPkValue();
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(id, "pmim_projectproposal_f7");
        assertEquals("PASS", rec.getString("budgetapplyresult"));
        assertTrue(rec.getBoolean("isquote"));
        assertEquals(0, new BigDecimal(20).compareTo(rec.getBigDecimal("yearbugappamt")));
        assertEquals("resubmit", rec.getString("declaretype"));
        // Closing the child with null still brings the saved record back: the proposal grows from
        // two rows to three, and row 2 carries the record's id and amount 20.
        pp.closeChild(null);
        assertEquals(3, pp.model().getEntryRowCount("pmsgentry"));
        assertEquals(id, pp.model().getEntryRowEntity("pmsgentry", 2).getPkValue());
        assertEquals(0, new BigDecimal(20).compareTo((BigDecimal) pp.value("pmsgentry_yearbugamt", 2)));
    }

    @Test
    void ppf04_saveWithoutModifyParam() {
        // Opens the record form without going through the proposal page, passing the proposal id
        // under the key PP, type resubmit and selectRow -1, which matches no entry row.
        Map<String, Object> params = new HashMap<>();
        params.put(PP, pp.model().getDataEntity().getPkValue().toString());
        params.put("type", "resubmit");
        params.put("selectRow", -1);
        Page f = Host.openNew("pmim_projectproposal_f7", params);
        f.setValue("year", y(2026));
        assertNotNull(f.op("save"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(f.model().getDataEntity().getPkValue(), "pmim_projectproposal_f7"));
    }

    @Test
    void ppf04_saveChecks() {
        Page f = resubmit();
        // Tips pile up across operations, so each refusal is read at the next index: no year, then
        // 2020, which is before the proposal's 2024, then an empty report org.
        assertNull(f.op("save"));
        assertEquals("请选择续报年度。", f.tips().get(0));
        f.setValue("year", y(2020));
        assertNull(f.op("save"));
        assertEquals("续报年度不能早于项目建议书的申报年度。", f.tips().get(1));
        // Project kind is cleared and the flag turned on with no config saved, and the save now
        // fails on the empty report org.
        f.setValue("projectkind", null);
        f.setValue("reportbudget", true);
        assertNull(f.op("save"));
        assertEquals("请选择上报组织。", f.tips().get(2));
    }
}
