/*
 * Describes a print remark: a title, a flag for appending text, a color and semicolon-separated
 * tags. Unset title and color are replaced by defaults from FormatterUtils when read.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.FormatterUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Remark {
    public Remark() {
    }

    public Remark(String title, boolean addText, String color, String tags) {
        this.title = title;
        this.addText = addText;
        this.color = color;
        this.tags = tags;
    }

    // Text to print
    private String title;

    // Append anyway or not
    private boolean addText;

    private String color;

    private String tags = "";

    public String getTitle() {
        return FormatterUtils.emptyStringIfNull(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAddText() {
        return addText;
    }

    public void setAddText(boolean addText) {
        this.addText = addText;
    }

    public String getColor() {
        return FormatterUtils.defaultColorIfNull(color);
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isTagPresent(String tag) {
        if (tag == null) {
            // A null tag matches every remark.
            return true;
        }
        // Each tag is trimmed and compared case-insensitively. Tags "hot; Bar" match "bar". The
        // default empty string splits to one empty tag, which matches only an empty query.
        String[] aTags = tags.split(";");
        for (String aTag : aTags) {
            if (aTag.trim().equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
