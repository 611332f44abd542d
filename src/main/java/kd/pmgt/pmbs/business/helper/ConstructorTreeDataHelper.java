/*
 * Fills a tree control from any entity that has number, name and parent fields. Rows are loaded
 * with the filters given to setQFilters, nested by parent through
 * ProjectKindHelper.buildKindNodes, and hung under a root whose text is the localized "all" label.
 * The view, control key, entity and root id are fixed at construction. setQFilters has to be
 * called before constructorTreeData for the load to be filtered; otherwise the field keeps its
 * initial null.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 构造树形菜单数据：按过滤条件读取基础资料（number,name,parent），挂在根节点下填入树控件
 */
public class ConstructorTreeDataHelper {
    private final IFormView view;
    private final String treeKey;
    private final String entityNumber;
    private final String rootNodeId;
    private QFilter[] qFilters;

    public ConstructorTreeDataHelper(IFormView view, String treeKey, String entityNumber, String rootNodeId) {
        this.view = view;
        this.treeKey = treeKey;
        this.entityNumber = entityNumber;
        this.rootNodeId = rootNodeId;
    }

    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    /**
     * 构造树
     * @param showNumber 节点文本是否带编码（调用方只传 false，节点文本为名称）
     */
    public void constructorTreeData(boolean showNumber) {
        TreeNode root = new TreeNode("", rootNodeId,
                ResManager.loadKDString("全部", "ConstructorTreeDataHelper_0", "pmgt-pmim-formplugin", new Object[0]));
        // The parent field must be selected because buildKindNodes reads it to nest each row. A
        // row whose parent is not among the loaded rows becomes a top-level node under the root.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, "number,name,parent", qFilters);
        ProjectKindHelper.buildKindNodes(rows, rootNodeId).forEach(root::addChild);
        TreeView treeView = view.getControl(treeKey);
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }
}
