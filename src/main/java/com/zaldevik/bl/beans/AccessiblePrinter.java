package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A printer a terminal reports as reachable, stored under an "accessible_printer_" id. Only read
 * here, so the stored fields (online, pcUUId, ...) are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessiblePrinter extends RevisionedObject {
}
