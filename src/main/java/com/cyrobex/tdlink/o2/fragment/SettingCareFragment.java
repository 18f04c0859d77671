/*
 * Runs a full-screen care-group settings dialog that loads the user's groups from the server and
 * lets the user join groups or leave them. On creation it sends QueryGroupListAES. Each reply is
 * split by user_join_status: groups above 0 fill the main list, where each can be cancelled, and
 * the rest fill an open-group dialog, where each can be joined. Joining by code takes two steps: a
 * first RequestJoinGroupAES without type returns a group Name to confirm, and the confirmed
 * request adds type "1". Every request uses HttpAsyncTask with this fragment as delegate, so
 * processFinish branches on ReturnCode and the method name, and a successful cancel or join sends
 * a fresh list query. The user id and email come from SharedPreferences, save_joinCode carries the
 * typed code into its confirmation, and tv_title_msg receives error text.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackTagListener;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that each HttpAsyncTask started here reports back through
 * processFinish with the method name it was given.
 */
public class SettingCareFragment extends FullScreenDialogFragmentBase implements AsyncResponse {
    public static final String TAG = "SettingCareFragment";

    /**
     * Set in onAttach and set again in setInstance. Its maintop_layout is hidden while this dialog
     * is open and is made visible again on each exit path.
     */
    private MainActivity mActivity;
    public Button btn_joincode,btn_open_goup;
    public ImageButton btn_back;
    private ListView group_listview;
    /**
     * Holds the groups whose user_join_status is 0 or below, rebuilt from each QueryGroupListAES
     * reply. It stays null until the first reply, and the adapter then reports 0 rows.
     */
    private List<Map<String, Object>>  groupOpenList;
    /**
     * Holds the groups whose user_join_status is above 0. It backs the main list and is indexed by
     * the row position the cancel callback passes.
     */
    private List<Map<String, Object>>  groupSaveList;
    /**
     * Holds the most recently opened join-code dialog. It is dismissed when a join reply carries
     * Name.
     */
    private Dialog joincode_dialog;
    private String user_id,mail_account;
    private String selGroupIdList = null;
    /**
     * Holds the title view of the latest join-code dialog. It stays null until one is opened, so
     * status messages are shown only after that.
     */
    private TextView tv_title_msg = null;
    /**
     * Holds the typed join code so the confirmation dialog can show it and resend it. It is reset
     * to "" before each list reload.
     */
    private String save_joinCode;

    /**
     * Takes no parameters and attaches an empty argument Bundle.
     */
    public static SettingCareFragment newInstance() {
        SettingCareFragment fragment = new SettingCareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be MainActivity, and otherwise throws
        // ClassCastException.
        mActivity = (MainActivity) context;
        mActivity.maintop_layout.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance();
        // Reads the account values with an empty-string default. The group list request then goes
        // out before any view exists.
        user_id =  SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
        mail_account =  SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "MailAccount", "").toString();
        if(user_id!=null) {
            List<NameValuePair> getList = new ArrayList<>(2);
            getList.add(new BasicNameValuePair("user_id", user_id));
            getList.add(new BasicNameValuePair("user_email", mail_account));

            // The same method name goes to the constructor and to execute. It comes back to
            // processFinish as methodName, which selects the reply branch.
            HttpAsyncTask httpTask = new HttpAsyncTask(getList, getContext(), "QueryGroupListAES");
            httpTask.delegate = this;
            httpTask.execute("QueryGroupListAES");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fm_care_group, container,false);
        findViews(rootView);
        btn_joincode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJoinCodeDialog();
            }
        });

        // Back is handled here as well as on btn_back, so both ways out restore maintop_layout
        // before dismiss. Returning true consumes the key, and any other key falls through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mActivity.maintop_layout.setVisibility(View.VISIBLE);
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.maintop_layout.setVisibility(View.VISIBLE);
                dismiss();
            }
        });



        // Opens a separate dialog listing groupOpenList as it stood at that moment.
        btn_open_goup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_groupList();
            }
        });
        return rootView;
    }

    /**
     * Builds a new dialog on every call, replacing both joincode_dialog and tv_title_msg, so
     * replies always write to the latest one.
     */
    private void showJoinCodeDialog(){
        joincode_dialog = new Dialog(getContext(), R.style.MyDialog);
        joincode_dialog.setContentView(R.layout.caregroup_edit_dialog);
        joincode_dialog.show();
        final EditText edit_joincode = (EditText) joincode_dialog.findViewById(R.id.edit_joincode);
        Button btn = (Button) joincode_dialog.findViewById(R.id.btn_send);
        tv_title_msg = (TextView) joincode_dialog.findViewById(R.id.tv_title_msg);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_joinCode = edit_joincode.getText().toString();
                // An empty code sends nothing. This first request has no type field, so a valid
                // code brings back Name and the confirmation dialog in processFinish.
                if(user_id!=null && !save_joinCode.equalsIgnoreCase("")) {
                    List<NameValuePair> joinList = new ArrayList<>(3);
                    joinList.add(new BasicNameValuePair("user_id", user_id));
                    joinList.add(new BasicNameValuePair("user_email", mail_account));
                    joinList.add(new BasicNameValuePair("join_code", save_joinCode));
                    HttpAsyncTask httpTask = new HttpAsyncTask(joinList, getContext(), "RequestJoinGroupAES");
                    httpTask.delegate = SettingCareFragment.this;
                    httpTask.execute("RequestJoinGroupAES");
                }
            }
        });
    }

    /**
     * Lists the open groups in a light-theme dialog with no title. Its adapter uses type 0, so
     * each row offers only an add button.
     */
    private void show_groupList(){
        final Dialog glist_dialog=new Dialog(getContext(), android.R.style.Theme_Light);
        glist_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        glist_dialog.setContentView(R.layout.caregroup_list_dialog);
        glist_dialog.show();

        ListView group_listview = (ListView) glist_dialog.findViewById(R.id.group_open_listview);
        Button btn_back = (Button) glist_dialog.findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                glist_dialog.dismiss();
            }
        });

        // The callback index is the row position in the list shown, passed as a string by the
        // adapter. That list is kept, as a reload may replace groupOpenList while this dialog is
        // open. The dialog is closed before the join request goes out.
        final List<Map<String, Object>> shownList = groupOpenList;
        SettingCareGroupAdapter adapter = new SettingCareGroupAdapter(mActivity, shownList, 0, new OnCallbackTagListener() {
            @Override
            public void onCallback(String index) {
                glist_dialog.dismiss();
                // Turns the string position from the adapter back into an index into shownList.
                int i =  Integer.valueOf(index);

                if(user_id!=null && shownList!=null) {
                    List<NameValuePair> joinList = new ArrayList<>(3);
                    joinList.add(new BasicNameValuePair("user_id", user_id));
                    joinList.add(new BasicNameValuePair("user_email", mail_account));
                    joinList.add(new BasicNameValuePair("group_id", (String) shownList.get(i).get("group_id")));
                    // Joining by group_id sends type "1" at once, so this path skips the Name
                    // confirmation that the join-code path uses.
                    joinList.add(new BasicNameValuePair("type", "1"));
                    HttpAsyncTask httpTask = new HttpAsyncTask(joinList, getContext(), "RequestJoinGroupAES");
                    httpTask.delegate = SettingCareFragment.this;
                    httpTask.execute("RequestJoinGroupAES");
                }
            }
        });
        group_listview.setAdapter(adapter);

    }

    /**
     * Repeats the assignment from onAttach, this time through getActivity.
     */
    private void setInstance() {
        mActivity = (MainActivity) getActivity();
    }

    /**
     * Must run before onCreateView attaches listeners, since those calls use the fields set here.
     */
    private void findViews(View view){
        btn_joincode = (Button) view.findViewById(R.id.btn_joincode);
        btn_open_goup = (Button) view.findViewById(R.id.btn_open_goup);
        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        group_listview = (ListView) view.findViewById(R.id.group_listview);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles every server reply. ReturnCode 5 is checked first for any method, then 0 is routed
     * by methodName, and any other code is treated as a join error.
     */
    @Override
    public void processFinish(Boolean success, String output, String methodName) {
        // When success is false the reply is dropped with no message.
        if(success){
            try{
                final JSONObject objJSON = new JSONObject(output);
                // A reply with no ReturnCode, or output that is not JSON, throws here and is
                // ignored by the catch at the end.
                int RetCode = objJSON.getInt("ReturnCode");
                // Example: entering a code for a group already joined returns 5. The join-code
                // dialog title then turns red with the repeat message, and nothing reloads.
                if(RetCode==5){
                    if(tv_title_msg!=null) {
                        tv_title_msg.setText(getContext().getString(R.string.String_CareGroup_TitleJoinRepeat));
                        tv_title_msg.setTextColor(Color.parseColor("#ff3e29"));
                    }
                    return;
                }
                if(RetCode==0 //成功
                ){
                    // A successful cancel clears the saved code and requests the list again, so
                    // the cancelled group moves from the main list to the open list.
                    if (methodName.equalsIgnoreCase("CancelJoinGroupAES")){
                        if(user_id!=null) {
                            save_joinCode="";
                            List<NameValuePair> getList = new ArrayList<>(2);
                            getList.add(new BasicNameValuePair("user_id", user_id));
                            getList.add(new BasicNameValuePair("user_email", mail_account));

                            HttpAsyncTask httpTask = new HttpAsyncTask(getList, getContext(), "QueryGroupListAES");
                            httpTask.delegate = this;
                            httpTask.execute("QueryGroupListAES");
                        }
                    }
                    else if(methodName.equalsIgnoreCase("QueryGroupListAES")){
                        // Data arrives as a string holding a JSON array, so it is parsed a second
                        // time.
                        String list = objJSON.getString("Data");
                        JSONArray jsonArray = new JSONArray(list);
                        // Both lists are new objects rather than cleared ones, so a dialog or
                        // callback holding the old reference keeps its rows.
                        groupSaveList = new ArrayList<>();
                        groupOpenList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject groupdata = jsonArray.getJSONObject(i);
                            Map<String, Object> item = new HashMap<>();
                            item.put("groupname", groupdata.getString("groupname"));
                            item.put("user_join_status", groupdata.getInt("user_join_status"));
                            item.put("group_id", groupdata.getString("group_id"));

                            // Example: a group with status 2 goes to groupSaveList and shows as
                            // pending, while status 0 puts it in groupOpenList.
                            if(groupdata.getInt("user_join_status")>0){
                                groupSaveList.add(item);
                            }
                            else {
                                groupOpenList.add(item);
                            }
                        }

                        // Type 1 makes each row show its status badge and a remove button. The
                        // callback index is that row's position in groupSaveList.
                        SettingCareGroupAdapter adapter = new SettingCareGroupAdapter(mActivity, groupSaveList, 1, new OnCallbackTagListener() {
                            @Override
                            public void onCallback(String index) {
                                final int i = Integer.valueOf(index);
                                // The tapped group is kept, so a reload that replaces groupSaveList
                                // while this dialog is open does not change what is cancelled.
                                final Map<String, Object> group = groupSaveList.get(i);
                                // Asks for confirmation, showing the group name between two prompt
                                // strings, before the cancel request is sent.
                                final Dialog cancel_dialog = new Dialog(getContext(), R.style.MyDialog);
                                cancel_dialog.setContentView(R.layout.caregroup_message_dialog);
                                cancel_dialog.show();
                                TextView tv_title = (TextView) cancel_dialog.findViewById(R.id.tv_sleep_title);
                                TextView tv_name = (TextView) cancel_dialog.findViewById(R.id.tv_name);
                                TextView tv_msg = (TextView) cancel_dialog.findViewById(R.id.tv_msg);
                                Button btn = (Button) cancel_dialog.findViewById(R.id.btn_send);
                                tv_title.setText(getContext().getString(R.string.String_CareGroup_DeleteGroupAsk1));
                                tv_name.setText((String) group.get("groupname"));
                                tv_msg.setText(getContext().getString(R.string.String_CareGroup_DeleteGroupAsk2));
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog closes before the request, and the reply
                                        // arrives later through processFinish as
                                        // CancelJoinGroupAES.
                                        cancel_dialog.dismiss();
                                        if(user_id!=null) {
                                            List<NameValuePair> putList = new ArrayList<>(3);
                                            putList.add(new BasicNameValuePair("user_id", user_id));
                                            putList.add(new BasicNameValuePair("user_email", mail_account));
                                            putList.add(new BasicNameValuePair("group_id", (String) group.get("group_id")));
                                            HttpAsyncTask httpTask = new HttpAsyncTask(putList, getContext(), "CancelJoinGroupAES");
                                            httpTask.delegate = SettingCareFragment.this;
                                            httpTask.execute("CancelJoinGroupAES");
                                        }
                                    }
                                });
                            }
                        });
                        // Replaces the main list adapter on each reload, so the rows always match
                        // the latest reply.
                        group_listview.setAdapter(adapter);
                    }
                    else
                    {
                        // Any other method with ReturnCode 0 lands here. In practice this is
                        // RequestJoinGroupAES, from either the code path or the open-group path.
                        if(objJSON.has("Name")) { //有此參數回傳表示joincode合法
                            // Closes the code-entry dialog and opens a confirmation naming the
                            // group the code belongs to.
                            joincode_dialog.dismiss();

                            final Dialog message_dialog = new Dialog(getContext(), R.style.MyDialog);
                            message_dialog.setContentView(R.layout.caregroup_message_dialog);
                            message_dialog.show();
                            TextView tv_title = (TextView) message_dialog.findViewById(R.id.tv_sleep_title);
                            TextView tv_name = (TextView) message_dialog.findViewById(R.id.tv_name);
                            TextView tv_msg = (TextView) message_dialog.findViewById(R.id.tv_msg);
                            Button btn = (Button) message_dialog.findViewById(R.id.btn_send);
                            // Example: code ABC gives the first prompt string followed by ":ABC".
                            tv_title.setText(getContext().getString(R.string.String_CareGroup_JoinCodeAsk1) + ":" + save_joinCode);
                            tv_name.setText(objJSON.getString("Name"));
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // save_joinCode is checked again at tap time, because a reload
                                    // in between resets it to "".
                                    if (user_id != null && !save_joinCode.equalsIgnoreCase("")) {
                                        message_dialog.dismiss();
                                        List<NameValuePair> joinList = new ArrayList<>(4);
                                        joinList.add(new BasicNameValuePair("user_id", user_id));
                                        joinList.add(new BasicNameValuePair("user_email", mail_account));
                                        joinList.add(new BasicNameValuePair("join_code", save_joinCode));
                                        // This fourth field, type "1", marks the confirmed join
                                        // and separates it from the first lookup request.
                                        joinList.add(new BasicNameValuePair("type", "1"));
                                        HttpAsyncTask httpTask = new HttpAsyncTask(joinList, getContext(), "RequestJoinGroupAES");
                                        httpTask.delegate = SettingCareFragment.this;
                                        httpTask.execute("RequestJoinGroupAES");
                                    }
                                }
                            });
                        }
                        else
                        {
                            // A successful join reply without Name reloads the list, so the new
                            // group appears in the main list with its status.
                            if(user_id!=null) {
                                save_joinCode="";
                                List<NameValuePair> getList = new ArrayList<>(2);
                                getList.add(new BasicNameValuePair("user_id", user_id));
                                getList.add(new BasicNameValuePair("user_email", mail_account));

                                HttpAsyncTask httpTask = new HttpAsyncTask(getList, getContext(), "QueryGroupListAES");
                                httpTask.delegate = this;
                                httpTask.execute("QueryGroupListAES");
                            }
                        }
                    }
                }
                else{
                    // Errors go to the join-code dialog title. After a failed open-group join,
                    // that title is still the last join-code dialog's title, or null if none was
                    // opened.
                    if(!methodName.equalsIgnoreCase("QueryGroupListAES")) { //獲取群組列表失敗不回傳
                        if (tv_title_msg != null) {
                            tv_title_msg.setText(getContext().getString(R.string.String_CareGroup_TitleJoinError));
                            tv_title_msg.setTextColor(Color.parseColor("#ff3e29"));
                        }
                    }
                }

            }catch(Exception e){

            }
        }
    }

}
