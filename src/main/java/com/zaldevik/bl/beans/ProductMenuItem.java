package com.zaldevik.bl.beans;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.serialization.json.ProductMenuItemConverter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a product or category node in the menu hierarchy tree. Nodes with a non-null
 * "products" collection represent category nodes, while nodes with null "products" collection
 * represent leaf nodes (actual products) in the menu hierarchy tree.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(converter = ProductMenuItemConverter.class)
public class ProductMenuItem extends MenuItem implements Cloneable,
        HasPath,
        HasQuestion,
        Product {

    /**
     * Copies only the template's type, text and answers into a new question owned by this item.
     * The template itself is not attached to this item. The questions list is created lazily on
     * the first added question.
     */
    @Override
    public Question addQuest(final Question templateQuestion) {
        final Question newQuestion = new Question(templateQuestion.getType());

        newQuestion.setParent(this);
        newQuestion.setText(templateQuestion.getText());
        if (questions == null) {
            questions = new ArrayList<Question>();
        }

        questions.add(newQuestion);

        if (templateQuestion.getAnswers() != null) {
            for (final Answer answerTemplate : templateQuestion.getAnswers()) {
                newQuestion.addAnswer(answerTemplate);
            }
        }

        return newQuestion;
    }

    /**
     * A question passes when its child nesting depth equals the limit, so the check is inclusive.
     */
    @Override public boolean checkNestedLimit(final int limit, final Question question) {
        return question.getChildQuestionNestedLevel() <= limit;
    }

    public static enum MenuType {
        PC, MOBILE, 
    }

    public static enum Place {
        PC_HOME, PC_CAT, MOB_HOME, MOB_CAT,
    }

    public static class Position {
        final Place place;
        final Integer x;
        final Integer y;

        public Integer getX() {
            return x;
        }

        public Integer getY() {
            return y;
        }

        Position(final Integer x, final Integer y, final Place place) {
            this.x = x;
            this.y = y;
            this.place = place;
        }
    }

    /**
     * The copy is shallow: the products, questions, parents and links collections are shared with
     * the source, so mutating one through the clone also changes the original.
     */
    @Override public final ProductMenuItem clone() {
        ProductMenuItem result = null;

        try {
            result = (ProductMenuItem)super.clone();
        }
        catch (final CloneNotSupportedException ex) {
            throw new RuntimeException(ex); // does not occure
        }

        return result;
    }

    /* Properties */

    private String name;

    /** Names of the ancestors, from the root down to the direct parent. */
    protected List<String> parents = new ArrayList<String>();

    /**
     * Rebuilds the list from scratch on every call, so it reflects the parent's own parents list
     * at the moment of linking. Children already attached below this node are not updated when
     * this node moves. A null parent leaves an empty list.
     */
    private void regenerateParentsList() {
        parents = new ArrayList<String>();
        if (getParent() == null) {
            return;
        }
        // The parent's list already runs from the root down to the grandparent, so appending the
        // parent's name gives root-to-parent order. For a parent "Drinks" under root "Menu", this
        // yields ["Menu", "Drinks"].
        parents.addAll(((ProductMenuItem)getParent()).getParents());
        parents.add(((ProductMenuItem)getParent()).getName());
    }

    /**
     * Overridden so that the cached parents list always follows the parent link; it is excluded
     * from JSON because the tree structure itself defines the parent.
     */
    @Override @JsonIgnore public void setParent(final MenuItem parent) {
        super.setParent(parent);
        regenerateParentsList();
    }

    @Override public List<String> getParents() {
        return parents;
    }

    public void setParents(final List<String> parents) {
        this.parents = parents;
    }

    @Override public String getText() {
        // String.valueOf turns a null display name into the text "null" rather than throwing.
        final String result = String.valueOf(getDisplayName());
        // Categories are shown in upper case so they stand apart from products in the same list.
        return getProducts() != null ? result.toUpperCase() : result;
    }

    private boolean isOutOff;

    private boolean hiddenFromSelfService;

    /** The price in unscaled units i.e. 100 = 1.00. */
    private int price;

    private Double vat;

    private int nesting_level;

    private Integer homePositionX;
    private Integer homePositionY;

    private Integer categoryPositionX;
    private Integer categoryPositionY;

    private Integer mobileHomePositionX;
    private Integer mobileHomePositionY;

    private Integer mobileCategoryPositionX;
    private Integer mobileCategoryPositionY;

    private Integer categoryWeight;

    private String color;

    private String product_description;

    /** if null the menu item is a product */
    private List<ProductMenuItem> products;

    private List<Question> questions;

    private String image;

    private String thumbImage;

    private String code;

    private boolean customPriceEnabled;

    private String kitchenNotes;

    private Map<MenuType, List<ProductMenuLink>> links;

    public boolean isCustomPriceEnabled() {
        return customPriceEnabled;
    }

    public void setCustomPriceEnabled(boolean customPriceEnabled) {
        this.customPriceEnabled = customPriceEnabled;
    }

    @Override public String getName() {
        return FormatterUtils.emptyStringIfNull(name);
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean isOutOff() {
        return isOutOff;
    }

    public void setOutOff(final boolean outOff) {
        this.isOutOff = outOff;
    }

    @Override public int getPrice() {
        return price;
    }

    /**
     * Converts the unscaled price to currency units, e.g. 1250 becomes 12.5.
     */
    @JsonIgnore public double getPriceDbl() {
        return ((double)price / 100.0);
    }

    public void setPrice(final int price) {
        this.price = price;
    }

    @Override public Double getVat() {
        return vat;
    }

    /**
     * Lets tax arithmetic treat a missing VAT as 0 without a null check.
     */
    @JsonIgnore public double getVatOrZero() {
        if (vat == null) {
            return 0;
        }
        else {
            return vat;
        }
    }

    public void setVat(final Double vat) {
        this.vat = vat;
    }

    public String getColor() {
        return FormatterUtils.defaultColorIfNull(color);
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public String getProduct_description() {
        return FormatterUtils.emptyStringIfNull(product_description);
    }

    public void setProduct_description(final String product_description) {
        this.product_description = product_description;
    }

    public List<ProductMenuItem> getProducts() {
        return products;
    }

    public void setProducts(final List<ProductMenuItem> products) {
        this.products = products;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(final List<Question> questions) {
        this.questions = questions;
    }

    @Override public int getNesting_level() {
        return nesting_level;
    }

    public void setNesting_level(final int nesting_level) {
        this.nesting_level = nesting_level;
    }

    public Integer getHomePositionX() {
        return homePositionX;
    }

    public void setHomePositionX(final Integer homePositionX) {
        this.homePositionX = homePositionX;
    }

    public Integer getHomePositionY() {
        return homePositionY;
    }

    public void setHomePositionY(final Integer homePositionY) {
        this.homePositionY = homePositionY;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    /**
     * If the instance this method is called upon stands for a category node (has non-null products
     * collection) returns true. Detects null pointer for the products collection and returns false.
     */
    public boolean isCategory() {
        return products != null;
    }

    public Integer getCategoryWeight() {
        return categoryWeight;
    }

    public void setCategoryWeight(final Integer categoryWeight) {
        this.categoryWeight = categoryWeight;
    }
    
    /**
     * If the instance this method is called upon does not stand for a category node
     * (has null products collection) it throws IllegalArgumentException. Otherwise
     * return quietly.
     * 
     * Method intended for catching improper binding of the current tree node.
     */
    public void requireCategory() {
        if (!isCategory()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A non-empty code is prefixed to the name, e.g. code "12" and name "Tea" give "12 - Tea".
     * Unlike getName, this uses the raw name, so a null name appears as "null".
     */
    @JsonIgnore public String getDisplayName() {
        if (code != null && !code.isEmpty()) {
            return code + " - " + name;
        }
        else {
            return name;
        }
    }

    @JsonIgnore private String getTypeLetter() {
        return isCategory() ? "C" : "P";
    }

    /**
     * Builds a root-to-node path from type letter and lower-cased name, e.g. "/C@drinks/P@tea".
     * Two siblings whose names differ only in case, and share a type, produce the same path.
     */
    @JsonIgnore @Override public String getPath() {
        final String itemId = getTypeLetter() + "@" + getName().toLowerCase();

        if (getParent() == null) {
            return "/" + itemId;
        }

        return ((ProductMenuItem)getParent()).getPath() + "/" + itemId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(final String image) {
        this.image = image;
    }

    public String getThumbImage() {
        return thumbImage;
    }
    
    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    /* Comparators */

    /**
     * Categories (if any) are before products. Products are ordered alphabetically by name.
     * Categories are ordered alphabetically by name when sortCategories is true; otherwise they are
     * ordered by their index in the given list (if on root level) or by their index in the
     * "products" collection of their parent, if any. Otherwise UnsupportedOperation exception is
     * thrown.
     * 
     * @param rootItems This is intended to be a reference to the root of the tree that holds
     *            references to both o1 and o2. It is used to order root level categories.
     * @param sortCategories When true the two passed categories are compared by name and the return
     *            value is independent of the two lists.
     */
    @JsonIgnore public static Comparator<ProductMenuItem> getAlphabetComparator(final List<ProductMenuItem> rootItems,
            final boolean sortCategories) {
        if (rootItems == null) {
            throw new NullPointerException();
        }

        // Order: categories before products. Products are sorted by case-insensitive name.
        // Categories are sorted by name when sortCategories is set, otherwise by their index in
        // the shared parent's list or in rootItems.
        return new Comparator<ProductMenuItem>() {
            @Override public int compare(final ProductMenuItem o1, final ProductMenuItem o2) {
                if (o1 == o2) {
                    return 0;
                }

                if (o1.getProducts() != null && o2.getProducts() != null) {
                    if (sortCategories) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }

                    // Two categories with different parents have no common list to index into, so
                    // they cannot be ordered by position.
                    if (o1.getParent() != null && o1.getParent() != null && o1.getParent() != o2.getParent()) {
                        throw new UnsupportedOperationException();
                    }

                    MenuItem parent = o1.getParent();
                    if (parent == null) {
                        // parent list is root node list, both do not have parents
                        return rootItems.indexOf(o1) - rootItems.indexOf(o2);
                    }
                    else if (parent instanceof ProductMenuItem) {
                        final List<ProductMenuItem> products = ((ProductMenuItem)parent).getProducts();
                        return products.indexOf(o1) - products.indexOf(o2);
                    }
                    else {
                        throw new UnsupportedOperationException();
                    }
                }
                else if (o1.getProducts() != null) {
                    // Only o1 is a category, so it goes first.
                    return -1;
                }
                else if (o2.getProducts() != null) {
                    return 1;
                }
                else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            }
        };
    }

    /**
     * Equality is by value, as in equals, and includes the parent chain, not only identity.
     */
    @JsonIgnore public boolean compareToItem(final ProductMenuItem item2) {
        return this.equals(item2);
    }

    /**
     * Check if any of the children is a category/product with the same name.
     * 
     * @param testedItem
     *            the child candidate item.
     * @return <code>true</code> if another item that is an item of category/product has the same
     *         name.
     */
    @JsonIgnore public boolean hasChildProductMenuItemWithSameNameAs(final ProductMenuItem testedItem) {
        // Leaf nodes (null products) and empty categories cannot contain a clash.
        if (getProducts() == null || getProducts().isEmpty()) {
            return false;
        }

        // Categories and products are checked separately, so a category and a product may share a
        // name under one parent.
        if (testedItem.isCategory()) {
            return hasChildCategoryWithName(testedItem.getName());
        }
        else {
            return hasChildProductWithName(testedItem.getName());
        }
    }

    /**
     * Throws NullPointerException when called on a product, since products is null there.
     */
    @JsonIgnore public boolean hasChildCategoryWithName(final String name) {
        for (ProductMenuItem product : getProducts()) {
            if (product.isCategory() && product.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore public boolean hasChildProductWithName(final String name) {
        for (ProductMenuItem product : getProducts()) {
            if (!product.isCategory() && product.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the prefix itself when it is free. Otherwise it appends " 2", " 3", and so on until
     * no child, of any type, has that name ignoring case. With children "New" and "new 2", the
     * prefix "New" yields "New 3".
     */
    @JsonIgnore private static String recommendNewProductMenuItemName(final String prefix,
            final ProductMenuItem parent) {
        if (prefix == null || prefix.isEmpty()) {
            throw new IllegalArgumentException("prefix");
        }

        if (parent == null || parent.getProducts() == null || parent.getProducts().isEmpty()) {
            // new item is alone in the parent collection
            return prefix;
        }

        String testedName = prefix;
        int counter = 2;
        final Set<String> lowercaseNames = new HashSet<String>();

        for (final ProductMenuItem item : parent.getProducts()) {
            lowercaseNames.add(item.getName().toLowerCase());
        }

        // Terminates because the set of names is finite and each round tries a new suffix.
        while (lowercaseNames.contains(testedName.toLowerCase())) {
            testedName = prefix + " " + Integer.toString(counter);
            counter++;
        }

        return testedName;
    }

    /**
     * Recommend a name for a category that is a child of parentCategory that does not interfere
     * with the names of other categories that are children of parentCategory. It may be used for
     * adding a new category with the recommended name.
     * 
     * @param resources
     *            The ResourcesFacade instance used to obtain localized texts.
     * @param parentCategory
     *            The future parent of the recommended category. May be <code>null</code> if the
     *            recommendation is intended to be used as a name of a root category.
     * @return
     *         A name for a category, that does not interfere with the names of other categories
     *         that are children of parentCategory.
     */
    @JsonIgnore public static String recommendNewCategoryName(final ProductMenuItem parentCategory,
            final ResourcesFacade resources) {
        final String prefix = resources.getResources().getString("sett_products_default_newctg_name"); //$NON-NLS-1$
        return recommendNewProductMenuItemName(prefix, parentCategory);
    }

    /**
     * Recommend a name for a product that is a child of parentCategory that does not interfere with
     * the names of other products that are children of parentCategory. It may be used for adding a
     * new product with the recommended name.
     * 
     * @param resources
     *            The ResourcesFacade instance used to obtain localized texts.
     * @param parentCategory
     *            The future parent of the recommended product. May be <code>null</code> if the
     *            recommendation is intended to be used as a name of a root product.
     * @return
     *         A name for a product, that does not interfere with the names of other products
     *         that are children of parentCategory.
     */
    @JsonIgnore public static String recommendNewProductName(final ProductMenuItem parentCategory,
            final ResourcesFacade resources) {
        final String prefix = resources.getResources().getString("sett_products_default_newprd_name"); //$NON-NLS-1$
        return recommendNewProductMenuItemName(prefix, parentCategory);
    }

    /**
     * Creates and initializes a non-persisted simple ProductMenuItem.<br>
     * 
     * @param parent - ProductMenuItem, parent of the new node.
     * @param isCategory - boolean, determines if the new node is category.
     * @param resources - ResourcesFacade, used for localization.
     * @param settings - SettingsFacade, used for default vat value.
     * @return the new ProductMenuItem.
     */
    @JsonIgnore public static ProductMenuItem create(final ProductMenuItem parent,
            final boolean isCategory,
            final ResourcesFacade resources,
            final SettingsFacade settings) {
        // A parent is required because the new item's VAT and nesting level are derived from it.
        if (parent == null) {
            throw new NullPointerException();
        }

        final ProductMenuItem result = new ProductMenuItem();

        result.setOutOff(false);

        // Inherits the parent's VAT when the parent has one, otherwise falls back to the
        // configured default tax.
        final double defaultVatValue = (parent.getVat() != null) ? parent.getVat()
                : settings.getDefaultTaxPercentage();

        result.setVat(defaultVatValue);
        result.setPrice(0);
        result.setColor("#4b78a6");

        // A parent with a negative nesting level is used only for defaults and is not linked, so
        // the new item keeps a null parent and an empty parents list.
        if (parent.getNesting_level() >= 0) {
            result.setParent(parent);
        }

        // One level below the parent, e.g. a parent at level 0 yields level 1.
        result.setNesting_level(parent.getNesting_level() + 1);

        if (isCategory) {
            result.setName(recommendNewCategoryName(parent, resources));
            result.setProduct_description(resources.getResources()
                    .getString("sett_products_default_newctg_desc")); //$NON-NLS-1$
            // A non-null, even empty, products list is what makes the item a category.
            result.setProducts(new ArrayList<ProductMenuItem>());
        }
        else {
            result.setName(recommendNewProductName(parent, resources));
            result.setProduct_description(resources.getResources()
                    .getString("sett_products_default_newprd_desc")); //$NON-NLS-1$
            result.setProducts(null);
        }

        return result;
    }

    /**
     * Depth-first search that returns the first leaf whose code matches. Categories are never
     * matched themselves. A null code matches the first leaf that has no code.
     */
    private static ProductMenuItem findByCode(final ProductMenuItem item, final String code) {
        if (!item.isCategory()) {
            if (Objects.equals(item.getCode(), code)) {
                return item;
            }
        }
        else {
            for (ProductMenuItem pmi:item.getProducts()) {
                final ProductMenuItem res = findByCode(pmi, code);
                if(res != null)
                    return res;
            }
        }
        return null;
    }

    /**
     * Search the entire menu tree for a product's code.
     * @param code The searched product's code.
     * @param rootItems The menu tree's root.
     * @return The found ProductMenuItem or <code>null</code>
     * if a not found outcome.
     */
    public static ProductMenuItem getProductMenuItemByCode(final String code,
                                                           final List<ProductMenuItem> rootItems) {
        // Root items are searched in list order, so when codes repeat the earliest match wins.
        for (ProductMenuItem rootItem : rootItems) {
            final ProductMenuItem res = findByCode(rootItem, code);
            if (res != null)
                return res;
        }
        return null;
    }

    public Integer getCategoryPositionX() {
        return categoryPositionX;
    }

    public void setCategoryPositionX(final Integer categoryPositionX) {
        this.categoryPositionX = categoryPositionX;
    }

    public Integer getCategoryPositionY() {
        return categoryPositionY;
    }

    public void setCategoryPositionY(final Integer categoryPositionY) {
        this.categoryPositionY = categoryPositionY;
    }

    public Integer getMobileHomePositionX() {
        return mobileHomePositionX;
    }

    public void setMobileHomePositionX(final Integer mobileHomePositionX) {
        this.mobileHomePositionX = mobileHomePositionX;
    }

    public Integer getMobileHomePositionY() {
        return mobileHomePositionY;
    }

    public void setMobileHomePositionY(final Integer mobileHomePositionY) {
        this.mobileHomePositionY = mobileHomePositionY;
    }

    public Integer getMobileCategoryPositionX() {
        return mobileCategoryPositionX;
    }

    public void setMobileCategoryPositionX(final Integer mobileCategoryPositionX) {
        this.mobileCategoryPositionX = mobileCategoryPositionX;
    }

    public Integer getMobileCategoryPositionY() {
        return mobileCategoryPositionY;
    }

    public void setMobileCategoryPositionY(final Integer mobileCategoryPositionY) {
        this.mobileCategoryPositionY = mobileCategoryPositionY;
    }

    public boolean isHiddenFromSelfService() {
        return hiddenFromSelfService;
    }

    public void setHiddenFromSelfService(final boolean hiddenFromSelfService) {
        this.hiddenFromSelfService = hiddenFromSelfService;
    }

    /**
     * Creates and stores an empty list for a menu type that has none, so callers can add links to
     * the returned list directly.
     */
    @JsonIgnore public List<ProductMenuLink> getLinks(final MenuType menuType) {
        List<ProductMenuLink> result = getLinks().get(menuType);

        if (result == null) {
            getLinks().put(menuType, new ArrayList<ProductMenuLink>());
            result = getLinks().get(menuType);
        }

        return result;
    }

    public Map<MenuType, List<ProductMenuLink>> getLinks() {
        if (links == null) {
            links = new HashMap<MenuType, List<ProductMenuLink>>();
        }

        return links;
    }

    /**
     * A null map is replaced by an empty one, so the field is never null after this setter runs.
     */
    public void setLinks(final Map<MenuType, List<ProductMenuLink>> links) {
        this.links = (links != null) ? links : new HashMap<MenuType, List<ProductMenuLink>>();
    }

    @JsonIgnore public static Place getPlace(final boolean isHome, final boolean isMobile) {
        if (isMobile) {
            if (isHome) {
                return Place.MOB_HOME;
            }
            else {
                return Place.MOB_CAT;
            }
        }
        else {
            if (isHome) {
                return Place.PC_HOME;
            }
            else {
                return Place.PC_CAT;
            }
        }
    }

    @JsonIgnore public void setPosition(final int x, final int y, final Place place) {
        setPosition(new Position(x, y, place));
    }

    @JsonIgnore public Position getPosition(final Place place) {
        switch (place) {
            case PC_HOME:
                return new Position(getHomePositionX(), getHomePositionY(), place);

            case PC_CAT:
                return new Position(getCategoryPositionX(), getCategoryPositionY(), place);

            case MOB_HOME:
                return new Position(getMobileHomePositionX(), getMobileHomePositionY(), place);

            case MOB_CAT:
                return new Position(getMobileCategoryPositionX(), getMobileCategoryPositionY(), place);
        }

        // Reached only for a null-free place outside the enum cases; a null place throws
        // NullPointerException at the switch.
        return null;
    }

    @JsonIgnore public void setPosition(final Position position) {
        switch (position.place) {
            case PC_HOME:
                setHomePositionX(position.x);
                setHomePositionY(position.y);
                break;

            case PC_CAT:
                setCategoryPositionX(position.x);
                setCategoryPositionY(position.y);
                break;

            case MOB_HOME:
                setMobileHomePositionX(position.x);
                setMobileHomePositionY(position.y);
                break;

            case MOB_CAT:
                setMobileCategoryPositionX(position.x);
                setMobileCategoryPositionY(position.y);
                break;
        }
    }

    /* Standart methods */

    @Override 
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (!(o instanceof ProductMenuItem)) {
            return false;
        }

        final ProductMenuItem item2 = (ProductMenuItem)o;

        // Positions, VAT and the other scalar fields are compared before the parent chain, which
        // is compared last and recursively.
        if (getPrice() != item2.getPrice()) {
            return false;
        }
        if (!Objects.equals(getVat(), item2.getVat())) {
            return false;
        }

        if (!Objects.equals(getHomePositionX(), item2.getHomePositionX())) {
            return false;
        }

        if (!Objects.equals(getHomePositionY(), item2.getHomePositionY())) {
            return false;
        }

        if (!Objects.equals(getCategoryPositionX(), item2.getCategoryPositionX())) {
            return false;
        }

        if (!Objects.equals(getCategoryPositionY(), item2.getCategoryPositionY())) {
            return false;
        }

        if (!Objects.equals(getMobileHomePositionX(), item2.getMobileHomePositionX())) {
            return false;
        }

        if (!Objects.equals(getMobileHomePositionY(), item2.getMobileHomePositionY())) {
            return false;
        }

        if (!Objects.equals(getMobileCategoryPositionX(), item2.getMobileCategoryPositionX())) {
            return false;
        }

        if (!Objects.equals(getMobileCategoryPositionY(), item2.getMobileCategoryPositionY())) {
            return false;
        }

        if (isOutOff() != item2.isOutOff()) {
            return false;
        }
        if (!getName().equals(item2.getName())) {
            return false;
        }

        if (!getColor().equals(item2.getColor())) {
            return false;
        }

        if (!getProduct_description().equals(item2.getProduct_description())) {
            return false;
        }

        // A category never equals a product, even if all other fields match.
        if (isCategory() && !item2.isCategory()) {
            return false;
        }
        if (!isCategory() && item2.isCategory()) {
            return false;
        }

        if (isHiddenFromSelfService() != item2.isHiddenFromSelfService()) {
            return false;
        }

        if (isCustomPriceEnabled() != item2.isCustomPriceEnabled()) {
            return false;
        }

        if (!Objects.equals(getCode(), item2.getCode())) {
            return false;
        }

        if (!Objects.equals(getKitchenNotes(), item2.getKitchenNotes())) {
            return false;
        }

        // Compares parents by value, which recurses up to the root.
        return getParent() == null ? item2.getParent() == null
                : getParent().equals(item2.getParent());
    }

    /**
     * questions, products, links, categoryWeight, image, thumbImage and kitchenNotes do not take
     * part in the hash. name, color and product_description are read from the raw fields, so a
     * null value and its getter's default give different hashes.
     */
    @Override 
    public int hashCode() {
        int result = 5;
        int prime = 31;
        long temp;
        // Folds the 64-bit VAT bits into 32 bits by XOR of the two halves.
        temp = (vat != null) ? Double.doubleToLongBits(vat) : 0;
        result = prime * result + (int)(temp ^ (temp >>> 32));
        result = prime * result + ((name != null) ? name.hashCode() : 0);
        result = prime * result + (isOutOff ? 1 : 0);
        result = prime * result + price;
        result = prime * result + ((homePositionX != null) ? homePositionX.hashCode() : 0);
        result = prime * result + ((homePositionY != null) ? homePositionY.hashCode() : 0);
        result = prime * result + ((categoryPositionX != null) ? categoryPositionX.hashCode() : 0);
        result = prime * result + ((categoryPositionY != null) ? categoryPositionY.hashCode() : 0);
        result = prime * result + ((mobileHomePositionX != null) ? mobileHomePositionX.hashCode()
                : 0);
        result = prime * result + ((mobileHomePositionY != null) ? mobileHomePositionY.hashCode()
                : 0);
        result = prime * result + ((mobileCategoryPositionX != null) ? mobileCategoryPositionX
                .hashCode() : 0);
        result = prime * result + ((mobileCategoryPositionY != null) ? mobileCategoryPositionY
                .hashCode() : 0);
        result = prime * result + ((color != null) ? color.hashCode() : 0);
        result = prime * result + ((product_description != null) ? product_description.hashCode()
                : 0);
        // The parent's hash is included, which hashes the whole ancestor chain.
        result = prime * result + ((parent != null) ? parent.hashCode() : 0);
        result = prime * result + ((code != null) ? code.hashCode() : 0);
        result = prime * result + (isHiddenFromSelfService() ? 1 : 0);
        result = prime * result + (isCustomPriceEnabled() ? 1 : 0);
        return result;
    }

    public String getKitchenNotes() {
        return kitchenNotes;
    }

    public void setKitchenNotes(String kitchenNotes) {
        this.kitchenNotes = kitchenNotes;
    }

}
