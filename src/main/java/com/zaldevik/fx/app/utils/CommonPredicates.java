/*
 * Builds reusable Guava predicates for filtering orders, tickets, revisioned objects, strings and
 * popups, plus combinators that join them. Each factory method returns a fresh anonymous predicate
 * that captures its arguments. distinctBy is the only one whose results depend on earlier calls.
 * Composite predicates such as orderWaiterIds, nonNull() and eqIgnoreCase(String) are built by
 * passing simpler predicates from this class, or functions from CommonTransformers, into anyOf,
 * nonNull or the transformer-based overloads. anyOf and allOf short-circuit, so the order of the
 * given predicates decides which of them are evaluated.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Set;

import javafx.stage.Popup;

import javax.annotation.Nullable;

public class CommonPredicates {
    /**
     * The returned predicate is stateful. Its seen-key set is shared by every call and never
     * cleared, so reuse it for one pass only. It answers true for the first input with each key.
     */
    public static <T, K> Predicate<T> distinctBy(final Function<T, K> keyFn) {
        final Set<K> seen = Sets.newHashSet();
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                // Set.add returns false for a key already present, so only the first input with
                // each key passes.
                return seen.add(keyFn.apply(input));
            }
        };
    }

    /**
     * Delegates to idIn with a one-element set, so matching is by equality of getId against id.
     */
    public static Predicate<RevisionedObject> idIs(String id) {
        return idIn(Collections.singleton(id));
    }

    public static Predicate<RevisionedObject> idIn(Iterable<String> ids) {
        // The ids are copied into a HashSet once, when the predicate is built. Later changes to
        // the given iterable do not affect it, and each lookup takes constant time.
        final Set<String> idSet = Sets.newHashSet(ids);
        return new Predicate<RevisionedObject>() {
            @Override
            public boolean apply(@Nullable RevisionedObject input) {
                // A null input is looked up as a null id, so it matches only when the given ids
                // include null.
                return idSet.contains(input == null ? null : input.getId());
            }
        };
    }

    /**
     * True when the input is strictly greater than number. The bound is the receiver of compareTo,
     * so a negative result means number < input; for example, moreThan(5) accepts 6 and rejects 5.
     */
    public static <T extends Number & Comparable<T>> Predicate<T> moreThan(final T number) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return number.compareTo(input) < 0;
            }
        };
    }

    /**
     * True when the input is strictly below number, since a positive result means number > input;
     * for example, lessThan(5) accepts 4 and rejects 5.
     */
    public static <T extends Number & Comparable<T>> Predicate<T> lessThan(final T number) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return number.compareTo(input) > 0;
            }
        };
    }

    /**
     * Matches by reference identity, not equals, so two equal but distinct objects do not match.
     */
    public static <T> Predicate<T> id(final T identity) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return input == identity;
            }
        };
    }

    public static Predicate<Order> orderBilledBetweenHours(final Range<Integer> hourRange) {
        // Each thread gets its own Calendar because apply overwrites the calendar's time on every
        // call, and one shared mutable Calendar could mix up hours across threads. The calendar
        // uses the default time zone, so the hour is local.
        final ThreadLocal<Calendar> calendars = new ThreadLocal<Calendar>() {
            @Override
            protected Calendar initialValue() {
                return GregorianCalendar.getInstance();
            }
        };
        return new Predicate<Order>() {
            @Override
            public boolean apply(@Nullable Order input) {
                Calendar calendar = calendars.get();
                // The order's last update time in milliseconds is taken as the billing time. Hour
                // of day runs from 0 to 23, so Range.closedOpen(18, 22) accepts orders updated
                // from 18:00 through 21:59.
                calendar.setTimeInMillis(input.getLast_update_time());
                return hourRange.contains(calendar.get(Calendar.HOUR_OF_DAY));
            }
        };
    }

    /**
     * billStatus is the receiver of equals, so an order with a null bill status gives false rather
     * than an error. The assert only fires when assertions are enabled.
     */
    public static Predicate<Order> orderBillStatus( final BillStatus billStatus) {
        return new Predicate<Order>() {
            @Override
            public boolean apply(@Nullable Order input) {
                assert input != null;
                return billStatus.equals(input.getBill_status());
            }
        };
    }

    /**
     * Compares the primitive long waiter id for exact equality.
     */
    public static Predicate<Order> orderWaiterId(final long waiterId) {
        return new Predicate<Order>() {
            @Override
            public boolean apply(@Nullable Order input) {
                assert input != null;
                return input.getWaiter_id() == waiterId;
            }
        };
    }

    /**
     * Builds one orderWaiterId predicate per id and ORs them, so an order matches when its waiter
     * id is any of the given ids. An empty collection matches nothing. Collections2.transform
     * returns a lazy view, so the predicates are rebuilt on each evaluation and later changes to
     * waiterIds are seen.
     */
    public static Predicate<Order> orderWaiterIds(Collection<Long> waiterIds) {
        return anyOf(Collections2.transform(waiterIds,
                new Function<Long,Predicate<Order>>() {
                    @Nullable
                    @Override
                    public Predicate<Order> apply(@Nullable Long input) {
                        return orderWaiterId(input);
                    }
                }));
    }

    /**
     * status is the receiver of equals, so a ticket with a null status yields false.
     */
    public static Predicate<Ticket> ticketStatus(final TicketStatus status) {
        return new Predicate<Ticket>() {
            @Override
            public boolean apply(@Nullable Ticket input) {
                return status.equals(input.getTicketStatus());
            }
        };
    }

    /**
     * Guards predicate against null: a null input gives false, and predicate is called only for
     * non-null values.
     */
    public static <T> Predicate<T> nonNull(final Predicate<T> predicate) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return input != null && predicate.apply(input);
            }
        };
    }

    /**
     * Accepts exactly the non-null inputs by combining the null guard with the always-true
     * predicate.
     */
    public static <T> Predicate<T> nonNull() {
        return nonNull(CommonPredicates.<T>any());
    }

    public static <T> Predicate<T> any() {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return true;
            }
        };
    }

    /**
     * Wraps the varargs array as a fixed list and evaluates it through the Iterable overload.
     */
    public static <T> Predicate<T> anyOf(final Predicate<T>... predicates) {
        return anyOf(Arrays.asList(predicates));
    }

    /**
     * Returns true at the first predicate that accepts, in iteration order. With no predicates it
     * returns false.
     */
    public static <T> Predicate<T> anyOf(final Iterable<Predicate<T>> predicates) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                for (Predicate<T> predicate: predicates) {
                    if (predicate.apply(input)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static <T> Predicate<T> allOf(final Predicate<T>... predicates) {
        return allOf(Arrays.asList(predicates));
    }

    /**
     * Returns false at the first predicate that rejects. With no predicates, every input passes.
     */
    public static <T> Predicate<T> allOf(final Iterable<Predicate<T>> predicates) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                for (Predicate<T> predicate: predicates) {
                    if (!predicate.apply(input)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * o is the receiver of equals, so o must not be null, while a null input simply yields false.
     */
    public static <T> Predicate<T> eq(final T o) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return o.equals(input);
            }
        };
    }

    /**
     * Applies transformer once to o when the predicate is built and again to each input, then
     * compares the two results. For example, with a lower-casing transformer, a predicate built
     * from "ABC" matches "abc".
     */
    public static <T> Predicate<T> eq(final Object o, final Function<Object, T> transformer) {
        final T subject = transformer.apply(o);
        assert subject != null;
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return subject.equals(transformer.apply(input));
            }
        };
    }

    public static Predicate<String> eqIgnoreCase(String subject) {
        return eqIgnoreCase(subject, CommonTransformers.<String>identity());
    }

    /**
     * Applies transformer to the input and compares the result with subject ignoring case, so
     * eqIgnoreCase("Tea") accepts both "TEA" and "tea".
     */
    public static <T> Predicate<T> eqIgnoreCase(final String subject, final Function<T, String> transformer) {
        return new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return transformer.apply(input).equalsIgnoreCase(subject);
            }
        };
    }

    /**
     * Prefix test on the input: startsWith("ab") accepts "abc" but not "cab".
     */
    public static Predicate<String> startsWith(final String subject) {
        return new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                return input.startsWith(subject);
            }
        };
    }

    public static Predicate<Popup> popupIsShowing() {
        return new Predicate<Popup>() {
            @Override
            public boolean apply(@Nullable Popup input) {
                return input.isShowing();
            }
        };
    }
}
