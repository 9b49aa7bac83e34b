/*
 * Menu lookups: finds a product menu item by UUID and gives an Item comparator, which can sort by
 * name when asked.
 */
package com.zaldevik.bl;

import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.ProductMenuItem;

import java.util.Comparator;
import java.util.UUID;

public interface MenuUtilsFacade {

    ProductMenuItem findProductMenuItemByUuid(UUID menuItemUuid);

    Comparator<Item> getMenuItemsComparator(boolean sortByName);
}
