/*
 * Holds the restaurant's name, slogan, icon and the lines printed in receipt headers and footers
 * as one revisioned document with a fixed id. Every field is stored under a JSON property prefixed
 * with "rest_", with the getter and setter of each pair annotated identically so reading and
 * writing use the same key.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestaurantDetails extends RevisionedObject {

    // doc identifier
    public static final String DOCUMENT_ID = "restaurant_details_doc";

    // Name of restaurant
    private String name;

    // Slogan of restaurant
    private String slogan;

    // Header Information lines
    private List<String> headerPrintInfo;

    // Footer Information lines
    private List<String> footerPrintInfo;

    // Icon of restaurant
    private String icon;

    public RestaurantDetails() {
        // Every instance, including those Jackson creates through this constructor, takes the
        // shared document id.
        setId(DOCUMENT_ID);
    }

    @JsonProperty("rest_name")
    public String getName() {
        return name;
    }

    @JsonProperty("rest_name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("rest_slogan")
    public String getSlogan() {
        return slogan;
    }

    @JsonProperty("rest_slogan")
    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    /**
     * Each list entry is one header line. The list is null until set.
     */
    @JsonProperty("rest_headerprintinfo")
    public List<String> getHeaderPrintInfo() {
        return headerPrintInfo;
    }

    @JsonProperty("rest_headerprintinfo")
    public void setHeaderPrintInfo(List<String> headerPrintInfo) {
        this.headerPrintInfo = headerPrintInfo;
    }

    @JsonProperty("rest_footerprintinfo")
    public List<String> getFooterPrintInfo() {
        return footerPrintInfo;
    }

    @JsonProperty("rest_footerprintinfo")
    public void setFooterPrintInfo(List<String> footerPrintInfo) {
        this.footerPrintInfo = footerPrintInfo;
    }

    @JsonProperty("rest_icon")
    public String getIcon() {
        return icon;
    }

    @JsonProperty("rest_icon")
    public void setIcon(String icon) {
        this.icon = icon;
    }
}
