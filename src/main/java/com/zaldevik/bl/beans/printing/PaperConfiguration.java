package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import javafx.print.PageOrientation;

import java.util.Objects;

/**
 * A paper size with its printable area: offset from the top left corner and size, in millimetres.
 */
public class PaperConfiguration {

    /**
     * Shared by the creator and the getters, so the read and written names never differ.
     */
    private static final String NAME = "name";
    private static final String OFFSET_X = "offsetX";
    private static final String OFFSET_Y = "offsetY";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String ORIENTATION = "orientation";

    private final String name;
    private final float offsetX;
    private final float offsetY;
    private final float width;
    private final float height;
    private final PageOrientation orientation;

    /**
     * A measure absent from the JSON reads as 0. An absent name or orientation reads as null.
     * Orientation is read by enum constant name.
     */
    @JsonCreator
    public PaperConfiguration(@JsonProperty(NAME) String name,
                              @JsonProperty(OFFSET_X) float offsetX,
                              @JsonProperty(OFFSET_Y) float offsetY,
                              @JsonProperty(WIDTH) float width,
                              @JsonProperty(HEIGHT) float height,
                              @JsonProperty(ORIENTATION) PageOrientation orientation) {
        this.name = name;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    @JsonProperty(NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(OFFSET_X)
    public float getOffsetX() {
        return offsetX;
    }

    @JsonProperty(OFFSET_Y)
    public float getOffsetY() {
        return offsetY;
    }

    @JsonProperty(WIDTH)
    public float getWidth() {
        return width;
    }

    @JsonProperty(HEIGHT)
    public float getHeight() {
        return height;
    }

    @JsonProperty(ORIENTATION)
    public PageOrientation getOrientation() {
        return orientation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaperConfiguration that = (PaperConfiguration) o;
        // Float.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0. This matches
        // the Float hashes that hashCode builds.
        return Float.compare(offsetX, that.offsetX) == 0
            && Float.compare(offsetY, that.offsetY) == 0
            && Float.compare(width, that.width) == 0
            && Float.compare(height, that.height) == 0
            && Objects.equals(name, that.name)
            && orientation == that.orientation;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the floats to Float, whose hash agrees with Float.compare, so equal
        // papers hash alike.
        return Objects.hash(name, offsetX, offsetY, width, height, orientation);
    }

    /**
     * The paper name, as shown in the paper list.
     */
    @Override
    public String toString() {
        // A null name shows as null in the list.
        return name;
    }
}
