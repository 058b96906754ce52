/*
 * Factory that creates a new ConfigurableTask for each ServiceConfig it receives.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.impl.ob.ServiceConfig;

class ConfigurableTaskFactory extends TaskStrategyFactory {

	@Override
	TaskStrategy create(final ServiceConfig config) {
		return new ConfigurableTask(config);
	}
}
