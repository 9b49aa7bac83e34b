/*
 * Stores values against key paths in one sorted set, so a hierarchy is kept flat but ordered
 * depth-first. Entries compare only by path, so the set never holds two entries for the same path,
 * and every descendant of a path sorts directly after it. Exact lookups and removals probe the set
 * with a null-valued entry of the same path. Cascading lookups walk toward the root, and cascading
 * removals clear a whole subtree in one contiguous scan. The set is serialized as-is through
 * Jackson.
 */
package com.zaldevik.bl.beans.abstractions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class FlatTree<K extends Comparable<K>, V> {

    /**
     * Equality and hashing use the path only, so an entry with the same path but another value
     * counts as a duplicate inside the set.
     */
    public static final class Entry<K extends Comparable<K>, V> implements Comparable<Entry<K, V>> {
        private static final String PATH = "path";
        private static final String VALUE = "value";

        private final List<K> path;
        private final V value;

        @JsonCreator
        private Entry(
            @JsonProperty(PATH) List<K> path,
            @JsonProperty(VALUE) V value
        ) {
            this.path = path;
            this.value = value;
        }

        @JsonProperty(PATH)
        public List<K> getPath() {
            return path;
        }

        @JsonProperty(VALUE)
        public V getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Entry<?, ?> entry = (Entry<?, ?>) o;

            return getPath().equals(entry.getPath());

        }

        @Override
        public int hashCode() {
            return getPath().hashCode();
        }

        @Override
        public String toString() {
            return "Entry{" +
                "path=" + path +
                ", value=" + value +
                '}';
        }

        /**
         * Compares element by element; when one path is a prefix of the other, the shorter one
         * sorts first, giving the order [a] < [a, b] < [a, c] < [b].
         */
        @Override
        public int compareTo(Entry<K, V> o) {
            Iterator<K> t1 = path.iterator();
            Iterator<K> t2 = o.path.iterator();

            while (t1.hasNext() && t2.hasNext()) {
                K l1 = t1.next();
                K l2 = t2.next();

                int cmp = l1.compareTo(l2);
                if (cmp != 0) {
                    return cmp;
                }
            }

            if (t1.hasNext()) { // One path is shorter
                return 1;
            } else if (t2.hasNext()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    private static final String ENTRIES = "entries";
    @JsonProperty(ENTRIES)
    private final TreeSet<Entry<K, V>> entries;

    public FlatTree() {
        this (new TreeSet<>());
    }

    /**
     * Copies the set, keeping its ordering, so adds and removes on the copy leave the source
     * untouched, though both share the same Entry objects.
     */
    public FlatTree(FlatTree<K, V> source) {
        this(new TreeSet<>(source.entries));
    }

    @JsonCreator
    public FlatTree(
        @JsonProperty(ENTRIES) TreeSet<Entry<K, V>> entries
    ) {
        // Keeps the given set itself; getEntries also exposes this live set.
        this.entries = entries;
    }

    @JsonProperty(ENTRIES)
    public TreeSet<Entry<K, V>> getEntries() {
        return entries;
    }

    public V getValue(List<K> path) {
        // floor returns the greatest entry not above the probe; the path check then rejects a
        // neighbour, so a missing path yields null.
        Entry<K, V> entry = entries.floor(new Entry<>(path, null));
        if (entry != null && path.equals(entry.getPath())) {
            return entry.getValue();
        } else {
            return null;
        }
    }

    public void putValue(List<K> path, V value) {
        // Removal comes first because TreeSet.add keeps an existing entry with an equal path and
        // ignores the new value.
        removeValue(path);
        entries.add(new Entry<>(path, value));
    }

    /**
     * For [a, b, c] it tries [a, b, c], then [a, b], then [a], and returns the first non-null
     * value. The empty root path is never looked up, and a stored null value counts as absent.
     */
    public V getCascadingValue(List<K> lookupPath) {
        // Walk up from the full path towards the root until a value is found
        LinkedList<K> path = new LinkedList<>(lookupPath);
        V value = null;
        while (path.size() > 0 && value == null) {
            value = getValue(path);
            path.removeLast();
        }

        return value;
    }

    public void putCascadingValue(List<K> path, V value) {
        removeCascadingValue(path);
        putValue(path, value);
    }

    public void removeCascadingValue(List<K> path) {
        // Descendants of path sort contiguously from path onward, so the scan stops at the first
        // entry that lacks path as a prefix. An empty path matches, and therefore removes, every
        // entry.
        Iterator<Entry<K,V>> iter = entries.tailSet(new Entry<>(path, null)).iterator();
        while (iter.hasNext()) {
            List<K> currentPath = iter.next().getPath();
            if (currentPath.size() >= path.size() && currentPath.subList(0, path.size()).equals(path)) {
                iter.remove();
            } else {
                break;
            }
        }
    }

    public void removeValue(List<K> path) {
        Entry<K, V> value = entries.floor(new Entry<>(path, null));
        if (value != null && path.equals(value.getPath())) {
            entries.remove(value);
        }
    }

    /**
     * Walks both sorted sets in step and compares path and value, unlike Entry.equals, which
     * ignores values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FlatTree<?, ?> flatTree = (FlatTree<?, ?>) o;

        if (getEntries().size() != flatTree.getEntries().size()) return false;
        Iterator<? extends Entry<?, ?>> it1 = getEntries().iterator();
        Iterator<? extends Entry<?, ?>> it2 = flatTree.getEntries().iterator();
        while (it1.hasNext() && it2.hasNext()) {
            Entry<?, ?> e1 = it1.next();
            Entry<?, ?> e2 = it2.next();
            if (!e1.getPath().equals(e2.getPath()) || !Objects.equals(e1.getValue(), e2.getValue())) {
                return false;
            }
        }
        return true;

    }

    @Override
    public int hashCode() {
        // A sum of per-entry hashes does not depend on order and uses each value, so it stays
        // consistent with equals.
        int hash = 0;
        for (Entry<K, V> entry : getEntries()) {
            hash += entry.hashCode() ^ Objects.hashCode(entry.getValue());
        }
        return hash;
    }

    @Override
    public String toString() {
        return "FlatTree{" +
            "entries=" + entries +
            '}';
    }
}
