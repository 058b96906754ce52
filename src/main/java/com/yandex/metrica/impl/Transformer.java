/*
 * Maps an event, given its event storage, to a possibly different event.
 */
package com.yandex.metrica.impl;

public interface Transformer {
	
	Event transform(Event event, EventStorage context);
}
