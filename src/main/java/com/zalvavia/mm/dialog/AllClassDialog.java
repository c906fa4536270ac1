/*
 * Shows a full-width bottom-sheet list of series courses and hands the tapped course back to the
 * caller. The caller builds it with the course list and an optional preselected course id,
 * registers an OnConfirmListener, then shows it. onCreate sizes the window, and initViews builds
 * the RecyclerView with AllClassAdapter; the adapter's item click forwards the course to the
 * listener and closes the dialog.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.AllClassAdapter;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;

import java.util.List;

public class AllClassDialog extends Dialog {
    private WindowManager.LayoutParams params;
    private Window window;
    private Context context;
    private OnConfirmListener confirmListener;

    private AllClassAdapter allClaaAdapter;
    private List<SeriesCourseListResultBean.Data.List> mData;

    /**
     * -1 means no course is preselected; any other value is passed to the adapter so it can mark
     * that course.
     */
    private int selectedCourseId = -1;

    public AllClassDialog(Context context, List<SeriesCourseListResultBean.Data.List> mData, int selectedCourseId) {
        super(context, R.style.FixedBottomDialogStyle);
        this.context = context;
        this.mData = mData;
        this.selectedCourseId = selectedCourseId;
    }



    /**
     * Returns this so the call chains after the constructor; the click handler reads the field at
     * tap time, so the listener only has to be set before an item is tapped.
     */
    public AllClassDialog setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public interface OnConfirmListener {
        void onConfirm(View view, SeriesCourseListResultBean.Data.List selectedItem);  // 传回选中的课程数据
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_all_class);

        // Stretches the window across the screen and anchors it to the bottom edge with no
        // vertical offset, so it sits as a bottom sheet.
        window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }

        initViews();
    }

    private void initViews() {
        // The back icon only closes the dialog and never calls the listener.
        ImageView ivChangeNameBack = findViewById(R.id.iv_change_name_back);
        if (ivChangeNameBack != null) {
            ivChangeNameBack.setOnClickListener(v -> dismiss());
        }
        RecyclerView rvAllClass = findViewById(R.id.rv_all_class);
        // With a null course list the adapter is never created and the list stays empty, so only
        // the back icon does anything.
        if (rvAllClass != null && mData != null) {
            rvAllClass.setLayoutManager(new LinearLayoutManager(context));
            allClaaAdapter = new AllClassAdapter(context, mData, new AllClassAdapter.OnItemClickListener(){
                @Override
                public void onItemClick(View view, int position, SeriesCourseListResultBean.Data.List selectedItem) {
                    // 处理点击事件
                    Log.d("banner_log","点击了第 " + position + " 个课程: " + selectedItem.getTitle());
                    // Without a listener the tap is only logged and the dialog stays open.
                    if (confirmListener != null) {
                        confirmListener.onConfirm(view, selectedItem);  // 将选中的课程数据传递
                        dismiss();  // 关闭对话框
                    }
                }
            });
            // The adapter is told about a preselected course only when one was passed in; the
            // default leaves it untouched.
            if (selectedCourseId != -1) {
                allClaaAdapter.setSelectedCourseId(selectedCourseId);
            }
            rvAllClass.setAdapter(allClaaAdapter);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Reapplied each time the window regains focus: the window pans instead of
                // resizing when the soft keyboard shows, and the keyboard is asked to stay
                // visible.
                lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                window.setAttributes(lp);
            }
        }
    }

}
