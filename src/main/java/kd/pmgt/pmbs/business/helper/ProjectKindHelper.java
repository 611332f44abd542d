/*
 * Loads the enabled project kinds (bd_projectkind with enable "1") and turns them into tree nodes
 * nested by parent kind. loadEnabledKinds supplies both the id filter and the rootless tree here,
 * and AuthProjectKindHelper calls it too. buildKindNodes is also used by
 * ConstructorTreeDataHelper, which passes rows of other entities.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目分类帮助类
 */
public class ProjectKindHelper {

    /**
     * 可维护的项目分类：已启用（enable = "1"）的项目分类 id
     */
    public static QFilter projectKindIdFilter() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject kind : loadEnabledKinds(null)) {
            ids.add(kind.getPkValue());
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * 已启用项目分类的树（不含根节点）：顶级分类的父节点为根 "001"，节点 id 为分类主键字符串
     */
    public static List<TreeNode> getProjectKindTreeNodeWithoutRoot(IFormView view) {
        return buildKindNodes(loadEnabledKinds(null), AuthProjectKindHelper.ROOT_NODE_ID);
    }

    /**
     * 按上级分类把分类嵌套成树节点（节点 id 为主键字符串），返回顶级节点，其父节点为 rootId
     */
    static List<TreeNode> buildKindNodes(DynamicObject[] kinds, String rootId) {
        // The first pass creates every node with the root as parent. The second pass can then find
        // any parent node, whatever order the rows arrive in.
        Map<String, TreeNode> nodes = new HashMap<>(16);
        for (DynamicObject kind : kinds) {
            String id = kind.getPkValue().toString();
            nodes.put(id, new TreeNode(rootId, id, kind.getString("name")));
        }
        List<TreeNode> roots = new ArrayList<>(16);
        for (DynamicObject kind : kinds) {
            TreeNode node = nodes.get(kind.getPkValue().toString());
            DynamicObject parent = kind.getDynamicObject("parent");
            // A kind whose parent is not in the loaded set, such as a disabled or filtered-out
            // parent, is promoted to top level. Example: kinds A and B with B.parent = A give
            // roots [A], and A gets child B.
            TreeNode parentNode = parent == null ? null : nodes.get(parent.getPkValue().toString());
            if (parentNode == null) {
                roots.add(node);
            } else {
                // Only nested nodes have their parent id changed from rootId to the real parent's
                // id.
                node.setParentid(parentNode.getId());
                parentNode.addChild(node);
            }
        }
        return roots;
    }

    /**
     * 已启用（enable = "1"）的项目分类，另有 extra 时同时满足 extra
     */
    static DynamicObject[] loadEnabledKinds(QFilter extra) {
        QFilter enabled = new QFilter("enable", "=", "1");
        // When extra is given it is added as a second filter, so a kind must be enabled and also
        // meet extra.
        return BusinessDataServiceHelper.load("bd_projectkind", "id,name,parent,enable",
                extra == null ? new QFilter[]{enabled} : new QFilter[]{enabled, extra});
    }
}
