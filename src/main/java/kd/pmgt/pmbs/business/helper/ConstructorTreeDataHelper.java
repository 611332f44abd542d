package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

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
    private QFilter[] qFilters = new QFilter[0];

    public ConstructorTreeDataHelper(IFormView view, String treeKey, String entityNumber, String rootNodeId) {
        this.view = view;
        this.treeKey = treeKey;
        this.entityNumber = entityNumber;
        this.rootNodeId = rootNodeId;
    }

    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters == null ? new QFilter[0] : qFilters;
    }

    /**
     * 构造树
     * @param showNumber 节点文本是否带编码（编码 名称）
     */
    public void constructorTreeData(boolean showNumber) {
        TreeNode root = new TreeNode("", rootNodeId,
                ResManager.loadKDString("全部", "ConstructorTreeDataHelper_0", "pmgt-pmim-formplugin", new Object[0]));
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, "number,name,parent", qFilters);
        Map<String, TreeNode> nodes = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            String id = row.getPkValue().toString();
            String text = showNumber ? row.getString("number") + " " + row.getString("name") : row.getString("name");
            nodes.put(id, new TreeNode(rootNodeId, id, text));
        }
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(row.getPkValue().toString());
            DynamicObject parent = row.getDynamicObject("parent");
            TreeNode parentNode = parent == null ? null : nodes.get(parent.getPkValue().toString());
            if (parentNode == null) {
                root.addChild(node);
            } else {
                node.setParentid(parentNode.getId());
                parentNode.addChild(node);
            }
        }
        TreeView treeView = view.getControl(treeKey);
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }
}
