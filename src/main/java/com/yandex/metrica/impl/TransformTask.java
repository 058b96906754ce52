/*
 * Runs an event through an optional transformer and then an optional handler. The handler receives
 * the transformer's output, or the original event when no transformer is set. The handler's own
 * result is discarded.
 */
package com.yandex.metrica.impl;

public class TransformTask extends ServiceTask {

	private Transformer transformer;
	private Transformer handler;
	
	public TransformTask(final TaskContext serviceConnector) {
		super(serviceConnector);
	}
	
	public TransformTask setTransformer(final Transformer transformer) {
		this.transformer = transformer;
		return this;
	}
	
	public TransformTask setHandler(final Transformer handler) {
		this.handler = handler;
		return this;
	}

	@Override
	public void run() {
		Event event = this.event;
		if (transformer != null) {
			event = transformer.transform(event, eventStorage);
		}
		if (handler != null) {
			handler.transform(event, eventStorage);
		}
	}
	
}
