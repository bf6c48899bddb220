/*
 * One person's review of an indicator. It keeps the reviewer's id and name, their union's id and
 * name, and the result text. files holds the attachments' names and FTP paths as a JSON array.
 */
package io.v.nutz.wakershome.model.review;

import io.v.nutz.sys.models.Sys_file;

import java.util.List;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 一次评议 */
@Data
@Table("comment_peo")
public class CommentPeo {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String zbId;
    @Column
    private String userId;
    @Column
    private String userName;
    @Column
    private String unionId;
    @Column
    private String unionName;
    @Column
    private String evaluatedPersonType;
    @Column
    private String reviewResult;
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Sys_file> files;
}
