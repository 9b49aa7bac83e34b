/*
 * Ties a discount to one menu item over an inclusive time window and checks whether an item is
 * promoted, either by full item equality or by name and price only.
 */
package com.zaldevik.bl.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionItem extends Discounted {

	private ProductMenuItem productMenuItem;

	private long dateEnd;
	private long dateStart;

	/**
	 * Uses ProductMenuItem.equals, which also compares VAT, positions, colour, description and
	 * parent, so a renamed parent breaks the match; a time equal to dateStart or dateEnd still
	 * counts.
	 */
	public boolean isPromoted(final ProductMenuItem item, final long time) {
		return item.equals(productMenuItem) && time <= dateEnd
			&& time >= dateStart;
	}

	@JsonProperty("menuItem")
	public ProductMenuItem getProductMenuItem() {
		return productMenuItem;
	}

	@JsonProperty("menuItem")
	public void setProductMenuItem(ProductMenuItem productMenuItem) {
		this.productMenuItem = productMenuItem;
	}

	public long getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(long dateEnd) {
		this.dateEnd = dateEnd;
	}

	public long getDateStart() {
		return dateStart;
	}

	public void setDateStart(long dateStart) {
		this.dateStart = dateStart;
	}

	/**
	 * Matches on case-insensitive name and equal price against the current clock in milliseconds,
	 * e.g. "Tea" at 250 matches "TEA" at 250.
	 */
	public static boolean menuItemIsPromoted(final ProductMenuItem item,
			final PromotionItem promotionItem) {
		return item != null
				&& promotionItem != null
				&& item.getName().equalsIgnoreCase(
						promotionItem.getProductMenuItem().getName())
				&& item.getPrice() == promotionItem.getProductMenuItem()
						.getPrice()
				&& promotionItem.getDateEnd() >= System.currentTimeMillis()
				&& promotionItem.getDateStart() <= System.currentTimeMillis();
	}

	public static Map<String, PromotionItem> buildPromotionMap(
			final List<PromotionItem> promotionItems) {
		final Map<String, PromotionItem> map = new HashMap<String, PromotionItem>();

		if (promotionItems != null) {
			for (final PromotionItem item : promotionItems) {
				// Keys are exact names, so a later promotion with the same name replaces an
				// earlier one.
				map.put(item.getProductMenuItem().getName(), item);
			}

		}

		return map;
	}

}
