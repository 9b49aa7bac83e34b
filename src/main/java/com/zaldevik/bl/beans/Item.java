package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.courses.Course;

import java.util.List;
import java.util.Set;

/**
 * Represents an order item, a product in a given amount with additional notes on the table. All purchased products correspond to one object of this class.
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class Item extends Discounted {
    /**
     * Generated on construction and again lazily in getUuid, so an item read without one still
     * gets an id; the copy constructor keeps the source's uuid.
     */
    private String uuid;
    private int quantity;
    private List<String> remark;
    private long total;
    private long totalNet;
    private int facebookLikeDiscount;
    private List<Answer> answers;
    private ProductMenuItem item;
    private int answersCost;
    private int seat = 0;
    private int splitValue;
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient int id; //let's not get this saved..
    private Course course;

    public Item() {
        this.uuid = generateUuid();
    }

    /**
     * Copies references, not contents: remark and answers lists are shared with the source item.
     * totalNet and splitValue are not copied.
     */
    public Item(final Item item) {
        this.uuid = item.uuid;
        this.quantity = item.getQuantity();
        this.remark = item.getRemark();
        this.total = item.getTotal();
        this.facebookLikeDiscount = item.getFacebookLikeDiscount();
        this.setDiscount(item.getDiscount());
        this.seat = item.getSeat();
        this.answers = item.getAnswers();
        this.item = item.getItem();
        this.id = item.getId();
        // The source item's own id goes into merged along with every id it had already absorbed.
        merged.add(this.id);
        merged.addAll(item.getMerged());
        this.course = item.course;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setId(final int value) {
        id = value;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public int getId() {
        return id;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public Set<Integer> getMerged() {
        return merged;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    private final transient Set<Integer> merged = new java.util.HashSet<Integer>();

    /**
     * @return quantity - product amount purchased
     */
    public int getQuantity() {
        return quantity;
    }

    public void addQuantity(final int additional) {
        quantity += additional;
        recalculateTotal();
    }

    /**
     * @param quantity - product amount purchased
     */
    public void setQuantity(final int quantity) {
        this.quantity = quantity;
        recalculateTotal();
    }

    /**
     * @return purchased product
     */
    @com.fasterxml.jackson.databind.annotation.JsonSerialize(as = Product.class)
    public ProductMenuItem getItem() {
        return item;
    }

    public void setItem(final ProductMenuItem item) {
        this.item = item;
        recalculateTotal();
    }

    /**
     * @return answers
     */
    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * @param answers - answers
     */
    public void setAnswers(final List<Answer> answers) {
        this.answers = answers;
        recalculateTotal();
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public double getSumDiscount() {
        return this.getDiscount() + this.getFacebookLikeDiscount();
    }

    public int getFacebookLikeDiscount() {
        return facebookLikeDiscount;
    }

    public void setFacebookLikeDiscount(final int facebookLikeDiscount) {
        this.facebookLikeDiscount = facebookLikeDiscount;
    }

    /**
     * Gets the value of this {@link Item}
     *
     * @return value
     */
    public long getTotal() {
        // total is never trusted as stored; every read rebuilds it from price, answers, quantity
        // and both discounts.
        recalculateTotal();
        return total;
    }

    /**
     * Calculates and gets the value of this {@link Item} from application settings
     *
     * @param settings settings
     * @return the calculated total
     */
    public double getTotalWithTax(final com.zaldevik.bl.SettingsFacade settings) {
        recalculateTotal();
        double totalWithPrice = total;
        if (!settings.isTaxIncludedInMenu()) {
            // Tax is added on top only when menu prices exclude it. Example: total 1000 with 20
            // percent VAT gives 1200.0, still in cents.
            totalWithPrice += total * item.getVatOrZero() / 100.0;
        }
        return totalWithPrice;
    }

    /**
     * Calculates and gets the value of this {@link Item} extracting value added tax
     *
     * @param settings settings to check if tax is inside menu or not
     * @return the calculated total
     */
    public double getTotalNoVatDbl(final com.zaldevik.bl.SettingsFacade settings) {
        recalculateTotal();
        if (settings.isTaxIncludedInMenu()) {
            // Unlike getTotalWithTax this returns whole currency units, not cents. Example: total
            // 1200 with VAT 20 gives 12.0 / 1.2 = 10.0.
            return total / 100d / (1d + item.getVatOrZero()/100d);
        } else {
            return total / 100d;
        }
    }

    /**
     * Gets the value of this {@link Item}
     *
     * @return value
     */
    public String getTotalDblString() {
        recalculateTotal();
        // A zero total is shown as "Free" instead of a formatted zero price.
        return total == 0 ? String.valueOf("Free") : com.zaldevik.bl.FormatterUtils.formatPrice(total / 100d);
    }

    public int getSplitValue() {
        return splitValue;
    }

    public void setSplitValue(final int splitValue) {
        this.splitValue = splitValue;
    }

    public long getTotalNet() {
        return totalNet;
    }

    public void setTotalNet(final long totalNet) {
        // The value set here is overwritten at once, because recalculateTotal rebuilds totalNet
        // from price, answers and quantity.
        this.totalNet = totalNet;
    recalculateTotal();
    }

    /**
     * @return notes on the table
     */
    public List<String> getRemark() {
        return remark;
    }

    /**
     * @param remark - notes on the table
     */
    public void setRemark(final List<String> remark) {
        this.remark = remark;
    }

    public void addRemark(final String remark) {
        if (this.remark == null) {
            this.remark = new java.util.ArrayList<String>();
        }
        this.remark.add(remark);
    }

    /**
     * Gets the value of this {@link Item}
     *
     * @return value
     */
    public String getTotalString() {
        recalculateTotal();
        return total == 0 ? String.valueOf("Free") : com.zaldevik.bl.FormatterUtils.formatPrice(total / 100d);
    }

    @Override
    public String toString() {
        // Throws NullPointerException when no product is set.
        return getQuantity() + " " + getItem().getName() + "\n";
    }

    /**
     * Updates answersCost, total and totalNet together. A null product counts as price 0 and null
     * answers as cost 0.
     */
    private void recalculateTotal() {
        double discount = getDiscount();
        discount += facebookLikeDiscount;

        final long priceMI = item != null ? item.getPrice() : 0;
        final int qnt = quantity;
        this.answersCost = 0;
        if (answers != null) {
            for (Answer answer : answers) {
                this.answersCost += answer.getCost();
            }
        }
        // Percent discounts are summed before rounding. Example: (500 + 100) * 2 with 10 + 5
        // percent off gives round(1200 * 85 / 100) = 1020.
        this.total = Math.round((priceMI + answersCost) * qnt * (100d - discount) / 100d);
        // totalNet ignores every discount.
        this.totalNet = (priceMI + answersCost) * qnt;
    }

    /**
     * Holds the value from the last recalculation, so it can be stale until a total getter or
     * setter runs.
     */
    public int getReportsAnswersCost() {
        return this.answersCost;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setUseCustomEquals(boolean useCustomEquals) {
        this.useCustomEquals = useCustomEquals;
    }

    private transient boolean useCustomEquals = false;

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setUseSeatGroup(boolean useSeatGroup) {
        this.useSeatGroup = useSeatGroup;
    }

    private transient boolean useSeatGroup = false;

    public String getUuid() {
        if (this.uuid == null) {
            this.uuid = generateUuid();
        }
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int hashCode() {
        // With custom equality every hash is 0, so equal items under compare always collide in
        // hash sets.
        if (!useCustomEquals) {
            return super.hashCode();
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (useCustomEquals) {
            return compare(obj);
        }
        return super.equals(obj);
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    private String generateUuid() {
        return java.util.UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Items match on product, answers, remarks and both discounts, and on seat only if
     * useSeatGroup is set on this item. Quantity, uuid and id are ignored. A null product on the
     * other item throws.
     */
    public boolean compare(final Object obj) {
        if (obj instanceof Item) {
            Item it = (Item) obj;

            //take the seat into account only when seat grouping is requested
            if (it.seat != this.seat && useSeatGroup) {
                return false;
            }

        /*check product*/
            if (!it.getItem().compareToItem(this.item)) {
                return false;
            }

            /*check answers*/
            if (!answersIsEquals(it)) {
                return false;
            }

            /*check remarks*/
            if (!remarksIsEquals(it)) {
                return false;
            }

            /*check discounts*/
            if (!discIsEquals(it)) {
                return false;
            }

            /*if nothing fail, let's consider them the same */
            return true;
        } else {
            //if it's not an item, we cannot compare it and they're different objects so no luck..
            return false;
        }
    }

    private boolean remarksIsEquals(Item itemToCompare) {
        if (this.remark != null) {
            return this.remark.equals(itemToCompare.getRemark());
        } else {
            return itemToCompare.getRemark() == null;
        }
    }

    private boolean answersIsEquals(Item itemToCompare) {
        if (this.answers != null) {
            return this.answers.equals(itemToCompare.getAnswers());
        } else {
            return itemToCompare.getAnswers() == null;
        }
    }

    private boolean discIsEquals(Item itemToCompare) {
        // getDiscount is compared with equals, so it must not return null.
        return getDiscount().equals(itemToCompare.getDiscount()) && getFacebookLikeDiscount() == itemToCompare.getFacebookLikeDiscount();
    }
}
