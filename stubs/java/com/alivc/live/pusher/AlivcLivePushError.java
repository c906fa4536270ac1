// Stand-in for the Aliyun live-push SDK (com.alivc.pusher:AlivcLivePusher), which no registry
// serves: the push error type; the app only uses it as a parameter type.
package com.alivc.live.pusher;

public class AlivcLivePushError {
}
