/*
 * Presents a cursor as a list in which a section header row is inserted before each run of rows
 * that share a section value. buildSections scans the whole cursor once and records each header
 * under its list position. The constructor and swapCursor rebuild that map. Every position-based
 * method first looks a position up in the map: a header position is served from the map, and any
 * other position goes to a cursor row after subtracting the headers at or before it. Subclasses
 * supply the section value and create and bind both kinds of views.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Cursor adapter that inserts section header rows between cursor rows. The sections map list
 * positions (headers included) to section objects; by default a header is added wherever
 * {@link #getSectionFromCursor(Cursor)} changes. Positions of headers return the section object
 * from {@link #getItem(int)}, other positions the cursor moved to their row.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {
    /**
     * The two values returned by getItemViewType, so the list recycles header views only as
     * headers and row views only as rows.
     */
    protected static final int VIEW_TYPE_SECTION = 0;
    protected static final int VIEW_TYPE_ITEM = 1;

    private final LayoutInflater mLayoutInflater;
    /**
     * Keys are header list positions in ascending order, which headMap relies on to count the
     * headers before a position.
     */
    private SortedMap<Integer, Object> mSections = new TreeMap<>();

    public SectionCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mLayoutInflater = LayoutInflater.from(context);
        if (c != null) {
            // Rewinds so that the first moveToNext in buildSections lands on the first row.
            c.moveToPosition(-1);
            mSections = buildSections(c);
        }
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    protected boolean hasOpenCursor() {
        Cursor cursor = getCursor();
        return cursor != null && !cursor.isClosed();
    }

    protected SortedMap<Integer, Object> buildSections(Cursor cursor) {
        TreeMap<Integer, Object> sections = new TreeMap<>();
        Object last = null;
        int position = 0;
        // Stops early if the adapter's cursor is missing or closed; both callers have already made
        // the scanned cursor the adapter's own.
        while (hasOpenCursor() && cursor.moveToNext()) {
            Object section = getSectionFromCursor(cursor);
            // A header goes before the first row and wherever the section differs from the
            // previous row's, with null compared safely; rows A, A, B give headers at list
            // positions 0 and 3.
            if (position == 0 || (section == null ? last != null : !section.equals(last))) {
                // Adding the headers already placed to the row index gives the header's list
                // position: for row 2 after one header that is 3.
                sections.put(sections.size() + position, section);
            }
            last = section;
            position++;
        }
        return sections;
    }

    protected abstract Object getSectionFromCursor(Cursor cursor);

    protected abstract View newSectionView(Context context, Object item, ViewGroup parent);

    protected abstract void bindSectionView(View convertView, Context context, int position, Object item);

    protected abstract View newItemView(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void bindItemView(View convertView, Context context, Cursor cursor);

    public boolean isSection(int position) {
        return mSections.containsKey(position);
    }

    /**
     * The cursor row shown at a list position: the position minus the headers before it.
     */
    public int getCursorPositionWithoutSections(int position) {
        // With headers at 0 and 3, list position 4 counts two headers at or before it and maps to
        // row 2.
        return position - mSections.headMap(position + 1).size();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        if (newCursor != null && !newCursor.isClosed()) {
            // Rewinds before the scan, and again after it so that later readers also start before
            // the first row.
            newCursor.moveToPosition(-1);
            mSections = buildSections(newCursor);
            newCursor.moveToPosition(-1);
        } else {
            // A missing or closed cursor leaves no headers, which matches getCount returning 0.
            mSections = new TreeMap<>();
        }
        // Notifies only after the map is rebuilt, so observers see counts and positions that
        // include the new headers.
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        // Rows plus headers; for example 3 rows in two sections give 5.
        return hasOpenCursor() ? super.getCount() + mSections.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (isSection(position)) {
            return mSections.get(position);
        }
        return super.getItem(getCursorPositionWithoutSections(position));
    }

    @Override
    public long getItemId(int position) {
        if (isSection(position)) {
            // Headers have no cursor row, so they all report id 0.
            return 0;
        }
        return super.getItemId(getCursorPositionWithoutSections(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked; areAllItemsEnabled returning false makes the list ask this
        // method for each position.
        return !isSection(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        if (isSection(position)) {
            final Object section = mSections.get(position);
            // A recycled view reaches here only from the header type, so it can be rebound as a
            // header.
            if (convertView == null) {
                convertView = newSectionView(context, section, parent);
            }
            bindSectionView(convertView, context, position, section);
            return convertView;
        }
        final Cursor cursor = getCursor();
        // Fails loudly if the computed row lies outside the cursor rather than binding a stale
        // row.
        if (!cursor.moveToPosition(getCursorPositionWithoutSections(position))) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        if (convertView == null) {
            convertView = newItemView(context, cursor, parent);
        }
        bindItemView(convertView, context, cursor);
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Plain CursorAdapter paths get item views only, because headers are built in getView.
        return newItemView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemView(view, context, cursor);
    }
}
