package com.zaldevik.fx.app.utils.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a simple ordered tree. Nodes are only made through the root constructor and addChild,
 * so parent and children always agree; the children list may be reordered in place.
 */
public class TreeNode<T> {
    /**
     * Parent is final, so a node never moves to another parent.
     */
    public final T data;
    public final TreeNode<T> parent;
    public final List<TreeNode<T>> children = new ArrayList<>();

    /**
     * Creates a root node.
     */
    public TreeNode(T data) {
        this(data, null);
    }

    private TreeNode(T data, TreeNode<T> parent) {
        this.data = data;
        this.parent = parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Appends a new last child holding childData and returns it.
     */
    public TreeNode<T> addChild(T childData) {
        TreeNode<T> child = new TreeNode<>(childData, this);
        children.add(child);
        return child;
    }
}
