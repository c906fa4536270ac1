/*
 * Shows a course's comments and their replies in an expandable list, and lets the user reply to,
 * like and delete them through encrypted POST requests. onResume reads the user, course and plan
 * ids from the launching intent and calls getCourseList. When that load succeeds, the response is
 * stored in commentBean, and updateCourseUI rebuilds the adapter and wires its click callbacks on
 * the UI thread. Reply, like and delete actions each send their own request. A successful add or
 * delete reloads the list, while the like path reloads from its click handler and only toasts on
 * its response. Group and child positions passed back by the adapter are used to index
 * commentBean's list, so they only match the most recently loaded response.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.CommentExpandAdapter;
import com.zalvavia.mm.bean.AddCommentBean;
import com.zalvavia.mm.bean.CommentBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.CourseLikeBean;
import com.zalvavia.mm.bean.DelBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.List;

public class CommentAllActivity extends BaseActivity {
    private static final String TAG = "CommentAllActivity";
    private RelativeLayout rlBack;
    private ExpandableListView expandableListView;
    /**
     * Shared by both reply sheets and replaced each time one opens; the send button's listener
     * dismisses whichever sheet this field holds at that moment.
     */
    private BottomSheetDialog dialog;
    private AlertDialog delDialog;
    private CommentExpandAdapter commentExpandAdapter;
    /**
     * Top-level comments from the latest successful load. The adapter is built on it and like
     * callbacks take comment ids from it. It keeps its previous value when a response has code 200
     * but null data.
     */
    private List<CommentBean.Data.List> commentList;
    /**
     * Latest list response. The reply and delete paths index into it by position, so they require
     * at least one successful load first.
     */
    private CommentBean commentBean;
    /**
     * This and the next two ids are copied from intent extras on every resume, and each defaults
     * to 0 when its extra is absent.
     */
    private int userId;
    private int courseId;
    private int columnCoursePlanId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_all);
        // Views must be looked up before linish attaches listeners to them; otherwise those calls
        // would run on null fields.
        init();
        linish();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading extras and loading here rather than in onCreate refetches the comment list every
        // time the activity comes back to the foreground.
        Intent intent = getIntent();
        userId = intent.getIntExtra("userId", 0);
        courseId = intent.getIntExtra("courseId", 0);
        columnCoursePlanId = intent.getIntExtra("columnCoursePlanId", 0);
        getCourseList(userId, courseId, columnCoursePlanId);
    }

    private void init() {
        expandableListView = findViewById(R.id.detail_page_lv_comment);
        rlBack = findViewById(R.id.rl_back);
    }

    private void linish() {
        // 设置子项点击监听
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, final int groupPosition, final int childPosition, long l) {
                // Child rows are replies. The two positions pick the reply out of commentBean,
                // which supplies both the hint's user name and the new comment's parent id.
                showItemReplyDialog(groupPosition, childPosition);
                return false;
            }
        });

        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Replies to a top-level comment. The new comment's parent id is that comment's id, and the
     * course id is the courseId field taken from the intent.
     */
    private void showReplyDialog(int position) {
        dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        EditText commentText = view.findViewById(R.id.dialog_comment_et);
        Button bt_comment = view.findViewById(R.id.dialog_comment_bt);
        // Requires commentBean to be loaded and position to lie within its list; otherwise
        // building the hint fails before the sheet appears.
        commentText.setHint("回复 " + commentBean.getData().getList().get(position).getUser_name() + " 的评论:");
        dialog.setContentView(view);
        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so whitespace-only input counts as empty. It only shows the
                // toast, and the sheet stays open for another try.
                String content = commentText.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    dialog.dismiss();
                    getAddComment(userId, courseId, content, commentBean.getData().getList().get(position).getId(), columnCoursePlanId);
                } else {
                    // Click callbacks already run on the UI thread, so runOnUiThread runs this
                    // toast immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CommentAllActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only recolours the button and does not gate sending. More than two characters
                // gives the highlight colour, so "ab" stays grey yet still submits, because the
                // click check only needs non-empty trimmed text.
                if (!TextUtils.isEmpty(charSequence) && charSequence.length() > 2) {
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        dialog.show();
    }

    /**
     * Replies to a reply. The parent id is the reply's own id, and the course id comes from the
     * top-level comment's course_detail rather than from the courseId field.
     */
    private void showItemReplyDialog(final int groupPosition, int childPosition) {
        dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        EditText commentText = view.findViewById(R.id.dialog_comment_et);
        Button bt_comment = view.findViewById(R.id.dialog_comment_bt);
        commentText.setHint("回复 " + commentBean.getData().getList().get(groupPosition).getReplyList().get(childPosition).getUser_name() + " 的评论:");
        dialog.setContentView(view);
        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = commentText.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    dialog.dismiss();
                    // Example: replying to child 1 of group 0 posts parent_id =
                    // list[0].replyList[1].id with list[0].course_detail.id as the course. That
                    // course id is also handed on to the reload after success.
                    getAddComment(userId, commentBean.getData().getList().get(groupPosition).getCourse_detail().getId(), content, commentBean.getData().getList().get(groupPosition).getReplyList().get(childPosition).getId(), columnCoursePlanId);

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CommentAllActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence) && charSequence.length() > 2) {
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        dialog.show();
    }

    /**
     * The request body carries only user_id, columnCoursePlanId and a PublicBean built from
     * deviceId. course_id is not sent; it only travels through to updateCourseUI for later like
     * requests.
     */
    private void getCourseList(final Integer user_id, final Integer course_id, Integer columnCoursePlanId) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        CourseDetailBean courseDetailBean = new CourseDetailBean();
        courseDetailBean.setData(new CourseDetailBean.Data(user_id, columnCoursePlanId, publicBean));

        sendEncryptedPostRequest(
                Apitool.getCommentListUrl(),
                courseDetailBean.getData(),
                CommentBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse获取课程评论列表: " + response);
                        // A response of any other type is ignored silently. Failures and errors
                        // below are only logged, so the list keeps whatever was shown before.
                        if (response instanceof CommentBean) {
                            // The field is stored before the UI update, so the dialog and delete
                            // handlers index the same data the new adapter is built from.
                            commentBean = (CommentBean) response;
                            updateCourseUI(user_id, course_id, commentBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure获取课程评论列表: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError获取课程评论列表: " + errorMessage);
                    }
                }
        );
    }

    /**
     * A null bean does nothing. Code 200 rebuilds the list; any other code shows the server's
     * message as a long toast.
     */
    private void updateCourseUI(final Integer user_id, final Integer course_id, final CommentBean commentBean) {
        if (commentBean != null) {
            if (commentBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This commentBean is the parameter, which shadows the field. On success
                        // both point to the same object, because getCourseList assigns the field
                        // first.
                        if (commentBean != null && commentBean.getData() != null) {
                            commentList = commentBean.getData().getList();

                            // 添加调试信息
                            Log.d(TAG, "解析后的评论数量: " + (commentList == null ? 0 : commentList.size()));

                            // 检查每个评论的子回复数量
                            if (commentList != null) {
                                for (CommentBean.Data.List comment : commentList) {
                                    List<CommentBean.Data.List.ReplyList> replyList = comment.getReplyList();
                                    Log.d(TAG, "评论ID " + comment.getId() + " 的子评论数量: " + (replyList == null ? 0 : replyList.size()));
                                }
                            }
                        }
                        // A new adapter is built on every load and all listeners are attached
                        // again, so each callback's captured user_id and course_id come from the
                        // load that created it.
                        expandableListView.setGroupIndicator(null);
                        commentExpandAdapter = new CommentExpandAdapter(CommentAllActivity.this, commentList);
                        expandableListView.setAdapter(commentExpandAdapter);
                        commentExpandAdapter.setListener(new CommentExpandAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // 0是未点赞,1为点赞
                                if (commentBean.getData().getList().get(position).getUser_like_status() == 0) {
                                    getCourseLike(user_id, course_id, 1, commentList.get(position).getId());
                                } else {
                                    getCourseLike(user_id, course_id, 2, commentList.get(position).getId());
                                }
                                // The reload starts right after the like request, not from its
                                // callback, so nothing orders it after the like request completes.
                                getCourseList(userId, courseId, columnCoursePlanId);//刷新
                            }
                        });

                        //子评论
                        commentExpandAdapter.setOnGroupClickListener(new CommentExpandAdapter.OnGroupClickListener() {
                            @Override
                            public void onGroupClick(int position) {
                                showReplyDialog(position);
                            }
                        });

                        commentExpandAdapter.setDelListener(new CommentExpandAdapter.OnDelClickListener() {
                            @Override
                            public void onDelClick(int position) {
                                getDelDialog(position);
                            }
                        });

                        commentExpandAdapter.setItemDelListener(new CommentExpandAdapter.OnItemDelClickListener() {
                            @Override
                            public void onItemDelClick(int parentPosition, int childPosition) {
                                getItemDelDialog(parentPosition, childPosition);
                            }
                        });

                        //展开所有评论
                        for (int i = 0; i < commentExpandAdapter.getGroupCount(); i++) {
                            expandableListView.expandGroup(i);
                        }

                        commentExpandAdapter.notifyDataSetChanged();

                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // commentBean here is the final parameter, so the toast reads the message
                        // of the response that was rejected.
                        Toast.makeText(CommentAllActivity.this, commentBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Serves both reply kinds, with parent_id choosing which comment is answered. Every call
     * passes the same fixed 0.0f and 0 in the fifth and sixth slots; only the ids and content
     * vary.
     */
    private void getAddComment(final Integer user_id, final Integer course_id, String content, Integer parent_id, Integer columnCoursePlanId) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        AddCommentBean addCommentBean = new AddCommentBean();
        addCommentBean.setData(new AddCommentBean.Data(user_id, course_id, content, parent_id, 0.0f, 0, columnCoursePlanId, publicBean));

        sendEncryptedPostRequest(
                Apitool.getAddCommentUrl(),
                addCommentBean.getData(),
                CommentSuccessBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse添加课程评论: " + response);
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean commentAddBean = (CommentSuccessBean) response;
                            // Failures and errors below are only logged. The sheet was already
                            // dismissed before sending, so on failure nothing is shown and the
                            // typed text is gone.
                            updateAddCommentUI(user_id, course_id, commentAddBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure添加课程评论: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError添加课程评论: " + errorMessage);
                    }
                }
        );
    }

    /**
     * On code 200 it toasts and reloads with the add request's user_id and course_id. After a
     * reply to a reply, the rebuilt like callbacks therefore use the course_detail id.
     */
    private void updateAddCommentUI(final Integer user_id, final Integer course_id, final CommentSuccessBean commentAddBean) {
        if (commentAddBean != null) {
            if (commentAddBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentAllActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        getCourseList(user_id, course_id, columnCoursePlanId);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentAllActivity.this, commentAddBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * comment_id is the target top-level comment's id. like_status is the value chosen in
     * updateCourseUI's item callback.
     */
    private void getCourseLike(final Integer user_id, final Integer course_id, int like_status, int comment_id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        CourseLikeBean courseLikeBean = new CourseLikeBean();
        courseLikeBean.setData(new CourseLikeBean.Data(user_id, course_id, like_status, comment_id, publicBean));

        sendEncryptedPostRequest(
                Apitool.getCourseLikeUrl(),
                courseLikeBean.getData(),
                CommentSuccessBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse课程评论点赞: " + response);
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean commentSuccessBean = (CommentSuccessBean) response;
                            updateCourseLikeUI(commentSuccessBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure课程评论点赞: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError课程评论点赞: " + errorMessage);
                    }
                }
        );
    }

    /**
     * Only shows toasts. The list refresh comes from the reload started in the item click handler,
     * not from here.
     */
    private void updateCourseLikeUI(final CommentSuccessBean commentSuccessBean) {
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentAllActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentAllActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Confirmation for deleting a top-level comment. Only the positive button calls delForum;
     * cancel just closes the dialog.
     */
    private void getDelDialog(int position) {
        delDialog = new AlertDialog.Builder(this)
                .setTitle("删除评论")
                .setMessage("是否删除评论？")
                .setPositiveButton("删除", (dialog, which) -> delForum(position))
                .setNegativeButton("取消", null)
                .show();

        // The width is set after show(), so it overrides the dialog window's own layout. For
        // example, a 1080-pixel-wide screen gives (int)(1080 * 0.9) = 972 pixels, with the height
        // wrapping the content.
        Window window = delDialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9);//设置宽度为屏幕宽度的90%
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    // 删除评论
    private void delForum(int position) {
        // position indexes commentBean at confirm time, so a reload that finishes between opening
        // the dialog and confirming changes which comment it resolves to.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        DelBean delBean = new DelBean();
        delBean.setData(new DelBean.Data(commentBean.getData().getList().get(position).getId(), publicBean));

        sendEncryptedPostRequest(
                Apitool.getDelCommentUrl(),
                delBean.getData(),
                CommentSuccessBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse删除评论: " + response);
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean delBean = (CommentSuccessBean) response;
                            updateDelUI(delBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure删除评论: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError删除评论: " + errorMessage);
                    }
                }
        );
    }

    /**
     * Same confirmation as getDelDialog but for a reply; it passes both positions on to
     * delItemForum.
     */
    private void getItemDelDialog(int position, int childPosition) {
        delDialog = new AlertDialog.Builder(this)
                .setTitle("删除评论")
                .setMessage("是否删除评论？")
                .setPositiveButton("删除", (dialog, which) -> delItemForum(position, childPosition))
                .setNegativeButton("取消", null)
                .show();

        Window window = delDialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9);//设置宽度为屏幕宽度的90%
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    // 删除子评论
    private void delItemForum(int position, int childPosition) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        DelBean delBean = new DelBean();
        // Sends the reply's own id. The same endpoint and DelBean shape serve both levels; only
        // the id differs.
        delBean.setData(new DelBean.Data(commentBean.getData().getList().get(position).getReplyList().get(childPosition).getId(), publicBean));

        sendEncryptedPostRequest(
                Apitool.getDelCommentUrl(),
                delBean.getData(),
                CommentSuccessBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse删除评论: " + response);
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean delBean = (CommentSuccessBean) response;
                            updateDelUI(delBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure删除评论: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError删除评论: " + errorMessage);
                    }
                }
        );
    }

    /**
     * Shared by both delete paths. On code 200 it reloads using the activity's fields, since
     * delete requests carry no course id to pass through.
     */
    private void updateDelUI(final CommentSuccessBean delBean) {
        if (delBean != null) {
            if (delBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentAllActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                        getCourseList(userId, courseId, columnCoursePlanId);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any other code shows the server's message and leaves the list as it was,
                        // without reloading.
                        Toast.makeText(CommentAllActivity.this, delBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
