// Stand-in for the Sophix hot-fix SDK (com.aliyun.ams:alicloud-android-hotfix), which no registry
// serves: names the real application class that SophixApplication hands over to.
package com.taobao.sophix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 放在 SophixApplication 子类的静态内部类上，指明真正的 Application 类。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SophixEntry {
    Class<?> value();
}
