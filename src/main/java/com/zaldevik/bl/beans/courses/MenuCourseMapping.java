/*
 * Assigns course ids to menu items, keyed by each item's path in a FlatTree and stored under a
 * fixed document id. Lookups cascade, so an item without its own setting uses the nearest
 * ancestor's course. Changes copy the tree first and return a new mapping, leaving this one
 * unchanged.
 */
package com.zaldevik.bl.beans.courses;

import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.abstractions.FlatTree;
import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MenuCourseMapping extends RevisionedObject {

    public static final String DOCUMENT_ID = "menuCourseMapping";
    private static final String MAPPING = "mapping";

    @JsonProperty(MAPPING)
    private final FlatTree<String, String> mapping;

    public MenuCourseMapping() {
        this(new FlatTree<>());
    }

    /**
     * Copies the tree so edits on the new mapping do not reach this one.
     */
    private MenuCourseMapping(MenuCourseMapping source) {
        this(new FlatTree<>(source.mapping));
    }

    @JsonCreator
    public MenuCourseMapping(
        @JsonProperty(MAPPING) FlatTree<String, String> mapping
    ) {
        this.mapping = mapping;
    }

    @Override
    public String getId() {
        return DOCUMENT_ID;
    }

    @JsonIgnore
    public MenuCourseMapping withMapping(MenuItem item, String courseId) {
        MenuCourseMapping mapping = new MenuCourseMapping(this);
        mapping.mapping.putValue(item.path(), courseId);
        return mapping;
    }

    /**
     * Inherits from the closest mapped ancestor path; the empty root path is never consulted.
     */
    @JsonIgnore
    public String getCourseId(MenuItem item) {
        return mapping.getCascadingValue(item.path());
    }

    /**
     * Ignores inherited settings, only checking the item's own path.
     */
    @JsonIgnore
    public boolean hasDirectCourseSetting(MenuItem item) {
        return mapping.getValue(item.path()) != null;
    }

    /**
     * Removes only the item's own entry; descendants keep their settings, and the item falls back
     * to an ancestor's course.
     */
    @JsonIgnore
    public MenuCourseMapping withoutMapping(MenuItem item) {
        MenuCourseMapping mapping = new MenuCourseMapping(this);
        mapping.mapping.removeValue(item.path());
        return mapping;
    }

    @JsonIgnore
    public MappedCourses withCourses(Courses courses) {
        return new MappedCourses(courses, this);
    }


}
