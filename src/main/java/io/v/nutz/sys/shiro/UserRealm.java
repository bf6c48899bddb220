/*
 * Shiro realm backed by the user table. Authentication looks up one User by login name and hands
 * its stored hash to a SHA-256 matcher, which compares it with the hash of the submitted password.
 * Authorization turns that same User's comma-separated roles and permissions columns into Shiro's
 * info object.
 */
package io.v.nutz.sys.shiro;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.sys.models.User;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/** 以 user 表登录: 密码为 SHA-256 十六进制, 角色与权限取自用户的 roles、permissions 列 */
@IocBean
public class UserRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public UserRealm() {
        // The matcher hashes the submitted password with SHA-256 and compares it with the stored
        // hex value. Passwords must therefore be saved as that hash, as AppTest.signIn does with
        // SecureUtil.sha256.
        super(new HashedCredentialsMatcher("SHA-256"));
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        User user = dao.fetch(User.class, Cnd.where("loginname", "=", token.getPrincipal()));
        // Returning null for an unknown login name makes Shiro reject the attempt. The User itself
        // becomes the principal, which doGetAuthorizationInfo below casts back.
        return user == null ? null : new SimpleAuthenticationInfo(user, user.getPassword(), getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        User user = (User) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Blank pieces are dropped, so "A06, H04" gives two roles and an empty column gives none.
        info.addRoles(StrUtil.splitTrim(user.getRoles(), ','));
        info.addStringPermissions(StrUtil.splitTrim(user.getPermissions(), ','));
        return info;
    }
}
