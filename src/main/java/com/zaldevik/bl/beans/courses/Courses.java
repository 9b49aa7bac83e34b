/*
 * Ordered list of courses, stored under a fixed document id, whose list order is the serving
 * order. Most edits (moving, removing, replacing) build a new Courses from a fresh list and leave
 * this one unchanged. addNewCourse is the exception and appends to the held list in place. New
 * courses get a random UUID id, a unique name and abbreviation found by numbering, and a colour
 * derived from a hash of the id.
 */
package com.zaldevik.bl.beans.courses;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.util.References;
import com.zaldevik.bl.util.hashes.Colorize;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Courses extends RevisionedObject {

    /**
     * Every instance reports this same id, so only one courses document exists.
     */
    public static final String DOCUMENT_ID = "courses";

    private static final String COURSES = "courses";
    private final List<Course> courses;

    @JsonCreator
    public Courses(
        @JsonProperty(COURSES) List<Course> courses
    ) {
        this.courses = courses;
    }

    @Override
    public String getId() {
        return DOCUMENT_ID;
    }

    @JsonProperty(COURSES)
    public List<Course> getCourses() {
        // Read-only view of the list; addNewCourse still changes what this view shows.
        return Collections.unmodifiableList(courses);
    }

    @JsonIgnore
    public Comparator<Course> servingOrderComparator() {
        Map<Course, Integer> indexes = new HashMap<>();
        for (int i=0; i < courses.size(); i++) {
            indexes.put(courses.get(i), i);
        }
        return new Comparator<Course>() {
            @Override
            public int compare(Course o1, Course o2) {
                return References.orIfNull(indexes.get(o1), Integer.MAX_VALUE)
                    - References.orIfNull(indexes.get(o2), Integer.MAX_VALUE);
            }
        };
    }

    @JsonIgnore
    public Course getCourse(String id) {
        for (Course course : courses) {
            if (id.equals(course.getId())) {
                return course;
            }
        }
        return null;
    }

    /**
     * Mutates this instance and returns the appended course. The colour is the FNV-1a based web
     * colour of the id, lowercased.
     */
    @JsonIgnore
    public Course addNewCourse(String baseName) {
        String id = UUID.randomUUID().toString();
        String newName = generateName(baseName);
        String newAbbrev = generateAbbreviation(baseName);
        Course newCourse = new Course(
            id,
            newName,
            newAbbrev,
            new Colorize(HashingAlgorithms.FNV_1A).getWebColor(id).toLowerCase()
        );
        courses.add(newCourse);

        return newCourse;
    }

    @JsonIgnore
    public Courses moveCourseUp(String courseId) {
        List<Course> courses = new LinkedList<>();
        for (Course course : this.courses) {
            if (courseId.equals(course.getId())) {
                // Inserts before the previously copied course: for [A, B, C], moving C gives [A,
                // C, B]. The first course stays at index 0.
                courses.add(Math.max(0, courses.size() - 1), course);
            } else {
                courses.add(course);
            }
        }

        return new Courses(courses);
    }

    @JsonIgnore
    public Courses moveCourseDown(String courseId) {
        List<Course> courses = new LinkedList<>();
        Course addAfter = null;
        for (Course course : this.courses) {
            if (courseId.equals(course.getId())) {
                // The matching course is held back and emitted right after the next course, so
                // moving A in [A, B, C] gives [B, A, C].
                addAfter = course;
            } else {
                courses.add(course);
                if (addAfter != null) {
                    courses.add(addAfter);
                    addAfter = null;
                }
            }
        }

        if (addAfter != null) {
            courses.add(addAfter); // if it was the last element
        }

        return new Courses(courses);
    }

    @JsonIgnore
    public Courses withoutCourse(String selectedCourseId) {
        List<Course> courses = new LinkedList<>();
        for (Course course : this.courses) {
            if (!selectedCourseId.equals(course.getId())) {
                courses.add(course);
            }
        }
        return new Courses(courses);
    }

    /**
     * Replaces by id in place, keeping the position; if no course has that id, the result is an
     * unchanged copy.
     */
    @JsonIgnore
    public Courses withUpdatedCourse(Course course) {
        List<Course> courses = new LinkedList<>();

        for (Course current : this.courses) {
            if (course.getId().equals(current.getId())) {
                courses.add(course);
            } else {
                courses.add(current);
            }
        }
        return new Courses(courses);
    }

    @JsonIgnore
    private String generateName(String baseName) {
        if (!nameExists(baseName)) {
            return baseName;
        }

        for (Integer num : ContiguousSet.create(Range.closed(2, 10000), DiscreteDomain.integers())) {
            String newName = String.format("%s %d", baseName, num);
            if (!nameExists(newName)) {
                return newName;
            }
        }

        throw new IllegalStateException("Could not find an available new name.");
    }

    @JsonIgnore
    private String generateAbbreviation(String name) {
        String baseAbbrev;

        // Names shorter than three characters are simply uppercased; otherwise three or more words
        // give initials ("Main dish course" becomes "MDC") and fewer words give the first three
        // letters ("Soup" becomes "SOU").
        if (name.length() < 3) {
            baseAbbrev = name.toUpperCase();
        } else {
            String[] words = name.trim().replace("  ", " ").split(" ");
            if (words.length >= 3) {
                baseAbbrev = String.format(
                    "%c%c%c",
                    words[0].charAt(0),
                    words[1].charAt(0),
                    words[2].charAt(0)
                ).toUpperCase();
            } else {
                baseAbbrev = name.substring(0, 3).toUpperCase();
            }
        }

        if (!abbrevExists(baseAbbrev)) {
            return baseAbbrev;
        }

        // No space is added before the number, so a taken "SOU" becomes "SOU2".
        for (Integer num : ContiguousSet.create(Range.closed(2, 10000), DiscreteDomain.integers())) {
            String newAbbrev = String.format("%s%d", baseAbbrev, num);
            if (!abbrevExists(newAbbrev)) {
                return newAbbrev;
            }
        }

        throw new IllegalStateException("Could not find an available abbreviation");
    }

    @JsonIgnore
    public boolean nameExists(String name) {
        for (Course course : courses) {
            if (name.equalsIgnoreCase(course.getName())) {
                return true;
            }
        }

        return false;
    }

    @JsonIgnore
    public boolean abbrevExists(String abbrev) {
        for (Course course : courses) {
            if (abbrev.equalsIgnoreCase(course.getAbbreviation())) {
                return true;
            }
        }

        return false;
    }

    @JsonIgnore
    public boolean hasCourse(String courseId) {
        // Returns false for a null id, whereas getCourse calls equals on its id argument.
        if (courseId == null) { return false; }

        for (Course course : courses) {
            if (courseId.equals(course.getId())) {
                return true;
            }
        }

        return false;

    }

    @JsonIgnore
    public MappedCourses withMapping(MenuCourseMapping mapping) {
        return new MappedCourses(this, mapping);
    }
}
