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

/**
 * Non-cancelable prompt shown when the phone number is already bound to another account. Confirm
 * binds it to this account anyway (BaseActivity.BindPhone), cancel goes on without binding
 * (BaseActivity.onBingLoginConflictCancel).
 */
public class BingLoginConflctDialog extends DialogFragment {

    private String errorMessage;

    /**
     * The message travels in the fragment arguments, so it survives re-creation of the fragment.
     */
    public static BingLoginConflctDialog newInstance(String errorMessage) {
        BingLoginConflctDialog dialog = new BingLoginConflctDialog();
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
            .setMessage(errorMessage) // 显示接口返回的绑定冲突信息
            .setPositiveButton("确认", (dialog, which) -> {
                // 调用BaseActivity的方法强制绑定手机号
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).BindPhone();
                    dialog.dismiss();
                }
            })
            .setNegativeButton("取消", (dialog, which) -> {
                // 调用BaseActivity的方法取消绑定
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).onBingLoginConflictCancel();
                    dialog.dismiss();
                }
            })
            .setCancelable(false)
            .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null && getActivity() != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // 设置宽度为屏幕宽度的90%
                params.width = (int) (metrics.widthPixels * 0.9);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        }
    }
}
