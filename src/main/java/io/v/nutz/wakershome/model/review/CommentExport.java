/*
 * Named export set whose indicator ids are stored as a JSON array. ExportTest creates, edits,
 * lists and exports these sets through the export handlers.
 */
package io.v.nutz.wakershome.model.review;

import java.util.List;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

/** 导出的测评报告 */
@Data
@Table("comment_export")
public class CommentExport {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String name;
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> zbIds;
    @Column
    private String createTime;
}
