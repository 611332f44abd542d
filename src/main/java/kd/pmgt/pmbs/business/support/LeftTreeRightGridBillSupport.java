/*
 * Maps row numbers of a grid that shows only the entries under the selected tree node back to row
 * numbers in the full entry collection. Each call recomputes the visible rows. With no node or the
 * root "001" selected, every entry is visible. Otherwise an entry is visible when its kind field
 * is the selected node or one of its descendants in the tree under rootNode. Entries with no kind
 * are visible only when showEmptyKind is set. The nth visible entry is the one shown at view row
 * n.
 */
package kd.pmgt.pmbs.business.support;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.pmgt.pmbs.business.helper.AuthProjectKindHelper;

/**
 * 左树右表单据支持：把按树节点过滤后表格的行号（视图行号）换算为分录行号
 */
public class LeftTreeRightGridBillSupport {

    private final String kindField;
    private final TreeNode rootNode;
    private final int[] selectedViewRows;
    private final int currentViewRow;
    private final DynamicObjectCollection entries;
    private final String currentNodeId;
    private final boolean showEmptyKind;

    public LeftTreeRightGridBillSupport(String kindField, TreeNode rootNode, int[] selectedViewRows, DynamicObjectCollection entries, String currentNodeId, boolean showEmptyKind) {
        // Used for a multi-row selection. The current row is set to -1, so
        // switchCurrentViewIndex2GridIndex would give -1.
        this(kindField, rootNode, selectedViewRows, -1, entries, currentNodeId, showEmptyKind);
    }

    public LeftTreeRightGridBillSupport(String kindField, TreeNode rootNode, int currentViewRow, DynamicObjectCollection entries, String currentNodeId, boolean showEmptyKind) {
        // Used for a single current row. The empty selection makes
        // switchSelectedViewIndex2GridIndex return an empty array.
        this(kindField, rootNode, new int[0], currentViewRow, entries, currentNodeId, showEmptyKind);
    }

    private LeftTreeRightGridBillSupport(String kindField, TreeNode rootNode, int[] selectedViewRows, int currentViewRow, DynamicObjectCollection entries, String currentNodeId, boolean showEmptyKind) {
        this.kindField = kindField;
        this.rootNode = rootNode;
        this.selectedViewRows = selectedViewRows;
        this.currentViewRow = currentViewRow;
        this.entries = entries;
        this.currentNodeId = currentNodeId;
        this.showEmptyKind = showEmptyKind;
    }

    /** 选中的视图行号 → 分录行号（越界的行忽略） */
    public int[] switchSelectedViewIndex2GridIndex() {
        List<Integer> visible = this.visibleEntryIndexes();
        List<Integer> result = new ArrayList<>(this.selectedViewRows.length);
        for (int viewRow : this.selectedViewRows) {
            // Example: entries 0 to 4 have kinds A, B, A, none, A; node A is selected and
            // showEmptyKind is false. Then visible is [0, 2, 4], and selected view rows [1, 5]
            // give [2], because 5 is past the end.
            if (viewRow >= 0 && viewRow < visible.size()) {
                result.add(visible.get(viewRow));
            }
        }
        return result.stream().mapToInt(Integer::intValue).toArray();
    }

    /** 当前视图行号 → 分录行号，越界时为 -1 */
    public int switchCurrentViewIndex2GridIndex() {
        List<Integer> visible = this.visibleEntryIndexes();
        return this.currentViewRow >= 0 && this.currentViewRow < visible.size() ? visible.get(this.currentViewRow) : -1;
    }

    /** 当前节点下可见的分录行号：节点本身及其下级分类的行，另含未填分类的行 */
    private List<Integer> visibleEntryIndexes() {
        List<Integer> visible = new ArrayList<>(this.entries.size());
        // A null node id counts as the whole tree, so kindIds is built only when filtering is
        // needed.
        boolean all = this.currentNodeId == null || AuthProjectKindHelper.ROOT_NODE_ID.equals(this.currentNodeId);
        Set<String> kindIds = all ? null : this.nodeAndDescendantIds();
        for (int i = 0; i < this.entries.size(); i++) {
            DynamicObject kind = this.entries.get(i).getDynamicObject(this.kindField);
            // Tree node ids are compared with the kind's primary key as a string.
            if (all || (kind == null ? this.showEmptyKind : kindIds.contains(kind.getPkValue().toString()))) {
                visible.add(i);
            }
        }
        return visible;
    }

    private Set<String> nodeAndDescendantIds() {
        Set<String> ids = new HashSet<>(16);
        TreeNode node = findNode(this.rootNode, this.currentNodeId);
        if (node == null) {
            // When the node is not found in the tree, only its own id is matched, so rows of
            // exactly that kind still show.
            ids.add(this.currentNodeId);
        } else {
            collectIds(node, ids);
        }
        return ids;
    }

    /**
     * Depth-first search that returns the first node whose id matches. id must not be null;
     * visibleEntryIndexes ensures this by treating a null id as the root.
     */
    private static TreeNode findNode(TreeNode node, String id) {
        if (node == null) {
            return null;
        }
        if (id.equals(node.getId())) {
            return node;
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = findNode(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds the node and, recursively, every descendant.
     */
    private static void collectIds(TreeNode node, Set<String> ids) {
        ids.add(node.getId());
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                collectIds(child, ids);
            }
        }
    }
}
