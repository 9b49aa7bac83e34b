package com.zaldevik.fx.app.install;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.fx.app.update.installation.InstallationMessage;
import com.zaldevik.fx.app.update.installation.InstallationStatus;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an object used to propagate updates during an installation procedure.
 */
public class InstallationLogger {
    /**
     * Used to serialize the updates as they are piped out of the installer process.
     */
    private final Serialization serialization;

    /**
     * @see InstallationMessage#getMessage()
     */
    private String message;

    /**
     * @see InstallationMessage#getStatus()
     */
    private InstallationStatus status;

    /**
     * @see InstallationMessage#getProgress()
     */
    private float progress;

    /**
     * The output stream used to write updates to.
     */
    private final OutputStream out;

    /**
     * Creates a new installation logger with a given serialization component and the output stream to pipe updates to.
     *
     * @param serialization The {@link Serialization} component
     * @param out The output stream to pipe updates to
     */
    public InstallationLogger(Serialization serialization, OutputStream out) {
        // Every update sends the full state, so the initial values are what the first message
        // carries for fields not yet set.
        this.serialization = serialization;
        this.out = out;
        this.message = "";
        this.progress = 0.0f;
        // Status only ever moves from INSTALLING to ERROR; nothing here resets it, so later
        // messages after an error still report ERROR.
        this.status = InstallationStatus.INSTALLING;
    }

    /**
     * Updates the installation logger with a message.
     *
     * @param message The message to be sent
     * @return This installer logger (for fluidity)
     */
    public InstallationLogger message(String message) {
        this.message = message;
        // Each call writes one complete message immediately; a chained message().progress()
        // therefore emits two updates, the first with the old progress.
        writeUpdate();
        return this;
    }

    /**
     * Updates the installation logger with a progress.
     *
     * @param progress The progress to be sent
     * @return This installer logger (for fluidity)
     */
    public InstallationLogger progress(float progress) {
        this.progress = progress;
        writeUpdate();
        return this;
    }

    /**
     * Updates the installation logger with an error.
     * This will set the satus as error instead of installing and message will be the error result.
     *
     * @param message The message to be sent
     * @return This installer logger (for fluidity)
     */
    public InstallationLogger error(String message) {
        // The error text replaces the current message, and progress is left at whatever it last
        // was.
        this.message = message;
        this.status = InstallationStatus.ERROR;
        writeUpdate();
        return this;
    }

    /**
     * Translates this logger's properties into a new {@link InstallationMessage}.
     * @return The {@link InstallationMessage} represented by this object.
     */
    protected InstallationMessage getMessage() {
        return new InstallationMessage(status, progress, message);
    }

    /**
     * Writes the current state of this logger to the output stream.
     */
    @SuppressWarnings("ProhibitedExceptionThrown")
    protected void writeUpdate() {
        try {
            // The whole message is serialized each time, so a reader always receives a
            // self-contained snapshot rather than a delta.
            serialization.serialize(getMessage(), out);
        } catch (SerializationException | IOException e) {
            // Write failures become unchecked so the fluent methods keep a plain signature; inside
            // Installer.run this also triggers deletion of the target directory.
            throw new InstallationAbortedException(e);
        }
    }
}
