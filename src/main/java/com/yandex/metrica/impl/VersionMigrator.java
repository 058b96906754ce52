/*
 * Upgrades stored data once per library API level. migrate reads the last applied level from
 * IntStorage and applies each registered Migration above it, up to the current library level, in
 * ascending order. It then writes and commits the new level.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.util.SparseArray;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.impl.ob.IntStorage;

public abstract class VersionMigrator {
    /**
     * createMigrations runs during base-class construction, before subclass fields are assigned,
     * so it must not rely on them.
     */
    private final SparseArray<Migration> migrations = createMigrations();

    VersionMigrator() {
    }

    interface Migration {
        void apply(Context context);
    }

    abstract SparseArray<Migration> createMigrations();

    protected abstract int readStoredApiLevel(IntStorage intStorage);

    protected abstract void writeApiLevel(IntStorage intStorage, int apiLevel);

    public void migrate(Context context) {
        IntStorage intStorage = new IntStorage(context);
        int storedApiLevel = readStoredApiLevel(intStorage);
        int libraryApiLevel = YandexMetrica.getLibraryApiLevel();
        // An equal or higher stored level runs no migrations and writes nothing.
        if (storedApiLevel < libraryApiLevel) {
            // Stored level already applied: stored 3 and library 5 apply migrations 4 and 5 where
            // registered.
            for (int i = storedApiLevel + 1; i <= libraryApiLevel; i++) {
                Migration migration = this.migrations.get(i);
                if (migration != null) {
                    migration.apply(context);
                }
            }
            writeApiLevel(intStorage, libraryApiLevel);
            intStorage.commit();
        }
    }
}
