/*
 * Passes each message unchanged to the LogSink given at construction.
 */
package com.yandex.metrica.impl;

public class LogWriter {
	
	private final LogSink sink;
	
	public LogWriter(final LogSink sink) {
		this.sink = sink;
	}
	
	public void write(final String message) {
		sink.write(message);
	}

}
