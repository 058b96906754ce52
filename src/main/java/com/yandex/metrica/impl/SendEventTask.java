/*
 * Delivers one event to the metrics service and builds error events from throwables. When the
 * binder is manually connected, an unbind is scheduled and the event is sent over the existing
 * connection, with any failure ignored. Otherwise the service is started with an intent whose
 * extras carry the event bundle, built with the storage's config.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.content.Intent;

import com.yandex.metrica.IMetricaService;

class SendEventTask extends ServiceTask {
    
    public SendEventTask(final TaskContext serviceConnector) {
        super(serviceConnector);
    }
    
    @Override
    public void run() {
        final MetricaServiceBinder binder =
            serviceConnector.getBinder();
        final Context context =
            serviceConnector.getContext();
        if (binder.isConnectedManually()) {
            binder.scheduleUnbind();
            final IMetricaService service =
                binder.getService();
            if (service != null) {
                try {
                    serviceConnector.sendEvent(service, event, eventStorage);
                } catch (Exception ex) {}
            }
        } else {
            ServiceStarter.prepareStart(context, event);
            final Intent startIntent =
                PackageQueryHelper.createServiceIntent(context);
            startIntent.putExtras(event.toBundle(eventStorage.getConfig()));
            context.startService(startIntent);
        }
    }
    
    /**
     * Build an event from <tt>Throwable</tt>.
     * 
     * @param exception <tt>Throwable</tt> object.
     * @return An <tt>Event</tt> object with all required
     * information from <tt>Throwable</tt>.
     */
	static Event buildErrorEvent(final Throwable exception) {
		final String stackTrace =
				ConnectionTypes.buildStackTrace(null, exception);
		// A null throwable gives an empty class name instead of a NullPointerException.
		return EventFactory.createErrorEvent(
				(exception == null ? "" : exception.getClass().getName()),
				stackTrace);
	}
}
