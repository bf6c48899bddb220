/*
 * Account row read by UserRealm at sign-in. The whole object becomes the Shiro principal, so Vi
 * and ShiroUtil read id and unionId from it.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 用户; roles 与 permissions 以逗号分隔 */
@Data
@Table("user")
public class User {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String loginname;
    @Column
    private String username;
    /** SHA-256 十六进制 */
    @Column
    private String password;
    @Column
    private String unitname;
    @Column
    private String unionId;
    /** 1: 工会会员 */
    @Column
    private Integer member;
    /**
     * Split on commas with blanks trimmed when Shiro asks for roles; permissions are split the
     * same way.
     */
    @Column
    private String roles;
    @Column
    private String permissions;
}
