/*
 * Paging and search input. An unset pageSize reads 0, while an unset pageNumber stays null.
 */
package io.v.nutz.modules.models;

import lombok.Data;

@Data
public class PageForm {
    private Integer pageNumber;
    private int pageSize;
    private String searchKeyword;
}
