/*
 * Adapts a list of group maps for the care-group screens in one of two modes set by type. Type 0
 * builds open-group rows with an add button, and type 1 builds joined-group rows with a remove
 * button and a status badge from user_join_status. Both buttons act only while DevicesInfo reports
 * a network connection. They then pass the row position as a string to the callback, which the
 * fragment uses to index its own list. Row views are reused through a ViewHolder stored in each
 * view's tag.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackTagListener;
import com.cyrobex.tdlink.o2.util.DevicesInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingCareGroupAdapter extends BaseAdapter {
    private Context mContext;
    private Activity mAct;
    private Fragment mFragment;
    private OnCallbackTagListener mCallback;
    /**
     * 0 selects the open-group layout and 1 the joined-group layout. The same value picks which
     * button and views getView sets up.
     */
    private int mType;
    /**
     * Holds the list passed to the constructor itself, not a copy. A null list gives a count of 0.
     */
    private List<Map<String, Object>> adapterData = new ArrayList<>();
    /**
     * Kept as a field but only meaningful inside the current getView call, which reassigns it from
     * the row view every time.
     */
    private SettingCareGroupAdapter.ViewHolder holder;
    /**
     * Caches the row's child views once per inflated row. Each layout may lack some of these ids,
     * in which case that field is null.
     */
    private static class ViewHolder {
        private Button btn_remove,btn_add;
        private TextView tv_name,tv_status;
        private LinearLayout list_item;

        ViewHolder(View v) {
            btn_remove = (Button) v.findViewById(R.id.btn_remove);
            btn_add = (Button) v.findViewById(R.id.btn_add);
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_status = (TextView) v.findViewById(R.id.tv_status);
            list_item = (LinearLayout) v.findViewById(R.id.list_item);
        }
    }

    /**
     * Leaves mType at 0, no callback and mAct unset, with an empty data list, so the list shows no
     * rows.
     */
    public SettingCareGroupAdapter(Context context) {
        mContext = context;
    }


    public SettingCareGroupAdapter(Context context, List<Map<String, Object>> data, int type, OnCallbackTagListener callback) {
        mContext = context;
        // The context must be an Activity, because DevicesInfo is looked up with it on each tap.
        mAct= (Activity) mContext;
        mType = type;
        adapterData = data;
        mCallback = callback;
    }

    @Override
    public int getCount() {
        if (adapterData != null) {
            return adapterData.size();
        }
        return 0;
    }

    /**
     * Rows are identified only by position through the callback, so no item or id is exposed.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            try {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when there is no recycled view. A recycled row gets its
            // holder back from the tag, and its text and listeners are set again below.
            if (convertView == null) {
                switch (mType) {
                    case 0:
                        convertView = mInflater.inflate(R.layout.adapter_open_guorp, null);
                        break;
                    case 1:
                        convertView = mInflater.inflate(R.layout.adapter_join_guorp, null);
                        break;
                    default:
                        break;
                }
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every mode sets the group name from the groupname key.
            holder.tv_name.setText((String) adapterData.get(position).get("groupname"));
            if(mType==0)
            {
                // Setting the listener on every bind makes a recycled view report its current
                // position, not the one it was first built for.
                holder.btn_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When offline, the tap does nothing and the callback is not called.
                        if (DevicesInfo.getInstance(mAct).isNetworkConnected(mContext)) {
                            if (mCallback != null)
                                mCallback.onCallback(String.valueOf(position));
                        }
                    }
                });
            }
            else{
                // user_join_status must be an Integer, as the fragment stores it. Values other
                // than 1 to 3 leave the badge as it was, which on a recycled row is the previous
                // row's badge.
                switch ((Integer) adapterData.get(position).get("user_join_status")){
                    case 1: //有效訪客
                        holder.tv_status.setText(mContext.getString(R.string.String_User_Join_Status_Joined));
                        holder.tv_status.setBackgroundResource(R.drawable.caregroup_block_status_approved);
                        holder.tv_status.setTextColor(Color.parseColor("#ffffff"));
                        break;
                    case 2: //申請中
                        holder.tv_status.setText(mContext.getString(R.string.String_User_Join_Status_ApplyAuth));
                        holder.tv_status.setBackgroundResource(R.drawable.caregroup_block_status_waitting);
                        holder.tv_status.setTextColor(Color.parseColor("#b8de3a"));
                        break;
                    case 3: //申請拒絕
                        holder.tv_status.setText(mContext.getString(R.string.String_User_Join_Status_ApplyReject));
                        holder.tv_status.setBackgroundResource(R.drawable.caregroup_block_status_regected);
                        holder.tv_status.setTextColor(Color.parseColor("#ff3e29"));
                        break;
                    default:
                        break;
                }
                holder.btn_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same network check as the add button, here with the Activity.
                        if (DevicesInfo.getInstance(mAct).isNetworkConnected(mAct)) {
                            if (mCallback != null)
                                mCallback.onCallback(String.valueOf(position));
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            // Any failure while binding is logged, and the view is returned as far as it was set
            // up.
            Log.e("ERROR", Log.getStackTraceString(e));
        }
        return convertView;

    }

}
