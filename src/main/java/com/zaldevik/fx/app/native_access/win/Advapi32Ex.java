package com.zaldevik.fx.app.native_access.win;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * Adds QueryServiceConfig, which the base Advapi32 mapping does not declare here.
 */
public interface Advapi32Ex extends Advapi32 {
    /**
     * UNICODE options map the call to the wide-character variant of the function.
     */
    Advapi32Ex INSTANCE = Native.loadLibrary("Advapi32", Advapi32Ex.class, W32APIOptions.UNICODE_OPTIONS);

    boolean QueryServiceConfig(Winsvc.SC_HANDLE handle, Memory mem, int size, IntByReference p);
}
