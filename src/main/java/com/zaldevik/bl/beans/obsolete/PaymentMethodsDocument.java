/*
 * Deprecated revisioned document that maps payment method names to long values and method names to
 * per-method flags, and also holds a default method name. Jackson skips unknown JSON properties.
 * The static helpers turn a name-to-value map into a display string, a single summed entry, a list
 * ordered by value, or a list of one-entry maps, and getMapFromList rebuilds name-to-position from
 * an ordered list. getPaymentMethodProperties creates flags the first time a name is asked for,
 * and a new cash entry starts with change required and deletion blocked.
 */
package com.zaldevik.bl.beans.obsolete;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Документ, содержащий в себе сведения о принимаемых типах оплаты.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class PaymentMethodsDocument extends RevisionedObject {

    public static final String DOCUMENT_ID = "paymentmethods";
    /**
     * Compared against the upper-cased method name in PaymentMethodProperties, so "cash" and
     * "Cash" match as well.
     */
    public static final String CASH_STRING = "CASH";

    /**
     * getPaymentMethodsMultiString reads these values as amounts in hundredths, while
     * getSortedMethodsList and getMapFromList treat them as ordering positions; what a value means
     * depends on which helper uses the map.
     */
    private Map<String, Long> paymentMethods = new HashMap<>();
    private Map<String, PaymentMethodProperties> properties = new HashMap<String, PaymentMethodProperties>();

    /**
     * Starts as an empty string, not null, so the getter's null check passes on a new document.
     */
    private String defaultPaymentMethod = "";

    public Map<String, PaymentMethodProperties> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, PaymentMethodProperties> properties) {
        this.properties = properties;
    }

    /**
     * Copies the argument into a new HashMap, so later changes to the caller's map do not reach
     * this document. A null argument leaves paymentMethods null instead of the empty default.
     */
    public PaymentMethodsDocument(Map<String, Long> paymentMethods) {
        this.paymentMethods = paymentMethods == null ? null : new HashMap<>(paymentMethods);
    }

    public PaymentMethodsDocument() {
    }

    public Map<String, Long> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * Unlike the constructor, this stores the caller's map reference without copying it.
     */
    public void setPaymentMethods(Map<String, Long> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    /**
     * Бросает NullPointerException, если значение по умолчанию не инициализировано.
     */
    public String getDefaultPaymentMethod() {
        if (defaultPaymentMethod == null) {
            throw new NullPointerException();
        }
        return defaultPaymentMethod;
    }

    /**
     * Бросает NullPointerException при попытке присвоить null.
     */
    public void setDefaultPaymentMethod(String defaultPaymentMethod) {
        if (defaultPaymentMethod == null) {
            throw new NullPointerException();
        }
        this.defaultPaymentMethod = defaultPaymentMethod;
    }

    @JsonIgnore
    public static String getPaymentMethodsMultiString(Map<String, Long> map) {
        // Null and empty input both give null. A single entry gives its full name with no amount.
        if (map == null || map.isEmpty()) {
            return null;
        } else if (map.size() == 1) {
            return map.keySet().iterator().next();
        } else {
            StringBuilder builder = new StringBuilder();
            // The TreeMap puts the names in alphabetical order so the lines come out in a stable
            // order. For {"Card":1250,"Cash":500} the result is "Car " plus formatPrice(12.5), a
            // newline, then "Cas " plus formatPrice(5.0); trim drops the final newline.
            Map<String, Long> treeMap = new TreeMap<String, Long>(map);
            for (String str : treeMap.keySet()) {
                builder.append(str.length() <= 3 ? str : str.substring(0, 3));
                builder.append(" ").append(FormatterUtils.formatPrice(map.get(str) / 100d));
                builder.append("\n");
            }
            return builder.toString().trim();
        }
    }

    @JsonIgnore
    public PaymentMethodProperties getPaymentMethodProperties(String methodName) {
        // Creates default flags for an unknown name and stores them, so repeated calls return the
        // same mutable object and changes made through its setters stay in properties.
        PaymentMethodProperties paymentMethodProperties = properties.get(methodName);
        if (paymentMethodProperties == null) {
            paymentMethodProperties = new PaymentMethodProperties(methodName);
            properties.put(methodName, paymentMethodProperties);
        }
        return paymentMethodProperties;
    }

    @JsonIgnore
    public void updatePropertiesKey(String oldKey, String newKey) {
        // Moves the entry to newKey. If oldKey has no entry, newKey ends up mapped to null.
        PaymentMethodProperties paymentMethodProperties = properties.get(oldKey);
        properties.remove(oldKey);
        properties.put(newKey, paymentMethodProperties);
    }

    @JsonIgnore
    public void removeProperties(String key) {
        properties.remove(key);
    }

    @JsonIgnore
    public static String getPaymentMethodsName(Map<String, Long> map, ResourcesFacade resources) {
        if (map == null || map.isEmpty()) {
            return null;
        } else if (map.size() == 1) {
            return map.keySet().iterator().next();
        } else {
            // With two or more methods, no single name is returned; the text comes from the
            // "payment_method_multiple" resource instead.
            return resources.getResources().getString("payment_method_multiple");
        }
    }

    /**
     * Результирующий массив строго будет иметь число элементов 0 или 1, остальные варианты отсекаются.
     */
    @JsonIgnore
    public static Map<String, Long> getMapConstructed(String key, Long value) {
        // Always returns a new mutable map, never null. It is left empty when the key or the value
        // is null.
        Map<String, Long> result = new HashMap<String, Long>();
        if (key != null && value != null) {
            result.put(key, value);
        }
        return result;
    }

    /**
     * Просто суммирует сумму части оплат и даёт одну единственную строку с итоговым значением.
     */
    @JsonIgnore
    public static Map<String, Long> getMapReducedToOne(String val, Map<String, Long> map) {
        if (val == null || map == null) {
            return null;
        }

        // All values are summed under the single key val, each after intValue(). For val "CARD"
        // and {"A":300,"B":200} the result is {"CARD":500}; an empty map gives {"CARD":0}.
        Map<String, Long> result = new HashMap<>();
        long resultSum = 0;
        for (String key : map.keySet()) {
            resultSum += map.get(key).intValue();
        }
        result.put(val, resultSum);

        return result;
    }

    /**
     * Сортирует методы по значениям map. Методы с меньшим значением идут в начале списка.
     */
    @JsonIgnore
    public static List<String> getSortedMethodsList(Map<String, Long> map) {
        if (map == null) {
            return null;
        }
        List<String> methods = new ArrayList<String>();
        // Keyed by value, so iterating the TreeMap gives names in ascending value order;
        // {"Cash":2,"Card":0,"Bonus":1} becomes ["Card","Bonus","Cash"]. Names that share a value
        // collide, and only the last one put is kept.
        TreeMap<Long, String> sortedMap = new TreeMap<>();
        for (String key : map.keySet()) {
            sortedMap.put(map.get(key), key);
        }
        for (Long number : sortedMap.keySet()) {
            methods.add(sortedMap.get(number));
        }
        return methods;
    }

    /**
     * Восстанавливает индексы элементов по позиции в изначальном массиве.
     */
    @JsonIgnore
    public static Map<String, Long> getMapFromList(List<String> list) {
        if (list == null) {
            return null;
        }

        Map<String, Long> map = new HashMap<>();
        for (String name : list) {
            // Each value is the name's first position in the list via indexOf, so ["Card","Cash"]
            // gives {"Card":0,"Cash":1}, and a repeated name keeps its first index.
            map.put(name, (long) list.indexOf(name));
        }
        return map;
    }

    /**
     * Список одноэлементных карт, упорядоченный по значениям. Ключи - названия типов оплаты, значения - индекс.
     */
    @JsonIgnore
    public static List<Map<String, Long>> getSortedListByMaps(Map<String, Long> map) {
        if (map == null) {
            return null;
        }
        List<Map<String, Long>> result = new ArrayList<>();
        // Uses the same value ordering, then wraps each name with its original value in a
        // one-entry map. getMapConstructed leaves an empty map in any slot whose value is null.
        List<String> sortedNames = getSortedMethodsList(map);
        for (String val : sortedNames) {
            result.add(getMapConstructed(val, map.get(val)));
        }
        return result;
    }

    /**
     * Flags for one payment method. Jackson uses the public no-argument constructor, which leaves
     * all three false, while the package-private constructor used by getPaymentMethodProperties
     * applies the cash defaults.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PaymentMethodProperties {

        private boolean requiresChange = false;
        private boolean deleteBlocked = false;
        private boolean openCashDrawer = false;

        public boolean isRequiresChange() {
            return requiresChange;
        }

        public void setRequiresChange(boolean requiresChange) {
            this.requiresChange = requiresChange;
        }

        public boolean isDeleteBlocked() {
            return deleteBlocked;
        }

        public void setDeleteBlocked(boolean deleteBlocked) {
            this.deleteBlocked = deleteBlocked;
        }

        public boolean isOpenCashDrawer() {
            return openCashDrawer;
        }

        public void setOpenCashDrawer(boolean openCashDrawer) {
            this.openCashDrawer = openCashDrawer;
        }

        public PaymentMethodProperties() {
        }

        PaymentMethodProperties(String method) {
            // A null method name throws here, so getPaymentMethodProperties(null) fails unless an
            // entry for null already exists.
            if (CASH_STRING.equals(method.toUpperCase())) {
                requiresChange = true;
                deleteBlocked = true;
            }
        }
    }
}
