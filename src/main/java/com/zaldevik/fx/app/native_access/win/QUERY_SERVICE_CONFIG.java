package com.zaldevik.fx.app.native_access.win;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;

import java.util.Arrays;
import java.util.List;

/**
 * JNA view of the native service configuration record, read from memory filled by
 * QueryServiceConfig.
 */
public class QUERY_SERVICE_CONFIG extends Structure {
    public int dwServiceType;
    public int dwStartType;
    public int dwErrorControl;
    /**
     * The string fields point into the same buffer past the fixed fields, so the Memory must stay
     * referenced while they are read.
     */
    public WTypes.LPWSTR lpBinaryPathName;
    public WTypes.LPWSTR lpLoadOrderGroup;
    public int dwTagId;
    /**
     * Kept as a raw Pointer because dependencies are a double-null-terminated list, not a single
     * string.
     */
    public Pointer lpDependencies;
    public WTypes.LPWSTR lpServiceStartName;
    public WTypes.LPWSTR lpDisplayName;

    public QUERY_SERVICE_CONFIG(Memory memory) {
        // Binds the structure to the given buffer instead of allocating its own, then copies
        // native values into the fields.
        useMemory(memory);
        read();
    }


    /**
     * Must match the native field order exactly; reordering shifts every later field to the wrong
     * offset.
     */
    @Override
    protected List getFieldOrder() {
        return Arrays.asList("dwServiceType", "dwStartType", "dwErrorControl", "lpBinaryPathName", "lpLoadOrderGroup", "dwTagId", "lpDependencies", "lpServiceStartName", "lpDisplayName");
    }

    @Override
    public String toString() {
        return "QUERY_SERVICE_CONFIG{" +
                "dwServiceType=" + dwServiceType +
                ", dwStartType=" + dwStartType +
                ", dwErrorControl=" + dwErrorControl +
                ", lpBinaryPathName='" + lpBinaryPathName + '\'' +
                ", lpLoadOrderGroup='" + lpLoadOrderGroup + '\'' +
                ", dwTagId=" + dwTagId +
                ", lpDependencies=" + lpDependencies +
                ", lpServiceStartName='" + lpServiceStartName + '\'' +
                ", lpDisplayName='" + lpDisplayName + '\'' +
                '}';
    }
}
