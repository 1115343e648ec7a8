/*
 * Backs a list of drivers in which each row is a JSON object, and the row text is that object's
 * "Nick" value. The list given to the constructor or to refreshDriverList is held as is and read
 * by getCount, getItem and getView. refreshDriverList swaps the list and calls
 * notifyDataSetChanged so the list view redraws. getView reuses recycled rows through a ViewHolder
 * kept in the row's tag.
 */
package com.lannoro.telephone.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannoro.telephone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivingAdapter extends BaseAdapter{

    private List<JSONObject> user;
    private Context context;
    private ViewHolder viewHolder;


    public DrivingAdapter(Context context, List<JSONObject> user) {
        this.context = context;
        this.user = user;
    }

    public void refreshDriverList(List<JSONObject> user) {
        // A null list becomes an empty one, so getCount and getView always have a list to read and
        // the view shows no rows.
        if (user == null) {
            this.user = new ArrayList<JSONObject>();
        } else {
            this.user = user;
        }
        Log.e("Tag","user长度:"+this.user.size());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return user.size();
    }

    @Override
    public Object getItem(int position) {
        return user.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list view has none to recycle. Its holder is stored
            // as the tag so that reuse skips findViewById.
            convertView = View.inflate(parent.getContext(), R.layout.driving_item_yxtelephone,null);
            viewHolder = new ViewHolder();
            viewHolder.nickName = ((TextView) convertView.findViewById(R.id.driving_phone));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Log.e("Tag","驾驶员信息列表" + user.get(position));
        //设置具体参数
        try {
            // JSONObject.get throws JSONException when a key is absent. The trace is printed and
            // the row keeps whatever text it had. A missing "Nick" also skips the "Ip" read.
            viewHolder.nickName.setText(user.get(position).get("Nick").toString());
            viewHolder.ipAdress = user.get(position).get("Ip").toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return convertView;
    }


    public class ViewHolder{
        TextView nickName;
        String ipAdress =null ;
    }



}
