/*
 * Bottom, full-width sheet that shows one block of text in tv_note_content. The text is set
 * through the chainable setMessage and copied into the view once in onCreate, so it must be set
 * before the dialog is first shown; later calls do not change a dialog that is already visible.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvavia.mm.R;

public class PlayerIntroductionDialog extends Dialog {
    
    private WindowManager.LayoutParams params;
    private Window window;
    private Context context;
    /**
     * Shown when setMessage is not called before show.
     */
    private String message = "姓名";

    public PlayerIntroductionDialog(Context context) {
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_player_introduction);
        
        window = getWindow();
        if (window != null) {
            //设置dialog在底部
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            //设置宽度充满屏幕
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Height follows the content; bottom gravity with a y offset of 0 keeps the sheet on
            // the screen's bottom edge.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }
        
        initViews();
    }
    
    public PlayerIntroductionDialog setMessage(String message) {
        this.message = message;
        return this;
    }
    
    private void initViews() {
        //初始化各个控件
        TextView tvNoteContent = findViewById(R.id.tv_note_content);
        tvNoteContent.setText(message);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus gain forces the keyboard visible and makes the window pan rather than resize.
        if (hasFocus) {

            if (window != null){
                WindowManager.LayoutParams attributes = window.getAttributes();
                 attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                window.setAttributes(attributes);
            }
        }
    }
    
}
