/*
 * Covers the internal lessons entry on the user tab. One account reaches the column list, filters
 * it by keyword, clears the filter, and opens a column's detail page with its video and chapters.
 * Another account does not see the entry at all. The asserted counts (2 columns, 1 match, 2
 * chapters) and the titles follow the backend data for these accounts.
 */
package com.zalvavia.mm.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.InternalLessonsActivity;
import com.zalvavia.mm.activity.InternalLessonsInfoActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

public class InternalLessonsActivityTest extends AppTest {

    /** A department member opens 内部课程, searches, and watches the lessons of a column. */
    @Test
    public void departmentMemberWatchesInternalLessons() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_internal_lessons);
        Activity columns = AppRun.next(show);
        assertEquals(InternalLessonsActivity.class, columns.getClass());
        RecyclerView list = columns.findViewById(R.id.rv_list);
        // The adapter may not be set when the screen opens, so the null check guards the count
        // read.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        ((EditText) columns.findViewById(R.id.et_home_search)).setText("客服");
        // Both the item count and the laid-out child count are checked, because rows are clicked
        // later and the adapter can change before layout catches up.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                && AppRun.screenTexts(columns).contains("客服沟通规范"));
        // Clearing the search must restore both columns, as adapter items and as laid-out rows.
        AppRun.click(columns, R.id.iv_search_cannel);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        list.getChildAt(0).performClick();
        Activity info = AppRun.next(columns);
        assertEquals(InternalLessonsInfoActivity.class, info.getClass());
        TextView title = info.findViewById(R.id.tv_class_title);
        AppRun.waitUntil(() -> "公司介绍与规章制度".contentEquals(title.getText()));
        assertEquals("人力资源部 李娜", ((TextView) info.findViewById(R.id.tv_teacher_name)).getText().toString());
        VideoView video = info.findViewById(R.id.vv_video);
        // Only the end of the path is checked, so the assertion does not depend on the host part
        // of the video location.
        assertTrue(Shadow.<ShadowVideoView>extract(video).getVideoPath().endsWith("/files/dept501.mp4"));

        RecyclerView chapters = info.findViewById(R.id.rv_class_chapter);
        // Chapter rows are laid out after the detail loads. Clicking child 1 changes the title on
        // the same detail page.
        AppRun.waitUntil(() -> chapters.getChildCount() == 2);
        chapters.getChildAt(1).performClick();
        AppRun.waitUntil(() -> "办公系统使用入门".contentEquals(title.getText()));
    }

    /** The entry is shown only to department members. */
    @Test
    public void entryHiddenForOtherUsers() throws Exception {
        SignedIn.as(server, "13900000003");
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.view(show, R.id.ll_user_collection);
        // isShown is false when the view or any of its ancestors is hidden, so this is checked
        // with the user tab open.
        assertFalse(show.findViewById(R.id.ll_internal_lessons).isShown());
    }
}
