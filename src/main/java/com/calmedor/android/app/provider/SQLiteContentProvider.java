/*
 * Runs the provider's writes inside SQLite transactions and announces changed uris only after a
 * transaction has ended. Single inserts, updates and deletes open their own transaction, unless a
 * batch is running on the same thread. In that case they call the subclass hooks directly inside
 * the batch's transaction. Each write that affects rows records its uri in a shared set, and
 * onEndTransaction drains that set and calls notifyChange once per distinct uri. onCreate must run
 * before any write, because it obtains the open helper from getDatabaseHelper(Context).
 */
package com.calmedor.android.app.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A ContentProvider over one SQLite database whose writes run in transactions: single writes,
 * bulk inserts and batches. Changed uris are announced once the transaction has ended; a batch
 * yields the database every getMaxOperationsPerYield() operations.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * applyBatch counts operations since the batch start or since the last yield-allowed
     * operation, and throws when the count reaches this value. So 499 operations is the most
     * allowed between yield points.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;
    /**
     * Milliseconds that yieldIfContendedSafely sleeps after it has handed the database to another
     * thread.
     */
    private static final long SLEEP_AFTER_YIELD_DELAY = 4000;

    private SQLiteOpenHelper mOpenHelper;
    /**
     * Uris written since the last onEndTransaction; every access synchronizes on the set itself.
     */
    private final Set<Uri> mChangedUris = new HashSet<>();
    /**
     * Set only while applyBatch runs on this thread, so the operations it applies reuse the
     * batch's transaction instead of opening their own and announcing changes early.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<>();

    public static int getMaxOperationsPerYield() {
        return MAX_OPERATIONS_PER_YIELD_POINT;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean isSyncOperation);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
                                               String[] selectionArgs, boolean isSyncOperation);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
                                               boolean isSyncOperation);

    protected abstract void notifyChange(Uri uri, boolean syncToNetwork);

    protected abstract boolean shouldSyncFor(Uri uri);

    private boolean applyingBatch() {
        // The ThreadLocal returns null on threads that never ran a batch, hence the null check
        // before unboxing.
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }

    private void changed(Uri uri) {
        synchronized (mChangedUris) {
            mChangedUris.add(uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A sync-adapter caller disables network sync for the resulting notifications through
        // onEndTransaction(!isSync).
        boolean isSync = MessengerContract.hasCallerIsSyncAdapterParameter(uri);
        // Inside a batch, applyBatch owns both the transaction and the announcement, so only the
        // uri is recorded here.
        if (applyingBatch()) {
            Uri result = insertInTransaction(uri, values, isSync);
            if (result != null) changed(uri);
            return result;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(uri, values, isSync);
            if (result != null) changed(uri);
            db.setTransactionSuccessful();
        } finally {
            // If the hook throws, the transaction ends without being marked successful, so it
            // rolls back and onEndTransaction is skipped.
            db.endTransaction();
        }
        // Runs after endTransaction so observers are notified only once the write is committed.
        onEndTransaction(!isSync);
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        boolean isSync = MessengerContract.hasCallerIsSyncAdapterParameter(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Opens its own transaction without checking for a running batch. A uri is recorded
            // only for rows whose insert returned a non-null uri.
            for (ContentValues value : values) {
                if (insertInTransaction(uri, value, isSync) != null) changed(uri);
                // Lets other threads use the database between rows instead of waiting for the
                // whole bulk insert.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onEndTransaction(!isSync);
        // Reports the number of rows given, not the number inserted. For example, with 10 rows of
        // which 2 inserts return null, the result is still 10.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean isSync = MessengerContract.hasCallerIsSyncAdapterParameter(uri);
        if (applyingBatch()) {
            int count = updateInTransaction(uri, values, selection, selectionArgs, isSync);
            // Uris are recorded only when rows were actually updated, so an update matching
            // nothing causes no notification.
            if (count > 0) changed(uri);
            return count;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs, isSync);
            if (count > 0) changed(uri);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onEndTransaction(!isSync);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean isSync = MessengerContract.hasCallerIsSyncAdapterParameter(uri);
        if (applyingBatch()) {
            int count = deleteInTransaction(uri, selection, selectionArgs, isSync);
            if (count > 0) changed(uri);
            return count;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs, isSync);
            if (count > 0) changed(uri);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onEndTransaction(!isSync);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        int ypCount = 0;
        int opCount = 0;
        // ORed across all operations, so a single sync-adapter uri in the batch turns network sync
        // off for the whole batch.
        boolean isSync = false;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Set inside the try so the finally block clears it even when building the results
            // fails.
            mApplyingBatch.set(true);
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException("Too many content provider operations between yield points.", ypCount);
                }
                ContentProviderOperation operation = operations.get(i);
                isSync |= MessengerContract.hasCallerIsSyncAdapterParameter(operation.getUri());
                // Yielding is skipped for the first operation, and a yield-allowed operation
                // resets the counter even when no yield happens.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;
                    // Returns true only when another thread actually took the database; ypCount is
                    // passed to the exception as the number of completed yields.
                    if (db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY)) {
                        ypCount++;
                    }
                }
                // apply calls back into this provider's insert, update or delete, which see the
                // batch flag and use this transaction.
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Order matters: the flag is cleared, the transaction is ended (rolled back if an
            // operation threw), then uris are announced. This happens on success and on failure
            // alike.
            mApplyingBatch.set(false);
            db.endTransaction();
            onEndTransaction(!isSync);
        }
    }

    /**
     * Announces the uris changed by the ended transaction.
     */
    protected void onEndTransaction(boolean syncToNetwork) {
        Set<Uri> changed;
        synchronized (mChangedUris) {
            // Copying and clearing under the lock lets notifyChange run outside it; uris recorded
            // meanwhile wait for the next call.
            changed = new HashSet<>(mChangedUris);
            mChangedUris.clear();
        }
        for (Uri uri : changed) {
            // Network sync is requested only when the caller allowed it and the subclass wants it
            // for this uri.
            notifyChange(uri, syncToNetwork && shouldSyncFor(uri));
        }
    }
}
