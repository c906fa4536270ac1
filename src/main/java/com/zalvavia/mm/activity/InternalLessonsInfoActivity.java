/*
 * Plays the courses of one internal column. On start it requests the column info and the first
 * page of the course list. It then plays either the course that the column info points to or a
 * course the user taps. The column info sets the lecturer name and, when the user has progress,
 * chains into getCourseInfo for that course; tapping a row does the same for the tapped course.
 * getCourseInfo sets the title, marks the row as playing in the adapter and starts the VideoView
 * on the returned link. The paging state is shared between the scroll listener and the list
 * request callbacks.
 */
package com.zalvavia.mm.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SeriesCourseListAdapter;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesColumnBean;
import com.zalvavia.mm.bean.SeriesColumnInfoBean;
import com.zalvavia.mm.bean.SeriesCourseListBean;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

/**
 * 内部课程栏目详情，InternalLessonsActivity 传入栏目 seriesId。
 * 栏目信息 /apiC2/department/columnInfo、课程列表 /apiC2/department/courseList、课程详情
 * /apiC2/department/courseInfo，请求和返回与公开课的 seriesColumnInfo / seriesCourseList / seriesCourseInfo 相同。
 * 点选课程后播放课程详情的 link_url。
 */
public class InternalLessonsInfoActivity extends BaseActivity {
    private static final String TAG = "InternalLessonsInfoActivity";
    private ImageView ivBack;
    private VideoView vvVideo;
    private TextView tvClassTitle;
    private TextView tvTeacherName;
    private RecyclerView rvClassChapter;
    private SeriesCourseListAdapter seriesCourseListAdapter;
    /**
     * Backing list owned by this activity and handed to the adapter by reference. It is cleared
     * and appended in place, so the adapter sees every change after notifyDataSetChanged.
     */
    private List<SeriesCourseListResultBean.Data.List> courseList = new ArrayList<>();

    /**
     * Column id from the intent. It is 0 when the extra is missing, and 0 is still sent to the
     * server as is.
     */
    private int seriesId;

    // 分页状态，每页10条
    private final int PAGE_SIZE = 10;
    /**
     * 1-based number of the last page requested. It is advanced before a load-more request and
     * rolled back when that request fails.
     */
    private int currentPage = 1;
    /**
     * True while a list request is in flight, so repeated scroll events at the bottom do not queue
     * duplicate page loads.
     */
    private boolean isLoading = false;
    /**
     * Cleared once a page comes back empty or the list reaches the server's total count. While
     * false, the scroll listener requests nothing more.
     */
    private boolean hasMoreData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_lessons_info);
        seriesId = getIntent().getIntExtra("seriesId", 0);

        // init() must run before the requests, because their callbacks write to the views and the
        // adapter it creates.
        init();
        getPhoneOnlyTag();
        getColumnInfo();
        getInternalCourseList(false);
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        vvVideo = findViewById(R.id.vv_video);
        tvClassTitle = findViewById(R.id.tv_class_title);
        tvTeacherName = findViewById(R.id.tv_teacher_name);
        rvClassChapter = findViewById(R.id.rv_class_chapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The MediaController gives the video play/pause and seek controls.
        vvVideo.setMediaController(new MediaController(this));

        seriesCourseListAdapter = new SeriesCourseListAdapter(this, courseList, new SeriesCourseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Looks up the course id in the shared list at the tapped position, then loads and
                // plays that course.
                getCourseInfo(courseList.get(position).getId());
            }
        });
        rvClassChapter.setLayoutManager(new LinearLayoutManager(this));
        rvClassChapter.setAdapter(seriesCourseListAdapter);
        // 滑到底部加载下一页
        rvClassChapter.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) being false
                // means the bottom is reached. For example, with 10 rows loaded and a count of 25,
                // reaching the bottom requests page 2 unless a request is already running.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && !isLoading && hasMoreData) {
                    getInternalCourseList(true);
                }
            }
        });
    }

    // 栏目信息：讲师名称，用户上次学到的课程
    private void getColumnInfo() {
        // The user id is sent twice: once inside the common PublicBean and once as its own field
        // of the request data.
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesColumnBean seriesColumnBean = new SeriesColumnBean();
        // seriesId fills the id slot of SeriesColumnBean.Data; getCourseInfo reuses the same bean
        // type with a course id in that slot.
        seriesColumnBean.setData(new SeriesColumnBean.Data(getPhoneUserId(), seriesId, publicBean));

        sendEncryptedPostRequest(Apitool.getColumnInfoUrl(), seriesColumnBean.getData(), SeriesColumnInfoBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse内部课程栏目详情: " + response);
                if (response instanceof SeriesColumnInfoBean) {
                    SeriesColumnInfoBean seriesColumnInfoBean = (SeriesColumnInfoBean) response;
                    // A response without data leaves the teacher name and the video untouched. The
                    // code field is not checked here, unlike in the other two requests.
                    if (seriesColumnInfoBean.getData() == null) {
                        return;
                    }
                    tvTeacherName.setText(seriesColumnInfoBean.getData().getLecturer_name());
                    // When user_series_arr is set, its course_id is played right away. Otherwise
                    // nothing plays until a row is tapped.
                    if (seriesColumnInfoBean.getData().getUser_series_arr() != null) {
                        getCourseInfo(seriesColumnInfoBean.getData().getUser_series_arr().getCourse_id());
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure内部课程栏目详情: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError内部课程栏目详情: " + errorMessage);
            }
        });
    }

    private void getInternalCourseList(boolean isLoadMore) {
        // A load-more asks for the next page; the page goes back if the request fails.
        currentPage = isLoadMore ? currentPage + 1 : 1;
        isLoading = true;

        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesCourseListBean seriesCourseListBean = new SeriesCourseListBean();
        // The data carries the column id, page number, page size of 10, the common block, the user
        // id and the platform string "android".
        seriesCourseListBean.setData(new SeriesCourseListBean.Data(seriesId, currentPage, PAGE_SIZE, publicBean, getPhoneUserId(), "android"));

        sendEncryptedPostRequest(Apitool.getInternalCourseListUrl(), seriesCourseListBean.getData(), SeriesCourseListResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                // isLoading is reset on every outcome, including failures, so the scroll listener
                // can try again later.
                isLoading = false;
                if (response instanceof SeriesCourseListResultBean) {
                    handleCourseListResponse((SeriesCourseListResultBean) response, isLoadMore);
                }
            }

            @Override
            public void onFailure(Exception e) {
                isLoading = false;
                // Rolls back the increment made before the request, so the next scroll retries the
                // same page. For example, if page 3 fails, currentPage returns to 2 and the next
                // attempt asks for page 3 again.
                if (isLoadMore) currentPage--;
                Log.d(TAG, "onFailure内部课程列表: " + e.getMessage());
                Toast.makeText(InternalLessonsInfoActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage) {
                isLoading = false;
                if (isLoadMore) currentPage--;
                Log.d(TAG, "onError内部课程列表: " + errorMessage);
                Toast.makeText(InternalLessonsInfoActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleCourseListResponse(SeriesCourseListResultBean courseListResultBean, boolean isLoadMore) {
        // A non-200 code or missing data counts as a failure. A load-more gets its page rolled
        // back, the existing rows are kept, and hasMoreData keeps its previous value.
        if (courseListResultBean.getCode() != 200 || courseListResultBean.getData() == null) {
            if (isLoadMore) currentPage--;
            Toast.makeText(this, courseListResultBean.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        List<SeriesCourseListResultBean.Data.List> newList = courseListResultBean.getData().getList();
        // A first-page load replaces the list; a load-more appends to it.
        if (!isLoadMore) {
            courseList.clear();
        }
        if (newList != null) {
            courseList.addAll(newList);
        }
        // count 是所有页的总数
        hasMoreData = newList != null && !newList.isEmpty() && courseList.size() < courseListResultBean.getData().getCount();
        seriesCourseListAdapter.notifyDataSetChanged();
        // The empty notice appears only after a successful response leaves nothing to list,
        // including a first-page load that cleared the old rows.
        if (courseList.isEmpty()) {
            Toast.makeText(this, "暂无课程", Toast.LENGTH_SHORT).show();
        }
    }

    // 课程详情：标题和视频地址
    private void getCourseInfo(int courseId) {
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesColumnBean seriesColumnBean = new SeriesColumnBean();
        // courseId goes in the same slot where getColumnInfo puts the column id.
        seriesColumnBean.setData(new SeriesColumnBean.Data(getPhoneUserId(), courseId, publicBean));

        sendEncryptedPostRequest(Apitool.getCourseInfoUrl(), seriesColumnBean.getData(), SeriesLessonsMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse内部课程详情: " + response);
                if (response instanceof SeriesLessonsMessageBean) {
                    SeriesLessonsMessageBean seriesLessonsMessageBean = (SeriesLessonsMessageBean) response;
                    // A failed or empty answer shows the server message and leaves any current
                    // video playing.
                    if (seriesLessonsMessageBean.getCode() != 200 || seriesLessonsMessageBean.getData() == null) {
                        Toast.makeText(InternalLessonsInfoActivity.this, seriesLessonsMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    tvClassTitle.setText(seriesLessonsMessageBean.getData().getTitle());
                    // The playing row is highlighted by the id in the response, not the tapped
                    // position, so a course resumed from the column info is marked too.
                    seriesCourseListAdapter.setCurrentPlayingId(seriesLessonsMessageBean.getData().getId());
                    // setVideoPath followed by start switches the single VideoView to the new
                    // course, replacing whatever was playing.
                    vvVideo.setVideoPath(seriesLessonsMessageBean.getData().getLink_url());
                    vvVideo.start();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure is only logged, so the screen shows no change.
                Log.d(TAG, "onFailure内部课程详情: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError内部课程详情: " + errorMessage);
                Toast.makeText(InternalLessonsInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
