/*
 * Report event that reports its own name and value as its name and value.
 */
package com.yandex.metrica.impl;

class ValueReportEvent extends ReportEvent {
	
	@Override
	protected String getNameForReport() {
		return eventName;
	}
	
	@Override
	protected String getValueForReport() {
		return value;
	}
}
