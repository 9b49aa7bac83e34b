package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.zaldevik.fx.app.initialization.service.couch.create.CreateDatabaseWithUser;
import com.zaldevik.fx.app.initialization.service.couch.optimization.CleanupViews;
import com.zaldevik.fx.app.initialization.service.couch.optimization.CompactDatabase;
import com.zaldevik.fx.app.initialization.service.couch.optimization.CompactViews;
import com.zaldevik.fx.app.initialization.service.couch.optimization.IndexViews;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * A CouchService built as CouchServiceInitializer builds it, on a fresh database of the CouchDB at
 * couch.host / couch.port (system properties, else COUCH_HOST / COUCH_PORT, else 127.0.0.1:5984):
 * the stand-in in stubs/couchdb. Then it runs the startup consumers CreateDatabaseWithUser,
 * CleanupViews, CompactDatabase, CompactViews and IndexViews on it.
 */
final class LocalCouch {

    private LocalCouch() {
    }

    static CouchService open(String name, File backupsPath) {
        String host = setting("couch.host", "COUCH_HOST", "127.0.0.1");
        int port = Integer.parseInt(setting("couch.port", "COUCH_PORT", "5984"));
        // The base-36 nanoTime suffix gives each open its own database, e.g. nanoTime 1_000_000
        // gives "lfls". Base-36 digits are lowercase, as CouchDB database names require.
        String database = name + "_" + Long.toString(System.nanoTime(), 36);
        SettingsFacade stub = Stub.of(SettingsFacade.class);
        // Only getBackupsPath is answered here; every other call goes to the stub. Method.invoke
        // accepts the null args of no-argument methods.
        SettingsFacade settings = (SettingsFacade) Proxy.newProxyInstance(SettingsFacade.class.getClassLoader(),
                new Class<?>[]{SettingsFacade.class},
                (proxy, method, args) -> method.getName().equals("getBackupsPath") ? backupsPath : method.invoke(stub, args));
        CouchService service = new CouchServiceFactory(host, port, settings, Stub.of(ResourcesFacade.class),
                new JsonSerialization(), 1000, TimeProvider.SYSTEM, database).newInstance();

        // CreateDatabaseWithUser runs first; the cleanup, compaction and indexing consumers after
        // it work on the database it creates.
        try {
            for (InitializationConsumer<CouchService> consumer : Arrays.asList(new CreateDatabaseWithUser(),
                    new CleanupViews(), new CompactDatabase(), new CompactViews(), new IndexViews())) {
                consumer.accept(service);
            }
        } catch (Exception e) {
            // Any startup failure fails @BeforeAll, so no test runs against a half-prepared
            // database.
            throw new IllegalStateException(e);
        }
        return service;
    }

    private static String setting(String property, String variable, String fallback) {
        // The system property wins over the variable, and an empty value counts as unset:
        // COUCH_PORT="" still gives 5984.
        String value = System.getProperty(property, System.getenv(variable));
        return value == null || value.isEmpty() ? fallback : value;
    }
}
