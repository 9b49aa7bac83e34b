/*
 * Mutable base holding a numeric progress value and an optional ServiceException; the no-argument
 * constructor leaves progress at 0.0 and error null.
 */
package com.zaldevik.bl.beans.progress;

import com.zaldevik.bl.service.ServiceException;

public abstract class Progress {

    private double progress;
    private ServiceException error;

    public Progress() {
    }

    public Progress(double progress) {
        // Delegates with a null error, so this form records progress without a failure.
        this(progress, null);
    }

    public Progress(double progress, ServiceException error) {
        this.progress = progress;
        this.error = error;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public ServiceException getError() {
        return error;
    }

    public void setError(ServiceException error) {
        this.error = error;
    }
}
