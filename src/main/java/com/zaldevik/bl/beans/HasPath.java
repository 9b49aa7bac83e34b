/*
 * Declares getPath, which Answer builds from its parents.
 */
package com.zaldevik.bl.beans;

public interface HasPath {
    String getPath();
}
