/*
 * Presents BLE devices found by a scan as a list dialog and reports the user's choice through
 * OnSearchBLEClickListener. A caller builds it with newInstance, registers the listener, and
 * pushes each new result list through updateSearchedDevices; OnCreateViewFinished tells the caller
 * when the list view and adapter exist. Picking a named device reports that device, while Cancel
 * or an empty update reports null; each path then dismisses the dialog.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.interfaces.OnSearchBLEClickListener;
import com.cyrobex.tdlink.o2.model.BLEDeviceMode;

import java.util.List;

public class SearchMeterDialog extends DialogFragment
{

    public static String TAG = "SearchMeterDialog";

    private ListView mListView = null;
    private Button mCancel;

    private Context mContext;
    private OnSearchBLEClickListener mSearchBLEClickListener;
    private OnCreateViewFinished mOnCreateViewFinished;

    /**
     * The current result list, read by the adapter for its count and rows; each update replaces
     * the reference.
     */
    private List<BLEDeviceMode> mSearchedMacAdrr;
    private ListAdapter adapter;

    /**
     * 使用此方法,可以快速取得此類別的instances;
     *
     * @param context
     * @param handler
     * @return instances
     */
    public static SearchMeterDialog newInstance(Context context, OnCreateViewFinished handler)
    {
        SearchMeterDialog dialog = new SearchMeterDialog();
        dialog.mContext = context;
        dialog.mOnCreateViewFinished = handler;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceStance)
    {
        super.onCreate(savedInstanceStance);

        // set style to remove dialog title.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.search_meter, container, false);
        findViews(view);
        setListeners();
        adapter = new ListAdapter(this.getActivity());
        mListView.setAdapter(adapter);

        // 告知建立UI結束到外面一個接收handler
        if (mOnCreateViewFinished != null)
            mOnCreateViewFinished.OnFinished();
        return view;
    }

    private void findViews(View v)
    {
        mListView = (ListView) v.findViewById(R.id.lv_content);
        mCancel = (Button) v.findViewById(R.id.btn_cancel);
    }

    private void setListeners()
    {
        mCancel.setOnClickListener(mCancelOnClickListener);
    }


    public void setOnSearchBLEClickListener(OnSearchBLEClickListener listener)
    {
        mSearchBLEClickListener = listener;
    }

    /**
     * A list given before onCreateView is only stored; the adapter created later reads it through
     * getCount and shows it. Once the adapter exists, an empty list clicks Cancel, which reports
     * null and closes the dialog.
     */
    public void updateSearchedDevices(List<BLEDeviceMode> deviceList)
    {
        mSearchedMacAdrr = deviceList;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (deviceList.isEmpty())
                mCancel.performClick();
        }
    }

    /**
     * Cancel and the empty-list path both end here: the listener receives null to mean no device
     * was chosen, then the dialog is dismissed.
     */
    private Button.OnClickListener mCancelOnClickListener = new Button.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (mSearchBLEClickListener != null)
                mSearchBLEClickListener.OnSearchBLEClicked(null);
            SearchMeterDialog.this.dismiss();
        }
    };

    private class ViewHolder
    {
        TextView tvTitle;
        Button btnDel;
    }

    private class ListAdapter extends BaseAdapter
    {

        private LayoutInflater inflater = null;

        public ListAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // A list that was never set shows as zero rows.
            return mSearchedMacAdrr != null ? mSearchedMacAdrr.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the device; rows read devices straight from
            // mSearchedMacAdrr.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent)
        {
            ViewHolder holder;

            // Row views are recycled with their ViewHolder kept in the tag; the click listener is
            // set again on every bind so it uses this row's position.
            if (v == null) {
                v = inflater.inflate(R.layout.listview_content_search, null);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) v.findViewById(R.id.tv_sleep_title);
                holder.btnDel = (Button) v.findViewById(R.id.btn_del);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.tvTitle.setText(mSearchedMacAdrr.get(position).getDevName());
            holder.btnDel.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String name = mSearchedMacAdrr.get(position).getDevName();
                    // A device named "N/A" or with an empty name is not reported, yet the dialog
                    // still closes; tapping such a row leaves the listener uncalled.
                    if (!name.equals("N/A") && !TextUtils.isEmpty(name) && mSearchBLEClickListener != null) {
                        mSearchBLEClickListener.OnSearchBLEClicked(mSearchedMacAdrr.get(position));
                    }
                    SearchMeterDialog.this.dismiss();
                }
            });

            return v;
        }
    }

    public interface OnCreateViewFinished
    {
        void OnFinished();
    }
}
