/*
 * Exception filter that accepts every throwable while MetricaCore has crash reporting enabled, and
 * none otherwise.
 */
package com.yandex.metrica.impl;

class ReporterCrashFilter extends ExceptionFilter {
	ReporterCrashFilter(EventStorage eventStorage) {
		super(eventStorage);
	}

	@Override
	boolean accepts(Throwable throwable) {
		return MetricaCore.getInstance().isCrashReportingEnabled();
	}
	
}
