/*
 * Reads the union id from the User that UserRealm stores as the current subject's principal, so it
 * needs a signed-in subject.
 */
package io.v.nutz.base.utils;

import io.v.nutz.sys.models.User;

import org.apache.shiro.SecurityUtils;

public class Vi {

    /** 当前用户所在工会 */
    public static String getUnionId() {
        return ((User) SecurityUtils.getSubject().getPrincipal()).getUnionId();
    }
}
