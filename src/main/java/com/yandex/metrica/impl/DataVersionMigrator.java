/*
 * Supplies the data-version migration table, which runs StaleIdCleanup at version 29, and keeps
 * the stored version in IntStorage's API-level value.
 */
package com.yandex.metrica.impl;

import android.util.SparseArray;

import com.yandex.metrica.impl.ob.IntStorage;

public class DataVersionMigrator extends VersionMigrator {
	@Override
	SparseArray<Migration> createMigrations() {
		SparseArray<Migration> migrations = new SparseArray<Migration>() {{
			put(29, new StaleIdCleanup());
		}};

		return migrations;
	}

	@Override
	protected int readStoredApiLevel(IntStorage storage) {
		return storage.getApiLevel();
	}

	@Override
	protected void writeApiLevel(IntStorage storage, int version) {
		storage.setApiLevel(version);
	}
}
