/*
 * Fills a form's tree control with the enabled project kinds. The kinds come from
 * ProjectKindHelper and sit under one root node with id "001". The control is cleared, refilled
 * and focused on that root. The root's first-level children, which hold their own sub-kinds, are
 * also written as JSON to the page cache under PROJECT_KIND_LIST_CACHE_KEY.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;

/**
 * 项目分类树帮助类
 */
public class AuthProjectKindHelper {

    /** 根节点（全部） */
    public static final String ROOT_NODE_ID = "001";

    /** 页面缓存：根节点下的项目分类子树（JSON） */
    private static final String PROJECT_KIND_LIST_CACHE_KEY = "PROJECT_KIND_LIST_CACHE_KEY";

    /**
     * 构建项目分类树：根节点 "001"，其下为已启用的项目分类（节点 id 为分类主键），按上级分类嵌套；
     * 并把根节点的子树写入页面缓存 PROJECT_KIND_LIST_CACHE_KEY。
     */
    public static void buildCloudProjectKindTree(IFormView view, String treeKey, String rootText, QFilter extra, Boolean flag, long orgId) {
        DynamicObject[] kinds = ProjectKindHelper.loadEnabledKinds(extra);
        TreeNode root = new TreeNode("", ROOT_NODE_ID, rootText);
        List<TreeNode> children = ProjectKindHelper.buildKindNodes(kinds, ROOT_NODE_ID);
        children.forEach(root::addChild);
        TreeView treeView = (TreeView) view.getControl(treeKey);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.focusNode(root);
        // Only the children list is serialized, not the root itself. It is cached after the
        // control has been filled.
        view.getPageCache().put(PROJECT_KIND_LIST_CACHE_KEY, SerializationUtils.toJsonString(children));
    }
}
