/*
 * Content under one indicator, matched by zb_id. bzs is a many-link filled only by fetchLinks,
 * pairing CommentBz.nr_id with this id.
 */
package io.v.nutz.wakershome.model.review;

import java.util.List;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 评议内容 */
@Data
@Table("comment_nr")
public class CommentNr {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String zb_id;
    @Column
    private String content;
    @Column
    private Integer contentNumber;
    @Column
    private String remark;
    @Many(field = "nr_id")
    private List<CommentBz> bzs;
}
