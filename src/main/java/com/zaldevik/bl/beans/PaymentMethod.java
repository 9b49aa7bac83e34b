/*
 * Holds one immutable payment method that Jackson builds through the annotated constructor and
 * writes back through getters carrying the same keys, so a value survives a JSON round trip
 * unchanged. WEIGHT_COMPARATOR sorts methods by weight. equals and hashCode both use all six
 * fields, so instances behave consistently as set members and map keys.
 */
package com.zaldevik.bl.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

public class PaymentMethod {
    /**
     * Sorts ascending by weight alone. For weights 2 and 7 it returns 2 - 7 = -5, so the weight-2
     * method comes first. Equal weights return 0 whatever the other fields hold.
     */
    public static final Comparator<PaymentMethod> WEIGHT_COMPARATOR = new Comparator<PaymentMethod>() {
        @Override
        public int compare(PaymentMethod o1, PaymentMethod o2) {
            return o1.weight - o2.weight;
        }
    };

    /**
     * Each key is put both on a constructor parameter and on the matching getter, so the names
     * used for reading and writing cannot drift apart.
     */
    private static final String NAME = "name";
    private static final String REQUIRES_CHANGE = "requiresChange";
    private static final String OPEN_CASH_DRAWER = "openCashDrawer";
    private static final String DELETABLE = "deletable";
    private static final String WEIGHT = "weight";
    private static final String DEFAULT = "default";

    private final String name;
    private final boolean requiresChange;
    private final boolean openCashDrawer;
    private final boolean deletable;
    private final int weight;
    /**
     * Underscored because default is a Java keyword; the JSON key is still "default" through the
     * DEFAULT constant.
     */
    private final boolean _default; //Is default payment method

    @JsonCreator
    public PaymentMethod(@JsonProperty(NAME) String name,
                         @JsonProperty(REQUIRES_CHANGE) boolean requiresChange,
                         @JsonProperty(OPEN_CASH_DRAWER) boolean openCashDrawer,
                         @JsonProperty(DELETABLE) boolean deletable,
                         @JsonProperty(WEIGHT) int weight,
                         @JsonProperty(DEFAULT) boolean _default) {
        this.name = name;
        this.requiresChange = requiresChange;
        this.openCashDrawer = openCashDrawer;
        this.deletable = deletable;
        this.weight = weight;
        this._default = _default;
    }

    @JsonProperty(NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(REQUIRES_CHANGE)
    public boolean isRequiresChange() {
        return requiresChange;
    }

    @JsonProperty(OPEN_CASH_DRAWER)
    public boolean isOpenCashDrawer() {
        return openCashDrawer;
    }

    @JsonProperty(DELETABLE)
    public boolean isDeletable() {
        return deletable;
    }

    @JsonProperty(WEIGHT)
    public int getWeight() {
        return weight;
    }

    @JsonProperty(DEFAULT)
    public boolean isDefault() {
        return _default;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // PaymentMethod.
        if (o == null || getClass() != o.getClass()) return false;

        PaymentMethod that = (PaymentMethod) o;

        if (isRequiresChange() != that.isRequiresChange()) return false;
        if (isOpenCashDrawer() != that.isOpenCashDrawer()) return false;
        if (isDeletable() != that.isDeletable()) return false;
        if (getWeight() != that.getWeight()) return false;
        if (_default != that._default) return false;
        // Two null names are equal, and a null name never equals a non-null one.
        return getName() != null ? getName().equals(that.getName()) : that.getName() == null;
    }

    @Override
    public int hashCode() {
        // Folds the same six fields as equals with multiplier 31, so equal objects get equal
        // hashes; a null name adds 0.
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (isRequiresChange() ? 1 : 0);
        result = 31 * result + (isOpenCashDrawer() ? 1 : 0);
        result = 31 * result + (isDeletable() ? 1 : 0);
        result = 31 * result + getWeight();
        result = 31 * result + (_default ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PaymentMethod{" +
                "name='" + name + '\'' +
                ", requiresChange=" + requiresChange +
                ", openCashDrawer=" + openCashDrawer +
                ", deletable=" + deletable +
                ", weight=" + weight +
                ", _default=" + _default +
                '}';
    }
}
