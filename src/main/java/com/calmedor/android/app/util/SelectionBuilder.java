/*
 * Keeps one table name, an ordered list of where clauses with their arguments and a
 * column-to-qualified-name map, and hands them to SQLiteDatabase in query, update or delete.
 * table() must be called before any of those three, or assertTable throws IllegalStateException.
 * State only grows: each where() call adds to the clauses already held, so one instance describes
 * one statement.
 */
package com.calmedor.android.app.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a table, a where clause joined with AND and its arguments, then runs a query, update or
 * delete with them. Values always go as arguments.
 */
public class SelectionBuilder {

    /**
     * Null until table() is called; assertTable rejects every database call while it is null.
     */
    private String mTable;
    /**
     * Filled by mapToTable and read only by mapColumns when building a projection.
     */
    private final Map<String, String> mProjectionMap = new HashMap<>();
    private final StringBuilder mSelection = new StringBuilder();
    /**
     * Arguments in the order their clauses were added, so they line up with the ? placeholders
     * read left to right.
     */
    private final List<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Adds a clause with ? placeholders for the given arguments. An empty clause adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // Null and "" both count as empty; arguments without a clause would have no placeholder to
        // fill, so they are rejected instead of ignored.
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        // Example: where("a=?", "1").where("b=?", "2") gives "(a=?) AND (b=?)" with arguments
        // ["1", "2"].
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding with the AND that joins it to
        // the others.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                mSelectionArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * Qualifies the column with the table in projections, for joins with columns of the same name.
     */
    public SelectionBuilder mapToTable(String column, String table) {
        // A later call for the same column replaces the earlier target.
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    public String getSelection() {
        return mSelection.toString();
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    /**
     * Null passes through so db.query returns every column.
     */
    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            return null;
        }
        String[] result = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = mProjectionMap.get(columns[i]);
            // Example: after mapToTable("_id", "items"), "_id" becomes "items._id AS _id", so the
            // cursor column keeps its plain name.
            result[i] = target != null ? target + " AS " + columns[i] : columns[i];
        }
        return result;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        assertTable();
        // With no where() calls the selection is empty, so every row of the table is returned,
        // updated or deleted.
        return db.query(mTable, mapColumns(columns), getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
