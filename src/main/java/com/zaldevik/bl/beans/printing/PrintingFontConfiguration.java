/*
 * Revisioned, JSON-mapped font settings per document type, with a fallback for types that have no
 * entry. getConfiguration checks the map first and then the default. The with and without methods
 * copy the map into a new HashMap and return a new instance, leaving this one unchanged.
 */
package com.zaldevik.bl.beans.printing;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PrintingFontConfiguration extends RevisionedObject {

    public static final String DOCUMENT_ID = "printingFontConfiguration";

    private static final String CONFIGURATION_MAP = "configurationMap";
    private static final String DEFAULT_CONFIGURATION = "defaultConfiguration";

    private final Map<PrintDocumentType, FontConfiguration> configurationMap;
    private final FontConfiguration defaultConfiguration;

    @JsonCreator
    public PrintingFontConfiguration(@JsonProperty(CONFIGURATION_MAP) Map<PrintDocumentType, FontConfiguration> configurationMap,
                                     @JsonProperty(DEFAULT_CONFIGURATION) FontConfiguration defaultConfiguration) {
        this.configurationMap = configurationMap;
        this.defaultConfiguration = defaultConfiguration;
    }

    @Override
    public String getId() {
        return DOCUMENT_ID;
    }

    @JsonProperty(CONFIGURATION_MAP)
    public Map<PrintDocumentType, FontConfiguration> getConfigurationMap() {
        // Callers get a read-only view, but it reflects the stored map rather than a copy.
        return Collections.unmodifiableMap(configurationMap);
    }

    @JsonProperty(DEFAULT_CONFIGURATION)
    public FontConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * containsKey is checked instead of testing get for null, so a type mapped explicitly to null
     * returns null rather than the default. With only BILL mapped, getConfiguration(ORDER) returns
     * the default.
     */
    public FontConfiguration getConfiguration(PrintDocumentType documentType) {
        if (configurationMap.containsKey(documentType))
            return configurationMap.get(documentType);
        return defaultConfiguration;
    }

    public PrintingFontConfiguration withConfiguration(PrintDocumentType type, FontConfiguration fontConfiguration) {
        Map<PrintDocumentType, FontConfiguration> configurationMap = new HashMap<>(this.configurationMap);
        configurationMap.put(type, fontConfiguration);

        return new PrintingFontConfiguration(configurationMap, this.defaultConfiguration);
    }

    public PrintingFontConfiguration withoutConfiguration(PrintDocumentType type) {
        Map<PrintDocumentType, FontConfiguration> configurationMap = new HashMap<>(this.configurationMap);
        configurationMap.remove(type);

        return new PrintingFontConfiguration(configurationMap, this.defaultConfiguration);
    }

    /**
     * Shares the current map with the new instance; the other methods here copy before changing
     * it, so neither instance alters the other.
     */
    public PrintingFontConfiguration withDefaultConfiguration(FontConfiguration defaultConfiguration) {
        return new PrintingFontConfiguration(configurationMap, defaultConfiguration);
    }

}
