// Stand-in for the Aliyun live-push SDK (com.alivc.pusher:AlivcLivePusher), which no registry
// serves: the push settings the app sets and reads. It keeps what it is given.
package com.alivc.live.pusher;

import android.content.Intent;

import java.io.Serializable;

public class AlivcLivePushConfig implements Serializable {

    private int previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT.getOrientation();
    private AlivcResolutionEnum resolution = AlivcResolutionEnum.RESOLUTION_540P;
    private String networkPoorPushImage;
    private String pausePushImage;
    private boolean externMainStream;
    // Intent 不可序列化
    private transient Intent mediaProjectionPermissionResultData;

    public int getPreviewOrientation() {
        return previewOrientation;
    }

    public void setNetworkPoorPushImage(String networkPoorPushImage) {
        this.networkPoorPushImage = networkPoorPushImage;
    }

    public void setPausePushImage(String pausePushImage) {
        this.pausePushImage = pausePushImage;
    }

    public void setMediaProjectionPermissionResultData(Intent data) {
        this.mediaProjectionPermissionResultData = data;
    }

    public boolean isExternMainStream() {
        return externMainStream;
    }

    public void setResolution(AlivcResolutionEnum resolution) {
        this.resolution = resolution;
    }
}
