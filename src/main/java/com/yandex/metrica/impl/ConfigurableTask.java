/*
 * Task strategy built from a ServiceConfig. It overrides the base timeout with -2 and the retry
 * interval with 0, and createFactory supplies its factory.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.impl.ob.ServiceConfig;

public class ConfigurableTask extends BaseTask {

	public ConfigurableTask(final ServiceConfig config) {
		super(config);
	}

	@Override
	protected long getTimeout() {
		return -2L;
	}

	@Override
	protected long getRetryInterval() {
		return 0L;
	}
	
	public static TaskStrategyFactory createFactory() {
		return new ConfigurableTaskFactory();
	}
}
