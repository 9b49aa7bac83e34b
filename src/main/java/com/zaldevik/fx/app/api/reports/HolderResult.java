/*
 * Holds one report row as public fields that report code assigns directly; different reports fill
 * different fields. The hours builder reads name, nesting, login, logout and earned values,
 * userName, userModified, userBy and the group flag.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;

import java.util.ArrayList;
import java.util.List;

public class HolderResult {
    public final String name;
    public final List<String> parents;
    public int itemsNumber;
    public int nesting;
    public long sum;
    public final boolean isItem;
    public ArrayList<HolderResult> children;

    public float percent;
    public BillStatus status;

    public long userId;
    public long loginTime;
    public long logoutTime;
    public double earned;
    public String userName;
    public String userModified;
    public String userBy;
    public int sumNet;
    public long employeeCost;
    public long profit;

    private boolean group;

    /**
     * Only name, parents, nesting and isItem are set here; every other field keeps its Java
     * default until a caller assigns it.
     */
    public HolderResult(final String name, final List<String> parents, final int nesting, final boolean isItem) {
        this.name = name;
        this.parents = parents;
        this.nesting = nesting;
        this.isItem = isItem;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
