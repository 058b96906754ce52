/*
 * Sends every event held in the event storage to the metrics service, which is fetched once from
 * the connector's binder. When that service is null nothing is sent. Any exception silently ends
 * the remaining sends.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.IMetricaService;

class SendAllEventsTask extends ServiceTask {
    
    public SendAllEventsTask(final TaskContext serviceConnector) {
        super(serviceConnector);
    }
    
    @Override
    public void run() {
        final IMetricaService service =
                serviceConnector.getBinder().getService();
        try {
            for (final Event event : eventStorage.getEvents()) {
                if (service != null) {
                	serviceConnector.sendEvent(service, event, eventStorage);
                }
            }
        } catch (Exception ex) {}
    }
}
