/*
 * Non-cancelable alert that shows a login-conflict message and lets the user either switch phone
 * number or cancel the login, with both actions handled by the hosting BaseActivity. The message
 * travels in the fragment arguments so that it survives fragment recreation. The window is widened
 * to 90% of the screen in onStart.
 */
package com.zalvavia.mm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalvavia.mm.BaseActivity;

public class LoginConflictDialog extends DialogFragment {
    
    private String errorMessage;
    
    /**
     * This is the only path that fills the arguments read in onCreateDialog; a fragment
     * constructed directly has getArguments() returning null there.
     */
    public static LoginConflictDialog newInstance(String errorMessage) {
        LoginConflictDialog dialog = new LoginConflictDialog();
        Bundle args = new Bundle();
        args.putString("errorMessage", errorMessage);
        dialog.setArguments(args);
        return dialog;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        errorMessage = getArguments().getString("errorMessage");
        
        return new AlertDialog.Builder(getActivity())
            .setMessage(errorMessage) // 只显示从获取到的错误信息
            .setPositiveButton("确认", (dialog, which) -> {
                // The host actions run only when the hosting activity is a BaseActivity.
                if (getActivity() instanceof BaseActivity) {
                    confirm((BaseActivity) getActivity());
                    dialog.dismiss();
                }
            })
            .setNegativeButton("取消", (dialog, which) -> {
                if (getActivity() instanceof BaseActivity) {
                    cancel((BaseActivity) getActivity());
                    dialog.dismiss();
                }
            })
            .setCancelable(false)
            .create();
    }
    
    /** 确认：调用BaseActivity的方法切换手机号 */
    protected void confirm(BaseActivity host) {
        host.changePhone();
    }

    /** 取消：调用BaseActivity的方法取消登录 */
    protected void cancel(BaseActivity host) {
        host.onLoginConflictCancel();
    }
    
    /**
     * Sizing happens in onStart because the dialog's window exists by then; for example, a
     * 1080-pixel-wide screen gives a 972-pixel-wide dialog, with the height following the content.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics metrics = new DisplayMetrics();
                // When the fragment has no activity, this step is skipped and the window keeps its
                // default width.
                if (getActivity() != null) {
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // 设置宽度为屏幕宽度的90%
                    params.width = (int) (metrics.widthPixels * 0.9);
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(params);
                }
            }
        }
    }
}
