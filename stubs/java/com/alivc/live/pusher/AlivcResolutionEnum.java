// Stand-in for the Aliyun live-push SDK (com.alivc.pusher:AlivcLivePusher), which no registry
// serves: the push resolutions the app uses.
package com.alivc.live.pusher;

public enum AlivcResolutionEnum {
    RESOLUTION_540P
}
