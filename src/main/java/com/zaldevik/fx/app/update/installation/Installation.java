/*
 * Holds the state of installing one application version: an ordered log of progress messages and a
 * set of listeners told about each message as it is published. Messages enter through publish,
 * which can append to the log and always notifies listeners through a dispatcher built by
 * Publisher over the listener collection. InstallationRunner is the producer here; readers either
 * poll getMessages and getLastMessage or register a Listener.
 */
package com.zaldevik.fx.app.update.installation;

import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.versioning.ApplicationVersion;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class Installation {
    private final ApplicationVersion version;
    /**
     * Kept in publish order, so the last element is the most recent saved message.
     */
    private final Deque<InstallationMessage> installationMessages;
    /**
     * A LinkedHashSet keeps registration order and ignores a listener added twice.
     */
    private final Collection<Installation.Listener> listenerCollection;
    private final Listener listeners;

    public Installation(ApplicationVersion version) {
        this.version = version;
        installationMessages = new LinkedList<>();
        listenerCollection = new LinkedHashSet<>();
        this.listeners = Publisher.create(Installation.Listener.class, listenerCollection);
    }

    public ApplicationVersion getVersion() {
        return version;
    }

    /**
     * Returns the live deque, not a copy, so later publishes show up in the returned collection.
     */
    public Collection<InstallationMessage> getMessages() {
        return installationMessages;
    }

    /**
     * Returns null when nothing has been saved yet; unsaved messages never become the last
     * message.
     */
    public InstallationMessage getLastMessage(){
        return installationMessages.size() == 0 ? null : installationMessages.getLast();
    }

    public void addListener(Listener listener){
        listenerCollection.add(listener);
    }

    public void removeListener(Listener listener){
        listenerCollection.remove(listener);
    }

    public void publish(InstallationMessage message){
        publish(message, true);
    }

    /**
     * With save false the message reaches listeners but stays out of the log and out of
     * getLastMessage.
     */
    public void publish(InstallationMessage message, boolean save){
        if (save) {
            installationMessages.addLast(message);
        }
        listeners.messageReceived(message);
    }

    public static interface Listener{
        void messageReceived(InstallationMessage message);
    }
}
