package com.zaldevik.bl.beans.courses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Immutable; equal when all four fields are equal, so an edited copy differs from the stored one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Course {

    /**
     * Shared by the creator and the getters, so the names Course reads and writes stay the same.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String ABBREVIATION = "abbreviation";
    private static final String COLOR = "color";

    private final String id;
    private final String name;
    private final String abbreviation;
    private final String color;

    /**
     * The color is a web color such as "#00a0a0".
     */
    @JsonCreator
    public Course(
        @JsonProperty(ID) String id,
        @JsonProperty(NAME) String name,
        @JsonProperty(ABBREVIATION) String abbreviation,
        @JsonProperty(COLOR) String color
    ) {
        this.id = id;
        this.name = name;
        this.abbreviation = abbreviation;
        this.color = color;
    }

    @JsonProperty(ID)
    public String getId() {
        return id;
    }

    @JsonProperty(NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(ABBREVIATION)
    public String getAbbreviation() {
        return abbreviation;
    }

    @JsonProperty(COLOR)
    public String getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Course.
        if (o == null || getClass() != o.getClass()) return false;

        Course course = (Course) o;
        return Objects.equals(id, course.id)
            && Objects.equals(name, course.name)
            && Objects.equals(abbreviation, course.abbreviation)
            && Objects.equals(color, course.color);
    }

    /**
     * Hashes the same four fields that equals compares. Change both together so equal courses keep
     * equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, abbreviation, color);
    }
}
