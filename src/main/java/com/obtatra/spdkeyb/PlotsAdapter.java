/*
 * Lists the estates held in SysApp's plot list. Every call reads that list afresh instead of
 * keeping a copy, so notifying the adapter after the list changes shows the new data. Each row
 * highlights the user's current estate, marks supervisor entries and shows the name and address.
 */
package com.obtatra.spdkeyb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlotsAdapter extends BaseAdapter {

    private Context context;


    public PlotsAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return SysApp.getMe().getPlots().size();
    }

    /**
     * Returns the position itself, not the plot object, so callers must look the plot up in
     * SysApp's list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Rows are inflated once and their views cached in a ViewHolder tag, so recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.view_select_item, null);
            viewHolder.item_bg = (LinearLayout) convertView.findViewById(R.id.item_bg);
            viewHolder.reminder = (ImageView) convertView.findViewById(R.id.reminder);
            viewHolder.plot_name = (TextView) convertView.findViewById(R.id.plot_name);
            viewHolder.permission_str = (TextView) convertView.findViewById(R.id.permission_str);
            viewHolder.plot_address = (TextView) convertView.findViewById(R.id.plot_address);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //当前选择小区
        if (SysApp.getMe().getUserInfo().Eid == SysApp.getMe().getPlots().get(position).ID) {
            // Both branches set the background and text colour, because a recycled row may still
            // carry another estate's highlight.
            viewHolder.item_bg.setBackgroundColor(context.getResources().getColor(R.color.main_bg));
            viewHolder.plot_name.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            viewHolder.item_bg.setBackgroundColor(context.getResources().getColor(R.color.white));
            viewHolder.plot_name.setTextColor(context.getResources().getColor(R.color.black));
        }

        // A manage value of 0 shows the supervisor label, and other values clear the text, again
        // because rows are recycled.
        if (SysApp.getMe().getPlots().get(position).manage == 0) {
            viewHolder.permission_str.setText(context.getResources().getString(R.string.str_Supervisor));
        } else {
            viewHolder.permission_str.setText("");
        }

        viewHolder.plot_name.setText(SysApp.getMe().getPlots().get(position).Name);
        viewHolder.plot_address.setText(SysApp.getMe().getPlots().get(position).address);
        return convertView;
    }

    public class ViewHolder {
        public LinearLayout item_bg;
        public ImageView reminder;
        public TextView plot_name;
        public TextView permission_str;
        public TextView plot_address;
    }

}
