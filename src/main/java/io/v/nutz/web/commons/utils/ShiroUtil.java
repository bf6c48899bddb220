/*
 * Static helpers over the current Shiro subject: the signed-in User's id, and role checks.
 */
package io.v.nutz.web.commons.utils;

import io.v.nutz.sys.models.User;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Strings;

public class ShiroUtil {

    public static String getUserId() {
        // Needs a signed-in subject whose principal is the User set by UserRealm.
        return ((User) SecurityUtils.getSubject().getPrincipal()).getId();
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    /** roles 以逗号分隔, 有其一即可 */
    public static boolean hasAnyRoles(String roles) {
        // Blank pieces are skipped, so "A06,,H04" checks two roles and an empty string returns
        // false.
        for (String role : Strings.splitIgnoreBlank(roles)) {
            if (hasRole(role))
                return true;
        }
        return false;
    }
}
