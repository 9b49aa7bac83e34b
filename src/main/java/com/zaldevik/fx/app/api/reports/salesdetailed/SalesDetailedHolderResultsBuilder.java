package com.zaldevik.fx.app.api.reports.salesdetailed;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.reports.HolderResult;
import com.zaldevik.fx.app.api.reports.ReportData;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.utils.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sales per category and product, one section per bill status. The paid status section comes
 * first, then the non-pay heading with the total of all other statuses, then one section per other
 * status, in enum order. Each section is a status heading row with the section total followed by
 * the category and product rows in menu order; sums are item totals in cents after item, ticket and
 * order discounts, without tax added. Percents are shares of the section total.
 */
public class SalesDetailedHolderResultsBuilder {
    private final DataService dataService;
    private Collection<Order> orders;
    private boolean categoriesOnly;
    /**
     * Used when setPaidStatus is not called.
     */
    private BillStatus paidStatus = BillStatus.RESOLVED_PAID;
    private boolean nonPayHeaderEnabled = true;

    public SalesDetailedHolderResultsBuilder(DataService dataService) {
        Utils.requireNonNull(dataService);
        this.dataService = dataService;
    }

    public SalesDetailedHolderResultsBuilder setOrders(Collection<Order> orders) {
        this.orders = orders;
        return this;
    }

    /**
     * Leaves out product rows that sit inside a category; the category rows still include them.
     */
    public SalesDetailedHolderResultsBuilder setCategoriesOnly(boolean categoriesOnly) {
        this.categoriesOnly = categoriesOnly;
        return this;
    }

    /**
     * The status whose section comes first, outside the non-pay part; its heading is shown even
     * without orders.
     */
    public SalesDetailedHolderResultsBuilder setPaidStatus(BillStatus paidStatus) {
        this.paidStatus = paidStatus;
        return this;
    }

    /**
     * When enabled (the default) the non-pay heading is shown, with 0 when there are no other
     * statuses.
     */
    public SalesDetailedHolderResultsBuilder setNonPayHeaderEnabled(boolean nonPayHeaderEnabled) {
        this.nonPayHeaderEnabled = nonPayHeaderEnabled;
        return this;
    }

    public ReportData build() {
        Utils.requireNonNull(orders, paidStatus);

        ReportData reportData = new ReportData();
        reportData.setMinOrderTime(Long.MAX_VALUE);
        reportData.setMaxOrderTime(Long.MIN_VALUE);

        // EnumMap iterates in enum order, which sets the order of the non-pay sections.
        Map<BillStatus, TreeNode<TreeNodeData>> sections = new EnumMap<>(BillStatus.class);
        // Added before the loop so the paid heading appears even without paid orders.
        sections.put(paidStatus, newRoot());
        for (Order order : orders) {
            reportData.setOrdersCount(reportData.getOrdersCount() + 1);
            reportData.setMinOrderTime(Math.min(order.getLast_update_time(), reportData.getMinOrderTime()));
            reportData.setMaxOrderTime(Math.max(order.getLast_update_time(), reportData.getMaxOrderTime()));

            TreeNode<TreeNodeData> root = sections.get(order.getBill_status());
            if (root == null) {
                root = newRoot();
                sections.put(order.getBill_status(), root);
            }
            for (Ticket ticket : order.getTickets()) {
                for (Item item : ticket.getItems()) {
                    addLine(root, item, lineTotal(order, ticket, item));
                }
            }
        }

        Map<List<String>, Integer> menuPositions = getMenuPositions();
        List<HolderResult> rows = new ArrayList<>();
        // Removed so that the loop below sees only the other statuses.
        addSection(paidStatus, sections.remove(paidStatus), menuPositions, rows);

        List<HolderResult> nonPayRows = new ArrayList<>();
        long nonPayTotal = 0;
        // The non-pay rows are gathered first because their heading, which needs their total, goes
        // before them.
        for (Map.Entry<BillStatus, TreeNode<TreeNodeData>> section : sections.entrySet()) {
            addSection(section.getKey(), section.getValue(), menuPositions, nonPayRows);
            nonPayTotal += section.getValue().data.getSum();
        }
        // When disabled, the other status sections follow the paid section with no heading.
        if (nonPayHeaderEnabled) {
            HolderResult nonPayHolder = new HolderResult(R.string("tab_reports_table_nonpay"), null, 0, false);
            nonPayHolder.sum = nonPayTotal;
            rows.add(nonPayHolder);
        }
        rows.addAll(nonPayRows);

        reportData.setHolderResults(rows);
        return reportData;
    }

    /**
     * The heading carries the upper-case status name, which the sales print layout recognises as
     * a subtotal row.
     */
    private void addSection(BillStatus status, TreeNode<TreeNodeData> root, Map<List<String>, Integer> menuPositions,
                            List<HolderResult> rows) {
        HolderResult statusHolder = new HolderResult(ResManager.getInstance().getBillStatusName(status).toUpperCase(), null, 0, false);
        statusHolder.status = status;
        statusHolder.sum = root.data.getSum();
        rows.add(statusHolder);

        // Must run before addRows, which turns the nodes into rows.
        setPercents(root, root.data.getSum());
        addRows(root, Collections.<String>emptyList(), menuPositions, categoriesOnly, rows);
    }

    /**
     * Position of every menu entry among its siblings, keyed by its category path plus its name.
     */
    private Map<List<String>, Integer> getMenuPositions() {
        Map<List<String>, Integer> positions = new HashMap<>();
        try {
            addMenuPositions(dataService.getMenuItems(), Collections.<String>emptyList(), positions);
        } catch (ServiceException e) {
            // build declares no checked exception, so the failure leaves wrapped.
            throw new TemporaryRethrow(e);
        }
        return positions;
    }

    private static void addMenuPositions(List<ProductMenuItem> items, List<String> path, Map<List<String>, Integer> positions) {
        // A null product list ends the recursion.
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            List<String> itemPath = childPath(path, items.get(i).getName());
            // With equal names on the same path, the first entry's position wins.
            if (!positions.containsKey(itemPath)) {
                positions.put(itemPath, i);
            }
            addMenuPositions(items.get(i).getProducts(), itemPath, positions);
        }
    }

    private static void setPercents(TreeNode<TreeNodeData> node, long total) {
        for (TreeNode<TreeNodeData> child : node.children) {
            // A zero total gives 0 instead of dividing by zero. The percent is a fraction: 250 of
            // 1000 gives 0.25.
            child.data.setPercent(total != 0 ? (float) child.data.getSum() / total : 0);
            // Every descendant is measured against the section total, not against its parent.
            setPercents(child, total);
        }
    }

    /**
     * The root holds no row of its own; its data keeps the total of the whole tree.
     */
    static TreeNode<TreeNodeData> newRoot() {
        return new TreeNode<>(new TreeNodeData("", null));
    }

    /**
     * Item total after its own discounts, then the ticket and order percentage discounts applied
     * one after the other, as in the non-pay report: 10% and 20% on 1000 give 720.
     */
    static long lineTotal(Order order, Ticket ticket, Item item) {
        // Math.round rounds half up: 999 with a 10% ticket discount is 899.1, giving 899. A 100%
        // discount gives 0.
        return Math.round((100.0 - order.getDiscount()) * (100.0 - ticket.getDiscount()) * item.getTotal() / 10000.0);
    }

    /**
     * Adds the sum and the item quantity to the product's node under its category path, creating
     * missing nodes, and to the root. Nodes are matched by name, so equal names are merged.
     */
    static void addLine(TreeNode<TreeNodeData> root, Item item, long sum) {
        TreeNode<TreeNodeData> node = root;
        // One node per parent name, nested in the order getParents returns them.
        for (String category : item.getItem().getParents()) {
            node = getOrAddChild(node, category, null);
        }
        getOrAddChild(node, item.getItem().getName(), item.getItem()).data.add(sum, item.getQuantity());
        // The root also gets every line, so its sum is the section total.
        root.data.add(sum, item.getQuantity());
    }

    private static TreeNode<TreeNodeData> getOrAddChild(TreeNode<TreeNodeData> node, String name, ProductMenuItem product) {
        for (TreeNode<TreeNodeData> child : node.children) {
            // A category and a product with the same name stay separate nodes.
            if (child.data.getName().equals(name) && (child.data.getProduct() == null) == (product == null)) {
                return child;
            }
        }
        return node.addChild(new TreeNodeData(name, product));
    }

    /**
     * Appends the rows of the node's subtree depth first, each parent before its children. Siblings
     * are sorted by menu position, then entries missing from the menu by name.
     */
    static void addRows(TreeNode<TreeNodeData> node, final List<String> path, final Map<List<String>, Integer> menuPositions,
                        boolean categoriesOnly, List<HolderResult> rows) {
        // Sorted in place, so the tree keeps this order after the call.
        Collections.sort(node.children, new Comparator<TreeNode<TreeNodeData>>() {
            @Override
            public int compare(TreeNode<TreeNodeData> o1, TreeNode<TreeNodeData> o2) {
                int result = Integer.compare(position(o1), position(o2));
                // Ties, including every entry missing from the menu, are ordered by name, ignoring
                // case.
                return result != 0 ? result : o1.data.getName().compareToIgnoreCase(o2.data.getName());
            }

            private int position(TreeNode<TreeNodeData> child) {
                Integer position = menuPositions.get(childPath(path, child.data.getName()));
                // Entries missing from the menu go after all listed ones.
                return position == null ? Integer.MAX_VALUE : position;
            }
        });
        for (TreeNode<TreeNodeData> child : node.children) {
            // A product outside any category has no category row to be counted in, so it stays.
            if (!categoriesOnly || child.data.getProduct() == null || node.isRoot()) {
                rows.add(TreeNodeToHolderResultConverter.toHolderResult(child));
            }
            // Children are visited even when this node's row is left out.
            addRows(child, childPath(path, child.data.getName()), menuPositions, categoriesOnly, rows);
        }
    }

    private static List<String> childPath(List<String> path, String name) {
        // A copy, so the caller's path and the map keys built from it stay unchanged.
        List<String> result = new ArrayList<>(path);
        result.add(name);
        return result;
    }
}
