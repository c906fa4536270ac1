/*
 * Collects a star rating, a comment and a checkbox choice for a course, and posts them as a new
 * comment. onCreate binds the views and keeps ratingNumber and commentMessage current through
 * their listeners. onResume fills userId, courseId, columnCoursePlanId and the title from the
 * launching intent. The send button calls getAddComment, which wraps these values and deviceId in
 * an AddCommentBean and hands it to sendEncryptedPostRequest. A response with code 200 closes the
 * screen with RESULT_OK; any other code shows the server message, and failures and errors are only
 * logged.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.AddCommentBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

public class EvaluateActivity extends BaseActivity {

    private static final String TAG = "EvaluateActivity";
    /**
     * Boxed so that null means the stars were never touched; at submission, both null and 0 are
     * sent as 5.
     */
    private Float ratingNumber;
    private int userId;
    private int courseId;
    private String title;
    /**
     * Latest text of the comment box; it stays null if the user never types, and is sent as it is.
     */
    private String commentMessage;
    private CheckBox cbCheckComment;
    private TextView tvTitle;
    private int columnCoursePlanId;
    private int columnPlaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);

        // 设置沉浸式状态栏
        setupImmersiveMode();

        //获取设备唯一标识
        getPhoneOnlyTag();
        RatingBar ratingBar = findViewById(R.id.rb_evaluate);
        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tvEvaluateNumber = findViewById(R.id.tv_evaluate_number);
        RelativeLayout rlSendEvaluate = findViewById(R.id.rl_send_evaluate);
        EditText etComment = findViewById(R.id.et_comment);
        cbCheckComment = findViewById(R.id.cb_check_comment);
        tvTitle = findViewById(R.id.tv_title);

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //获取用户输入的内容
                commentMessage = s.toString();
                Log.e("TAG", "afterTextChanged我要反馈: " +commentMessage );
            }
        });
        /**
         * ratingBar：发生改变的星级控件。
         * rating：当前星级评分。
         * fromUser：改变是否来自用户，如果用户操作了RatingBar那么则是true，如果是你直接调用了RatingBar.setRating(float)方法，那么则是false。
         */
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.e("TAG", "onRatingChanged: "+"ratingBar"+ratingBar+"rating"+rating+fromUser );
                //设置评分为几分
                tvEvaluateNumber.setText(rating+"分");
                // Stored on every change, so the value sent is the one showing when send is
                // pressed; a rating changed back to 0 is treated like no rating.
                ratingNumber = rating;
            }
        });
        //返回按钮
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //提交评论按钮
        rlSendEvaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //使用评论
                if(cbCheckComment.isChecked()){
                    //未评分时默认5分
                    if(ratingNumber == null || ratingNumber == 0.0f){
                       getAddComment(userId,courseId,commentMessage,0, (float) 5.0,1);
                    }else {
                        getAddComment(userId,courseId,commentMessage,0,ratingNumber,1);
                    }
                }else {
                    if(ratingNumber == null || ratingNumber == 0.0f){
                        getAddComment(userId,courseId,commentMessage,0, (float) 5.0,0);
                    }else {
                        getAddComment(userId,courseId,commentMessage,0,ratingNumber,0);
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取intent
        Intent intent = getIntent();
        //获取管道传输
        userId = intent.getIntExtra("userId",0);
        courseId = intent.getIntExtra("courseId",0);
        columnCoursePlanId = intent.getIntExtra("columnCoursePlanId",0);
        title = intent.getStringExtra("title");
        //设置标题
        tvTitle.setText(title);
    }

    /**
     * 添加评论
     */
    private void getAddComment(Integer user_id,Integer course_id,String comment,Integer parent_id,Float rating,Integer is_forum) {
        // 创建PublicBean对象
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        //创建请求对象
        AddCommentBean addCommentRequest = new AddCommentBean();

        // 设置数据
        AddCommentBean.Data data = new AddCommentBean.Data(user_id,course_id,comment,parent_id,rating,is_forum,columnCoursePlanId,publicBean);
        addCommentRequest.setData(data);

        //API 网址
        String url = Apitool.getAddCommentUrl();

        //传递参数并且进行请求
        sendEncryptedPostRequest(url, addCommentRequest.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse添加课程评论: "+result);
                if (result instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) result;
                    updateAddCommentUI(commentSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure添加课程评论: "+e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError添加课程评论: "+error);
            }
        });
    }

    /**
     * 更新评论信息
     */
    private void updateAddCommentUI(CommentSuccessBean commentSuccessBean) {
        // A null bean does nothing. runOnUiThread makes the toast, setResult and finish run on the
        // main thread, whatever thread the callback arrives on.
        if(commentSuccessBean != null){
            if(commentSuccessBean.getCode() == 200){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EvaluateActivity.this,"评论成功",Toast.LENGTH_SHORT).show();
                        // Lets a caller that started this screen for a result know that the
                        // comment was accepted.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EvaluateActivity.this,commentSuccessBean.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

}
