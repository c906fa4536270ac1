// Stand-in for LivePushResolutionView of Aliyun's live-push demo module (commonui), whose source
// is not in the tree and which no registry serves: the view that PushArgsSettingLayoutBinding
// looks up; only inflation is needed.
package com.alivc.live.commonui.configview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Being a bare LinearLayout, it shows only the children declared inside it in layout XML, unlike
 * the demo's view, which builds its own resolution controls.
 */
public class LivePushResolutionView extends LinearLayout {

    public LivePushResolutionView(Context context) {
        super(context);
    }

    public LivePushResolutionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LivePushResolutionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
