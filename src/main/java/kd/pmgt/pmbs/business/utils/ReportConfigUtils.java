/*
 * Finds the report org for a bill type, a declaring org and a project kind, using the enabled
 * pmbs_reqorgconf setting of that bill. The search goes from the given kind up through its parent
 * kinds. At each step findReportOrg looks for a row of exactly that kind that lists orgId among
 * its declaring orgs. The nearest kind wins, and rows without a kind are the last fallback.
 */
package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;

/**
 * 上报组织设置帮助类
 */
public class ReportConfigUtils {

    /**
     * 取上报组织：读取单据已启用的上报组织设置（pmbs_reqorgconf），沿项目分类逐级向上查找
     * 申报组织包含 orgId 的行，再找无项目分类的行；均无则返回 null
     */
    public static DynamicObject gainReportorg(String projectKindId, String orgId, String billEntityNumber) {
        QFilter billFilter = new QFilter("billcode.number", "=", billEntityNumber);
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
        DynamicObject reqOrgConf = BusinessDataServiceHelper.loadSingle("pmbs_reqorgconf",
                "billcode,entryentity,reportorg,declarateorg,enable,projectkind", new QFilter[]{billFilter, enableFilter});
        if (reqOrgConf == null) {
            return null;
        }
        DynamicObjectCollection rows = reqOrgConf.getDynamicObjectCollection("entryentity");
        DynamicObject kind = BusinessDataServiceHelper.loadSingle(projectKindId, "bd_projectkind");
        // Example: kind C sits under B, which sits under A, and rows exist for A and for no kind,
        // both listing orgId. C and B find nothing, A matches, so A's report org is returned and
        // the kindless row is never checked.
        while (kind != null) {
            DynamicObject reportOrg = findReportOrg(rows, kind.getPkValue().toString(), orgId);
            if (reportOrg != null) {
                return reportOrg;
            }
            DynamicObject parent = kind.getDynamicObject("parent");
            // Each parent is loaded in full so its own parent field can be read in the next round.
            kind = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_projectkind");
        }
        // Also reached when projectKindId loads no kind at all.
        return findReportOrg(rows, null, orgId);
    }

    private static DynamicObject findReportOrg(DynamicObjectCollection rows, String kindId, String orgId) {
        for (DynamicObject row : rows) {
            DynamicObject rowKind = row.getDynamicObject("projectkind");
            // A null kindId matches only rows with no kind. A non-null kindId matches only rows
            // whose kind key equals it.
            boolean kindMatch = kindId == null ? rowKind == null
                    : rowKind != null && kindId.equals(rowKind.getPkValue().toString());
            if (!kindMatch) {
                continue;
            }
            for (DynamicObject declareOrg : row.getDynamicObjectCollection("declarateorg")) {
                DynamicObject org = declareOrg.getDynamicObject("fbasedataid");
                if (org != null && orgId.equals(org.getPkValue().toString())) {
                    // The first matching row in entry order wins.
                    return row.getDynamicObject("reportorg");
                }
            }
        }
        return null;
    }
}
