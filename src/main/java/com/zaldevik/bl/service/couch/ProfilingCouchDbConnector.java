/*
 * Wraps another CouchDbConnector, passes every call straight to it and adds debug logging around
 * some of them. Document reads, revision lookups and view queries are timed: the clock is read
 * before the call and the elapsed milliseconds are logged after it returns. Single-document create
 * and update log after the call with the time taken, while delete and the stream-based updates log
 * before the call without timing. Attachment, replication, bulk, changes, update handler and
 * maintenance calls are passed on with no logging at all. The wrapper holds no state beyond the
 * wrapped connector, so its behaviour and results are those of the delegate.
 */
package com.zaldevik.bl.service.couch;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.ektorp.AttachmentInputStream;
import org.ektorp.CouchDbConnector;
import org.ektorp.DbInfo;
import org.ektorp.DesignDocInfo;
import org.ektorp.DocumentOperationResult;
import org.ektorp.Options;
import org.ektorp.Page;
import org.ektorp.PageRequest;
import org.ektorp.PurgeResult;
import org.ektorp.ReplicationStatus;
import org.ektorp.Revision;
import org.ektorp.StreamingChangesResult;
import org.ektorp.StreamingViewResult;
import org.ektorp.UpdateHandlerRequest;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.changes.ChangesCommand;
import org.ektorp.changes.ChangesFeed;
import org.ektorp.changes.DocumentChange;
import org.ektorp.http.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProfilingCouchDbConnector implements CouchDbConnector {

	/**
	 * All timing and trace lines go to this logger at debug level, so they only show when debug is
	 * enabled for this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(ProfilingCouchDbConnector.class);

	/**
	 * The real connector; every interface method ends in a call on it.
	 */
	private CouchDbConnector impl;

	public ProfilingCouchDbConnector(final CouchDbConnector impl) {
		this.impl = impl;
	}

	@Override
	public void create(String id, Object o) {
		// Logged before the call, with no timing.
		log.debug("Creating document with id " + id);
		impl.create(id, o);
	}

	@Override
	public void create(Object o) {
		// If the delegate throws, the log line after it is never written, so failed calls leave no
		// timing.
		long t0 = System.currentTimeMillis();
		impl.create(o);
		// o.toString() is called only after the delegate returns.
		log.debug("Creating document " + o.toString() + " took " + (System.currentTimeMillis() - t0) + "ms");
	}

	@Override
	public void update(Object o) {
		long t0 = System.currentTimeMillis();
		impl.update(o);
		log.debug("Updating document " + o.toString() + " took " + (System.currentTimeMillis() - t0) + "ms");
	}

	@Override
	public String delete(Object o) {
		// toString runs before delegation, so a null document throws NullPointerException here
		// rather than in the delegate.
		log.debug("Deleting document " + o.toString());
		return impl.delete(o);
	}

	@Override
	public String delete(String id, String revision) {
		log.debug("Deleting document " + id);
		return impl.delete(id, revision);
	}

	@Override
	public String copy(String sourceDocId, String targetDocId) {
		// Copies, purges and finds are passed on with no logging.
		return impl.copy(sourceDocId, targetDocId);
	}

	@Override
	public String copy(String sourceDocId, String targetDocId, String targetRevision) {
		return impl.copy(sourceDocId, targetDocId, targetRevision);
	}

	@Override
	public PurgeResult purge(Map<String, List<String>> revisionsToPurge) {
		return impl.purge(revisionsToPurge);
	}

	@Override
	public <T> T get(Class<T> c, String id) {
		long t0 = System.currentTimeMillis();
		// The timing covers the whole fetch and mapping of the document, because impl.get returns
		// a finished object.
		final T temp = impl.get(c, id);
		log.debug("Get document " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public <T> T get(Class<T> c, String id, Options options) {
		long t0 = System.currentTimeMillis();
		final T temp = impl.get(c, id, options);
		log.debug("Get document " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public <T> T find(Class<T> c, String id) {
		return impl.find(c, id);
	}

	@Override
	public <T> T find(Class<T> c, String id, Options options) {
		return impl.find(c, id, options);
	}

	@Override
	public <T> T get(Class<T> c, String id, String rev) {
		long t0 = System.currentTimeMillis();
		final T temp = impl.get(c, id, rev);
		log.debug("Get document " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public <T> T getWithConflicts(Class<T> c, String id) {
		// Passed on untimed, like find.
		return impl.getWithConflicts(c, id);
	}

	@Override
	public boolean contains(String id) {
		// Existence checks are not timed, though sendOrder and updateOrder call this before each
		// write.
		return impl.contains(id);
	}

	@Override
	public InputStream getAsStream(String id) {
		long t0 = System.currentTimeMillis();
		// Only the time to obtain the stream is measured; reading the body afterwards falls
		// outside it.
		final InputStream temp = impl.getAsStream(id);
		log.debug("Get document " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public InputStream getAsStream(String id, String rev) {
		long t0 = System.currentTimeMillis();
		final InputStream temp = impl.getAsStream(id, rev);
		log.debug("Get document " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public InputStream getAsStream(String id, Options options) {
		long t0 = System.currentTimeMillis();
		final InputStream temp = impl.getAsStream(id, options);
		log.debug("Get document " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public List<Revision> getRevisions(String id) {
		long t0 = System.currentTimeMillis();
		final List<Revision> temp = impl.getRevisions(id);
		log.debug("Get revisions for " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public String getCurrentRevision(String id) {
		long t0 = System.currentTimeMillis();
		// Timed because the repositories call this before every update.
		final String temp = impl.getCurrentRevision(id);
		log.debug("Get current revision for " + id + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public AttachmentInputStream getAttachment(String id, String attachmentId) {
		// Attachment reads and writes are passed on with no logging.
		return impl.getAttachment(id, attachmentId);
	}

	@Override
	public AttachmentInputStream getAttachment(String id, String attachmentId, String revision) {
		return impl.getAttachment(id, attachmentId, revision);
	}

	@Override
	public String createAttachment(String docId, AttachmentInputStream data) {
		return impl.createAttachment(docId, data);
	}

	@Override
	public String createAttachment(String docId, String revision, AttachmentInputStream data) {
		return impl.createAttachment(docId, revision, data);
	}

	@Override
	public String deleteAttachment(String docId, String revision, String attachmentId) {
		return impl.deleteAttachment(docId, revision, attachmentId);
	}

	@Override
	public List<String> getAllDocIds() {
		return impl.getAllDocIds();
	}

	@Override
	public <T> List<T> queryView(ViewQuery query, Class<T> type) {
		long t0 = System.currentTimeMillis();
		final List<T> temp = impl.queryView(query, type);
		// The log names the view by query.getViewName(), which leaves out the design document.
		log.debug("Querying view " + query.getViewName() + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public <T> Page<T> queryForPage(ViewQuery query, PageRequest pr, Class<T> type) {
		long t0 = System.currentTimeMillis();
		final Page<T> temp = impl.queryForPage(query, pr, type);
		log.debug("Querying view " + query.getViewName() + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public ViewResult queryView(ViewQuery query) {
		long t0 = System.currentTimeMillis();
		final ViewResult temp = impl.queryView(query);
		log.debug("Querying view "  + query.getViewName() + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public StreamingViewResult queryForStreamingView(ViewQuery query) {
		long t0 = System.currentTimeMillis();
		// Measures the time until the streaming result is handed back; rows iterated later, as in
		// getOrdersByPeriod, are not counted.
		final StreamingViewResult temp = impl.queryForStreamingView(query);
		log.debug("Querying view " + query.getViewName() + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public InputStream queryForStream(ViewQuery query) {
		long t0 = System.currentTimeMillis();
		// Like the streaming query, only the start of the response is timed.
		final InputStream temp = impl.queryForStream(query);
		log.debug("Querying view " + query.getViewName() + " took " + (System.currentTimeMillis() - t0) + "ms");
		return temp;
	}

	@Override
	public void createDatabaseIfNotExists() {
		// Database and design document administration is passed through unchanged.
		impl.createDatabaseIfNotExists();
	}

	@Override
	public String getDatabaseName() {
		return impl.getDatabaseName();
	}

	@Override
	public String path() {
		return impl.path();
	}

	@Override
	public HttpClient getConnection() {
		return impl.getConnection();
	}

	@Override
	public DbInfo getDbInfo() {
		return impl.getDbInfo();
	}

	@Override
	public DesignDocInfo getDesignDocInfo(String designDocId) {
		return impl.getDesignDocInfo(designDocId);
	}

	@Override
	public void compact() {
		impl.compact();
	}

	@Override
	public void compactViews(String designDocumentId) {
		impl.compactViews(designDocumentId);
	}

	@Override
	public void cleanupViews() {
		impl.cleanupViews();
	}

	@Override
	public int getRevisionLimit() {
		return impl.getRevisionLimit();
	}

	@Override
	public void setRevisionLimit(int limit) {
		impl.setRevisionLimit(limit);
	}

	@Override
	public ReplicationStatus replicateFrom(String source) {
		// Replication calls return the delegate's status as is.
		return impl.replicateFrom(source);
	}

	@Override
	public ReplicationStatus replicateFrom(String source, Collection<String> docIds) {
		return impl.replicateFrom(source, docIds);
	}

	@Override
	public ReplicationStatus replicateTo(String target) {
		return impl.replicateTo(target);
	}

	@Override
	public ReplicationStatus replicateTo(String target, Collection<String> docIds) {
		return impl.replicateTo(target, docIds);
	}

	@Override
	public List<DocumentOperationResult> executeBulk(InputStream inputStream) {
		// Bulk operations go through untimed, whatever their size.
		return impl.executeBulk(inputStream);
	}

	@Override
	public List<DocumentOperationResult> executeAllOrNothing(InputStream inputStream) {
		return impl.executeAllOrNothing(inputStream);
	}

	@Override
	public List<DocumentOperationResult> executeBulk(Collection<?> objects) {
		return impl.executeBulk(objects);
	}

	@Override
	public List<DocumentOperationResult> executeAllOrNothing(Collection<?> objects) {
		return impl.executeAllOrNothing(objects);
	}

	@Override
	public List<DocumentChange> changes(ChangesCommand cmd) {
		// Change feeds, including the long-running ChangesFeed, are handed back from the delegate
		// unchanged.
		return impl.changes(cmd);
	}

	@Override
	public StreamingChangesResult changesAsStream(ChangesCommand cmd) {
		return impl.changesAsStream(cmd);
	}

	@Override
	public ChangesFeed changesFeed(ChangesCommand cmd) {
		return impl.changesFeed(cmd);
	}

	@Override
	public String callUpdateHandler(String designDocID, String function, String docId) {
		// Update handler calls are passed on with no logging.
		return impl.callUpdateHandler(designDocID, function, docId);
	}

	@Override
	public String callUpdateHandler(String designDocID, String function, String docId, Map<String, String> params) {
		return impl.callUpdateHandler(designDocID, function, docId, params);
	}

	@Override
	public <T> T callUpdateHandler(UpdateHandlerRequest req, Class<T> c) {
		return impl.callUpdateHandler(req, c);
	}

	@Override
	public String callUpdateHandler(UpdateHandlerRequest req) {
		return impl.callUpdateHandler(req);
	}

	@Override
	public void ensureFullCommit() {
		impl.ensureFullCommit();
	}

	@Override
	public void updateMultipart(String id, InputStream stream, String boundary, long length, Options options) {
		// Only the id is logged, before the call; the stream, length and options pass through
		// unread.
		log.debug("Update (multipart) " + id);
		impl.updateMultipart(id, stream, boundary, length, options);
	}

	@Override
	public void update(String id, InputStream document, long length, Options options) {
		// Like the multipart form, this logs before the call and measures no time.
		log.debug("Update " + id);
		impl.update(id, document, length, options);
	}

	@Override
	public void addToBulkBuffer(Object o) {
		// The bulk buffer lives in the delegate; this wrapper keeps no buffer of its own.
		impl.addToBulkBuffer(o);
	}

	@Override
	public List<DocumentOperationResult> flushBulkBuffer() {
		return impl.flushBulkBuffer();
	}

	@Override
	public void clearBulkBuffer() {
		// Clears the delegate's buffer with no logging.
		impl.clearBulkBuffer();		
	}

}
