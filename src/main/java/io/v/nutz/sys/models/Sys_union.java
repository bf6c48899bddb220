/*
 * Union row whose id is filled by the uuid() expression before insert. Tests look it up by id to
 * get unionname.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 工会 */
@Data
@Table("sys_union")
public class Sys_union {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String unionname;
}
