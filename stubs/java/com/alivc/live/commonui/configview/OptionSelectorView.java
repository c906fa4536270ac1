// Stand-in for OptionSelectorView of Aliyun's live-push demo module (commonui), whose source is
// not in the tree and which no registry serves: the view that PushConfigDialogBinding looks up;
// only inflation is needed.
package com.alivc.live.commonui.configview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Being a bare LinearLayout, it shows only the children declared inside it in layout XML, unlike
 * the demo's view, which builds its own option controls.
 */
public class OptionSelectorView extends LinearLayout {

    public OptionSelectorView(Context context) {
        super(context);
    }

    public OptionSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
