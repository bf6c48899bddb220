/*
 * Name and server path of one attachment, stored inside a review's JSON files column.
 */
package io.v.nutz.sys.models;

import lombok.Data;

/** FTP 服务器上的附件 */
@Data
public class Sys_file {
    private String filename;
    private String filepath;
}
