// Stand-in for the Aliyun live-push SDK (com.alivc.pusher:AlivcLivePusher), which no registry
// serves: SDK registration. There is no licence service here, so the licence check always refuses
// and says so through the listener's onLicenceCheck.
package com.alivc.live.pusher;

public class AlivcLiveBase {

    private static AlivcLiveBaseListener listener;

    public static void setListener(AlivcLiveBaseListener baseListener) {
        listener = baseListener;
    }

    public static void registerSDK() {
        if (listener != null) {
            listener.onLicenceCheck(
                    AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeLicenseError,
                    "licence refused: no licence service");
        }
    }
}
