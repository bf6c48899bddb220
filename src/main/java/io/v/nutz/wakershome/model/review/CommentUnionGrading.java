/*
 * Grading state of one union for one indicator. CommentZbService.setGrading creates these rows
 * with isGrading false and no gradingName, and the statistics grading handler sets the grade
 * later.
 */
package io.v.nutz.wakershome.model.review;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 工会按指标的定级 */
@Data
@Table("comment_union_grading")
public class CommentUnionGrading {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String zbId;
    @Column
    private String unionId;
    @Column
    private String gradingName;
    @Column
    private Boolean isGrading;
    @Column
    private String gradingTime;
}
