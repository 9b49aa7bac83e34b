package com.zaldevik.fx.app.native_access.win;

import com.sun.jna.Memory;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Service;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.ptr.IntByReference;

public class Advapi32UtilEx extends Advapi32Util {
    /**
     * Uses the two-call size probe: the first call with no buffer only fills p with the byte count
     * needed.
     */
    public static QUERY_SERVICE_CONFIG queryServiceConfig(final W32Service service) {
        IntByReference p = new IntByReference();
        // The return value is ignored on purpose; this call is expected to fail and report the
        // required size.
        Advapi32Ex.INSTANCE.QueryServiceConfig(service.getHandle(), null, 0, p);
        Memory mem = new Memory(p.getValue());
        if (Advapi32Ex.INSTANCE.QueryServiceConfig(service.getHandle(), mem, (int) mem.size(), p)) {
            return new QUERY_SERVICE_CONFIG(mem);
        }
        // Reached only when the second call fails; the error code comes from the last Win32 error.
        throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
    }
}
