/*
 * Scoring standard, linked to its content by nr_id and to its indicator by zb_id.
 * CommentPeoService reads standards by zb_id, ordered by contentNumber.
 */
package io.v.nutz.wakershome.model.review;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 评议标准 */
@Data
@Table("comment_bz")
public class CommentBz {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String nr_id;
    @Column
    private String zb_id;
    @Column
    private String inspection;
    @Column
    private Double score;
    @Column
    private Double single_score;
    @Column
    private Integer contentNumber;
}
