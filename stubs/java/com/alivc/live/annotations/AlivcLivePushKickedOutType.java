// Stand-in for the Aliyun live-push SDK (com.alivc.pusher:AlivcLivePusher), which no registry
// serves: the kicked-out reason type; the app only uses it as a parameter type.
package com.alivc.live.annotations;

/**
 * Has no constants, unlike the SDK's enum, so null is the only value that can be passed.
 */
public enum AlivcLivePushKickedOutType {
}
