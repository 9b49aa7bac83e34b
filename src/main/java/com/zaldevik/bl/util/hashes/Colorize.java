package com.zaldevik.bl.util.hashes;

import com.zaldevik.bl.security.hashing.HashingAlgorithm;
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Generates a colour from a given token
 */
public class Colorize {

  private final HashingAlgorithm algorithm;

  public Colorize(HashingAlgorithm algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Return the hashed token as a web colour e.g. #3e4da7
   */
  public String getWebColor(String token) {
    String hashResult = algorithm.hash(token.getBytes(StandardCharsets.UTF_8), 6);
    // The hash result is read as a base-36 number and rewritten in hex.
    String hex = new BigInteger(hashResult, 36).toString(16);
    // Short hex values are left-padded with zeros so six digits always exist; longer ones keep
    // only their first six.
    hex = Strings.padStart(hex, 6, '0');
    return String.format("#%s", hex.substring(0, 6));
  }
}
