/*
 * Lets the user answer a sleep questionnaire and write a note for one record, then saves both
 * locally and uploads them. onCreate asks the server for the question list. processFinish builds
 * one row per question and fills the answers from the "resultData" extra, from the record's note
 * file, or from the shared answers file EXN<user_id>.txt, in that order. It then binds
 * SleepQAAdapter to a two-column grid. Picking an option in a row's dialog updates the rows and
 * the edit flags. The back button writes and uploads the files.
 */
package com.cyrobex.tdlink.o2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepNoteAct extends AppCompatActivity implements AsyncResponse {
    private static final String TAG = "SleepNoteAct";
    ImageButton btn_back;
    RecyclerView question_list;
    EditText edit_sleep;
    /**
     * Row maps holding question_id, question_name, question_value (option text) and
     * question_value_id (an Integer option index, with -1 meaning unanswered). Each row sits at
     * the same position as its question in dataList.
     */
    private ArrayList<Map<String, Object>> listData;
    private SleepQAAdapter sleepQAAdapter;
    /**
     * Raw question array from the server. Row i of the grid is built from element i, and the
     * option dialog indexes it by grid position.
     */
    private JSONArray dataList;
    public String sleep_file_name = "";
    /**
     * isEdit marks any change to the note or the answers and decides whether back saves at all.
     * isQAEdit marks a changed answer and decides whether the shared answers file is rewritten and
     * uploaded.
     */
    public Boolean isEdit;
    public Boolean isQAEdit;
    /**
     * JSON array text from the launching intent. When present, it wins over both files as the
     * source of saved answers and note.
     */
    public String resultData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_noteview);

        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(SleepNoteAct.this, "USER_ID", "").toString();
        String user_email = SharePreferencesUtils.getValueFromSharedPreferences(SleepNoteAct.this, "MailAccount", "").toString();
        isEdit = false;
        isQAEdit = false;
        question_list = findViewById(R.id.question_list);
        edit_sleep = findViewById(R.id.edit_sleep);

        String mFileName = getExternalFilesDir(null).getPath() + "/Spo2File/EXN" + user_id + ".txt";
        File QAFile = new File(mFileName);
        // The notice only appears when the user has never saved answers. The screen still loads
        // normally afterwards.
        if (!QAFile.exists()) {
            AlertDialogUtils.showOK(this, "", getString(R.string.String_SleepNote_Alert));
        }

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back with an empty note box and no edits closes without writing anything. A
                // loaded non-empty note still gets rewritten even if untouched.
                if (edit_sleep.getText().toString().equalsIgnoreCase("") && !isEdit) {
                    finish();
                } else {
                    //save file
                    try {
                        File dir = new File(getExternalFilesDir(null).getPath() + "/Spo2File/");
                        if (!dir.exists())
                            dir.mkdirs();
                        // For example, sleep_file_name "rec1.txt" and user_id "42" give the record
                        // file "Nrec1.txt" and the shared file "EXN42.txt", both in Spo2File.
                        String fileName = "N" + sleep_file_name;
                        String QAFileName = "EXN" + user_id + ".txt";
                        String JSONString = "";
                        // sleepQAAdapter is only created in processFinish. Until the question list
                        // has loaded, the answers line already stored for this record is kept and
                        // only the note text is written. The result has no trailing comma, e.g.
                        // "3:1,5:-1,7:0", where -1 marks an unanswered question.
                        File noteFile = new File(dir.getPath() + "/" + fileName);
                        if (sleepQAAdapter == null && noteFile.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(noteFile));
                            String answers = br.readLine();
                            br.close();
                            JSONString = answers == null ? "" : answers;
                        }
                        // The loop condition re-checks the adapter, so with no list loaded it is
                        // skipped entirely. Otherwise every row contributes
                        // "question_id:question_value_id", with a comma after all but the last.
                        // The Integer index is turned into text by the concatenation.
                        for (int i = 0; sleepQAAdapter != null && i < sleepQAAdapter.dataList.size(); i++) {
                            Map<String, Object> subMap = sleepQAAdapter.dataList.get(i);
                            if (i < sleepQAAdapter.dataList.size() - 1) {
                                JSONString += (String) subMap.get("question_id") + ":" + subMap.get("question_value_id") + ",";
                            } else {
                                JSONString += (String) subMap.get("question_id") + ":" + subMap.get("question_value_id");
                            }
                        }

                        // Overwrites the record file. Its format is the answers line, CRLF, then
                        // the note with each newline turned into CRLF. readNoteFile later reads
                        // this back with readLine, which drops the CR.
                        FileWriter fileWriter = new FileWriter(dir.getPath() + "/" + fileName, false);
                        BufferedWriter buffwriter = new BufferedWriter(fileWriter);
                        buffwriter.write(JSONString);
                        buffwriter.write("\r\n");
                        buffwriter.write(edit_sleep.getText().toString().replaceAll("\\n", "\r\n"));
                        buffwriter.close();
                        fileWriter.close();

                        // The shared file keeps only the answers line. It changes only when an
                        // option was picked in this session, so a note-only edit leaves the user's
                        // last answers as they were.
                        if (isQAEdit) {
                            FileWriter fileQAWriter = new FileWriter(dir.getPath() + "/" + QAFileName, false);
                            BufferedWriter buffQAWriter = new BufferedWriter(fileQAWriter);
                            buffQAWriter.write(JSONString);
                            buffQAWriter.write("\r\n");
                            buffQAWriter.close();
                            fileQAWriter.close();
                        }

                        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(SleepNoteAct.this, "USER_ID", "").toString();
                        // If a read yields null, the matching upload is sent without a "file"
                        // parameter.
                        byte[] ecodeDataArray = FileUtils.readBytesFromFile(dir.getPath() + "/" + fileName);
                        byte[] ecodeQADataArray = FileUtils.readBytesFromFile(dir.getPath() + "/" + QAFileName);
                        // 將檔案上傳到Server
                        // 判定是否有登入
                        if (!user_id.equalsIgnoreCase("")) {
                            List<NameValuePair> noteUploadParams = new ArrayList<NameValuePair>(3);
                            noteUploadParams.add(new BasicNameValuePair("user_id", user_id));
                            noteUploadParams.add(new BasicNameValuePair("file_usetag", "2"));
                            noteUploadParams.add(new BasicNameValuePair("file_name", fileName));
                            if (ecodeDataArray != null) {
                                String str = Base64.encodeToString(ecodeDataArray, Base64.DEFAULT);
                                noteUploadParams.add(new BasicNameValuePair("file", str));
                            }
                            // Each upload uses "UploadFileAES" with file_usetag "2" and Base64
                            // file content. The note file is sent on every save, and the answers
                            // file only when isQAEdit is set.
                            HttpAsyncTask noteUploadTask = new HttpAsyncTask(noteUploadParams, fileName, SleepNoteAct.this, "UploadFile2");
                            noteUploadTask.execute("UploadFileAES");

                            if (isQAEdit) {
                                List<NameValuePair> answersUploadParams = new ArrayList<NameValuePair>(3);
                                answersUploadParams.add(new BasicNameValuePair("user_id", user_id));
                                answersUploadParams.add(new BasicNameValuePair("file_usetag", "2"));
                                answersUploadParams.add(new BasicNameValuePair("file_name", QAFileName));
                                if (ecodeQADataArray != null) {
                                    String str = Base64.encodeToString(ecodeQADataArray, Base64.DEFAULT);
                                    answersUploadParams.add(new BasicNameValuePair("file", str));
                                }
                                HttpAsyncTask answersUploadTask = new HttpAsyncTask(answersUploadParams, fileName, SleepNoteAct.this, "UploadFile2");
                                answersUploadTask.execute("UploadFileAES");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Reached even after an IOException, so a failed write still closes the
                    // screen, with only the printed stack trace as a trace.
                    finish();
                }
            }
        });

        question_list.setLayoutManager(new GridLayoutManager(this, 2));

        // The question list is requested only when extras exist. Without them, no rows are built
        // and sleepQAAdapter stays null, which the save path handles.
        Bundle bundle = getIntent().getExtras();
        // 接收Bundle中的資料
        if (bundle != null) {
            sleep_file_name = bundle.getString("sleep_file_name");
            resultData = bundle.getString("resultData");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
            nameValuePairs.add(new BasicNameValuePair("user_email", user_email));
            HttpAsyncTask task = new HttpAsyncTask(nameValuePairs, this, "QueryQAList");
            // Setting the delegate is what routes this query's result into processFinish.
            task.delegate = SleepNoteAct.this;
            task.execute("QueryQAList");
        }
    }


    @Override
    public void processFinish(Boolean statue, String result, String methodName) {
        String userId = "";
        if (statue) {
            try {
                JSONObject object = new JSONObject(result);
                int returnCode = object.getInt("ReturnCode");
                if (returnCode == 0) {
                    userId = SharePreferencesUtils.getValueFromSharedPreferences(this, "USER_ID", "").toString();
                    dataList = new JSONArray(object.getString("Data"));
                    // Also publishes the question array through the shared TDLinkConst.sleepQAList
                    // field.
                    TDLinkConst.sleepQAList = dataList;
                    // A fresh list on every response keeps a repeated response from appending
                    // duplicate rows.
                    listData = new ArrayList<Map<String, Object>>();
                    // 將內容寫入陣列
                    if (resultData != null) {
                        readNoteData(resultData);
                    } else {
                        boolean isFile = false;
                        String mFileName = getExternalFilesDir(null).getPath() + "/Spo2File/N" + sleep_file_name;
                        File noteFile = new File(mFileName);
                        if (noteFile.exists()) {
                            isFile = true;
                            // Type 0 restores both the answers and the note. Type 1 takes only the
                            // answers line from the shared file, so a new record starts from the
                            // user's last answers with an empty note box.
                            readNoteFile(noteFile, 0);
                        } else {
                            String mQAFileName = getExternalFilesDir(null).getPath() + "/Spo2File/EXN" + userId + ".txt";
                            File QAFile = new File(mQAFileName);
                            if (QAFile.exists()) {
                                isFile = true;
                                readNoteFile(QAFile, 1);
                            }
                        }

                        // With no saved source, every question gets a blank row. Here any language
                        // other than "tw" takes question_name_en.
                        if (!isFile) {
                            for (int i = 0; i < dataList.length(); i++) {
                                JSONObject subObject = dataList.getJSONObject(i);

                                String question_name;
                                if (getString(R.string.language_type).equalsIgnoreCase("tw"))
                                    question_name = subObject.getString("question_name");
                                else
                                    question_name = subObject.getString("question_name_en");

                                Map<String, Object> itemMap = new HashMap<String, Object>();
                                itemMap.put("question_id", subObject.getString("question_id"));
                                itemMap.put("question_name", question_name);
                                itemMap.put("question_value", "");
                                itemMap.put("question_value_id", -1);
                                listData.add(itemMap);
                            }
                        }
                    }

                    // The adapter is created only after listData is complete. Until then the back
                    // button treats it as absent.
                    sleepQAAdapter = new SleepQAAdapter(this, listData);
                    question_list.setAdapter(sleepQAAdapter);

                    // 註冊 Adapter.OnItemClilkListener 事件
                    sleepQAAdapter.setOnItemClickListener(new SleepQAAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {

                            // 依照系統語系取出選項字串，分割放入陣列。
                            try {
                                // Indexing dataList by grid position relies on the rows having
                                // been built in dataList order. A question missing any of the name
                                // or content fields, including the jp ones, throws, and the empty
                                // catch below leaves no dialog shown.
                                JSONObject subObject = dataList.getJSONObject(position);
                                String question_id = subObject.getString("question_id");
                                String question_name = subObject.getString("question_name");
                                String question_name_en = subObject.getString("question_name_en");
                                String question_name_jp = subObject.getString("question_name_jp");

                                String language_type = getString(R.string.language_type);
                                String questionary_ary = "";

                                if (language_type.equalsIgnoreCase("jp"))
                                    questionary_ary = subObject.getString("question_content_jp");
                                else if (language_type.equalsIgnoreCase("tw"))
                                    questionary_ary = subObject.getString("question_content");
                                else
                                    questionary_ary = subObject.getString("question_content_en");

                                // Options are comma-separated, and the picked index becomes the
                                // answer. For example, "Never, Sometimes, Often" with "Often"
                                // picked stores index 2 and the trimmed text "Often".
                                final String[] question_ary = questionary_ary.split(",");
                                // 建立 AlertDialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(SleepNoteAct.this);
                                // 設定 AlertDialog 標題
                                if (language_type.equalsIgnoreCase("jp"))
                                    builder.setTitle(question_name_jp);
                                else if (language_type.equalsIgnoreCase("tw"))
                                    builder.setTitle(question_name);
                                else
                                    builder.setTitle(question_name_en);

                                builder.setItems(question_ary, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String question = "";
                                        if (language_type.equalsIgnoreCase("jp"))
                                            question = question_name_jp;
                                        else if (language_type.equalsIgnoreCase("tw"))
                                            question = question_name;
                                        else
                                            question = question_name_en;
                                        Map<String, Object> itemMap = new HashMap<String, Object>();
                                        itemMap.put("question_id", question_id);
                                        itemMap.put("question_name", question);
                                        itemMap.put("question_value", question_ary[i].trim());
                                        itemMap.put("question_value_id", i);

                                        // The adapter's own list is also replaced, because the
                                        // save loop reads answers from sleepQAAdapter.dataList.
                                        listData.set(position, itemMap);
                                        sleepQAAdapter.dataList.set(position, itemMap);
                                        sleepQAAdapter.notifyItemChanged(position);
                                        isEdit = true;
                                        isQAEdit = true;
                                    }
                                });

                                // 建立 Dialog 並顯示
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                // Styles the option list with a 1-pixel black divider between
                                // choices.
                                ListView listView = alertDialog.getListView();
                                listView.setDivider(new ColorDrawable(getResources().getColor(R.color.black)));
                                listView.setDividerHeight(1);
                            } catch (JSONException e) {
                            }
                        }
                    });
                } else if (returnCode == 2) {
                    Toast.makeText(this, getResources().getString(R.string.String_Home_AlertEmailUnCert), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getResources().getString(R.string.String_Record_Unupload), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attached only after loaded text is put into the box, so loading a saved note does not count
     * as an edit. Any later change sets isEdit.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Logs the whole note on every change.
            Log.e(TAG, edit_sleep.getText().toString().replaceAll("\\n", "\r\n"));
            isEdit = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Element 0 of the array is the answers line, and each later element is one note line, joined
     * with "\n". For example, ["3:1,5:0","slept badly","woke twice"] gives the answers "3:1,5:0"
     * and the note "slept badly\nwoke twice\n". An empty array leaves every question unanswered.
     */
    public void readNoteData(String noteData) {
        String q_value = "";
        String noteText = "";
        try {
            JSONArray jArray = new JSONArray(noteData);
            if (jArray.length() > 0) {
                for (int j = 0; j < jArray.length(); j++) {
                    if (j == 0) {
                        q_value = jArray.getString(j);
                    } else {
                        noteText += jArray.getString(j)+"\n";
                    }
                }
            }
            // 將陣列結果顯示在EditText上面
            if (!noteText.equalsIgnoreCase("")) {
                // The note is shown and the watcher attached only when at least one note line
                // exists.
                edit_sleep.setText(noteText);
                edit_sleep.addTextChangedListener(mTextWatcher);
            }

            // 將QA內容寫入陣列
            String[] ary_qValue = q_value.split(",");
            Map<String, Integer> st_qValue = new HashMap<String, Integer>();
            for (String qValue : ary_qValue) {
                String[] str = qValue.split(":");
                // Each pair must contain ":" followed by an integer. A piece without ":" (as in an
                // empty answer string) is skipped, leaving its question unanswered. A non-integer
                // value throws, the catch below swallows it, and no rows are added. A repeated
                // question_id keeps its last value.
                if (str.length > 1)
                    st_qValue.put(str[0], Integer.valueOf(str[1]));
            }

            // 將對應的QA匹配結果顯示，未選到的項目押空結果
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject subObject = dataList.getJSONObject(i);
                String question_id = subObject.getString("question_id");
                String question_content = "";
                String question_name = "";

                String language_type = getString(R.string.language_type);
                if (language_type.equalsIgnoreCase("jp")) {
                    question_content = subObject.getString("question_content_jp");
                    question_name = subObject.getString("question_name_jp");
                } else if (language_type.equalsIgnoreCase("tw")) {
                    question_content = subObject.getString("question_content");
                    question_name = subObject.getString("question_name");
                } else {
                    question_content = subObject.getString("question_content_en");
                    question_name = subObject.getString("question_name_en");
                }
                // The split options must be in the same order as when the answer was picked, since
                // the stored index selects the text shown.
                String[] ary_question_contetn = question_content.split(",");

                Map<String, Object> itemMap = new HashMap<String, Object>();
                itemMap.put("question_id", question_id);
                itemMap.put("question_name", question_name);
                if (st_qValue.containsKey(question_id)) {
                    int select_id = st_qValue.get(question_id);

                    // A select_id outside the current options (-1 included) shows as unanswered.
                    if (select_id >= 0 && select_id < ary_question_contetn.length) {
                        itemMap.put("question_value", ary_question_contetn[select_id]);
                        itemMap.put("question_value_id", select_id);
                    } else {
                        itemMap.put("question_value", "");
                        itemMap.put("question_value_id", -1);
                    }

                } else {
                    itemMap.put("question_value", "");
                    itemMap.put("question_value_id", -1);
                }

                // Rows are appended in dataList order. If an exception stops the loop, the rows
                // added so far remain and the rest are missing.
                listData.add(itemMap);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Reads the same layout the back button writes: the first line holds the answers, and every
     * later line is note text joined with "\n". An empty file leaves every question unanswered.
     * type 0 loads the note into the box, while type 1 ignores it. The row-building rules match
     * readNoteData.
     */
    public void readNoteFile(File file, int type) {
        String q_value = "";
        String noteText = "";
        int pos = 0;
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                if (pos == 0) {
                    q_value = line;
                } else {
                    noteText += line+"\n";
                }
                pos = pos + 1;
            }

            // 將陣列結果顯示在EditText上面
            if (type == 0) {
                // For type 0 the text is set even when empty, and the watcher is attached either
                // way.
                edit_sleep.setText(noteText);
                edit_sleep.addTextChangedListener(mTextWatcher);
            }

            br.close();

            // 將QA內容寫入陣列
            String[] ary_qValue = q_value.split(",");
            Map<String, Integer> st_qValue = new HashMap<String, Integer>();
            for (String qValue : ary_qValue) {
                String[] str = qValue.split(":");
                // A piece without ":" is skipped. A non-integer value throws into the empty catch
                // below before any row is added.
                if (str.length > 1)
                    st_qValue.put(str[0], Integer.valueOf(str[1]));
            }

            // 將對應的QA匹配結果顯示，未選到的項目押空結果
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject subObject = dataList.getJSONObject(i);
                String question_id = subObject.getString("question_id");
                String question_content = "";
                String question_name = "";

                String language_type = getString(R.string.language_type);
                if (language_type.equalsIgnoreCase("jp")) {
                    question_content = subObject.getString("question_content_jp");
                    question_name = subObject.getString("question_name_jp");
                } else if (language_type.equalsIgnoreCase("tw")) {
                    question_content = subObject.getString("question_content");
                    question_name = subObject.getString("question_name");
                } else {
                    question_content = subObject.getString("question_content_en");
                    question_name = subObject.getString("question_name_en");
                }
                String[] ary_question_contetn = question_content.split(",");

                Map<String, Object> itemMap = new HashMap<String, Object>();
                itemMap.put("question_id", question_id);
                itemMap.put("question_name", question_name);
                // A question absent from the answers line, or one whose index is out of range,
                // gets an empty value and -1.
                if (st_qValue.containsKey(question_id)) {
                    int select_id = st_qValue.get(question_id);

                    if (select_id >= 0 && select_id < ary_question_contetn.length) {
                        itemMap.put("question_value", ary_question_contetn[select_id]);
                        itemMap.put("question_value_id", select_id);
                    } else {
                        itemMap.put("question_value", "");
                        itemMap.put("question_value_id", -1);
                    }

                } else {
                    itemMap.put("question_value", "");
                    itemMap.put("question_value_id", -1);
                }

                listData.add(itemMap);
            }

        } catch (Exception e) {
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
