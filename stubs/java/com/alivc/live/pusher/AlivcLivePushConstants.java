// Stand-in for the Aliyun live-push SDK (com.alivc.pusher:AlivcLivePusher), which no registry
// serves: the licence-check result code. The stand-in licence check always refuses, so only the
// refusal code is here.
package com.alivc.live.pusher;

public class AlivcLivePushConstants {

    public enum AlivcLiveLicenseCheckResultCode {
        AlivcLiveLicenseCheckResultCodeLicenseError
    }
}
