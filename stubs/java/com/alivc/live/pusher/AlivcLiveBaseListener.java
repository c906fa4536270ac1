// Stand-in for the Aliyun live-push SDK (com.alivc.pusher:AlivcLivePusher), which no registry
// serves: the listener that receives the licence-check result.
package com.alivc.live.pusher;

public interface AlivcLiveBaseListener {
    void onLicenceCheck(AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode result, String reason);
}
