/*
 * Builds and checks short-lived PINs that bind a certificate to an hour. The checksum is a hash of
 * requested length over the hashing algorithm's ordinal, the certificate's encoded bytes and an
 * hour count from a TimeProvider. create makes a PIN for the current hour, and parse reads the
 * "checksum-ordinal" text that toString writes. test recomputes the hash for the current and the
 * previous hour and compares it with the checksum. A PIN created at hour h therefore matches while
 * the hour count is h or h+1.
 */
package com.zaldevik.bl.service.http.security;

import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.util.time.TimeProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.concurrent.TimeUnit;

/**
 * The PIN code class represents a pin that a certificate can be tested against.
 */
public class PinCode {

    public static PinCode parse(String pinCode, TimeProvider timeProvider) {

        // Only the first dash splits the text, so "ab12-3" gives checksum "ab12" and ordinal 3.
        int dash = pinCode.indexOf('-');

        // Rejects a missing dash (-1), a leading dash (0) or a trailing dash, so both parts are
        // non-empty.
        if (dash < 1 || dash > pinCode.length() - 2)
            throw new IllegalArgumentException("Invalid PIN format.");

        String checksum = pinCode.substring(0, dash);

        try {

            int calculatorOrdinal = Integer.parseInt(pinCode.substring(dash + 1));
            // An ordinal out of range, including a negative one as in "ab--1", raises
            // ArrayIndexOutOfBoundsException, which is reported below as an unknown calculator.
            HashingAlgorithms calculator = HashingAlgorithms.values()[calculatorOrdinal];

            return new PinCode(checksum, calculator, timeProvider);

        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid PIN format.");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("PIN has an unknown checksum calculator identifier.");
        }

    }

    public static PinCode create(Certificate certificate, HashingAlgorithms calculator, TimeProvider timeProvider, int size) throws CertificateEncodingException {

        // Uses the current hour, so test accepts this PIN during that hour and the next one.
        String checksum = hash(certificate, calculator, (int)timeProvider.currentMillis(TimeUnit.HOURS), size);

        return new PinCode(checksum, calculator, timeProvider);

    }

    /**
     * The algorithm ordinal, the encoded certificate and the hour are written in that order.
     * Testing must use the same three values in the same order, or the hashes differ.
     */
    public static String hash(Certificate certificate, HashingAlgorithms calculator, int time, int size) throws CertificateEncodingException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            output.write(calculator.ordinal());
            output.write(certificate.getEncoded());
            output.write(time);

            return calculator.hash(output.toByteArray(), size);
        } catch (IOException e) {
            throw new IllegalStateException(e); // Cannot occur
        }
    }

    private final String checksum;
    private final HashingAlgorithms calculator;
    private final TimeProvider timeProvider;

    protected PinCode(String checksum, HashingAlgorithms calculator, TimeProvider timeProvider) {
        this.checksum = checksum;
        this.calculator = calculator;
        this.timeProvider = timeProvider;
    }

    /**
     * Tests whether the supplied certificate is valid for this pin code, accepting the current
     * and the previous hour.
     *
     * @param certificate the client certificate.
     * @return a boolean indicating whether the certificate matches this pin.
     */
    public boolean test(Certificate certificate) throws CertificateEncodingException {

        int now = (int) timeProvider.currentMillis(TimeUnit.HOURS);

        for (int time = now - 1; time <= now; ++time) {

            // The hash length comes from the stored checksum, so a PIN made with size n is checked
            // at size n. For an hour count of 1000, hours 999 and 1000 are tried.
            if (checksum.equals(hash(certificate, calculator, time, checksum.length())))
                return true;

        }

        return false;

    }

    @Override
    public String toString() {
        // Produces the text that parse accepts.
        return String.format("%s-%d", checksum, calculator.ordinal());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PinCode pinCode = (PinCode) o;

        if (checksum != null ? !checksum.equals(pinCode.checksum) : pinCode.checksum != null)
            return false;
        if (calculator != pinCode.calculator) return false;
        // timeProvider is part of equality and hashCode, so two PINs with the same text but
        // unequal providers are distinct entries in a set.
        return timeProvider != null ? timeProvider.equals(pinCode.timeProvider) : pinCode.timeProvider == null;
    }

    @Override
    public int hashCode() {
        int result = checksum != null ? checksum.hashCode() : 0;
        result = 31 * result + (calculator != null ? calculator.hashCode() : 0);
        result = 31 * result + (timeProvider != null ? timeProvider.hashCode() : 0);
        return result;
    }
}
