/*
 * Report event whose report value is its value passed through StringHelper.toReportValue.
 */
package com.yandex.metrica.impl;

class NativeCrashEvent extends ReportEvent {

	@Override
	protected String getValueForReport() {
		return StringHelper.toReportValue(value);
	}
}
