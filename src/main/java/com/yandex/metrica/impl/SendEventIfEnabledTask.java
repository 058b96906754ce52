/*
 * Sends the task's event only when the event storage is enabled. With a manually connected binder,
 * the event goes straight to the service. Otherwise the event is stored and a bind is requested,
 * and any exception while sending also triggers a bind.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.IMetricaService;

class SendEventIfEnabledTask extends ServiceTask {
    
    public SendEventIfEnabledTask(final TaskContext serviceConnector) {
        super(serviceConnector);
    }
    
    @Override
    public void run() {
        if (eventStorage.isEnabled()) {
            final MetricaServiceBinder binder =
                    serviceConnector.getBinder();
            try {
                if (binder.isConnectedManually()) {
                    final IMetricaService service =
                        binder.getService();
                    if (service != null) {
                        serviceConnector.sendEvent(service, event, eventStorage);
                    }
                } else {
                    eventStorage.addEvent(event);
                    binder.bind();
                }
            } catch (Exception ex) {
                binder.bind();
            }
        }
    }
}
