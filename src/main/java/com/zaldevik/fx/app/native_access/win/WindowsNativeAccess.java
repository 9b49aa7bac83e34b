package com.zaldevik.fx.app.native_access.win;

import com.zaldevik.fx.app.native_access.NativeAccess;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Service;
import com.sun.jna.platform.win32.W32ServiceManager;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Controls the CouchDB Windows service found by name at creation time.
 */
public class WindowsNativeAccess implements NativeAccess {

    // The token group attribute of a group that is enabled (winnt.h); JNA does not name it.
    private static final int SE_GROUP_ENABLED = 0x00000004;

    private final String serviceName;


    public static NativeAccess newInstance() throws IOException {
        // Lists every service regardless of state so a stopped CouchDB service is still found.
        final Process process = Runtime.getRuntime().exec(new String[]{"sc", "query", "state=", "all"});
        return new WindowsNativeAccess(parseServiceName(process.getInputStream()));
    }

    /**
     * Returns the last SERVICE_NAME line mentioning "Apache CouchDB", or null when none matches;
     * later matches overwrite earlier ones.
     */
    static String parseServiceName(final InputStream in) throws IOException {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        String s, sn = null;
        while ((s = bufferedReader.readLine()) != null) {
            if (s.startsWith("SERVICE_NAME:") && s.contains("Apache CouchDB")) {
                sn = s.substring("SERVICE_NAME:".length()).trim();
            }
        }
        return sn;
    }

    private WindowsNativeAccess(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public boolean isAdministrator() {
        // True when the builtin Administrators group is enabled in the current process token;
        // a deny-only membership does not count.
        final WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY, token)) {
            return false;
        }
        try {
            final IntByReference length = new IntByReference();
            Advapi32.INSTANCE.GetTokenInformation(token.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenGroups, null, 0, length);
            if (length.getValue() <= 0) {
                return false;
            }
            final WinNT.TOKEN_GROUPS groups = new WinNT.TOKEN_GROUPS(length.getValue());
            if (!Advapi32.INSTANCE.GetTokenInformation(token.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenGroups, groups, length.getValue(), length)) {
                return false;
            }
            for (final WinNT.SID_AND_ATTRIBUTES group : groups.getGroups()) {
                if ((group.Attributes & SE_GROUP_ENABLED) != 0
                        && Advapi32.INSTANCE.IsWellKnownSid(group.Sid, WinNT.WELL_KNOWN_SID_TYPE.WinBuiltinAdministratorsSid)) {
                    return true;
                }
            }
            return false;
        } finally {
            Kernel32.INSTANCE.CloseHandle(token.getValue());
        }
    }

    /**
     * Errors, including a null service name when no service was found, are only printed.
     */
    @Override
    public void stopCouch() {
        try {
            final W32ServiceManager w32ServiceManager = new W32ServiceManager();
            try {
                // Connect rights suffice for the manager; the real rights are requested on the
                // service handle.
                w32ServiceManager.open(Winsvc.SC_MANAGER_CONNECT);
                final W32Service w32Service = w32ServiceManager.openService(serviceName, Winsvc.SERVICE_ALL_ACCESS);
                try {
                    w32Service.stopService();
                } finally {
                    w32Service.close();
                }
            } finally {
                w32ServiceManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startCouch() {
        try {
            final W32ServiceManager w32ServiceManager = new W32ServiceManager();
            try {
                w32ServiceManager.open(Winsvc.SC_MANAGER_CONNECT);
                final W32Service w32Service = w32ServiceManager.openService(serviceName, Winsvc.SERVICE_ALL_ACCESS);
                try {
                    w32Service.startService();
                } finally {
                    w32Service.close();
                }
            } finally {
                w32ServiceManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all CouchDB admin entries from local.ini so the server runs without admins, then
     * stops the service to drop the old settings.
     */
    @Override
    public void ensureCouchAdminParty() {
        try {
            final W32ServiceManager w32ServiceManager = new W32ServiceManager();
            try {
                w32ServiceManager.open(Winsvc.SC_MANAGER_CONNECT);
                final W32Service w32Service = w32ServiceManager.openService(serviceName, Winsvc.SERVICE_ALL_ACCESS);
                try {
                    final QUERY_SERVICE_CONFIG qsc = Advapi32UtilEx.queryServiceConfig(w32Service);
                    // Quotes are stripped because service paths containing spaces are stored
                    // quoted.
                    final String binPath = qsc.lpBinaryPathName.getValue().replace("\"", "").trim();
                    // installation root is three levels above the service binary
                    final File binDir = new File(binPath).getAbsoluteFile().getParentFile().getParentFile().getParentFile();
                    // Nothing changes when local.ini is missing.
                    final File couchDBIniFile = new File(binDir, "etc/couchdb/local.ini");
                    if (couchDBIniFile.exists()) {
                        final Ini ini = new Ini(couchDBIniFile);
                        final Profile.Section adminsSection = ini.get("admins");
                        final int numberOfAdmins = adminsSection.size();
                        // Writing and stopping happen only when admins exist, so repeat calls
                        // leave a running service alone.
                        if (numberOfAdmins > 0) {
                            adminsSection.clear();
                            ini.store();
                            // Only stops the service; restarting is left to the caller via
                            // startCouch.
                            w32Service.stopService();
                        }
                    }
                } finally {
                    w32Service.close();
                }
            } finally {
                w32ServiceManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
