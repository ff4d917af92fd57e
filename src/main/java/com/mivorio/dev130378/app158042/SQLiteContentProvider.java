/*
 * Wraps the subclass's doInsert, doUpdate and doDelete in transactions on the writable database of
 * the helper that onCreate builds through getDatabaseHelper. If the subclass method throws, no
 * success mark is set, so the transaction rolls back and the exception reaches the caller. A bulk
 * insert puts a per-thread set in place, so notifyChange calls made by doInsert during the loop
 * are collected and sent only after the transaction ends. Only changes reported through
 * notifyChange are deferred this way.
 */
package com.mivorio.dev130378.app158042;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of a provider backed by one SQLiteOpenHelper. Each write runs in a transaction; a bulk
 * insert runs in one transaction and sends its change notifications after the commit.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    protected SQLiteOpenHelper openHelper;
    /**
     * Per-thread, so a bulk insert on one binder thread does not capture the notifications of
     * ordinary writes running on other threads; null outside a bulk insert.
     */
    private final ThreadLocal<Set<Uri>> pendingChanges = new ThreadLocal<Set<Uri>>();

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri doInsert(Uri uri, ContentValues values);

    public abstract int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int doDelete(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // Only the helper is built here; each write method opens the database through
        // getWritableDatabase.
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Uri result = doInsert(uri, values);
            // Skipped when doInsert throws, and endTransaction then rolls the insert back.
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // Keeps insertion order and drops duplicates: three rows that each report the same items
        // URI give one notification.
        Set<Uri> changes = new LinkedHashSet<Uri>();
        pendingChanges.set(changes);
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                doInsert(uri, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Cleared in finally, so a later write on the same pooled thread notifies at once. If
            // an insert throws, the exception leaves before the loop below, so the collected
            // changes are never sent.
            pendingChanges.remove();
        }
        for (Uri changed : changes) {
            notifyChange(changed);
        }
        // The count is the number of ContentValues passed in; the Uris that doInsert returns are
        // not checked.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = doUpdate(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = doDelete(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Tells observers of uri (and of its ancestors) that it changed. Inside a bulk insert the
     * notification waits until the transaction has ended.
     */
    protected void notifyChange(Uri uri) {
        Set<Uri> changes = pendingChanges.get();
        if (changes != null) {
            changes.add(uri);
        } else {
            // A null observer means no observer is left out of the notification.
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
