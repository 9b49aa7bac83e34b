package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A printer as named by the operating system of one device (terminal).
 */
public class PrintTarget {

    private static final String DEVICE_ID = "deviceId";
    private static final String PRINTER_NAME = "printerName";

    private final String deviceId;
    private final String printerName;

    /**
     * One printer name on two devices gives two distinct targets; equality needs both fields.
     */
    @JsonCreator
    public PrintTarget(@JsonProperty(DEVICE_ID) String deviceId,
                       @JsonProperty(PRINTER_NAME) String printerName) {
        this.deviceId = deviceId;
        this.printerName = printerName;
    }

    @JsonProperty(DEVICE_ID)
    public String getDeviceId() {
        return deviceId;
    }

    @JsonProperty(PRINTER_NAME)
    public String getPrinterName() {
        return printerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrintTarget that = (PrintTarget) o;
        return Objects.equals(deviceId, that.deviceId) && Objects.equals(printerName, that.printerName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(deviceId, printerName);
    }

    /**
     * The printer name, as shown in the printer lists.
     */
    @Override
    public String toString() {
        // Only the printer name is shown, so targets on different devices with the same name look
        // alike in the lists.
        return printerName;
    }
}
