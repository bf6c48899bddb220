/*
 * Serves the review statistics page, covering per-union entry counts for an assessment, paged
 * entry lists, result tallies and grading updates. Queries are raw SQL with a $condition
 * placeholder. A Cnd fills that placeholder, and the query is paged through
 * commentZbService.listPageMap. Downloads render each CommentPeo as a Word document through
 * commentStatisticsService.exportWord, either straight to the response or as entries of a ZIP
 * streamed to it. Attachment exports copy each entry's files from FTP into a per-request temp
 * folder, zip that folder on disk, stream the zip, and delete both temp folders in finally;
 * childOf keeps every derived path inside its base folder.
 */
package io.v.nutz.wakershome.controller.review;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.result.Result;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.wakershome.model.review.CommentPeo;
import io.v.nutz.wakershome.model.review.CommentUnionGrading;
import io.v.nutz.wakershome.model.review.CommentZb;
import io.v.nutz.wakershome.service.review.CommentPeoService;
import io.v.nutz.wakershome.service.review.CommentStatisticsService;
import io.v.nutz.wakershome.service.review.CommentZbService;
import io.v.nutz.web.commons.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/wakeshome/review/statistics")
@Ok("json:full")
@IocBean
public class StatisticsZpController {

    /**
     * Used only by the attachment exports, which copy stored files into the local temp folder.
     */
    @Inject
    private FtpService ftpService;

    @Inject
    private CommentZbService commentZbService;

    @Inject
    private CommentPeoService commentPeoService;

    @Inject
    private CommentStatisticsService commentStatisticsService;

    @At("")
    @Ok("beetl:/platform/wakeshome/review/statistics.html")
    @RequiresPermissions("wakeshome.review.statistics")
    public void index() { }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.statistics")
    public Object pageData(PageForm page,@Param(value = "zbId") String zbId,
                           @Param(value = "unionId") String unionId) {

        // The assessment record decides below whether the union list comes from its own unionIds;
        // zb is null when zbId matches no row.
        CommentZb zb = commentPeoService.dao().fetch(CommentZb.class, Cnd.where("id", "=", zbId));

        // Starting from sys_union with LEFT JOINs keeps unions that have no matching users or
        // entries, so they appear with num 0. The zbId filter sits in the join conditions rather
        // than in a WHERE clause for the same reason. IFNULL gives ungraded unions the default
        // grading name, and the single zbId parameter is bound at both places.
        Sql sql = Sqls.create("SELECT\n" +
                "\tun.id,\n" +
                "\tun.unionname unionName,\n" +
                "\tIFNULL(grading.gradingName,'未定级') AS gradingName,\n " +
                "\tgrading.isGrading,\n" +
                "\tcount( peo.id ) num\n" +
                "FROM\n" +
                "\tsys_union un\n" +
                "\tLEFT JOIN `user` u ON u.unionId = un.id\n" +
                "\tLEFT JOIN comment_peo peo ON peo.userId = u.id AND peo.zbId = @zbId\n" +
                "\tLEFT JOIN comment_union_grading grading on un.id = grading.unionId AND grading.zbId = @zbId\n" +
                "$condition\n").setParam("zbId", zbId);
        Cnd cnd = Cnd.NEW();
        // Unions are scoped in priority order. First comes the assessment's own union list.
        // Failing that, the sysadmin or A06 roles get the requested unionId, which andEX drops
        // when blank so all unions show. Everyone else sees only their own union.
        if (zb != null && Lang.isNotEmpty(zb.getUnionIds())) {
            cnd.and("un.id", "in", zb.getUnionIds());
        } else {
            if (ShiroUtil.hasAnyRoles("sysadmin,A06")) {
                cnd.andEX("un.id", "=", unionId);
            } else {
                cnd.and("un.id", "=", Vi.getUnionId());
            }
        }
        // Grouping gives one row per union, and ordering on the raw count expression puts the
        // unions with the most entries first.
        cnd.groupBy("un.id");
        cnd.desc("count( peo.id )");
        sql.setCondition(cnd);
        return commentZbService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }


    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.statistics")
    public Object getUserPeoByZbIdOrUnionId(PageForm page,@Param(value = "zbId") String zbId,
                                        @Param(value = "unionId") String unionId,
                                        @Param(value = "reviewResult") String reviewResult) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tpeo.*,\n" +
                "\tu.loginname loginName,\n" +
                "\tunitname unitName\n" +
                "FROM\n" +
                "\tcomment_peo peo\n" +
                "\tLEFT JOIN `user` u ON u.id = peo.userId\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        // zbId is always applied, while andEX adds the union and result filters only when they
        // carry a value; an empty reviewResult, for example, lists entries of every result.
        cnd.and("peo.zbId", "=", zbId);
        cnd.andEX("u.unionId", "=", unionId);
        cnd.andEX("peo.reviewResult","=",reviewResult);
        // The keyword is matched against login name or user name as one parenthesised OR group,
        // which is then ANDed with the filters above.
        if (StrUtil.isNotBlank(page.getSearchKeyword())){
            SqlExpressionGroup sqlExpressionGroup = new SqlExpressionGroup();
            sqlExpressionGroup.orLike("u.loginname",page.getSearchKeyword());
            sqlExpressionGroup.orLike("u.username",page.getSearchKeyword());
            cnd.and(sqlExpressionGroup);
        }
        sql.setCondition(cnd);
        return commentZbService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    public Object getBzById(String peoId){
        return commentPeoService.getBzById(peoId);
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.statistics")
    public Object getReviewResultNum(@Param(value = "zbId") String zbId,
                                     @Param(value = "unionId") String unionId){
        // Returns a single row that counts the assessment's entries in the union for each of four
        // review-result values; a row with any other value is counted in none. Because unionId is
        // tested in WHERE, entries without a user row drop out. With no matching entries, SQL SUM
        // yields NULL rather than 0.
        return commentPeoService.fetch(Sqls.create("SELECT\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '非常满意' THEN 1 ELSE 0 END ) AS fcmy,\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '满意' THEN 1 ELSE 0 END ) AS my,\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '良好' THEN 1 ELSE 0 END ) AS lh,\n" +
                "\tSUM( CASE WHEN cp.reviewResult = '一般' THEN 1 ELSE 0 END ) AS yb\n" +
                "FROM\n" +
                "\tcomment_peo cp\n" +
                "\tLEFT JOIN `user` u ON u.id = cp.userId\n" +
                "WHERE\n" +
                "\tcp.zbId = @zbId\n" +
                "\tAND u.unionId = @unionId\n" ).setParam("zbId",zbId).setParam("unionId",unionId));
    }



    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void doDownLoadSingleByUnionId(String zbId,String unionId, HttpServletResponse response) {
        // fetch returns one row for the union and assessment. If none matches, the dereference
        // inside the try lands in the catch, and the client gets status 500.
        CommentPeo peo = commentZbService.dao().fetch(CommentPeo.class, Cnd.where("unionId", "=", unionId).and("zbId", "=", zbId));
        try {
            String fileName = peo.getUnionName()+"("+peo.getUserName()+")“模范教工小家”评议结果";
            // The Word file is written straight into the response body. Re-reading the name's
            // UTF-8 bytes as ISO-8859-1 turns each byte into one character, so the bytes reach the
            // client unchanged when the header is written in ISO-8859-1.
            response.addHeader("Content-Type", "application/octet-stream");
            //直接设置文件名为中文名设置到header中。
            response.addHeader("Content-Disposition", "attachment; filename=\"" +new String(fileName.getBytes("UTF-8"), "ISO-8859-1")  + ".docx\"");
            commentStatisticsService.exportWord(peo, response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void doDownLoadZipByUnionId(String zbId, String unionId, HttpServletResponse response) {
        List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class, Cnd.where("unionId", "=", unionId).and("zbId", "=", zbId));
        // Only the first entry's union name labels the zip. An empty list falls back to a blank
        // CommentPeo, so no Optional exception is raised and an empty zip is still sent.
        CommentPeo commentPeo = peoList.stream().findFirst().orElse(new CommentPeo());
        downLoadZip(peoList, commentPeo.getUnionName()+"评议结果.zip", response);
    }

    /**
     * Writes one .docx entry per CommentPeo into a ZIP wrapped around the response stream, so
     * nothing is staged on disk. exportWord writes into the open entry, and closeEntry must follow
     * before the next putNextEntry. Headers are set before the first write because they cannot
     * change once the response is committed. The zip name is URL-encoded as UTF-8, so a space
     * becomes '+'.
     */
    private void downLoadZip(List<CommentPeo> peoList, String zipName, HttpServletResponse response) {
        try {
            response.setContentType("application/octet-stream");
            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(zipName, "UTF-8"));
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
            for (CommentPeo peo : peoList) {
                String fileName = peo.getUnionName()+"("+peo.getUserName()+")“模范教工小家”评议结果.docx";
                zipOutputStream.putNextEntry(new ZipEntry(fileName));
                commentStatisticsService.exportWord(peo, zipOutputStream);
                zipOutputStream.closeEntry();
                // Pushes each finished entry to the client, so a large export streams out instead
                // of waiting in the buffer.
                response.flushBuffer();
            }
            zipOutputStream.flush();
            // Closing writes the ZIP central directory; without it the archive cannot be read.
            zipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Answers whether any entry matching the filters has attachments, and andEX skips blank
     * filters, so with all three blank every entry is checked. An entry whose file list is null
     * raises NullPointerException in the stream and is reported as an error. An empty combined
     * list is also reported as an error.
     */
    @At
    @RequiresPermissions("wakeshome.review.statistics")
    public Object validateHasFiles(@Param(value = "peoId") String peoId,
                                   @Param(value = "zbId") String zbId,
                                   @Param(value = "unionId") String unionId){
        Cnd cnd = Cnd.NEW();
        cnd.andEX("id","=",peoId);
        cnd.andEX("zbId","=",zbId);
        cnd.andEX("unionId","=",unionId);
        List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class, cnd);
        List<Sys_file> files ;
        try {
            files = peoList.stream().flatMap(v -> v.getFiles().stream()).collect(Collectors.toList());
        }catch (NullPointerException e){
            return Result.error();
        }
        if(Lang.isEmpty(files)){
            return Result.error();
        }else {
            return Result.success();
        }
    }

    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportFilesByUnionId(String zbId, String unionId, HttpServletResponse response){
        List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class,Cnd.where("unionId","=",unionId).and("zbId","=",zbId));
        CommentPeo commentPeo = peoList.stream().findFirst().orElse(new CommentPeo());
        // reset clears any earlier headers and buffered body before the download headers are set.
        response.reset();
        response.setContentType( "application/x-msdownload;charset=utf-8" );
        // Random folder names under tmp and zipTmp keep simultaneous exports apart, and the
        // finally block removes both whatever happens.
        String tmpPath = "tmp/"+ R.UU32();
        File tmpDir = new File(tmpPath + "/附件信息");
        tmpDir.mkdirs();
        String aimsDir = "zipTmp/" + R.UU32();
        try {
            for (CommentPeo peo : peoList) {
                String fileName = peo.getUnionName()+"("+peo.getUserName()+")";
                List<Sys_file> files = peo.getFiles();
                // Each entry gets its own subfolder named union(user). childOf rejects a name that
                // would resolve outside tmpDir, which ends the export in the catch.
                File tDir = childOf(tmpDir, fileName);
                tDir.mkdirs();
                if (Lang.isNotEmpty(files)) {
                    for(Sys_file file:files){
                        // Null entries in the file list are skipped. Each stored file is
                        // downloaded from FTP under its own file name, and try-with-resources
                        // closes the local file even if the download fails.
                        if(Lang.isNotEmpty(file)){
                            //输出流保存在指定路径下
                            try (FileOutputStream outputStream = new FileOutputStream(childOf(tDir, file.getFilename()))) {
                                ftpService.download(file.getFilepath(),outputStream);
                            }
                        }
                    }
                }
            }
                String aimsName = commentPeo.getUnionName() + "评议信息.zip";//压缩包名字
                // The returned File is discarded, because the call only checks that the zip name
                // stays inside aimsDir before anything is written there.
                childOf(new File(aimsDir), aimsName);
                String aimsPath = aimsDir + "/" + aimsName;
                // The zip is built on disk first and then copied to the response.
                FileUtil.compressToZip(tmpDir.getPath(),aimsDir,aimsName);//参数分别是：需压缩的文件夹，压缩包的存放路径，压缩包的名字
                response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
                File aimsFile = new File(aimsPath);
                try (FileInputStream inputStream = new FileInputStream(aimsFile)) {
                    IOUtils.copy(inputStream, response.getOutputStream());//将数据响应给前台
                }
                aimsFile.delete();//删除zipTmp下的文件
            } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.deleteDir(new File(tmpPath));//删除tmp下的文件
            FileUtil.deleteDir(new File(aimsDir));//删除zipTmp下的文件
        }


    }

    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportFilesByPeoId(String peoId, HttpServletResponse response){
        // fetch is by primary key. If the entry has no files, no downloads happen, but the zip
        // step still runs on the empty folder.
        CommentPeo peo = commentPeoService.dao().fetch(CommentPeo.class,peoId);
        List<Sys_file> files = peo.getFiles();
        //response为HttpServletResponse对象
        response.reset();
        response.setContentType( "application/x-msdownload;charset=utf-8" );
        String tmpPath = "tmp/"+ R.UU32();
        File tmpDir = new File(tmpPath + "/个人附件信息");
        tmpDir.mkdirs();
        String aimsDir = "zipTmp/" + R.UU32();

        try {
            if(Lang.isNotEmpty(files)){
                for(Sys_file file:files){
                    //输出流保存在指定路径下
                    try (FileOutputStream out = new FileOutputStream(childOf(tmpDir, file.getFilename()))) {
                        ftpService.download(file.getFilepath(),out);
                    }
                }
            }

            String aimsName = peo.getUnionName()+"("+peo.getUserName()+")"+"个人附件信息.zip";//压缩包名字
            childOf(new File(aimsDir), aimsName);
            String aimsPath = aimsDir + "/" + aimsName;
            FileUtil.compressToZip(tmpDir.getPath(),aimsDir,aimsName);//参数分别是：需压缩的文件夹，压缩包的存放路径，压缩包的名字
            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
            File aimsFile = new File(aimsPath);
            try (FileInputStream inputStream = new FileInputStream(aimsFile)) {
                IOUtils.copy(inputStream, response.getOutputStream());//将数据响应给前台
            }
            aimsFile.delete();//删除zipTmp下的文件
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.deleteDir(new File(tmpPath));//删除tmp下的文件
            FileUtil.deleteDir(new File(aimsDir));//删除zipTmp下的文件
        }
    }

    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportByPeoId(String peoId, HttpServletResponse response) {
        // Same response format as doDownLoadSingleByUnionId, but the entry is picked by id. The
        // fetch and name building sit outside the try, so an unknown id throws out of the method
        // instead of setting 500.
        CommentPeo peo = commentPeoService.dao().fetch(CommentPeo.class, peoId);
        String fileName = peo.getUnionName()+"("+peo.getUserName()+")“模范教工小家”评议结果";
        try {
            response.addHeader("Content-Type", "application/octet-stream");
            //直接设置文件名为中文名设置到header中。
            response.addHeader("Content-Disposition", "attachment; filename=\"" +new String(fileName.getBytes("UTF-8"), "ISO-8859-1")  + ".docx\"");
            commentStatisticsService.exportWord(peo, response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @At
    @Ok("void")
    @RequiresPermissions("wakeshome.review.statistics")
    public void exportAllUnions(String zbId, HttpServletResponse response) {
        // Covers every union of the assessment, and the zip is named after the assessment's
        // assessment field. If zbId matches no assessment, fetch returns null and the name lookup
        // throws before any header is set.
        List<CommentPeo> peoList = commentPeoService.dao().query(CommentPeo.class, Cnd.where("zbId", "=", zbId));
        downLoadZip(peoList, commentZbService.fetch(zbId).getAssessment() + "评议结果.zip", response);
    }

    /**
     * Resolves name under base and throws IOException unless the canonical child path starts with
     * base's canonical path plus a separator. For example, under tmp/abc the name "../x" resolves
     * to tmp/x, which lacks the tmp/abc/ prefix, so it is rejected. Requiring the separator also
     * rejects a sibling such as tmp/abcd.
     */
    private static File childOf(File base, String name) throws IOException {
        File child = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!child.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return child;
    }

    @At
    @RequiresPermissions("wakeshome.review.statistics")
    public Object doGrading(CommentUnionGrading grading){
        // hasBlank rejects a null, empty or whitespace-only value in any of the three required
        // fields.
        if(StrUtil.hasBlank(grading.getZbId(),grading.getUnionId(),grading.getGradingName())){
            return Result.error("必要参数为空");
        }
        // Only updates an existing grading row for the assessment and union and never inserts one,
        // so a union without a row stays ungraded. gradingTime is stored as the current time text
        // in yyyy-MM-dd HH:mm:ss form.
        commentPeoService.dao().update(CommentUnionGrading.class, Chain.make("isGrading", true)
                        .add("gradingName",grading.getGradingName()).add("gradingTime", DateUtil.now()),
                Cnd.where("zbId","=",grading.getZbId()).and("unionId","=",grading.getUnionId()));
        return Result.success();
    }



}
