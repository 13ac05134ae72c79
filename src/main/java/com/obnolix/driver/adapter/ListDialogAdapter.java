/*
 * Adapts a TypedArray of text entries to a ListView, one TextView row per entry, for list dialogs.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnolix.driver.R;

/**
 * One text row per entry of the array; a row's id is its position.
 */
public class ListDialogAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Kept for the adapter's whole life and read on every getView call. The adapter never calls
     * recycle on it.
     */
    private TypedArray items;

    public ListDialogAdapter(Context context, TypedArray items) {
        this.items = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry as a CharSequence, the same value getView puts on the row.
        return items.getText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text is replaced. The root of the row layout must
        // be a TextView for the cast below to work.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.list_dialog_row, parent, false);
        ((TextView) convertView).setText(items.getText(position));
        return convertView;
    }
}
