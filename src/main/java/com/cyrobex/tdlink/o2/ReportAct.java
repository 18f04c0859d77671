/*
 * Shows one record's report and links to its guide and notes, passing the record name on:
 * SleepGuideAct gets it as received, and SleepNoteAct gets it with ".txt" added. The back button
 * and the system back key both go through leave(), so the caller always gets RESULT_OK.
 */
package com.cyrobex.tdlink.o2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrobex.tdlink.o2.fragment.ReportFragment;

/**
 * Sleep report screen for one record: the report web page (ReportFragment), a button to the
 * report guide (SleepGuideAct) and one to the record's note and questionnaire (SleepNoteAct).
 * Extra: "sleep_file_name", the record file name without ".txt".
 * Started for result (request 9); it answers RESULT_OK when left.
 */
public class ReportAct extends AppCompatActivity {
    public static final String TAG = "ReportAct";
    public ImageButton btn_back;
    public Button btn_guide;
    public Button btn_note;
    public String sleep_file_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_report);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_guide = (Button) findViewById(R.id.btn_guide);
        btn_note = (Button) findViewById(R.id.btn_note);

        Bundle bundle = getIntent().getExtras();
        // When the extra is missing, the name keeps its default.
        if (bundle != null && bundle.getString("sleep_file_name") != null) {
            sleep_file_name = bundle.getString("sleep_file_name");
        }

        // After recreation the restored report fragment is kept rather than replaced.
        if (savedInstanceState == null) {
            // ReportFragment.TAG is "RegisterWebFragment", so the class name is the tag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.report_content, ReportFragment.newInstance(), "ReportFragment")
                    .commit();
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        btn_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // contType 1: the report guide PDF
                Intent intent = new Intent(ReportAct.this, SleepGuideAct.class);
                intent.putExtra("contType", 1);
                intent.putExtra("filename", sleep_file_name);
                startActivity(intent);
            }
        });
        btn_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportAct.this, SleepNoteAct.class);
                // Example: a name "S001" opens the guide with "S001" and the notes with
                // "S001.txt".
                intent.putExtra("sleep_file_name", sleep_file_name + ".txt");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    private void leave() {
        // The result is set before finish so that it is delivered when the activity closes.
        setResult(RESULT_OK);
        finish();
    }
}
