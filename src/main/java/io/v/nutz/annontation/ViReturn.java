package io.v.nutz.annontation;

import java.lang.annotation.*;

/** 处理方法的返回值以成功的 Result 交给前台 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface ViReturn {
}
