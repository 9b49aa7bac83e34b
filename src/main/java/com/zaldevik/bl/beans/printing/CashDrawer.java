/*
 * Read-only view of a cash drawer: label, int array, user-defined flag.
 */
package com.zaldevik.bl.beans.printing;

public interface CashDrawer {
    String makeAndModel();

    int[] openCode();

    boolean userDefined();
}
