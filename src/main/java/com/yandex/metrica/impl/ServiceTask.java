/*
 * Base for runnable tasks that act on one event and an event storage through a TaskContext.
 * Callers set the event and storage with the chaining setters before run, because subclasses read
 * those fields there.
 */
package com.yandex.metrica.impl;

abstract class ServiceTask implements Runnable {
    
    protected final TaskContext serviceConnector;
    protected Event event;
    protected EventStorage eventStorage;
    
    public ServiceTask(final TaskContext serviceConnector) {
        this.serviceConnector = serviceConnector;
    }
    
    public ServiceTask setEvent(final Event event) {
        this.event = event;
        return this;
    }
    
    public ServiceTask setEventStorage(
            final EventStorage eventStorage) {
        this.eventStorage = eventStorage;
        return this;
    }
}
