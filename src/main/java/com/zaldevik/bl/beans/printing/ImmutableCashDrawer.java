/*
 * Holds one cash drawer's label, int array and user-defined flag in final fields set only by the
 * constructor, and Jackson reads and writes each value under the same key. PresetCashDrawers wraps
 * one instance per constant, so presets and deserialized drawers share this behaviour.
 */
package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ImmutableCashDrawer implements CashDrawer {
    private static final String MAKE_AND_MODEL = "makeAndModel";
    private static final String OPEN_CODE = "openCode";
    private static final String USER_DEFINED = "userDefined";

    private final String makeAndModel;
    private final int[] openCode;
    private final boolean userDefined;

    /**
     * Each getter below uses the same key constant as its constructor parameter, so a drawer
     * written to JSON comes back with the same three fields.
     */
    @JsonCreator
    public ImmutableCashDrawer(@JsonProperty(MAKE_AND_MODEL) String makeAndModel,
                               @JsonProperty(OPEN_CODE) int[] openCode,
                               @JsonProperty(USER_DEFINED) boolean userDefined) {
        this.makeAndModel = makeAndModel;
        this.openCode = openCode;
        this.userDefined = userDefined;
    }

    @Override
    @JsonProperty(MAKE_AND_MODEL)
    public String makeAndModel() {
        return makeAndModel;
    }

    @Override
    @JsonProperty(OPEN_CODE)
    public int[] openCode() {
        return openCode;
    }

    @Override
    @JsonProperty(USER_DEFINED)
    public boolean userDefined() {
        return userDefined;
    }
}
