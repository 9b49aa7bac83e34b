/*
 * Callbacks reporting a task's start, progress, errors and completion, plus a progress getter.
 */
package com.zaldevik.fx.app.api;

public interface ProgressListener {
    void onStart();
    void onComplete(boolean hasErrorsOrCanceled);
    void onProgress(Integer progress);
    void onError(Exception e);
    int getProgress();
}
