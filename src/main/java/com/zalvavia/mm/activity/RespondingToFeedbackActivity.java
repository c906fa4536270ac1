/*
 * Shows one feedback entry, with its title, time, text and attached images, from values passed in
 * the launching Intent. The extras are read and bound on every resume. The images go into a
 * four-column grid whose adapter is made once and only refreshed on later resumes.
 */
package com.zalvavia.mm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.ImgGridAdapter;

import java.util.ArrayList;

/**
 * 意见反馈详情
 */
public class RespondingToFeedbackActivity extends BaseActivity {
    private static final String TAG = "RespondingToFeedbackActivity";

    private ImageView ivBack;
    private ImgGridAdapter imgGridAdapter;

    private ArrayList<String> imgList;
    private String title, time, feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responding_to_feedback);
        init();
        linish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the "img" extra is absent, imgList is null, and that null is what the adapter
        // receives.
        imgList = getIntent().getStringArrayListExtra("img");
        title = getIntent().getStringExtra("title");
        time = getIntent().getStringExtra("time");
        feedback = getIntent().getStringExtra("feedback");
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_time)).setText(time);
        ((TextView) findViewById(R.id.tv_feed_back)).setText(feedback);
        RecyclerView rvImage = findViewById(R.id.rv_image);
        // The adapter is created on the first resume only; later resumes keep it and just ask it
        // to redraw, without passing it the reread list.
        if (imgGridAdapter == null) {
            rvImage.setLayoutManager(new GridLayoutManager(this, 4));
            imgGridAdapter = new ImgGridAdapter(imgList);
            rvImage.setAdapter(imgGridAdapter);
        } else {
            imgGridAdapter.notifyDataSetChanged();
        }
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
