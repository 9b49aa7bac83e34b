// A stand-in for CouchDB 1.x, written for this project's tests and local runs: npm's express-pouchdb
// (fullCouchDB mode) over an in-memory PouchDB, plus the shims that make it answer this project's
// Ektorp 1.4.2 calls as CouchDB 1.x does. Data lives only as long as the process.
// Usage: TZ=<the program's zone> node stubs/couchdb/server.js --host 127.0.0.1 --port 5984
'use strict';
const express = require('express');
const expressPouchDB = require('express-pouchdb');
const PouchDB = require('pouchdb-core')
    .plugin(require('pouchdb-adapter-memory'))
    .plugin(require('pouchdb-adapter-http'))
    .plugin(require('pouchdb-replication'))
    .plugin(require('pouchdb-mapreduce'));

const arg = (name, dflt) => {
    const i = process.argv.indexOf('--' + name);
    return i > 0 && process.argv[i + 1] ? process.argv[i + 1] : dflt;
};
const host = arg('host', '127.0.0.1');
const port = Number(arg('port', 5984));

// CouchDB 1.x lays view and _all_docs results out one row a line; Ektorp's StreamingViewResult
// reads them line by line (header with total_rows and offset, rows ending in ",", then "]}").
function rowsPerLine(result) {
    const {rows, ...rest} = result;
    const head = JSON.stringify(rest).slice(0, -1);
    return (head.length > 1 ? head + ',' : head) + '"rows":[\r\n'
        + rows.map(row => JSON.stringify(row)).join(',\r\n') + '\r\n]}\r\n';
}

const app = express();
app.use((req, res, next) => {
    const inDb = /^\/[^_/][^/]*\/(.+)$/.exec(req.path);
    if (req.method === 'POST' && inDb) {
        // Ektorp posts the non-JSON body "not_used" as application/json to these.
        if (/^_compact\/./.test(inDb[1])) return res.status(202).json({ok: true}); // views are not compacted
        if (/^(_compact|_view_cleanup)$/.test(inDb[1])) delete req.headers['content-type'];
    }
    const send = res.send;
    res.send = function (body) {
        if (Buffer.isBuffer(body) && res.statusCode === 200) {
            let json = null;
            try { json = JSON.parse(body); } catch (e) { /* not JSON: an attachment */ }
            // Ektorp reads a document's revision from its ETag (HEAD and GET).
            if (json && json._id && json._rev) res.set('ETag', `"${json._rev}"`);
            if (json && Array.isArray(json.rows)) body = Buffer.from(rowsPerLine(json));
        }
        return send.call(this, body);
    };
    next();
});
// No 'compression': CouchDB 1.x never gzips, and gzip would hold back the continuous _changes
// feed. The _config PUT of httpd/bind_address is only stored: nothing here rebinds on it.
app.use(expressPouchDB(PouchDB, {
    mode: 'fullCouchDB',
    overrideMode: {exclude: ['compression', 'routes/fauxton']},
    inMemoryConfig: true,
    logPath: '/dev/null',
}));
app.listen(port, host, () => console.log(`CouchDB stand-in listening on http://${host}:${port}`));
