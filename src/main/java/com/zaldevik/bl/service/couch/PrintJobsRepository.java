/*
 * Stores print job documents in the "printing" design document and finds jobs by status. Each view
 * accepts only documents whose _id begins with "print_job_" and keys them by _id, so results come
 * back in id order. Waiting jobs are returned as full PrintJob objects. Finished jobs are returned
 * only as ids, one page at a time through skip and limit, and a separate query counts them. The
 * paging query and the count query read the same view, so a caller can page through the ids and
 * compare its position with the total.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.PrintJob;

import java.util.ArrayList;
import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

@SuppressWarnings("serial")
class PrintJobsRepository extends CouchDbRepositorySupport<PrintJob> {

    private static final long serialVersionUID = 1L;
    private static final String DESIGN_DOCUMENT_NAME = "printing";
    private static final String GET_WAITING_PRINT_JOBS_NAME = "get_waiting_print_jobs.1";
    /**
     * Selects only jobs whose status is exactly WAITING_FOR_PRINTER.
     */
    private static final String GET_WAITING_PRINT_JOBS_MAP =
        "function(doc) {" +
        "  if (doc && doc._id" +
        "      && doc._id.indexOf('print_job_') === 0" +
        "      && doc.status === 'WAITING_FOR_PRINTER')" +
        "    emit(doc._id, doc);" +
        "}";
    private static final String GET_COMPLETED_PRINT_JOBS_NAME = "get_completed_print_jobs";
    /**
     * Any status other than WAITING_FOR_PRINTER counts as completed, and only the id is emitted,
     * so rows stay small.
     */
    private static final String GET_COMPLETED_PRINT_JOBS_MAP =
            "function(doc) {" +
                    "  if (doc && doc._id" +
                    "      && doc._id.indexOf('print_job_') === 0" +
                    "      && doc.status !== 'WAITING_FOR_PRINTER')" +
                    "    emit(doc._id, doc._id);" +
                    "}";





    PrintJobsRepository(CouchDbConnector db) {
        super(PrintJob.class, db, DESIGN_DOCUMENT_NAME);
    }

    @View(name = GET_WAITING_PRINT_JOBS_NAME, map = GET_WAITING_PRINT_JOBS_MAP)
    public List<PrintJob> getWaitingPrintJobs() {
        return queryView(GET_WAITING_PRINT_JOBS_NAME);
    }

    @View(name = GET_COMPLETED_PRINT_JOBS_NAME, map = GET_COMPLETED_PRINT_JOBS_MAP)
    public List<String> getCompletedPrintJobIds(int skip, int limit) {
        // skip counts rows to pass over and limit caps the page, so skip 20 with limit 10 yields
        // ids 21 to 30 in id order.
        ViewQuery viewQuery = createQuery(GET_COMPLETED_PRINT_JOBS_NAME).skip(skip).limit(limit);
        final ViewResult result = db.queryView(viewQuery);
        final List<String> fnResult = new ArrayList<>();
        for (ViewResult.Row row : result.getRows()) {
            final String key = row.getKey();
            fnResult.add(key);
        }
        return fnResult;
    }

    public int getCompletedPrintJobsCount() {

        // Built directly rather than through createQuery, so the design document id has to be set
        // by hand here.
        final ViewQuery viewQuery = new ViewQuery()
                .includeDocs(false)
                .viewName(GET_COMPLETED_PRINT_JOBS_NAME)
                .designDocId("_design/" + DESIGN_DOCUMENT_NAME);

        final ViewResult viewResult = db.queryView(viewQuery);

        // The view's total row count is the number of completed jobs; no rows are needed for it.
        return viewResult.getTotalRows();

    }


}
