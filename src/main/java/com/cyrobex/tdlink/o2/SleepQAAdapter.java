/*
 * Binds a list of question maps to rows of question and answer text, and reports row taps through
 * an optional OnItemClickListener. The adapter keeps the caller's list, not a copy, so changes to
 * dataList appear once the caller notifies the adapter.
 */
package com.cyrobex.tdlink.o2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the sleep questionnaire in SleepNoteAct: each map holds question_id, question_name,
 * question_value (the chosen answer text, "" when unanswered) and question_value_id (-1 when
 * unanswered). A row shows the question and the answer; a tap goes to the item click listener
 * with the row's position.
 */
public class SleepQAAdapter extends RecyclerView.Adapter<SleepQAAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final LayoutInflater mInflater;
    public ArrayList<Map<String, Object>> dataList;
    private OnItemClickListener mOnItemClickListener;

    public SleepQAAdapter(Context context, ArrayList<Map<String, Object>> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.dataList = dataList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_question;
        TextView tv_answer;

        ViewHolder(View itemView) {
            super(itemView);
            tv_question = (TextView) itemView.findViewById(R.id.tv_question);
            tv_answer = (TextView) itemView.findViewById(R.id.tv_answer);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.adapter_sleep_qa, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Map<String, Object> item = dataList.get(position);
        Object question = item.get("question_name");
        Object answer = item.get("question_value");
        // Missing keys or null values show as empty text rather than "null".
        holder.tv_question.setText(question == null ? "" : question.toString());
        holder.tv_answer.setText(answer == null ? "" : answer.toString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row is bound, so a row
                // moved by later inserts or removals reports where it is now; NO_POSITION and an
                // unset listener make the tap do nothing.
                int pos = holder.getAdapterPosition();
                if (mOnItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return dataList == null ? 0 : dataList.size();
    }
}
