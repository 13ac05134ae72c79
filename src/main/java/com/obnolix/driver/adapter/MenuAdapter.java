/*
 * Supplies the navigation menu rows to a list widget, taking each row's title and icon from two
 * typed-array resources at the same position. The row count comes from the title array alone.
 * getView reuses rows through a tagged ViewHolder, and changedLang reloads the titles so a
 * language switch shows without rebuilding the adapter.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolix.driver.R;

public class MenuAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    ViewHolder holder;
    Context context;
    /**
     * Read in parallel by position, so nav_res needs at least as many entries as nav_items.
     */
    private TypedArray navItems, navRes;

    public MenuAdapter(Context context) {
        navItems = context.getResources().obtainTypedArray(R.array.nav_items);
        navRes = context.getResources().obtainTypedArray(R.array.nav_res);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    static class ViewHolder {
        TextView titleTxt;
        ImageView iconImg;
    }

    @Override
    public int getCount() {
        return navItems.length();
    }

    @Override
    public Object getItem(int position) {
        // Callers get nothing from this; rows are built straight from the typed arrays.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call but is replaced by the tagged one when a recycled
        // row is passed in.
        holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_row_item, null);
            holder.titleTxt = (TextView) convertView.findViewById(R.id.titleTxt);
            holder.iconImg = (ImageView) convertView.findViewById(R.id.iconImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleTxt.setText(navItems.getText(position));

        // -1 is the fallback getResourceId returns when the entry holds no resource id.
        holder.iconImg.setImageResource(navRes.getResourceId(position, -1));
        return convertView;
    }

    public void changedLang() {
        // Frees the old typed array before loading the titles again under the current locale;
        // icons are kept because navRes is not reloaded.
        navItems.recycle();
        navItems = context.getResources().obtainTypedArray(R.array.nav_items);
        notifyDataSetChanged();
    }
}
