/*
 * Shows a submit preview of a practice paper and then its result report on the same screen.
 * onCreate reads the question list from the DataResource singleton and the paper ids from the
 * intent. setData groups consecutive questions of the same type name into titled sections, each
 * with a 6-column grid, and builds the answer string. The submit button posts that string. A
 * success reply fills subresult, which switches every grid cell from answered/unanswered colouring
 * to right/wrong colouring. The success path also deletes the downloaded paper files and notifies
 * the handlers registered on DataResource.
 */
package com.elvinex.waiws.subviews;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.QuestionListInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.views.CircleProgressView;
import com.elvinex.waiws.views.FixedGridView;
import com.elvinex.waiws.views.Title;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PracticePreview extends BaseAct {

    private LinearLayout parentView;
    /**
     * Shared list taken from DataResource, not from the intent; its order sets the grouping, the
     * per-group numbering and the order of entries in allanswers.
     */
    List<QuestionListInfo> questions;

    private CircleProgressView mCircleBar;

    private RelativeLayout passraterl;

    private TextView viewWrong;
    private TextView viewAll;

    private Button submitPaper;

    /**
     * Sent with the answers, passed to mPracticeHandler after a successful submit, and used as the
     * name of the downloaded folder and zip that get deleted.
     */
    String PID;

    String PTitle;

    String examid;

    /**
     * One adapter per group grid, collected by addGrid so the success reply can redraw every grid
     * at once.
     */
    ArrayList<ResultAdadpter> resultadapter;

    /**
     * Keyed by QCID, each inner map is read for "IsCorrect". It stays empty until a submission
     * succeeds, and a question's presence here puts its cell in result mode and disables its
     * click.
     */
    HashMap<String, HashMap<String, String>> subresult;

    private LinearLayout viewresultll;

    private Title title;// 标题

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_practicepreview);
        questions = DataResource.getInstance().questions;
        // The launching intent must carry extras; getExtras() is dereferenced directly.
        PID = getIntent().getExtras().getString("PID");
        PTitle = getIntent().getExtras().getString("PTitle");
        examid = getIntent().getExtras().getString("examid");
        intView();
    }

    private void intView() {
        title = (Title) findViewById(R.id.tv_name);
        title.ChangeTitle("交卷预览");
        title.setTitleClickListener(new Title.TitleListener() {

            @Override
            public void onRightTitleClick(View v) {

            }

            @Override
            public void onMyLiveClick(View v) {
            }

            @Override
            public void onLeftTitleClick(View v) {
                PracticePreview.this.finish();
            }

            @Override
            public void onAllLiveClick(View v) {
            }
        });
        parentView = findLinearLayoutByID(R.id.ll_parentView);
        submitPaper = findButtonByID(R.id.btn_submitpaper);
        submitPaper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // AnswerData is the ";"-joined string that setData built once when the screen was
                // created.
                HashMap<String, String> mPrepareSubmitData = new HashMap<String, String>();
                mPrepareSubmitData.put("ExamID", examid);
                mPrepareSubmitData.put("PID", PID);
                mPrepareSubmitData.put("AnswerData", allanswers);
                DataResource.getInstance().PostAnswers(mPrepareSubmitData, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Success: msg.arg1 is fed straight to the circle progress, and
                            // msg.obj is the per-question result map.
                            case 100: {
                                if (DataResource.getInstance().mPracticeHandler != null) {
                                    DataResource.getInstance().mPracticeHandler
                                            .obtainMessage(100, PID)
                                            .sendToTarget();
                                }
                                // Replaces the empty map created in intView, so every later
                                // getView and the view-wrong button see the results.
                                subresult = (HashMap<String, HashMap<String, String>>) msg.obj;
                                mCircleBar.setProgress(msg.arg1);
                                passraterl.setVisibility(View.VISIBLE);
                                submitPaper.setVisibility(View.GONE);
                                viewresultll.setVisibility(View.VISIBLE);
                                title.ChangeTitle("答题报告");
                                // Forces getView to run again for each cell; each cell now finds
                                // its QCID in subresult and is drawn right or wrong.
                                for (int i = 0; i < resultadapter.size(); i++) {
                                    resultadapter.get(i).notifyDataSetChanged();
                                }
                                // Result code 0 with "isfinish" tells the caller the paper was
                                // handed in. A cell click uses the same code with "selquestion",
                                // but only before results arrive.
                                Intent mIntent = new Intent();
                                mIntent.putExtra("isfinish", true);
                                setResult(0, mIntent);

                                // The unpacked paper folder and its zip are both removed once the
                                // answers are accepted.
                                String datapath = WSHttpRequest.GetDownloadPath()
                                        + "/" + PID;
                                String zipdatapath = WSHttpRequest
                                        .GetDownloadPath() + "/" + PID + ".zip";
                                File destDir = new File(datapath);
                                if (destDir.exists()) {
                                    // File.delete() only removes an empty directory, so the
                                    // unpacked files go first.
                                    for (File f : destDir.listFiles()) {
                                        f.delete();
                                    }
                                    destDir.delete();
                                }
                                File zipFile = new File(zipdatapath);
                                if (zipFile.exists()) {
                                    zipFile.delete();
                                }

                                // Notified last, after the screen has switched to report mode and
                                // the files are gone.
                                if (DataResource.getInstance().mPracticeFinishHandler != null) {
                                    DataResource.getInstance().mPracticeFinishHandler.obtainMessage(100).sendToTarget();
                                }
                                break;
                            }

                            // Any 200 reply just closes the screen, with no report shown.
                            case 200:
                                PracticePreview.this.finish();
                                break;

                            default:
                                break;
                        }
                    }
                }, PracticePreview.this, false);
            }
        });

		/* 及格率圆形进度条控件 */
        mCircleBar = (CircleProgressView) findViewById(R.id.cpb_circleProgressbar);
        passraterl = (RelativeLayout) findViewById(R.id.rl_passrate);
        viewresultll = findLinearLayoutByID(R.id.ll_viewresult);
        // Opens the detail screen with type 3 and the result map, which can go into the Bundle
        // because HashMap is Serializable; view-all below uses type 2 and sends no results.
        viewWrong = findTextViewByID(R.id.tv_viewwrong);
        viewWrong.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("PID", PID);
                bundle.putString("Title", PTitle);
                bundle.putString("ExID", examid);
                bundle.putInt("type", 3);
                bundle.putSerializable("subresult", subresult);
                UtiltyHelper.StartAct(PracticePreview.this,
                        PracticeDeatailAct.class, bundle);
            }
        });

        viewAll = findTextViewByID(R.id.tv_viewall);
        viewAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("PID", PID);
                bundle.putString("Title", PTitle);
                bundle.putString("ExID", examid);
                bundle.putInt("type", 2);
                UtiltyHelper.StartAct(PracticePreview.this,
                        PracticeDeatailAct.class, bundle);
            }
        });

        // Both must exist before setData: addGrid appends to resultadapter, and the grids' getView
        // reads subresult as soon as they are drawn.
        resultadapter = new ArrayList<ResultAdadpter>();
        subresult = new HashMap<String, HashMap<String, String>>();
        setData();

    }

    /**
     * Each run of consecutive questions with the same type name gets its own section and grid. For
     * types A,A,B,A: i=0 opens section A and list [q0]; i=1 appends q1; i=2 closes A with [q0,q1]
     * and opens B with [q2]; i=3 closes B with [q2] and opens a second A with [q3]; q3 is also the
     * last question, so that grid is closed too.
     */
    private void setData() {
        HashMap<String, List<QuestionListInfo>> gvdata = new HashMap<String, List<QuestionListInfo>>();
        LinearLayout ll_v = null;
        String qtype = "";
        for (int i = 0; i < questions.size(); i++) {
            QuestionListInfo curdata = questions.get(i);
            // Opens the first section before any comparison, so the first question always falls
            // into the same-type branch below.
            if (i == 0) {
                qtype = curdata.getName();
                ll_v = addSection(qtype);
            }
            // A grid is closed when the type changes and after the last question; the list is
            // stored in gvdata by type name, so a repeated type appends to the earlier list.
            if (!qtype.equals(curdata.getName())) {
                addGrid(ll_v, gvdata.get(qtype));

                // For a type change, the current question starts the next group's list.
                qtype = curdata.getName();
                ll_v = addSection(qtype);
                List<QuestionListInfo> temp = new ArrayList<QuestionListInfo>();
                temp.add(curdata);
                // put replaces any list stored earlier under a recurring name. The earlier grid
                // keeps the list object it already received, so it is unaffected.
                gvdata.put(qtype, temp);
            } else {
                if (gvdata.containsKey(qtype)) {
                    gvdata.get(qtype).add(curdata);
                } else {
                    List<QuestionListInfo> temp = new ArrayList<QuestionListInfo>();
                    temp.add(curdata);
                    gvdata.put(qtype, temp);
                }
            }

            // Runs after the current question was stored, so the final grid includes it.
            if (i == questions.size() - 1) {
                addGrid(ll_v, gvdata.get(qtype));
            }

            // One entry per question in list order, e.g. QCID 12 with result "B" adds ";12|B".
            allanswers += ";" + curdata.getQCID() + "|"
                    + curdata.getQResult();
        }
        // Drops the leading ";" of the first entry, leaving "12|B;13|A". This expects at least one
        // question.
        allanswers = allanswers.substring(1);
    }

    /**
     * Field initialisers run at construction, before onCreate, so setData starts appending to "".
     */
    String allanswers = "";

    /** Opens a group's section, headed by its type name, below the earlier ones. */
    private LinearLayout addSection(String name) {
        LinearLayout ll_v = new LinearLayout(this);
        LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll_v.setLayoutParams(LP_FW);
        ll_v.setOrientation(LinearLayout.VERTICAL);
        ll_v.setGravity(Gravity.CENTER_HORIZONTAL);
        // Added to parentView at once, so sections stack in question order. The caller keeps the
        // returned layout to hang that group's grid under the header.
        parentView.addView(ll_v);

        // TextView样式
        LinearLayout.LayoutParams LP_title = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView title = new TextView(this);
        title.setTextColor(getResources().getColor(R.color.main));
        title.setTextSize(15);
        title.setLayoutParams(LP_title);
        title.setText(name);
        title.setPadding(10, 20, 10, 5);
        ll_v.addView(title);
        return ll_v;
    }

    /** Adds one group's 6-column grid to its section. */
    private void addGrid(LinearLayout ll_v, List<QuestionListInfo> data) {
        LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        FixedGridView gv = new FixedGridView(this);
        gv.setLayoutParams(LP_FW);
        gv.setNumColumns(6);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        ll_v.addView(gv);

        // Registered so the submit reply can refresh this grid along with the others.
        ResultAdadpter adapter = new ResultAdadpter(data);
        gv.setAdapter(adapter);
        resultadapter.add(adapter);
    }

    class ViewHolder {
        public TextView tv_qnum;
    }

    /**
     * Null or empty counts as unanswered. Text without "(*)" counts as answered. Text with "(*)"
     * counts as answered only if splitting on it leaves an element: "A(*)" splits to ["A"] and is
     * answered, while "(*)(*)" splits to an empty array because trailing empty strings are
     * dropped, so it is not.
     */
    private boolean isAnswered(String data) {
        boolean isAnswered = false;
        if (data != null && !data.isEmpty()) {
            if (data.contains("(*)")) {
                String[] testdata = data.split("\\(\\*\\)");
                // The loop body runs at most once before the break; it only tests whether the
                // split produced any element.
                for (int i = 0; i < testdata.length; i++) {
                    if (isAnswered) {
                        break;
                    }
                    isAnswered = true;
                }
            } else {
                isAnswered = true;
            }
        }
        return isAnswered;
    }

    /**
     * Wraps the list passed in by reference; it is one group's list from setData.
     */
    private class ResultAdadpter extends BaseAdapter {
        private List<QuestionListInfo> source;

        public ResultAdadpter(List<QuestionListInfo> source) {
            this.source = source;
        }

        @Override
        public int getCount() {
            return source.size();
        }

        @Override
        public Object getItem(int position) {
            return source.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Standard holder reuse: a new row is inflated and tagged once, and a recycled row
            // gets its holder back from the tag.
            if (convertView == null) {
                convertView = View.inflate(PracticePreview.this,
                        R.layout.item_practicepreview, null);
                holder = new ViewHolder();
                holder.tv_qnum = (TextView) convertView.findViewById(R.id.tv_qnum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final QuestionListInfo question = source.get(position);
            // Preview mode for questions not yet in subresult: the colour shows whether an answer
            // was given.
            if (!subresult.containsKey(question.getQCID())) {
                if (isAnswered(source.get(position).getQResult())) {
                    holder.tv_qnum.setTextColor(getResources().getColor(
                            R.color.main));
                    holder.tv_qnum
                            .setBackgroundResource(R.drawable.bg_question_finish);
                } else {
                    holder.tv_qnum.setTextColor(getResources().getColor(
                            R.color.common_text));
                    holder.tv_qnum
                            .setBackgroundResource(R.drawable.bg_question_unfinish);
                }
                // Numbering restarts in each group, because position counts within this group's
                // list; the second question of the second section shows "2".
                holder.tv_qnum.setText(String.valueOf(position + 1));
            } else {
                // Only "0" marks a wrong answer; any other IsCorrect value is drawn as right.
                if (subresult.get(question.getQCID()).get("IsCorrect")
                        .equals("0")) {
                    holder.tv_qnum
                            .setBackgroundResource(R.drawable.bg_question_wrong);
                } else {
                    holder.tv_qnum
                            .setBackgroundResource(R.drawable.bg_question_right);
                }
            }

            // The listener is set again on every bind, so a recycled cell acts on its current
            // question and position.
            holder.tv_qnum.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Before results exist, a tap returns the question's paper position to the
                    // caller and closes this screen. After results arrive, taps do nothing.
                    if (!subresult.containsKey(question.getQCID())) {
                        Intent mIntent = new Intent();
                        mIntent.putExtra("selquestion", source.get(position)
                                .getPaperposition());
                        setResult(0, mIntent);
                        PracticePreview.this.finish();
                    }
                }
            });
            return convertView;
        }
    }

}
