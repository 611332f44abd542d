// Stand-in of the platform (kd.bos) for running the plugins here: the example start (plays the host once).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Seeds a group with two levels of orgs, opens a new strategic investment plan for the group, sets org and year,
 * runs "autoload" and prints the org tree rows with their amounts and the page's messages.
 * Run: mvn -q compile exec:java
 */
public class Example {

    public static void main(String[] args) {
        Host.reset();
        // the org tree takes orgs of patterns 1, 2, 7 and 8
        DynamicObject company = named("bos_org_pattern", "公司");
        company.set("id", 1L);
        save(company);
        DynamicObject group = saveOrg("集团", null, company);
        DynamicObject east = saveOrg("华东公司", group, company);
        DynamicObject west = saveOrg("华西公司", group, company);
        saveOrg("上海公司", east, company);
        saveOrg("杭州公司", east, company);
        saveOrg("成都公司", west, company);
        RequestContext.get().setOrgId((Long) group.getPkValue());
        RequestContext.get().setCurrUserId(1L);
        OrgUnitServiceHelper.setRootOrgId((Long) group.getPkValue());

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // last year's cost of 华东公司 shows up as its "last year" amount
        DynamicObject period = named("bd_period", (year - 1) + "年");
        period.set("periodyear", year - 1);
        save(period);
        DynamicObject cost = new DynamicObject(EntityMetadataCache.getDataEntityType("pmco_procostsplit"));
        cost.set("billstatus", "C");
        cost.set("org", east);
        cost.set("period", period);
        cost.set("totalcostamt", new BigDecimal("1250000"));
        save(cost);

        // last year's plan in use: its "next year" amounts become this year's amounts
        DynamicObject lastPlan = new DynamicObject(EntityMetadataCache.getDataEntityType("pmim_tacticinvestplan"));
        lastPlan.set("billname", "战略投资规划" + (year - 1));
        lastPlan.set("org", group);
        lastPlan.set("year", startOfYear(year - 1));
        lastPlan.set("billstatus", "C");
        lastPlan.set("effectivestatus", "B");
        planRow(lastPlan, east, "3000000");
        planRow(lastPlan, west, "2000000");
        save(lastPlan);

        Page page = Host.openNew("pmim_tacticinvestplan");
        page.setValue("org", group.getPkValue());
        page.setValue("orglevel", "2");
        page.setValue("year", startOfYear(year));
        OperationResult result = page.op("autoload");

        System.out.println("autoload " + (result == null ? "cancelled" : result.isSuccess() ? "succeeded" : "failed")
                + " for " + group.getString("name") + ", " + year);
        System.out.println(String.format("%-10s %-8s %16s %16s %16s", "org", "parent", "before last year",
                "last year", "this year"));
        for (DynamicObject row : page.shownRows("treeentryentity")) {
            DynamicObject org = row.getDynamicObject("orgfield");
            DynamicObject parent = row.getDynamicObject("parentorg");
            System.out.println(String.format("%-10s %-8s %16s %16s %16s",
                    org == null ? "?" : org.getString("name"), parent == null ? "" : parent.getString("name"),
                    plain(row.getBigDecimal("beforelastyearamount")), plain(row.getBigDecimal("lastyearamount")),
                    plain(row.getBigDecimal("currentyearamount"))));
        }
        // a second autoload over existing rows asks first
        page.op("autoload");
        System.out.println("messages: " + page.allNotices());
        for (Confirm c : page.confirms()) {
            System.out.println("confirm: " + c.message);
        }
    }

    private static void planRow(DynamicObject plan, DynamicObject org, String nextYearAmount) {
        DynamicObject row = plan.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("orgfield", org);
        row.set("nextyearamount", new BigDecimal(nextYearAmount));
    }

    private static String plain(BigDecimal v) {
        return v == null ? "" : v.stripTrailingZeros().toPlainString();
    }

    private static DynamicObject named(String entity, String name) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("name", name);
        o.set("number", name);
        return o;
    }

    private static DynamicObject saveOrg(String name, DynamicObject parent, DynamicObject pattern) {
        DynamicObject org = named("bos_org", name);
        org.set("orgpattern", pattern);
        save(org);
        if (parent != null) {
            DynamicObject structure = org.getDynamicObjectCollection("structure").addNew();
            structure.set("view", 1L);
            structure.set("viewparent", parent);
            save(org);
        }
        return org;
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static Date startOfYear(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        return c.getTime();
    }
}
