/*
 * Report event whose report value is its event name, not its value.
 */
package com.yandex.metrica.impl;

class ErrorReportEvent extends ReportEvent {

	@Override
	protected String getValueForReport() {
		return eventName;
	}
}
