package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 年度投资计划帮助类
 */
public class AunualinvesPlanHelper {

    /** 获取战略规划(投资)金额 */
    public BigDecimal getAnnualStrategicPlanAmt(int year, DynamicObject org) {
        throw new UnsupportedOperationException("getAnnualStrategicPlanAmt: issue 9");
    }

    /** 组装投资明细行 */
    public DynamicObject packInvestItem(DynamicObject investRow, DynamicObject source) {
        throw new UnsupportedOperationException("packInvestItem: issue 9");
    }

    /** 全部项目分类，按主键 */
    public Map<Long, DynamicObject> getProjectKindMap() {
        throw new UnsupportedOperationException("getProjectKindMap: issue 9");
    }

    /** 汇总投资清单（申报） */
    public void packageSumInvestListByDeclare(DynamicObject bill) {
        throw new UnsupportedOperationException("packageSumInvestListByDeclare: issue 9");
    }

    /** 汇总投资清单（调整） */
    public void packageSumInvestListByAdjust(DynamicObject bill) {
        throw new UnsupportedOperationException("packageSumInvestListByAdjust: issue 11");
    }

    /** 判断所选组织在所选年度是否存在已申报数据 */
    public boolean judgeHasInvestDeclare(int year, DynamicObject org) {
        throw new UnsupportedOperationException("judgeHasInvestDeclare: issue 11");
    }

    /** 按组织、年度取投资清单：adjust、annual、special */
    public Map<String, List<DynamicObject>> getInvestListByOrgYear(int year, DynamicObject org) {
        throw new UnsupportedOperationException("getInvestListByOrgYear: issue 11");
    }

    /** 组装调整单投资明细 */
    public void packageInvestList(DynamicObjectCollection entries, List<DynamicObject> investList, String sourceEntityNumber, int year) {
        throw new UnsupportedOperationException("packageInvestList: issue 11");
    }

    /** 审核、反审核后更新项目建议书与申报数据 */
    public void updateProposalAndDeclare(DynamicObject bill, String operateKey) {
        throw new UnsupportedOperationException("updateProposalAndDeclare: issue 11");
    }

    /** 生效后更新单据 */
    public void updateEffectiveBill(DynamicObject bill) {
        throw new UnsupportedOperationException("updateEffectiveBill: issue 11");
    }
}
