/*
 * Specialises LoginConflictDialog for the phone-binding case. newInstance stores the message in
 * the arguments, and the two overrides pass the user's choice to the hosting BaseActivity.
 */
package com.zalvavia.mm.dialog;

import android.os.Bundle;

import com.zalvavia.mm.BaseActivity;

/**
 * The login-conflict prompt, shown when the phone number is already bound to another account.
 * Confirm binds it to this account anyway (BaseActivity.BindPhone), cancel goes on without binding
 * (BaseActivity.onBingLoginConflictCancel).
 */
public class BingLoginConflctDialog extends LoginConflictDialog {

    /**
     * The message travels in the fragment arguments, so it survives re-creation of the fragment.
     */
    public static BingLoginConflctDialog newInstance(String errorMessage) {
        BingLoginConflctDialog dialog = new BingLoginConflctDialog();
        Bundle args = new Bundle();
        // errorMessage is the only argument this dialog stores.
        args.putString("errorMessage", errorMessage);
        dialog.setArguments(args);
        return dialog;
    }

    /** 调用BaseActivity的方法强制绑定手机号 */
    @Override
    protected void confirm(BaseActivity host) {
        // host is handed in by LoginConflictDialog; this class only decides which BaseActivity
        // method each button triggers.
        host.BindPhone();
    }

    /** 调用BaseActivity的方法取消绑定 */
    @Override
    protected void cancel(BaseActivity host) {
        host.onBingLoginConflictCancel();
    }
}
