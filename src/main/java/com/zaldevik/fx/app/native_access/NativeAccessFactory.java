package com.zaldevik.fx.app.native_access;

import com.zaldevik.fx.app.native_access.win.WindowsNativeAccess;
import com.sun.jna.Platform;

/**
 * Picks the NativeAccess implementation for the running OS.
 */
public class NativeAccessFactory {
    public static NativeAccess newInstance() {
        switch (Platform.getOSType()) {
            case Platform.WINDOWS:
            case Platform.WINDOWSCE:
                try {
                    return WindowsNativeAccess.newInstance();
                } catch (Throwable e) {
                    e.printStackTrace();
                    return new NativeAccess() {
                        @Override
                        public boolean isAdministrator() {
                            // On a Windows fallback the user is reported as not an administrator,
                            // so callers never attempt service control.
                            return false;
                        }

                        @Override
                        public void stopCouch() {

                        }

                        @Override
                        public void startCouch() {

                        }

                        @Override
                        public void ensureCouchAdminParty() {

                        }
                    };
                }

            // Non-Windows platforms get a no-op instance that always reports administrator rights,
            // since there is no service to manage.
            default:

                return new NativeAccess() {
                    @Override
                    public boolean isAdministrator() {
                        return true;
                    }

                    @Override
                    public void stopCouch() {

                    }

                    @Override
                    public void startCouch() {

                    }

                    @Override
                    public void ensureCouchAdminParty() {

                    }
                };
        }

    }
}
