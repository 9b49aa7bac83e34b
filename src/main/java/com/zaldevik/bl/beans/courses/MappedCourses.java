/*
 * Joins a course list with a menu-to-course mapping so a menu item can be resolved straight to its
 * Course. The mapping gives a course id, and that id is looked up in the courses.
 */
package com.zaldevik.bl.beans.courses;

import com.zaldevik.bl.beans.MenuItem;

public class MappedCourses {

    private final Courses courses;
    private final MenuCourseMapping mapping;

    public MappedCourses(Courses courses, MenuCourseMapping mapping) {
        this.courses = courses;
        this.mapping = mapping;
    }

    /**
     * Returns null when no id is mapped or when the mapped id is not in the course list.
     */
    public Course getCourse(MenuItem menuItem) {
        String courseId = this.mapping.getCourseId(menuItem);
        if (courseId != null) {
            return this.courses.getCourse(courseId);
        } else {
            return null;
        }
    }

}
