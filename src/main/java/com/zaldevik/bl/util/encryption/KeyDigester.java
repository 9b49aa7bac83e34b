package com.zaldevik.bl.util.encryption;

import java.security.Key;

/**
 * Generates a byte array from a key
 */
public interface KeyDigester {

  /**
   * Returns the bytes derived from the key; their length is set by the implementation.
   */
  byte[] digest(Key key);
}
