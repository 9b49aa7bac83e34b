/*
 * Singleton helper over the menu tree returned by the DataService, where each ProductMenuItem is
 * either a category holding child products or a leaf product, linked upward through getParent. It
 * finds items by UUID with a depth-first search, moves a category one place among its siblings and
 * saves the whole tree, and reports whether a category is first or last among its siblings. It
 * also builds two comparators. The order-item comparator groups by seat, then by the weight of
 * each product's parent category, then by name. The report comparator orders products by their
 * positions in the tree and splices products it cannot find into the menu list it fetched, placing
 * them by their parent names.
 */
package com.zaldevik.fx.app.api;

import com.zaldevik.bl.MenuUtilsFacade;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

public class MenuUtils implements MenuUtilsFacade {

    final DataService dataService;

    private MenuUtils(DataService dataService) {
        this.dataService = dataService;
    }

    private static MenuUtils instance = null;

    /**
     * Created lazily on first use with the DataService from Main.
     */
    public static MenuUtils getInstance() {
        if (instance == null) {
            instance = new MenuUtils(Main.getDataService());
        }
        return instance;
    }

    /**
     * Returns the list that holds the category: its parent's products, or the root menu list for a
     * top-level category; a null list throws NullPointerException.
     */
    private static List<ProductMenuItem> getSiblings(
            List<ProductMenuItem> menu,
            ProductMenuItem category
    ) {
        Objects.requireNonNull(category);
        ProductMenuItem parent = (ProductMenuItem) category.getParent();
        List<ProductMenuItem> products = parent != null ? parent.getProducts() : menu;

        return Objects.requireNonNull(products);
    }

    /**
     * The list starts with the item's immediate parent and climbs one level per pass, stopping
     * once Utils.lastItemOf yields an absent value.
     */
    private static List<MenuItem> getMenuItemParents(MenuItem menuItem) {
        Utils.requireNonNull(menuItem);
        List<MenuItem> result = new ArrayList<>();
        result.add(menuItem.getParent());
        for (; ; ) {
            Optional<MenuItem> lastParent = Utils.lastItemOf(result);
            if (lastParent.isPresent())
                result.add(lastParent.get().getParent());
            else
                return result;
        }
    }

    /**
     * For two products, finds the nearest shared ancestor and returns the pair of children of that
     * ancestor that lead to each side. Example: left under X under R and right under Y under R
     * give parents [X, R] and [Y, R]; Y is not in the left list, R is at leftIndex 1, so the
     * result is [X, Y]. Under the same parent the result is [left, right], and it is empty if no
     * ancestor matches.
     */
    private static List<MenuItem> getFirstDifferentParents(
            ProductMenuItem left,
            ProductMenuItem right
    ) {
        if (left.isCategory() || right.isCategory())
            throw new IllegalArgumentException();
        List<MenuItem> result = new ArrayList<>();

        List<MenuItem> leftParents = getMenuItemParents(left);
        List<MenuItem> rightParents = getMenuItemParents(right);
        for (int rightIndex = 0; rightIndex < rightParents.size(); rightIndex++) {
            int leftIndex = leftParents.indexOf(rightParents.get(rightIndex));
            if (leftIndex < 0) {
                continue;
            } else {
                // Нашли пару, которая имеет общего предка
                result.add(leftIndex == 0 ? left : leftParents.get(leftIndex - 1));
                result.add(rightIndex == 0 ? right : rightParents.get(rightIndex - 1));
                break;
            }
        }

        return result;
    }

    /**
     * Finds the item anywhere in the tree, then checks it with requireCategory.
     */
    private static ProductMenuItem getCategoryByUUID(List<ProductMenuItem> menu, UUID uuid) {
        Utils.requireNonNull(menu, uuid);
        ProductMenuItem category = findProductMenuItemByUuid(menu, uuid);
        category.requireCategory();
        return category;
    }

    /**
     * Searches a fresh menu fetched from the service on every call.
     */
    @Override
    public ProductMenuItem findProductMenuItemByUuid(UUID uuid) {
        try {
            return findProductMenuItemByUuid(dataService.getMenuItems(), uuid);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Depth-first pre-order search: an item is checked before its children, and earlier siblings'
     * subtrees are searched before later siblings, so the first match wins; returns null when
     * nothing matches.
     */
    public static ProductMenuItem findProductMenuItemByUuid(List<ProductMenuItem> menu, UUID uuid) {
        Utils.requireNonNull(menu, uuid);
        for (ProductMenuItem item : menu) {
            if (item.getUuid().equals(uuid))
                return item;
            if (item.getProducts() != null) {
                ProductMenuItem result = findProductMenuItemByUuid(item.getProducts(), uuid);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Swaps the category with its next sibling. Example: siblings [A, B, C] with B at index 1:
     * after the remove the list is [A, C], and adding at index 2 gives [A, C, B]. For the last
     * sibling, the add index passes the list size and List.add throws IndexOutOfBoundsException;
     * isLastInCategory reports that case.
     */
    public final void moveCategoryDown(UUID categoryUUID) {
        List<ProductMenuItem> menu;
        try {
            menu = dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        ProductMenuItem category = getCategoryByUUID(menu, categoryUUID);
        List<ProductMenuItem> products = getSiblings(menu, category);
        Utils.requireNonNull(products);
        int categoryIndex = products.indexOf(category);
        products.remove(categoryIndex);
        products.add(categoryIndex + 1, category);
        try {
            // The sibling list is part of the fetched tree, so saving the whole menu persists the
            // new order.
            dataService.updateMenu(menu);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Mirror of moveCategoryDown; for the first sibling the add index is -1, which List.add
     * rejects, and isFirstInCategory reports that case.
     */
    public final void moveCategoryUp(UUID categoryUUID) {
        List<ProductMenuItem> menu;
        try {
            menu = dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        ProductMenuItem category = getCategoryByUUID(menu, categoryUUID);
        List<ProductMenuItem> products = getSiblings(menu, category);
        Utils.requireNonNull(products);
        int categoryIndex = products.indexOf(category);
        products.remove(categoryIndex);
        products.add(categoryIndex - 1, category);
        try {
            dataService.updateMenu(menu);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * True when the category is at index 0 among its siblings, or among the root list if it is top
     * level.
     */
    public final boolean isFirstInCategory(UUID categoryUUID) {
        List<ProductMenuItem> menu;
        try {
            menu = dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        ProductMenuItem category = getCategoryByUUID(menu, categoryUUID);
        List<ProductMenuItem> products = getSiblings(menu, category);
        Utils.requireNonNull(products);
        return products.indexOf(category) == 0;
    }

    /**
     * True when the category is the final entry of its sibling list.
     */
    public final boolean isLastInCategory(UUID categoryUUID) {
        List<ProductMenuItem> menu;
        try {
            menu = dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        ProductMenuItem category = getCategoryByUUID(menu, categoryUUID);
        List<ProductMenuItem> products = getSiblings(menu, category);
        Utils.requireNonNull(products);
        return products.indexOf(category) == products.size() - 1;
    }

    /**
     * The menu and the maximum category weight are captured once when the comparator is created
     * and are not refreshed during sorting.
     */
    @Override
    public final Comparator<Item> getMenuItemsComparator(final boolean groupBySeats) {
        List<ProductMenuItem> menu;
        try {
            menu = dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        final List<ProductMenuItem> finalMenu = menu;
        final int maxWeight = findMaxCategoryWeight(finalMenu);

        return new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                // When grouping by seat, seat 0 sorts after all others and the rest ascend, e.g.
                // seats 2, 0, 1 sort as 1, 2, 0. Equal seats fall through to the category and name
                // order.
                if (groupBySeats && a.getSeat() != b.getSeat()) {
                    if (a.getSeat() == 0) return 1;
                    if (b.getSeat() == 0) return -1;
                    return Integer.valueOf(a.getSeat()).compareTo(b.getSeat());
                } else {
                    // Looks the product up in the captured menu so it has its tree parent; if it
                    // is not found, the item's own product is used as it is.
                    ProductMenuItem productA = Optional
                            .fromNullable(
                                    findProductMenuItemByUuid(
                                            finalMenu,
                                            a.getItem().getUuid()
                                    )
                            )
                            .or(a.getItem());
                    ProductMenuItem productB = Optional
                            .fromNullable(
                                    findProductMenuItemByUuid(
                                            finalMenu,
                                            b.getItem().getUuid()
                                    )
                            )
                            .or(b.getItem());

                    // Root-level products sort after every category, via a weight above the
                    // maximum. A menu taken from a change event carries no weights: 0 then.
                    int productAParentWeight = productA.getParent() == null ?
                            maxWeight + 1 :
                            Optional.fromNullable(((ProductMenuItem) productA.getParent()).getCategoryWeight()).or(0);
                    int productBParentWeight = productB.getParent() == null ?
                            maxWeight + 1 :
                            Optional.fromNullable(((ProductMenuItem) productB.getParent()).getCategoryWeight()).or(0);

                    // Lower parent weight sorts first; the difference is returned directly as the
                    // comparison result.
                    if (productAParentWeight != productBParentWeight)
                        return productAParentWeight - productBParentWeight;

                    // Products without a name sort after named ones, and two unnamed products
                    // count as equal.
                    if (productA.getName() == null && productB.getName() == null) return 0;
                    if (productA.getName() == null) return 1;
                    if (productB.getName() == null) return -1;
                    return productA.getName().compareTo(productB.getName());
                }
            }
        };
    }

    /**
     * Does not compare weights across siblings: it descends through the last subcategory at each
     * level and returns the weight of the category where the descent stops (null counts as 0).
     * Example: Food with subcategories [Hot, Cold], where Cold has none, returns Cold's weight.
     */
    private int findMaxWeightInSubcategories(ProductMenuItem category) {
        if (!category.isCategory())
            throw new IllegalArgumentException("Not a category!");

        Iterator<ProductMenuItem> subCategories = Iterators.filter(
                category.getProducts().iterator(),
                new Predicate<ProductMenuItem>() {
                    @Override
                    public boolean apply(@Nullable ProductMenuItem input) {
                        return input.isCategory();
                    }
                }

        );

        if (!subCategories.hasNext())
            return (category.getCategoryWeight() == null ? 0 : category.getCategoryWeight());
        else
            return findMaxWeightInSubcategories(Iterators.getLast(subCategories));
    }

    /**
     * Root menus with no categories give 0; otherwise the descent starts from the last root-level
     * category.
     */
    private int findMaxCategoryWeight(List<ProductMenuItem> menu) {
        Iterator<ProductMenuItem> categories = Iterators.filter(
                menu.iterator(),
                new Predicate<ProductMenuItem>() {
                    @Override
                    public boolean apply(@Nullable ProductMenuItem input) {
                        return input.isCategory();
                    }
                }
        );

        if (!categories.hasNext())
            return 0;
        else
            return findMaxWeightInSubcategories(Iterators.getLast(categories));
    }


    /**
     * Orders products by their positions in the menu tree, using the menu fetched once in the
     * constructor.
     */
    private static class ReportItemsComparator implements Comparator<ProductMenuItem> {

        private List<ProductMenuItem> menu;
        /**
         * Synthetic root whose product list is the fetched menu, so the parent-name walk can start
         * from the top like any other level.
         */
        private final ProductMenuItem home = new ProductMenuItem();

        public ReportItemsComparator(DataService dataService) {
            try {
                menu = dataService.getMenuItems();
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }

        /**
         * Returns the menu's own item when the UUID is found. Otherwise it walks
         * source.getParents() from the root, creating missing levels, and appends a clone of the
         * source under the final parent, so the item can be ordered after its real siblings.
         */
        private ProductMenuItem findItemInMenu(ProductMenuItem source) {
            Optional<ProductMenuItem> realItem = Optional.fromNullable(
                    findProductMenuItemByUuid(
                            menu,
                            source.getUuid()
                    )
            );

            if (realItem.isPresent())
                return realItem.get();

            ProductMenuItem parent = home;
            // Because home shares the menu list, top-level parents created below are appended
            // directly to the fetched menu.
            parent.setProducts(menu);
            for (String parentName : source.getParents()) {
                boolean parentFound = false;
                for (ProductMenuItem product : parent.getProducts()) {
                    // Names are matched case-insensitively, and the first match at each level is
                    // taken.
                    if (product.getName().equalsIgnoreCase(parentName)) {
                        parentFound = true;
                        parent = product;
                        break;
                    }
                }
                // A missing level is created and appended last in its parent, so it sorts after
                // every existing sibling.
                if (!parentFound) {
                    ProductMenuItem newParent = new ProductMenuItem();
                    newParent.setName(parentName);
                    newParent.setParent(parent);
                    newParent.setProducts(new ArrayList<>());
                    parent.getProducts().add(newParent);
                    parent = newParent;
                }
            }

            // A clone is inserted rather than the source itself, and because it is appended it
            // lands after the known siblings.
            final ProductMenuItem sourceClone = source.clone();
            parent.getProducts().add(sourceClone);
            sourceClone.setParent(parent);

            return sourceClone;
        }

        @Override
        public int compare(ProductMenuItem left, ProductMenuItem right) {

            // Identical references are equal without any tree lookup.
            if (left == right)
                return 0;

            ProductMenuItem leftItem = findItemInMenu(left);
            ProductMenuItem rightItem = findItemInMenu(right);

            List<MenuItem> itemsToCompare = getFirstDifferentParents(leftItem, rightItem);
            Utils.requireNonNull(itemsToCompare.toArray());

            ProductMenuItem leftProduct = (ProductMenuItem) itemsToCompare.get(0);
            ProductMenuItem rightProduct = (ProductMenuItem) itemsToCompare.get(1);

            ProductMenuItem parent = (ProductMenuItem) leftProduct.getParent();
            // Both products share this parent, so their indices in one list decide the order;
            // top-level pairs use the root menu.
            List<ProductMenuItem> products = parent != null ? parent.getProducts() : menu;

            // Example: indices 3 and 1 give 2, so the left product sorts after the right one.
            return products.indexOf(leftProduct) - products.indexOf(rightProduct);
        }
    }

    /**
     * Each call takes a new snapshot of the menu from the given DataService rather than from this
     * instance's DataService.
     */
    public final Comparator<ProductMenuItem> getReportItemsComparator(DataService dataService) {
        return new ReportItemsComparator(dataService);
    }
}
