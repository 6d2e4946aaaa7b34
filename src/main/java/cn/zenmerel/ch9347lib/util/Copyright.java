package cn.zenmerel.ch9347lib.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Copyright {
    String value1() default "Copyright (C) Example Corp 2004-2026";
    String value2() default "Web: http://vendor.example";
    String value3() default "Author: Example Corp <support@vendor.example>";
    String value4() default "Example Corp";
    String value5() default "Support USB Chip:CH9347";
    String value6() default "运行环境:Android 6.0 ~ Android 16";
    String value7() default "CH9347的应用层接口库";
    String value8() default "java";
    String value9() default "Android Studio Otter 2 Feature Drop | 2025.2.2";
}
