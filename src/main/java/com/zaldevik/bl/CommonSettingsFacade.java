/*
 * Declares no methods, so it only names a type that implementers share.
 */
package com.zaldevik.bl;

public interface CommonSettingsFacade {
}
