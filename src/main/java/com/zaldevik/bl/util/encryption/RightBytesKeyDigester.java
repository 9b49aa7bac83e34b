/*
 * Digests a key into the digestLength bytes of its encoded form that end five bytes before its
 * last byte.
 */
package com.zaldevik.bl.util.encryption;

import java.security.Key;
import java.util.Arrays;

public class RightBytesKeyDigester implements KeyDigester {

  private static final int OFFSET_FROM_END = 5;
  private final int digestLength;

  public RightBytesKeyDigester(int digestLength) {
    this.digestLength = digestLength;
  }

  @Override
  public byte[] digest(Key key) {
    byte[] encoded = key.getEncoded();
    // With 20 encoded bytes and digestLength 8, indices 7 to 14 are copied.
    return Arrays.copyOfRange(
        encoded,
        encoded.length - digestLength - OFFSET_FROM_END,
        encoded.length - OFFSET_FROM_END
    );
  }
}
