/*
 * Drives the investment budget plan bill form, where a project-kind tree on the left filters the
 * investment entry grid. Entry rows come from checked project proposals for the bill's year and
 * organization, either by automatic import or by an F7 multi-select list whose result returns
 * through closedCallBack. Header totals are summed from the rows, and the bill can be reported
 * once into a budget audit bill. The page cache holds the last clicked tree node. Filtering puts a
 * filtered row set into the bill only long enough to refresh the grid, so the grid can show fewer
 * rows than the model, and grid row indexes are remapped wherever they are used.
 */
package kd.pmgt.pmim.formplugin.buget;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.AuthProjectKindHelper;
import kd.pmgt.pmbs.business.helper.ConstructorTreeDataHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmim.business.helper.InvestBudgetPlanHelper;
import kd.pmgt.pmim.common.enums.ReportStatusEnum;
import kd.pmgt.pmim.formplugin.base.AbstractPmimBillPlugin;

/**
 * Registered in registerListener as the tree's node-click listener, which filters rows, and as the
 * grid's hyperlink listener, which opens the source proposal.
 */
public class InvestBudgetPlanBillPlugin extends AbstractPmimBillPlugin implements TreeNodeClickListener, HyperLinkClickListener {
	  /**
	     * 自定义参数
	     */
	    private static final String BD_PROJECTKIND="bd_projectkind";
	    /**
	     * Page-cache key for the id of the last clicked tree node; once it is set, import, new-row
	     * and delete operations reapply the node filter afterwards.
	     */
	    private static final String CURRENTTREENODE = "currentTreeNode";
	    /**
	     * Page-cache key whose value is passed as the parent id whenever a click on the cached
	     * node is replayed through treeNodeClick.
	     */
	    private static final String PARENTTREENODE = "parentTreeNode";
	    /**
	     * Node id for which checkIsShow2Panel shows every row and for which beforeDeleteEntryLogic
	     * keeps the grid selection unchanged.
	     */
	    private static final String ROOTNODEID = "001";
	    
	    /**
	     * Delegate that receives every property change before this class handles it; it is created
	     * in initPropertyChanged.
	     */
	    protected IDataModelChangeListener propertyChange;
	    /**
	     * Creates the budget audit bill when the plan is reported.
	     */
	    protected InvestBudgetPlanHelper investBudgetPlanHelper;

	    /**
	     * 获取应用id
	     */
	    protected String getAppId() {
	        // The app id is handed to the proposal list form so that it opens under the same app.
	        return getView().getFormShowParameter().getAppId();
	    }
	    
	    @Override
	    public void initialize() {
	        super.initialize();
	        // Must run in initialize so that propertyChange exists before the first
	        // propertyChanged call dereferences it.
	        initPropertyChanged();
	    }

	    protected void initPropertyChanged()
	    {
	        this.propertyChange = new InvestBudgetPlanPropertyChanged(this, getModel());
	        this.investBudgetPlanHelper = new InvestBudgetPlanHelper();
	    }
	    
	    @Override
	    public void beforeBindData(EventObject e) {
	        super.beforeBindData(e);
	        //如果是审批界面打开，则不显示类别
        	String openSource = (String) this.getView().getFormShowParameter().getCustomParam("openSource");
            // When the form is opened with openSource "investBudgetAudit", the title panel holding
            // the kind tree is removed.
            if ("investBudgetAudit".equals(openSource)) 
            {
                Container container = this.getView().getControl("titlepanelflex");
                container.deleteControls(new String[] { "titlepanelflex" });
            }
	    }
	    
	    @Override
	    public void propertyChanged(PropertyChangedArgs e) {
	        this.propertyChange.propertyChanged(e);
	        String ctrlName = e.getProperty().getName();
	        // Only the first change in the change set is read, so a batch change is handled by its
	        // first value.
	        ChangeData changeData = e.getChangeSet()[0];
	        Object newValue = changeData.getNewValue();
	        switch (ctrlName) {
	            case "isreport":{
	            	// Reapplies the current node's filter to the grid before the report org is set
	            	// or cleared.
	            	if(null!=getPageCache().get(CURRENTTREENODE))
	            	{
	            		//加载当前选中节点
	            		treeDataUpdateView(getPageCache().get(CURRENTTREENODE));
	            	}
	            	isReportPropertyChange(newValue);
	            	break;
	            }
	            default:
	                break;
	        }
	    }
	    private void isReportPropertyChange(Object newValue) {
	        // Unboxing the new value means a null isreport value throws here.
	        boolean isReport = (boolean)newValue;
	        if (isReport){
	            setReportOrg();
	        }else {
	            //不上报,清空上报组织
	        	getModel().setValue("reportorg",null);
	        }
	    }
	    private void setReportOrg(){
	        // Loads the enabled request-org configuration registered for this bill type; without
	        // one, or with no config rows, reportorg is left as it is.
	        QFilter billFilter =new QFilter("billcode.number", QCP.equals,"pmim_investbugetplan");
	        QFilter enableFilter=new QFilter("enable", QCP.equals, DefaultEnum.YES.getValue());
	        DynamicObject reqOrgConf = BusinessDataServiceHelper.loadSingle("pmbs_reqorgconf", "billcode,entryentity,reportorg,declarateorg,enable,projectkind", new QFilter[] { billFilter,enableFilter });
	        if (reqOrgConf == null){
	            return;
	        }
	        DynamicObjectCollection entryEntity = reqOrgConf.getDynamicObjectCollection("entryentity");
	        if(entryEntity.isEmpty()){
	            return;
	        }
	        DynamicObject org = (DynamicObject)getModel().getValue("org");
	        if (org != null){
	            // A null result, when no row matches, clears reportorg.
	            DynamicObject reportOrg = getReportOrgWithNoKind(org, entryEntity);
	            getModel().setValue("reportorg",reportOrg);
	        }
	    }
	    /**
	     * Scans only config rows that have no project kind and returns the report org of the first
	     * one whose declaring-org multi-select contains the bill's org; for example rows [kind A,
	     * …] and [no kind, declaring {org 1, org 2}, report X] with org 2 give X.
	     */
	    private DynamicObject getReportOrgWithNoKind(DynamicObject org, DynamicObjectCollection entryEntity) {
	        for (DynamicObject entryRow : entryEntity) {
	            DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
	            if (projectKind != null){
	                continue;
	            }
	            DynamicObjectCollection declareOrgList = entryRow.getDynamicObjectCollection("declarateorg");
	            for (DynamicObject declareOrg : declareOrgList) {
	                DynamicObject fBaseDataId = declareOrg.getDynamicObject("fbasedataid");
	                // Each multi-select row wraps the selected org under fbasedataid, and orgs are
	                // matched by primary key.
	                if (fBaseDataId !=null && fBaseDataId.getPkValue().equals(org.getPkValue())){
	                    return entryRow.getDynamicObject("reportorg");
	                }
	            }
	        }
	        return null;
	    }
	    
	    @Override
	    public void afterCreateNewData(EventObject e) {
	        super.afterCreateNewData(e);
	        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
	        if(org!=null) {
	        	// Builds the tree for the bill's org with a root labeled "全部"; when no org is set
	        	// the tree is not built.
	        	AuthProjectKindHelper.buildCloudProjectKindTree(this.getView(), "projectkindtree", ResManager.loadKDString("全部", "InvestBudgetPlanBillPlugin_5", "pmgt-pmim-formplugin"), null, false, Long.parseLong(org.getPkValue().toString()));
	        }
	    }

	    @Override
	    public void afterLoadData(EventObject e) {
	        super.afterLoadData(e);
	        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
	        if(org!=null) {
	        	AuthProjectKindHelper.buildCloudProjectKindTree(this.getView(), "projectkindtree", ResManager.loadKDString("全部", "InvestBudgetPlanBillPlugin_5", "pmgt-pmim-formplugin"), null, false, Long.parseLong(org.getPkValue().toString()));
	        }
	        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
	        // Only the presence of isView counts, not its value: any value hides the report,
	        // modify and new buttons.
	        Object isView = formShowParameter.getCustomParam("isView");
	        if (isView != null){
	            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_report" });
	            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_modify"});
	            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_new" });
	        }

	    }
	    

	    @Override
	    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	        super.beforeDoOperation(args);
	        FormOperate formOperate = (FormOperate)args.getSource();
	        String operateKey = formOperate.getOperateKey();
	        switch (operateKey) {
	            case "deleteinventry": {
	                // Runs before the platform deletes rows, so the selection first has to be
	                // mapped from filtered grid positions to positions in the full collection.
	                beforeDeleteEntryLogic();
	                break;
	            }
	            default:
	                break;
	        }
	    }

	    @Override
	    public void afterDoOperation(AfterDoOperationEventArgs args) {
	        super.afterDoOperation(args);
	        FormOperate formOperate = (FormOperate)args.getSource();
	        String operateKey = formOperate.getOperateKey();
	        switch (operateKey) {
	        	case "autoimppjproposaldata":
	        		// Rebuilds the rows from matching proposals without opening a dialog.
	        		autoImpProjectProposalData();
	        		break;
	            case "imppjproposaldata": {
	            	// Only opens the list; the chosen rows are applied later in closedCallBack.
	            	showProjectProposalF7Form();
	                break;
	            }
	            case "report": {
	                report2InvestAuditData();
	                    break;
	            }
	            case "deleteinventry": {
	            	deleteInvestEntry();
	            	break;
	            }
	            case "newentry": {
	            	// In filtered mode the new row is added here with the current node's kind, so
	            	// that it passes the filter and shows up. Without a cached node this branch
	            	// adds nothing.
	            	DynamicObject dynamicObject = this.getModel().getDataEntity(true);
	            	DynamicObjectCollection invEntries = dynamicObject.getDynamicObjectCollection("inventry");
	            	if(null!=getPageCache().get(CURRENTTREENODE))
	            	{
	            		DynamicObject invEntry = invEntries.addNew();
	            		// seq is the new size, so row numbers are 1-based: the third row gets seq
	            		// 3.
	            		invEntry.set("seq",invEntries.size());
	            		invEntry.set("id",ORM.create().genLongId(invEntry.getDynamicObjectType()));
	            		// The cached node id is parsed as the primary key of a project kind, so
	            		// this needs a numeric node id.
	            		DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(Long.parseLong(getPageCache().get(CURRENTTREENODE)), BD_PROJECTKIND);
	            		invEntry.set("inventry_projectkind", projectKind);
	            		TreeView treeView = getView().getControl("projectkindtree");
	            		// Replaying the click re-runs treeDataUpdateView, which redraws the grid
	            		// filtered and including the new row.
	            		treeView.treeNodeClick(getPageCache().get(PARENTTREENODE),getPageCache().get(CURRENTTREENODE));
	            	}
	            	break;
	            }
	            default:
	                break;
	        }
	    }

	    @Override
	    public void closedCallBack(ClosedCallBackEvent args) {
	        super.closedCallBack(args);
	        // Return data is null when the dialog closes without a selection, and Optional then
	        // skips the update.
	        ListSelectedRowCollection projectProposals = (ListSelectedRowCollection)args.getReturnData();
	        Optional.ofNullable(projectProposals).ifPresent(col->{
	            String actionId = args.getActionId();
	            // The action id matches the CloseCallBack registered in showProjectProposalF7Form.
	            if ("pmim_projectproposal_f7".equals(actionId)) {
	                //获取项目建议数据
	                //同步到投资预算计划
	                addProjectProposal2InvestEntry(col,getModel(),getView());
	            }
	        });

	    }

	    @Override
	    public void registerListener(EventObject e){
	        super.registerListener(e);
	        EntryGrid entryGrid = this.getView().getControl("inventry");
	        // Row hyperlinks open the proposal behind the row; see getHyperLinkClickShowParameter.
	        entryGrid.addHyperClickListener(this);
	        
	        //添加左侧树监听
	        TreeView treeView = this.getView().getControl("projectkindtree");
	        treeView.addTreeNodeClickListener(this);
	    }
	    
	    @Override
	    public void treeNodeClick(TreeNodeEvent evt){	
	    	String nodeId = evt.getNodeId().toString();
	    	// Cached so that later operations and property changes can restore this node's filter
	    	// after they refresh the grid.
	    	getPageCache().put(CURRENTTREENODE, nodeId);
	    	treeDataUpdateView(nodeId);
	    }
	    
	    @Override
	    public void hyperLinkClick(HyperLinkClickEvent event) {
	        // The event's row index refers to the filtered grid, so the target row is found in
	        // getHyperLinkClickShowParameter.
	        BillShowParameter showParameter =getHyperLinkClickShowParameter(event);
	        this.getView().showForm(showParameter);
	    }
	    
	    @Override
	    public void beforeImportData(BeforeImportDataEventArgs e){
	        Map<String, Object> sourceData = e.getSourceData();
	        // An existing number cancels the import of that bill. A bill without a number is not
	        // checked.
	        Object billNo= sourceData.get("billno");
	        // 查询单据编号是否已存在
	        boolean isExists = billNo != null && QueryServiceHelper.exists("pmim_investbugetplan", new QFilter[] { new QFilter("billno", QCP.equals,billNo.toString()) });
	        // Cancelling also attaches a message that names the duplicate bill number.
	        if (isExists) { 
	        	e.setCancel(true);
	        	e.setCancelMessage(String.format(ResManager.loadKDString("投资预算申请单%s已存在。", "InvestBudgetPlanBillPlugin_10", "pmgt-pmim-formplugin"), billNo));
	        }
	    }
	    
	    @Override
	    public void beforePropertyChanged(PropertyChangedArgs e){
	        super.beforePropertyChanged(e);

	    }
	    
	    /**
	     * Sums three amounts over all rows in the bill data into the header totals, with null
	     * amounts counted as zero; rows 100, null and 50 give bugamt 150. Callers refresh the view
	     * afterwards, because only the data entity is written.
	     */
	    protected void summaryBudgetAmt() {
	    	DynamicObject investBudgetPlan =  getModel().getDataEntity(true);
	    	DynamicObjectCollection entries = investBudgetPlan.getDynamicObjectCollection("inventry");
	    	BigDecimal totalBugAmt = BigDecimal.ZERO;
	    	BigDecimal totalYearBugAmt = BigDecimal.ZERO;
	    	BigDecimal totalYearFiAmt = BigDecimal.ZERO;
	    	for (DynamicObject entry : entries) {
				totalBugAmt = null!=entry.get("inventry_bugetamt") ? totalBugAmt.add(entry.getBigDecimal("inventry_bugetamt")):totalBugAmt.add(BigDecimal.ZERO);
				totalYearBugAmt = null!=entry.get("inventry_yearbugamt") ? totalYearBugAmt.add(entry.getBigDecimal("inventry_yearbugamt")):totalYearBugAmt.add(BigDecimal.ZERO);
				totalYearFiAmt = null!=entry.get("inventry_yearfiamt") ? totalYearFiAmt.add(entry.getBigDecimal("inventry_yearfiamt")):totalYearFiAmt.add(BigDecimal.ZERO);
			}
	    	investBudgetPlan.set("bugamt", totalBugAmt);
	    	investBudgetPlan.set("yearbugamt", totalYearBugAmt);
	    	investBudgetPlan.set("yearfiamt", totalYearFiAmt);
	    }
	    
	    /**
	     * 构造项目分类的树形菜单数据
	     *
	     */
	    protected void constructorPJKindTreeData(){
	        //构建树
	        ConstructorTreeDataHelper helper = new ConstructorTreeDataHelper(this.getView(), "projectkindtree", BD_PROJECTKIND, ROOTNODEID);
	        // Only enabled project kinds go into this tree, which is rooted at ROOTNODEID.
	        helper.setQFilters(new QFilter[]{new QFilter("enable", "=", true)});
	        helper.constructorTreeData(false);
	    }
	    
	    protected void report2InvestAuditData() {
	    	DynamicObject investBudgetPlan =  getModel().getDataEntity(true);
	    	// A budget audit bill whose yearbugappno equals this bill's id means the bill was
	    	// already reported, so a second report is refused.
	    	boolean isReport =  QueryServiceHelper.exists("pmim_budgetaudit", new QFilter[] { new QFilter("yearbugappno", QCP.equals,investBudgetPlan.get("id")) });
	    	if(isReport) {
	    		getView().showTipNotification(ResManager.loadKDString("当前投资预算申请单已上报，无需重复上报。", "InvestBudgetPlanBillPlugin_8", "pmgt-pmim-formplugin"));
	    		return;
	    	}
	    	//同步上报数据
	    	investBudgetPlanHelper.syncBudgetAuditBill(investBudgetPlan);
	    	//标记已上报
	    	investBudgetPlan.set("reportstatus", ReportStatusEnum.HASREPORT.getValue());
	    	SaveServiceHelper.update(investBudgetPlan);
	    	getView().updateView();
	    	getView().showSuccessNotification(ResManager.loadKDString("上报成功。", "InvestBudgetPlanBillPlugin_9", "pmgt-pmim-formplugin"));
	    }
	    
	    protected void autoImpProjectProposalData() {
	    	DynamicObject investBudgetPlan =  getModel().getDataEntity(true);
	    	// The declared year is required, because the query below filters on it.
	    	if(null==investBudgetPlan.getDate("year")) {
	    		getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "InvestBudgetPlanBillPlugin_11", "pmgt-pmim-formplugin"));
	    		return;
	    	}
	    	// The Date is converted in the system time zone only so its year can be read.
	    	LocalDate year = investBudgetPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	        String selectProperties = String.join(",", "yearbugamt", "yearbugamt", "yearfiamt", "arrearsamt", "lastyearbugamt", "lastyearfiamt",
	                "projectkind", "projectproposalid", "number", "ownershipstructure", "registeredcapital", "shareholding", "enterpriselevel",
	                "ohpartsamt", "ohmaterialamt", "ohprocessamt", "ohoutsourcamt", "ohoutpreccamt", "ohinprojectamt",
	                "ohvehicleamt", "ohaddress", "equipweight", "ohperiod", "projectstatus", "version");
	    	// Proposals must be in the same year, have the bill's org as report org, be flagged
	    	// for the budget, be checked, come from project proposals and not be quoted yet. org
	    	// must be set, or getPkValue fails.
	    	QFilter qFilter = new QFilter("YEAR(year)", QCP.equals, year.getYear());
	        DynamicObject org = investBudgetPlan.getDynamicObject("org");
	        qFilter.and("reportorg", QCP.equals, Long.parseLong(org.getPkValue().toString()));
	        qFilter.and("reportbudget", QCP.equals, true);
	        qFilter.and("status", QCP.equals, StatusEnum.CHECKED.getValue());
	        qFilter.and("datasource", QCP.equals, "projectProposal");
	        QFilter finalQFilter = qFilter.and("isquote", QCP.equals, false);
	        
	        DynamicObjectCollection investEntryCol = investBudgetPlan.getDynamicObjectCollection("inventry");
	        int size = investEntryCol.size();
	        // Adds an OR on the ids already referenced by the rows, so proposals already on the
	        // bill come back even if they are now quoted. Rows without a proposal add a null id.
	        Optional.ofNullable(investEntryCol).ifPresent(col->{
	            Object[] projectProposalIds = new Object[size];
	            for (int i = 0; i < size; i++) {
	                projectProposalIds[i] = Optional.ofNullable(col.get(i))
	                        .map(investEntry->investEntry.getDynamicObject("inventry_projectproposal"))
	                        .map(o->o.getPkValue()).orElse(null);
	            }
	            //添加过滤条件
	            if (projectProposalIds.length>0) {
	                //已经选中的也要
	                finalQFilter.or("id", QCP.in,projectProposalIds);
	            }
	        });
	        DynamicObject[] ppDatas = BusinessDataServiceHelper.load("pmim_projectproposal_f7", selectProperties, new QFilter[] { finalQFilter });
	        // When the query finds nothing, the method goes straight to the totals, so the
	        // existing rows are kept.
	        if(ppDatas.length>0) {
	        	 //相同number的，只拿version高的
	            Map<String, DynamicObject> projectProposalMap = new HashMap<>();
	            // Keeps one proposal per number, the one with the highest version; for P1 at
	            // version 1 and version 2, version 2 stays. When versions are equal the first one
	            // loaded stays.
	            for (DynamicObject projectProposal : ppDatas) {
	                String number = projectProposal.getString("number");
	                DynamicObject projectProposalF7 = projectProposalMap.get(number);
	                if(projectProposalF7==null) {
	                	projectProposalMap.put(number,projectProposal);
	                	continue;
	                }
	                BigDecimal keptVersion = projectProposalF7.getBigDecimal("version");
	                BigDecimal currentVersion = projectProposal.getBigDecimal("version");
	                if(keptVersion.compareTo(currentVersion)<0) {
	                    projectProposalMap.put(number,projectProposal);
	                }
	            }
	            DynamicObjectCollection investEntry = investBudgetPlan.getDynamicObjectCollection("inventry");
	            // Existing rows are replaced. Rows come in HashMap iteration order, not sorted by
	            // number, and seq runs 1 to n.
	            investEntry.clear();
	            Iterator<Map.Entry<String, DynamicObject>> iterator = projectProposalMap.entrySet().iterator();
	            while (iterator.hasNext()) {
	            	Map.Entry<String, DynamicObject> projectProposalEntry = iterator.next();
	            	DynamicObject projectProposal = projectProposalEntry.getValue();
	            	DynamicObject entry = investEntry.addNew();
	            	entry.set("seq",investEntry.size());
	            	syncProjectProposal2Entry(entry,projectProposal);
	            }
	        }
	        summaryBudgetAmt();
	        getView().updateView();
	        // The click is replayed after updateView so that the refreshed grid is filtered again
	        // to the cached node.
	        if(null!=getPageCache().get(CURRENTTREENODE))
	    	{
	    		TreeView treeView = getView().getControl("projectkindtree");
	    		treeView.treeNodeClick(getPageCache().get(PARENTTREENODE),getPageCache().get(CURRENTTREENODE));
	    	}
	    }
	    
	    /**
	     * 将选中的项目建议同步到投资分录
	     * @param model  IDataModel
	     * @param view   IFormView
	     */
	    protected void addProjectProposal2InvestEntry(ListSelectedRowCollection projectProposals, IDataModel model,IFormView view) {
	        DynamicObjectCollection invEntries = model.getDataEntity(true).getDynamicObjectCollection("inventry");
	        // The whole selection replaces the rows. Because the list preselects the current
	        // proposals, deselecting one removes its row.
	        invEntries.clear();
	        for (ListSelectedRow projectProposal : projectProposals) {
	        	// Each selected row loads its full proposal record by primary key.
	        	DynamicObject ppInfo = BusinessDataServiceHelper.loadSingle(projectProposal.getPrimaryKeyValue(), "pmim_projectproposal_f7");
	        	DynamicObject invEntry = invEntries.addNew();
	        	invEntry.set("seq",invEntries.size());
	        	syncProjectProposal2Entry(invEntry,ppInfo);
	        }
	        summaryBudgetAmt();
	        view.updateView();
	        if(null!=getPageCache().get(CURRENTTREENODE))
	    	{
	    		treeDataUpdateView(getPageCache().get(CURRENTTREENODE));
	    	}
	    }
	    
	    protected void syncProjectProposal2Entry(DynamicObject entry,DynamicObject projectProposal) {
	    	// Every call gives the row a new id, so rebuilt rows never keep earlier ids.
	    	entry.set("id", createEntryId(entry.getDynamicObjectType()));
	    	entry.set("inventry_projectproposal",projectProposal);
	    	//获取项目建议数据
	    	entry.set("inventry_bugetnumber",projectProposal.get("number"));
	    	// The proposal's yearbugamt is copied into both inventry_bugetamt and
	    	// inventry_yearbugamt.
	    	entry.set("inventry_bugetamt",projectProposal.get("yearbugamt"));
	    	entry.set("inventry_arrearsamt",projectProposal.get("arrearsamt"));
	    	entry.set("inventry_lastyearbugamt",projectProposal.get("lastyearbugamt"));
	    	entry.set("inventry_lastyearfiamt",projectProposal.get("lastyearfiamt"));
	    	//项目基本信息
	    	entry.set("inventry_projectkind",projectProposal.get("projectkind"));
	    	entry.set("inventry_projectstatus",projectProposal.get("projectstatus"));
	    	entry.set("inventry_ownshipstruct",projectProposal.get("ownershipstructure"));
	    	entry.set("inventry_registercapital",projectProposal.get("registeredcapital"));
	    	entry.set("inventry_shareholding",projectProposal.get("shareholding"));
	    	entry.set("inventry_enterpriselevel",projectProposal.get("enterpriselevel"));
	    	//生产设备情况
	    	entry.set("inventry_ohpartsamt",projectProposal.get("ohpartsamt"));
	    	entry.set("inventry_ohmaterialamt",projectProposal.get("ohmaterialamt"));
	    	entry.set("inventry_ohprocessamt",projectProposal.get("ohprocessamt"));
	    	entry.set("inventry_ohoutsourcamt",projectProposal.get("ohoutsourcamt"));
	    	entry.set("inventry_ohoutpreccamt",projectProposal.get("ohoutpreccamt"));
	    	entry.set("inventry_ohinprojectamt",projectProposal.get("ohinprojectamt"));
	    	entry.set("inventry_ohvehicleamt",projectProposal.get("ohvehicleamt"));
	    	entry.set("inventry_ohaddress",projectProposal.get("ohaddress"));
	    	entry.set("inventry_equipweight",projectProposal.get("equipweight"));
	    	entry.set("inventry_ohperiod",projectProposal.get("ohperiod"));
	    	entry.set("inventry_yearbugamt",projectProposal.get("yearbugamt"));
	    	entry.set("inventry_yearfiamt",projectProposal.get("yearfiamt"));
	    }
	    
	    private Long createEntryId(DynamicObjectType dynamicObjectType) {
	         return ORM.create().genLongId(dynamicObjectType);
	    }
	    
	    private void treeDataUpdateView(String nodeId) {
	    	//备份分录
	    	DynamicObjectCollection entries = getModel().getEntryEntity("inventry");
	    	// The clone holds the full row set and is put back after the refresh, while entries
	    	// itself is filtered in place.
	    	DynamicObjectCollection viewEntries = (DynamicObjectCollection) entries.clone();
	    	//根据项目类别过滤分录
	    	getEntriesByProjectKind(nodeId, entries);
	    	// An empty bill has nothing to filter, so the grid is left untouched.
	    	if(viewEntries==null||viewEntries.isEmpty()) {return;}
	    	//更新视图
			this.getModel().getDataEntity(true).set("inventry", entries);
			getView().updateView("inventry");
			//恢复分录
			this.getModel().getDataEntity(true).set("inventry", viewEntries);
	    }
	    
	    /**
	     * 根据项目类别过滤分录
	     * @param nodeId 项目类别id
	     * @param entries 原始分录数据
	     */
	    private void getEntriesByProjectKind(String nodeId, DynamicObjectCollection entries) {
	    	// A row without a project kind is always kept. Any other row is removed unless its
	    	// kind is the node or lies under it.
	    	Map<Long, DynamicObject> projectKindMap = getProjectKindMap();
			Iterator<DynamicObject> iterator = entries.iterator();
			while(iterator.hasNext()) {
				DynamicObject viewEntry = iterator.next();
				DynamicObject projectKind = viewEntry.getDynamicObject("inventry_projectkind");
				if(null==projectKind) {continue;}
				if(!checkIsShow2Panel(nodeId,projectKind, projectKindMap)) {
				    iterator.remove();
				}
			}
	    }
	    
	   /**
		 * 删除分录前根据项目类别过滤分录，对分录选择数据行做处理
		 */
	    private void beforeDeleteEntryLogic() {
	    	EntryGrid invEntryGrid = getView().getControl("inventry");
	    	// Indexes are positions in the filtered grid, not in the full collection.
	    	int[] selectRows = invEntryGrid.getSelectRows();   //选中的行号集合
	    	int[] newSelectRows = new int[selectRows.length];  //新的选中行号集合
	    	// With nothing selected, or with no cached node, the selection is left as it is.
	    	if(selectRows.length == 0) return;
	    	if(null!=getPageCache().get(CURRENTTREENODE))
	    	{
	    		String currentTreeNode = getPageCache().get(CURRENTTREENODE);  //当前树节点
	    		Stack<Integer> stack = new Stack<>();
	    		//压栈 操作记录要顺序出栈 方便后面比较数据行号
	    		for (int i=selectRows.length-1; i>=0; i--) stack.push(selectRows[i]);
	    		//遍历entry获取全部投资预算单分录数据
	    		DynamicObject dynamicObject = getModel().getDataEntity(true);
	            DynamicObjectCollection invEntries = dynamicObject.getDynamicObjectCollection("inventry");
	            int findIndex = 0,dataIndex = 0,selectIndex = 0;
				for (DynamicObject invEntry : invEntries) {
					DynamicObject projectKind = invEntry.getDynamicObject("inventry_projectkind");
					if(null==projectKind || checkIsShow2Panel(currentTreeNode, projectKind, getProjectKindMap())){
						// findIndex counts the rows the grid shows (no kind, or the node's kind or a
						// descendant), so it is their index in the visible grid. A popped index that
						// does not match yet is pushed back for a later row.
						int selectRowIndex = stack.pop();
						if(selectRowIndex == findIndex){
							newSelectRows[selectIndex] = dataIndex; selectIndex++;
						}else{
							stack.push(selectRowIndex);
						}
						findIndex++;
					}
					// The walk stops as soon as every selected index has been mapped.
					if(stack.isEmpty()) break;
					dataIndex++;
				}
				// Trimmed to the number of matches, because the array was sized for the whole
				// selection.
				newSelectRows = Arrays.copyOf(newSelectRows, selectIndex);
				// At the root every row is visible, so grid indexes already equal data indexes.
				if(ROOTNODEID.equals(currentTreeNode)) newSelectRows = Arrays.copyOf(selectRows, selectRows.length);
				//设置选中的表体行
				invEntryGrid.getEntryState().selectRow(newSelectRows);
	    	}
	    }
	    
	    /**
		 * 删除投资预算单分录数据,计算相关数据
		 */
	    private void deleteInvestEntry() {
	    	// Runs after the rows are deleted, so totals, the view and the node filter all match
	    	// the remaining rows.
	    	summaryBudgetAmt();
	    	getView().updateView();
	    	if(null!=getPageCache().get(CURRENTTREENODE))
	    	{
	    		TreeView treeView = getView().getControl("projectkindtree");
	    		treeView.treeNodeClick(getPageCache().get(PARENTTREENODE),getPageCache().get(CURRENTTREENODE));
	    	}
	    }
	    
	    /**
		 * 关联项目建议基础资料数据(pmim_projectproposal_f7)，选中时修改投资分录
		 */
	    private void showProjectProposalF7Form() {
	    	IDataModel model = this.getModel();
	        IFormView view = this.getView();
	        // Same year precondition as the automatic import, checked on the model value.
	        if(null==model.getValue("year")) {
	        	getView().showTipNotification(ResManager.loadKDString("请选择申报年度。", "InvestBudgetPlanBillPlugin_11", "pmgt-pmim-formplugin"));
	    		return;
	    	}
	        DynamicObject investBudgetPlan =  model.getDataEntity();
	    	LocalDate year = investBudgetPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	        Optional.ofNullable(year).ifPresent(y->{
	            ListShowParameter lsp = ShowFormHelper.createShowListForm("pmim_projectproposal_f7", true);
	            lsp.setAppId(getAppId());
	            //开启多选
	            lsp.setMultiSelect(true);
	            List<QFilter> rangeFilterList = new ArrayList<>();
	            //添加年份过滤
	            QFilter qFilter = new QFilter("YEAR(year)", QCP.equals, year.getYear());
	            DynamicObject org = investBudgetPlan.getDynamicObject("org");
		        qFilter.and("reportorg", QCP.equals, Long.parseLong(org.getPkValue().toString()));
		        qFilter.and("reportbudget", QCP.equals, true);
		        qFilter.and("status", QCP.equals, StatusEnum.CHECKED.getValue());
		        qFilter.and("datasource", QCP.equals, "projectProposal");
	            QFilter finalQFilter = qFilter.and("isquote", QCP.equals, false);
	            DynamicObjectCollection investEntryCol = model.getEntryEntity("inventry");
	            int size = investEntryCol.size();
	            Optional.ofNullable(investEntryCol).ifPresent(col->{
	                if (size!=0) {
	                    Object[] projectProposalIds = new Object[size];
	                    for (int i = 0; i < size; i++) {
	                        projectProposalIds[i] = Optional.ofNullable(col.get(i))
	                                .map(investEntry->investEntry.getDynamicObject("inventry_projectproposal"))
	                                .map(o->o.getPkValue()).orElse(null);
	                    }
	                    //添加过滤条件
	                    lsp.setSelectedRows(projectProposalIds);
	                    finalQFilter.or("id", QCP.in, projectProposalIds);
	                }
	            });
	            rangeFilterList.add(finalQFilter);
	            lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList,null));
	            // The action id lets closedCallBack tell this dialog's result apart.
	            lsp.setCloseCallBack(new CloseCallBack(this, "pmim_projectproposal_f7"));
	            view.showForm(lsp);
	        });
	    }
	    
	    /**
		 * 根据项目类别树给的树节点来过滤投资预算分录行数
		 * @param nodeId 项目类别树给的树节点
		 * @param projectKind 投资预算的项目类别
		 * @param projectKindMap 项目类别缓存Map
		 */
	    private boolean checkIsShow2Panel(String nodeId , DynamicObject projectKind, Map<Long, DynamicObject> projectKindMap){
	    	if(nodeId == null || ROOTNODEID.equals(nodeId) || nodeId.equals(projectKind.getPkValue().toString())){
	            return true;
	        }else{
	        	// Looked up again in the map because the row's kind may not carry its parent
	        	// field.
	        	projectKind = projectKindMap.get(projectKind.getPkValue()); 
	            if (null == projectKind.get("parent")) return false;
	            DynamicObject parent = projectKind.getDynamicObject("parent");
	            return checkIsShow2Panel(nodeId, projectKindMap.get(parent.getPkValue()), projectKindMap);
	        }
	    }
	    
	    private Map<Long,DynamicObject> getProjectKindMap(){
	        // Loads every project kind, enabled or not, with its parent, so that ancestry can be
	        // walked without one query per level.
	        DynamicObject[] projectKindCol =
	                BusinessDataServiceHelper.load(BD_PROJECTKIND,
	                        String.join(",", "number", "name", "parent"), new QFilter[] {});
	        Map<Long, DynamicObject> projectKindMap = new HashMap<Long, DynamicObject>(projectKindCol.length);
	        for (DynamicObject projectKind : projectKindCol) {
	            // Keys are Long primary keys, and checkIsShow2Panel looks kinds up by them.
	            projectKindMap.put((Long)projectKind.getPkValue(), projectKind);
	        }
	        return projectKindMap;
	    }
	    
	    private BillShowParameter getHyperLinkClickShowParameter(HyperLinkClickEvent event){
	        DynamicObject model = this.getModel().getDataEntity(true);
	        DynamicObjectCollection entrys = model.getDynamicObjectCollection("inventry");
	        TreeView treeView = this.getView().getControl("projectkindtree");
	        // Uses the tree's focused node and rebuilds the same filtered row list the grid shows,
	        // so the event's row index points at the right row.
	        String proKindId = treeView.getTreeState().getFocusNodeId();
	        DynamicObjectCollection entriesByProKind = (DynamicObjectCollection) entrys.clone();
	        getEntriesByProjectKind(proKindId, entriesByProKind);
	        DynamicObject curRow = entriesByProKind.get(event.getRowIndex());
	        DynamicObject projectProposalF7 = curRow.getDynamicObject("inventry_projectproposal");
	        // The F7 record carries projectproposalid, the id of the proposal bill opened below.
	        Long projectProposalId = projectProposalF7.getLong("projectproposalid");
	        BillShowParameter showParameter=new BillShowParameter();
	        // Opens the proposal bill read-only in a new main tab, with isView marking the
	        // view-only opening.
	        showParameter.setCustomParam("isView",true);
	        showParameter.setFormId("pmim_projectproposal");
	        showParameter.setBillStatusValue(OperationStatus.VIEW.getValue());
	        //设置打开界面为主页签
	        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	        showParameter.setPkId(projectProposalId);
	        return showParameter;
	    }
}
