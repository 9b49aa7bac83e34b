package com.zaldevik.fx.app.api.reports.salesdetailed;

import com.zaldevik.bl.beans.Product;

/**
 * One node of a report tree: a category (no product) or a product. Only a node's own lines are
 * counted here; TreeNodeToHolderResultConverter adds up the subtree. Sums are in cents, and the
 * percent is a fraction of the report section's total (0.25 for a quarter).
 */
public class TreeNodeData {
    private final String name;
    private final Product product;
    private long sum;
    private int quantity;
    private float percent;

    /**
     * Package-private, so nodes are only made within this package; sum, quantity and percent start
     * at 0.
     */
    TreeNodeData(String name, Product product) {
        this.name = name;
        this.product = product;
    }

    public String getName() {
        return name;
    }

    /**
     * The product of the first line added to this node, or null for a category node.
     */
    public Product getProduct() {
        return product;
    }

    public long getSum() {
        return sum;
    }

    public int getQuantity() {
        return quantity;
    }

    public float getPercent() {
        return percent;
    }

    /**
     * Called once per line, so totals accumulate: add(300, 2) then add(150, 1) leaves sum 450 and
     * quantity 3.
     */
    void add(long sum, int quantity) {
        this.sum += sum;
        this.quantity += quantity;
    }

    /**
     * The percent stays 0 until this is called.
     */
    void setPercent(float percent) {
        this.percent = percent;
    }
}
