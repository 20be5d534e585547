/*
 * Shows a paper's questions one at a time in a WebView and, while answering, keeps the text the
 * user types for each question. For a paper, the detail request yields the package file, a worker
 * thread downloads and unpacks it, and mPaperHandler receives the parsed list. Answering then
 * starts an exam to get its id, while the review modes fetch the exam's answers and keep either
 * all questions or only the wrong ones. The wrong-question book instead pages through QCIDs with
 * mWrongHandler and fetches each question's content the first time it is shown. Handing in passes
 * the list through DataResource to PracticePreview, whose result either closes this screen or
 * jumps to a question.
 */
package com.elvinex.waiws.subviews;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.bean.PaperDetailInfo;
import com.elvinex.waiws.bean.QuestionListInfo;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;
import com.elvinex.waiws.views.Title;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 描述：做题
 */
public class PracticeDeatailAct extends BaseAct {
    /**
     * Shows a paper's questions one at a time. type 1 answers the paper, 2 views a finished exam,
     * 3 only its wrong answers (subresult), 4 the user's wrong-question book.
     */
    private Title title;// 标题
    private TextView qtype;
    private WebView info;
    private EditText answer;
    private TextView result;
    private TextView last;
    private TextView next;
    private Button handin;
    private int type;
    /**
     * Paper id from the extras; it names the package files and is sent with the favourite request.
     */
    private String PID;
    private String ptitle;
    /**
     * ExID is the finished exam read back in types 2 and 3.
     */
    private String ExID;
    /**
     * Set by StartPaper in type 1 and passed on to PracticePreview; the other types leave it null.
     */
    private String examid;
    /**
     * Keyed by QCID and read only in type 3, where a question is kept when its entry has IsCorrect
     * "0".
     */
    private HashMap<String, HashMap<String, String>> subresult;
    /**
     * Taken from the paper detail and flipped only after a favourite request succeeds.
     */
    private boolean hasFav;
    private ProgressDialog pd;
    private List<QuestionListInfo> questions = new ArrayList<QuestionListInfo>();
    /**
     * Index into questions of the question shown. Only show and the initial zero set it, so it
     * never points outside the list once a question has been shown.
     */
    private int curposition;
    /**
     * Page of the wrong-question book last requested, starting at 1; only type 4 uses it.
     */
    private int curPage;
    /**
     * Total number of wrong questions, reported with each page. In type 4 this total, not the
     * loaded count, sets the counter and the next button.
     */
    private int totalcount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_practicedetail);
        type = getIntent().getExtras().getInt("type");
        PID = getIntent().getExtras().getString("PID");
        ptitle = getIntent().getExtras().getString("Title");
        ExID = getIntent().getExtras().getString("ExID");
        subresult = (HashMap<String, HashMap<String, String>>) getIntent().getExtras().getSerializable("subresult");
        intView();
    }

    private void intView() {
        title = (Title) findViewById(R.id.tv_name);
        title.ChangeTitle(ptitle);
        title.ShowRight(false);
        title.setTitleClickListener(new Title.TitleListener() {
            @Override
            public void onLeftTitleClick(View v) {
                PracticeDeatailAct.this.finish();
            }
            @Override
            public void onRightTitleClick(View v) {
                // 收藏/取消收藏: "0" adds the paper, "1" removes it.
                DataResource.getInstance().AddFavoritePapers(PID, hasFav ? "1" : "0", new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 100) {
                            hasFav = !hasFav;
                            title.ChangeRightImage(hasFav ? R.mipmap.myvipselect : R.mipmap.myvipunselect);
                        }
                    }
                }, PracticeDeatailAct.this, true);
            }
            @Override
            public void onAllLiveClick(View v) {}
            @Override
            public void onMyLiveClick(View v) {}
        });
        qtype = findTextViewByID(R.id.tv_qtype);
        info = (WebView) findViewById(R.id.wv_question);
        // The question HTML is loaded into this view as it is, with its scripts allowed to run.
        info.getSettings().setJavaScriptEnabled(true);
        answer = findEditTextByID(R.id.et_answer);
        result = findTextViewByID(R.id.tv_answer);
        last = findTextViewByID(R.id.tv_last);
        last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer on screen is stored before moving; show ignores position -1, so
                // pressing last on the first question only saves.
                saveAnswer();
                show(curposition - 1);
            }
        });
        next = findTextViewByID(R.id.tv_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAnswer();
                // For example, with totalcount 25 and 10 questions loaded, next on position 9 asks
                // for the following page instead of moving; message 500 then appends that page and
                // shows position 10.
                if (type == 4 && curposition == questions.size() - 1 && questions.size() < totalcount) {
                    curPage += 1;
                    DataResource.getInstance().LoadMyWrongQuestions(curPage, mWrongHandler, PracticeDeatailAct.this, true);
                } else {
                    show(curposition + 1);
                }
            }
        });
        handin = findButtonByID(R.id.btn_handin);
        handin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 交卷预览: PracticePreview reads the answers from DataResource.questions.
                saveAnswer();
                DataResource.getInstance().questions = questions;
                Intent intent = new Intent(PracticeDeatailAct.this, PracticePreview.class);
                intent.putExtra("PID", PID);
                intent.putExtra("PTitle", ptitle);
                intent.putExtra("examid", examid);
                // Request code 0; onActivityResult does not check it.
                startActivityForResult(intent, 0);
            }
        });
        // Type 4 starts at page 1 of the book. The favourite button stays hidden, because only the
        // paper detail reply shows it.
        if (type == 4) {
            curPage = 1;
            DataResource.getInstance().LoadMyWrongQuestions(curPage, mWrongHandler, PracticeDeatailAct.this, true);
        } else {
            DataResource.getInstance().PaperDetail(PID, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 100:
                            PaperDetailInfo detail = (PaperDetailInfo) msg.obj;
                            hasFav = detail.isHasFav();
                            title.ShowRight(true);
                            title.ChangeRightImage(hasFav ? R.mipmap.myvipselect : R.mipmap.myvipunselect);
                            // The package is only downloaded after the detail reply names its
                            // file.
                            DownloadPaper(detail.getPaperFile());
                            break;
                        case 200:
                            UtiltyHelper.AlertMsg(PracticeDeatailAct.this, (String) msg.obj);
                            break;
                        default:
                            break;
                    }
                }
            }, PracticeDeatailAct.this, true);
        }
    }

    /**
     * Downloads the paper package (IconPath + PaperFile) to PID.zip, unpacks it into the folder
     * PID and reads questions.json there: one object per question, in paper order.
     */
    private void DownloadPaper(final String paperfile) {
        pd = UtiltyHelper.ShowLoadingDlg(PracticeDeatailAct.this, "下载中");
        new Thread() {
            @Override
            public void run() {
                try {
                    // The zip and the folder sit side by side under the download path, both named
                    // after PID; for example, PID 12 gives 12.zip and the folder 12.
                    String zippath = WSHttpRequest.GetDownloadPath() + "/" + PID + ".zip";
                    File destDir = new File(WSHttpRequest.GetDownloadPath() + "/" + PID);
                    WSHttpRequest.SyncDownloadFile(WSHttpRequest.IconPath + paperfile, zippath, null);
                    destDir.mkdirs();
                    byte[] buffer = new byte[1024];
                    int len;
                    ZipInputStream zis = new ZipInputStream(new FileInputStream(zippath));
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        if (!entry.isDirectory()) {
                            // Only the last part of each entry name is kept, so every file lands
                            // directly in the PID folder, and entries with the same file name in
                            // different folders overwrite one another.
                            FileOutputStream fos = new FileOutputStream(new File(destDir, new File(entry.getName()).getName()));
                            while ((len = zis.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.close();
                        }
                    }
                    zis.close();
                    // buffer and len are reused here. The whole file is collected before being
                    // decoded as UTF-8, so multi-byte characters split across reads stay intact.
                    InputStream is = new FileInputStream(new File(destDir, "questions.json"));
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    while ((len = is.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    is.close();
                    JSONArray alldata = new JSONArray(outStream.toString("UTF-8"));
                    List<QuestionListInfo> list = new ArrayList<QuestionListInfo>();
                    for (int i = 0; i < alldata.length(); i++) {
                        JSONObject temp = alldata.getJSONObject(i);
                        QuestionListInfo q = new QuestionListInfo();
                        q.setPPageID(temp.getString("PPageID"));
                        q.setPageNumber(temp.getString("PageNumber"));
                        q.setPID(temp.getString("PID"));
                        q.setName(temp.getString("Name"));
                        q.setQCID(temp.getString("QCID"));
                        q.setQNumber(temp.getString("QNumber"));
                        q.setContentType(temp.getString("ContentType"));
                        q.setIsZhuguan(temp.getString("IsZhuguan"));
                        q.setScore(temp.getString("Score"));
                        q.setHtml(temp.getString("html"));
                        // Position in the full paper; the question keeps it even after the review
                        // modes filter the list.
                        q.setPaperposition(i);
                        list.add(q);
                    }
                    // Results go through mPaperHandler, so the list is handed over and the views
                    // are touched on the thread that created the handler, not on this worker
                    // thread.
                    mPaperHandler.obtainMessage(100, list).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure along the way ends in 200: the download, the unzip, a missing
                    // questions.json or a missing JSON key.
                    mPaperHandler.obtainMessage(200).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * 100: the downloaded question list; type 1 then starts the exam, types 2 and 3 fetch the
     * answers of exam ExID. 200: the package could not be downloaded or read.
     */
    private Handler mPaperHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading dialog is closed for both outcomes.
            if (pd != null) {
                pd.cancel();
            }
            switch (msg.what) {
                case 100:
                    questions = (List<QuestionListInfo>) msg.obj;
                    if (type == 1) {
                        DataResource.getInstance().StartPaper(PID, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // The answer box and the hand-in button appear only once the exam
                                // has started; if it fails to start, the screen closes.
                                if (msg.what == 100) {
                                    examid = (String) msg.obj;
                                    answer.setVisibility(View.VISIBLE);
                                    handin.setVisibility(View.VISIBLE);
                                    show(0);
                                } else {
                                    PracticeDeatailAct.this.finish();
                                }
                            }
                        }, PracticeDeatailAct.this, true);
                    } else {
                        DataResource.getInstance().GetExamResult(ExID, PID, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 100) {
                                    // The answers come in paper order without QCID, so they are
                                    // matched to the questions by position.
                                    List<HashMap<String, String>> answers = (List<HashMap<String, String>>) msg.obj;
                                    List<QuestionListInfo> shown = new ArrayList<QuestionListInfo>();
                                    // The loop stops at the shorter list. For example, in type 3
                                    // with 5 questions, where subresult gives the 2nd and 4th
                                    // IsCorrect "0", 2 questions remain and the counter reads 1/2.
                                    for (int i = 0; i < questions.size() && i < answers.size(); i++) {
                                        QuestionListInfo q = questions.get(i);
                                        q.setUserAnswer(answers.get(i).get("Answer"));
                                        q.setQuestionAnswer(answers.get(i).get("QuestionAnswer"));
                                        HashMap<String, String> r = (type == 3) ? subresult.get(q.getQCID()) : null;
                                        if (type == 2 || (r != null && "0".equals(r.get("IsCorrect")))) {
                                            shown.add(q);
                                        }
                                    }
                                    questions = shown;
                                    result.setVisibility(View.VISIBLE);
                                    show(0);
                                }
                            }
                        }, PracticeDeatailAct.this, true);
                    }
                    break;
                case 200:
                    // The screen stays open with no question shown, because show is not called.
                    UtiltyHelper.AlertMsg(PracticeDeatailAct.this, "下载失败");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 500: one more page of wrong questions (QCID only), arg1 the total count. 600: the content of
     * the question whose QCID is arg1.
     */
    private Handler mWrongHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 500:
                    // The total is refreshed with every page, because show and the next button
                    // depend on it.
                    totalcount = msg.arg1;
                    questions.addAll((List<QuestionListInfo>) msg.obj);
                    // On the first page show starts at 0; on later pages it moves to the question
                    // after the one where next was pressed.
                    show(curPage == 1 ? 0 : curposition + 1);
                    break;
                case 600:
                    for (QuestionListInfo q : questions) {
                        // QCID must parse as an int. Every question with the matching QCID gets
                        // the content, and then the current question is redrawn.
                        if (Integer.parseInt(q.getQCID()) == msg.arg1) {
                            q.setHtml((String) msg.obj);
                        }
                    }
                    show(curposition);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the question at position; positions outside the list are ignored.
     */
    private void show(int position) {
        // Guards both ends, so last on the first question and next past the loaded list do nothing
        // here.
        if (position < 0 || position >= questions.size()) {
            return;
        }
        curposition = position;
        QuestionListInfo q = questions.get(position);
        // 错题本 only holds QCIDs; each question's content is fetched the first time it is shown.
        if (q.getHtml() == null) {
            // Set to "" before the request, so showing the same question again before 600 arrives
            // sends no second request.
            q.setHtml("");
            DataResource.getInstance().GetOneQuestionContent(q.getQCID(), mWrongHandler, PracticeDeatailAct.this, true);
        }
        // For example, a question named 单选题 at position 2 of 25 shows "单选题  3/25"; a null name
        // shows only "3/25".
        qtype.setText((q.getName() == null ? "" : q.getName() + "  ") + (position + 1) + "/"
                + (type == 4 ? totalcount : questions.size()));
        info.loadDataWithBaseURL(null, q.getHtml(), "text/html", "UTF-8", null);
        answer.setText(q.getQResult());
        result.setText("你的答案：" + q.getUserAnswer() + "\n正确答案：" + q.getQuestionAnswer());
        last.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        // In type 4 next stays visible up to totalcount rather than the loaded count, so it can
        // trigger loading the next page.
        next.setVisibility(position < (type == 4 ? totalcount : questions.size()) - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    private void saveAnswer() {
        // Only type 1 stores typed answers; the size check covers an empty list, where curposition
        // is 0 and nothing is loaded yet.
        if (type == 1 && curposition < questions.size()) {
            questions.get(curposition).setQResult(answer.getText().toString());
        }
    }

    /**
     * PracticePreview always answers with result code 0: selquestion goes back to that question,
     * isfinish means the paper was handed in, no data means keep answering.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (data.getBooleanExtra("isfinish", false)) {
                PracticeDeatailAct.this.finish();
            } else {
                // If selquestion is missing, the current question stays.
                show(data.getIntExtra("selquestion", curposition));
            }
        }
    }
}
