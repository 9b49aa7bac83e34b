package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;

import java.io.File;
import java.lang.reflect.Proxy;

/**
 * A CouchService built as CouchServiceInitializer builds it, on a fresh database of the CouchDB at
 * couch.host / couch.port (system properties, else COUCH_HOST / COUCH_PORT, else 127.0.0.1:5984):
 * the stand-in in stubs/couchdb. Then it runs the calls of the startup consumers CreateDatabaseWithUser,
 * CleanupViews, CompactDatabase, CompactViews and IndexViews.
 */
final class LocalCouch {

    private LocalCouch() {
    }

    static CouchService open(String name, File backupsPath) {
        String host = setting("couch.host", "COUCH_HOST", "127.0.0.1");
        int port = Integer.parseInt(setting("couch.port", "COUCH_PORT", "5984"));
        String database = name + "_" + Long.toString(System.nanoTime(), 36);
        SettingsFacade stub = Stub.of(SettingsFacade.class);
        SettingsFacade settings = (SettingsFacade) Proxy.newProxyInstance(SettingsFacade.class.getClassLoader(),
                new Class<?>[]{SettingsFacade.class},
                (proxy, method, args) -> method.getName().equals("getBackupsPath") ? backupsPath : method.invoke(stub, args));
        CouchService service = new CouchServiceFactory(host, port, settings, Stub.of(ResourcesFacade.class),
                new JsonSerialization(), 1000, TimeProvider.SYSTEM, database).newInstance();

        EktorpCouchHelper helper = service.getEktorpCouchHelper();
        helper.setupDatabaseSettings();
        if (!helper.checkIfDbExists(service.getDatabaseName())) {
            helper.createDatabase(service.getDatabaseName());
        }
        helper.getDbConnector().cleanupViews();
        helper.getDbConnector().compact();
        helper.getAllViews().stream().map(EktorpCouchHelper.ViewDefinition::getDesignDocumentName).distinct()
                .forEach(designDocument -> helper.getDbConnector().compactViews(designDocument.replace("_design/", "")));
        for (EktorpCouchHelper.ViewDefinition view : helper.getAllViews()) {
            helper.indexView(view.getDesignDocumentName(), view.getViewName());
        }
        return service;
    }

    private static String setting(String property, String variable, String fallback) {
        String value = System.getProperty(property, System.getenv(variable));
        return value == null || value.isEmpty() ? fallback : value;
    }
}
