/*
 * Turns one node of a sales report tree into a HolderResult. The names of its ancestors below the
 * root give the row's path, and that path's length is passed on as well. Sum, quantity and percent
 * are totals over the node and every node beneath it, each found by its own recursive walk.
 */
package com.zaldevik.fx.app.api.reports.salesdetailed;

import com.zaldevik.fx.app.api.reports.HolderResult;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.utils.tree.TreeNode;

import java.util.LinkedList;
import java.util.List;

final class TreeNodeToHolderResultConverter {
  private TreeNodeToHolderResultConverter() {
  }

  /**
   * Recurses to the root first, then appends names on the way back, so the list runs from the
   * topmost non-root ancestor down to the node, and the root adds nothing. For root → Drinks →
   * Coffee, calling this on Coffee yields [Drinks, Coffee].
   */
  private static List<String> getNamesList(TreeNode<TreeNodeData> node) {
    Utils.requireNonNull(node);
    if (node.isRoot()) {
      return new LinkedList<>();
    }
    List<String> result = getNamesList(node.parent);
    result.add(node.data.getName());
    return result;
  }

  /**
   * Depth-first total of the node's own sum plus every descendant's sum, so a leaf returns just
   * its own value. A node holding 100 with children holding 40 and 60 gives 200.
   */
  private static long getSum(TreeNode<TreeNodeData> node) {
    Utils.requireNonNull(node);

    long sum = node.data.getSum();
    for (TreeNode<TreeNodeData> child : node.children) {
      sum += getSum(child);
    }
    return sum;
  }

  /**
   * Same depth-first total as getSum, but over quantities and accumulated in an int.
   */
  private static int getQuantity(TreeNode<TreeNodeData> node) {
    Utils.requireNonNull(node);

    int sum = node.data.getQuantity();
    for (TreeNode<TreeNodeData> child : node.children) {
      sum += getQuantity(child);
    }
    return sum;
  }

  private static float getPercent(TreeNode<TreeNodeData> node) {
    Utils.requireNonNull(node);

    float sum = node.data.getPercent();
    for (TreeNode<TreeNodeData> child : node.children) {
      sum += getPercent(child);
    }
    return sum;
  }

  static HolderResult toHolderResult(TreeNode<TreeNodeData> node) {
    Utils.requireNonNull (node);

    // Only the ancestors' names are used. For Latte under Drinks → Coffee this is [Drinks,
    // Coffee], and 2 is passed as the size. A direct child of the root gets an empty list and 0.
    List<String> parents = getNamesList(node.parent);
    HolderResult result = new HolderResult(node.data.getName(), parents, parents.size(), node.data.getProduct() != null);

    result.sum = getSum(node);
    result.itemsNumber = getQuantity(node);
    result.percent = getPercent(node);

    return result;
  }
}
