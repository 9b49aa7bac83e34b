/*
 * Base node of a menu tree in which each item has a lazily created UUID and an optional parent.
 */
package com.zaldevik.bl.beans;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class MenuItem {
    private UUID uuid = null;
    /**
     * Transient and ignored by JSON, so a deserialized item starts with no parent.
     */
    protected transient MenuItem parent;

    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        // Made on first read, so two items that were never given a UUID always differ in
        // equalUUID.
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID();
        }
        return uuid;
    }
    public abstract String getText();

    public boolean equalUUID(final MenuItem menuItem) {
        if (menuItem==null){
            return false;
        }
        return getUuid().equals(menuItem.getUuid());
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public MenuItem getParent() {
        return parent;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setParent(MenuItem parent) {
        this.parent = parent;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public List<String> path() {
        MenuItem menuItem = this;
        LinkedList<String> path = new LinkedList<String>();
        // Adds each UUID at the front while walking up the parents, so for a root R, a child C and
        // this item T the result is [R, C, T].
        do {
            path.addFirst(menuItem.getUuid().toString());
            menuItem = menuItem.getParent();
        } while (menuItem != null);
        return path;
    }
}
