/*
 * Builds a counter command that reports under the actual API key and also carries, in the argument
 * bundle, a second configuration marked with the key being migrated from.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.os.Bundle;

import com.yandex.metrica.CounterConfiguration;

public class CounterMigrationCommand extends CounterCommand {
	private final String migrationApiKey;

	public CounterMigrationCommand(Context context,
	                               String migrationApiKey,
	                               String actualApiKey) {
		super(context);
		// The actual key goes into the base configuration, while the migration key is kept apart
		// and only added when the arguments are built.
		getConfiguration().setApiKey(actualApiKey);
		this.migrationApiKey = migrationApiKey;
	}
	
	@Override
	Bundle buildArguments() {
		Bundle bundle = super.buildArguments();
		CounterConfiguration configuration = getConfiguration();
		// Only this second configuration gets the migration key, and it is stored under the
		// COUNTER_MIGRATION_CFG_OBJ entry next to the base arguments.
		CounterConfiguration configuration2 = new CounterConfiguration(configuration);
		configuration2.setMigrationApiKey(migrationApiKey);
		bundle.putParcelable("COUNTER_MIGRATION_CFG_OBJ",
				configuration2);
		return bundle;
	}
}
