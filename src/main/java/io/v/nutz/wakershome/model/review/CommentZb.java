/*
 * Indicator for one year. Its contents hang off nrs, and each content carries its standards, so
 * CommentZbService.khzb loads both levels. unionIds limits which unions take part.
 */
package io.v.nutz.wakershome.model.review;

import java.util.List;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 评议指标 */
@Data
@Table("comment_zb")
public class CommentZb {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private Integer annual;
    @Column
    private String assessment;
    /** 1: 按角色评议 */
    @Column
    private Integer reviewMode;
    /** 1: A06, 2: H04 */
    @Column
    private Integer commentTarget;
    /** 1: 工会工作测评, 其他: 主席/副主席履职测评 */
    @Column
    private Integer assessmentMode;
    /** 参评工会, 空为全部工会 */
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> unionIds;
    /**
     * Filled only when links are fetched; CommentNr rows point back here through zb_id.
     */
    @Many(field = "zb_id")
    private List<CommentNr> nrs;
}
