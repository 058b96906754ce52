/*
 * Applies a batch of ContentProviderOperations on an AsyncTask background thread against one fixed
 * provider authority. The resolver is held weakly, so if it has been collected, the batch is
 * skipped without notice. Failures are only logged, and the result is always null.
 */
package com.calmedor.android.app.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class AsyncProviderTask extends AsyncTask<ContentProviderOperation, Void, Void>{
	private static final String TAG = "AsyncProviderTask";
	private final WeakReference<ContentResolver> mContentResolverReference;

	public AsyncProviderTask(ContentResolver resolver) {
		mContentResolverReference = new WeakReference<ContentResolver>(resolver);
	}

	@Override
	protected Void doInBackground(ContentProviderOperation... params) {
		// applyBatch takes an ArrayList, so the varargs are copied into one.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(Arrays.asList(params));
		ContentResolver resolver = mContentResolverReference.get();
		LogUtils.dt(TAG, "Content provider operation list size: " + operations.size());
		if (resolver != null) {
			try {
				resolver.applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", operations);
				LogUtils.dt(TAG, "Apply batch success");
			} catch (Exception e) {
				LogUtils.et(TAG, "Apply batch failed: "+e.toString(), e);
			}
		}
		return null;
	}
}
