/*
 * Immutable description of a table: its name, seat count and sticky flag. Jackson reads and writes
 * it through the named properties of the three-argument constructor. The name, countSeats and
 * sticky methods return a changed copy instead of mutating.
 */
package com.zaldevik.bl.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TableProperty {

    private static final String NAME = "name";
    private static final String COUNT_SEATS = "countSeats";
    private static final String STICKY = "sticky";

    public static final int DEFAULT_SEATS = 4;

    private final String name;
    private final int countSeats;
    private final boolean sticky;

    public TableProperty() {
        // Defaults to an empty name, DEFAULT_SEATS seats and not sticky.
        this("", DEFAULT_SEATS, false);
    }

    public TableProperty(String name, int countSeats) {
        this(name, countSeats, false);
    }

    @JsonCreator
    public TableProperty(@JsonProperty(NAME) String name,
                             @JsonProperty(COUNT_SEATS) int countSeats,
                           @JsonProperty(STICKY) boolean sticky) {
        this.name = name;
        this.countSeats = countSeats;
        this.sticky = sticky;
    }

    @JsonProperty(NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(COUNT_SEATS)
    public int getCountSeats() {
        return countSeats;
    }

    @JsonProperty(STICKY)
    public boolean isSticky() {
        return sticky;
    }

    public TableProperty name(String name) {
        // Returns a copy, so callers must use the result. For example, t.countSeats(6) leaves t
        // with its old count.
        return new TableProperty(name, countSeats, sticky);
    }

    public TableProperty countSeats(int countSeats) {
        return new TableProperty(name, countSeats, sticky);
    }

    public TableProperty sticky(boolean sticky) {
        return new TableProperty(name, countSeats, sticky);
    }
}
