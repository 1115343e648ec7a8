/*
 * Feeds a ListView from a list of SortModel rows and draws each row in the platform's two-line
 * list item, with the name above the number. updateListView swaps the whole list and then asks the
 * view to redraw. getView reuses recycled rows through a ViewHolder kept in the row's tag, so the
 * two text views are looked up once per inflated row.
 */
package com.lannoro.telephone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannoro.telephone.contacts.SortModel;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of contact_lv: one row per record or contact, showing its name and number.
 */
public class RecordAdapter extends BaseAdapter {

    /**
     * Must not be null, since getCount reads its size; updateListView keeps this true by putting
     * an empty list in place of null.
     */
    private List<SortModel> list;
    private Context context;
    private ViewHolder viewHolder;

    public RecordAdapter(Context context, List<SortModel> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * A null list becomes an empty one, as in DrivingAdapter.refreshDriverList.
     */
    public void updateListView(List<SortModel> list) {
        if (list == null) {
            this.list = new ArrayList<SortModel>();
        } else {
            this.list = list;
        }
        // Without this call the ListView keeps the old row count and keeps drawing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, because the rows carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so one is inflated and its two
        // views are cached in its tag; otherwise the tag stored here is read back.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), android.R.layout.simple_list_item_2, null);
            viewHolder = new ViewHolder();
            viewHolder.phoneName = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.phoneNumber = (TextView) convertView.findViewById(android.R.id.text2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both texts are set on every call, because a recycled row still shows the texts of the
        // item it last held.
        viewHolder.phoneName.setText(list.get(position).getPhoneName());
        viewHolder.phoneNumber.setText(list.get(position).getPhoneNumber());

        return convertView;
    }

    public class ViewHolder {
        TextView phoneName;
        TextView phoneNumber;
    }
}
