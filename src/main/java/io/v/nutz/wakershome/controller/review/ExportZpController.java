/*
 * Maintains export definitions that group indicator ids, and turns one of them into a zip of Word
 * reports. pageData and getZbData feed the page's tables. doAddExport, doDelete and findOne
 * create, update, remove and load a definition. doExport counts review results per union for each
 * indicator in the definition. It renders report.docx once per union into a temporary directory,
 * zips that directory and streams the zip. It then deletes both the directory and the zip.
 */
package io.v.nutz.wakershome.controller.review;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.sys.models.User;
import io.v.nutz.wakershome.model.review.CommentExport;
import io.v.nutz.wakershome.model.review.CommentZb;
import io.v.nutz.wakershome.service.review.CommentZbService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.ddr.poi.html.HtmlRenderPolicy;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/unionComment/exportZp")
@Ok("json:full")
@IocBean
public class ExportZpController {
    @Inject
    private CommentZbService zbService;

    @At("")
    @Ok("beetl:/platform/unionComment/exportZp.html")
    @RequiresPermissions("unionComment.exportZp")
    public void index() {
    }
    
    @At
    @ViReturn
    @RequiresPermissions("unionComment.exportZp")
    public Object pageData(@Param(value="annual")Integer annual,int pageNumber,int pageSize) {
    	// The annual column is derived from the year of createTime, and the filter below uses that
    	// same expression; setCondition fills the $condition placeholder.
    	Sql sql = Sqls.create("SELECT YEAR(e.createTime) annual,e.* FROM `comment_export` e $condition");
    	Cnd cnd = Cnd.NEW();
    	// andEX skips the clause when annual is null, so every export is paged.
    	cnd.andEX("YEAR(e.createTime)", "=", annual);
    	sql.setCondition(cnd);
    	return zbService.listPageMap(pageNumber, pageSize, sql);
    }

    //评议指标模糊查询
    @At
    @ViReturn
    @RequiresPermissions("unionComment.exportZp")
    public Object getZbData(@Param(value="annual")String annual,@Param(value="assessment")String assessment) {
    	Sql sql = Sqls.create("SELECT * FROM `comment_zb` $condition");
    	Cnd cnd = Cnd.NEW();
    	// The annual clause is added only for a non-blank value, so an empty annual does not
    	// filter.
    	if(Strings.isNotBlank(annual)) {
    		cnd.and("annual","=",annual);
    	}
    	if(Strings.isNotBlank(assessment)) {
    		// A given assessment is matched with andLike; the descending annual order is applied
    		// only when no assessment filter is given.
    		cnd.where().andLike("assessment", assessment);
    	}else {
    		cnd.desc("annual");
    	}
    	sql.setCondition(cnd);
    	return zbService.listMap(sql);
    }
    
    @At
    @ViReturn
    @RequiresPermissions("unionComment.exportZp")
    public Object doAddExport(@Param("export")CommentExport export) {
    	// createTime is reset on every save, updates included, so pageData groups a definition by
    	// the year of its last save.
    	export.setCreateTime(DateUtil.now());
        // A non-blank id selects an update; updateIgnoreNull leaves the columns of null fields
        // unchanged.
        if (StrUtil.isNotBlank(export.getId())) {
            zbService.updateIgnoreNull(export);
        } else {
            zbService.insert(export);
        }
    	return null;
    }
    
    @At
    @ViReturn
    @RequiresPermissions("unionComment.exportZp")
    public Object doDelete(String id) {
    	zbService.dao().delete(CommentExport.class, id);
    	return null;
    }
    
    @At
    @ViReturn
    @RequiresPermissions("unionComment.exportZp")
    public Object findOne(String id) {
    	CommentExport export = zbService.dao().fetch(CommentExport.class, id);
    	// Indicators come back in ascending assessmentMode order, matching the row order doExport
    	// uses.
    	List<CommentZb> zbList = zbService.query(Cnd.NEW().and("id", "in", export.getZbIds()).asc("assessmentMode"));
    	return Map.of("export",export,"zbList",zbList);
    }
    
    @At
    @Ok("void")
    @RequiresPermissions("unionComment.exportZp")
    public void doExport(String id,HttpServletResponse response) throws Exception {
    	CommentExport export = zbService.dao().fetch(CommentExport.class, id);
    	// The WHERE clause on peo.zbId drops the rows with no matching review. So only unions with
    	// at least one review for the chosen indicators are listed, one row per union, ordered by
    	// review count descending.
    	Sql sql = Sqls.create("SELECT\n"
    			+ "	un.id,\n"
    			+ "	un.unionname unionName,\n"
    			+ "	count( peo.id ) num\n"
    			+ "FROM\n"
    			+ "	sys_union un\n"
    			+ "	LEFT JOIN `user` u ON u.unionId = un.id\n"
    			+ "	LEFT JOIN comment_peo peo ON peo.userId = u.id\n"
    			+ "$condition\n");
    	Cnd cnd = Cnd.NEW();
    	cnd.andEX("peo.zbId", "in", export.getZbIds());
    	cnd.groupBy("un.id");
    	cnd.desc("count( peo.id )");
    	sql.setCondition(cnd);
    	List<NutMap> unionMap = zbService.listMap(sql);
    	
    	List<CommentZb> zbs = zbService.query(Cnd.NEW().and("id", "in", export.getZbIds()).asc("assessmentMode"));
    	
    	// All per-union documents go into this one temporary directory, which is zipped as a
    	// whole.
    	Path templateDir = Files.createTempDirectory("评测结果文件夹");
    	for (NutMap un : unionMap) {
    		
    		//工会会员
    		List<User> users = zbService.dao().query(User.class, Cnd.where("unionId", "=", un.getString("id")));
    		
			List<NutMap> zpxxList = new ArrayList<NutMap>();
			for (CommentZb zb : zbs) {
        		// Each SUM counts the reviews with one reviewResult value, for a single union and
        		// a single indicator.
        		Sql sqlps = Sqls.create("SELECT\n"
        				+ "	SUM( CASE WHEN cp.reviewResult = '不满意' THEN 1 ELSE 0 END ) AS bmy,\n"
        				+ "	SUM( CASE WHEN cp.reviewResult = '基本满意' THEN 1 ELSE 0 END ) AS jbmy,\n"
        				+ "	SUM( CASE WHEN cp.reviewResult = '满意' THEN 1 ELSE 0 END ) AS my\n"
        				+ "FROM\n"
        				+ "	comment_peo cp\n"
        				+ "	LEFT JOIN `user` u ON u.id = cp.userId\n"
        				+ "$condition\n");
        		Cnd cndPs = Cnd.NEW();
        		cndPs.and("u.unionId", "=", un.getString("id"));
        		cndPs.and("cp.zbId", "=", zb.getId());
        		sqlps.setCondition(cndPs);
        		// Mode 1 adds one table row. Any other mode adds two rows, one per
        		// evaluatedPersonType value. Each row gets its own clone, so the person-type
        		// clauses do not pile up on cndPs.
        		if(zb.getAssessmentMode() == 1) {
        			NutMap zpxx = new NutMap();
            		NutMap psMap = zbService.fetch(sqlps);
        			zpxx.setv("pcdx", "工会工作及职工之家建设情况测评");
        			zpxx.setv("my", psMap.getInt("my"));
        			zpxx.setv("jbmy", psMap.getInt("jbmy"));
        			zpxx.setv("bmy", psMap.getInt("bmy"));
        			zpxxList.add(zpxx);
        		}else {
        			NutMap zpxxZx = new NutMap();
        			Cnd clone = cndPs.clone();
        			// The clause is added after setCondition, but it is the same Cnd object, so it
        			// is still in the query when fetch runs.
        			sqlps.setCondition(clone);
            		clone.and("cp.evaluatedPersonType", "=", "分工会主席");
            		NutMap psMap = zbService.fetch(sqlps);
        			zpxxZx.setv("pcdx", "工会主席履职情况测评");
        			zpxxZx.setv("my", psMap.getInt("my"));
        			zpxxZx.setv("jbmy", psMap.getInt("jbmy"));
        			zpxxZx.setv("bmy", psMap.getInt("bmy"));
        			zpxxList.add(zpxxZx);
        			
        			NutMap zpxxFzx = new NutMap();
        			Cnd clone2 = cndPs.clone();
        			clone2.and("cp.evaluatedPersonType", "=", "分工会副主席");
        			sqlps.setCondition(clone2);
            		NutMap psMap2 = zbService.fetch(sqlps);
        			zpxxFzx.setv("pcdx", "工会副主席履职情况测评");
        			zpxxFzx.setv("my", psMap2.getInt("my"));
        			zpxxFzx.setv("jbmy", psMap2.getInt("jbmy"));
        			zpxxFzx.setv("bmy", psMap2.getInt("bmy"));
        			zpxxList.add(zpxxFzx);
        		}
    		}
			HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
			HtmlRenderPolicy htmlRenderPolicy = new HtmlRenderPolicy();
			htmlRenderPolicy.getConfig().setShowDefaultTableBorderInTableCell(true);
			// Binding the loop-table policy to zpxxList renders one table row per map in that
			// list.
			Configure config = Configure.newBuilder().bind("zpxxList", policy).build();
			HashMap<String, Object> map = new HashMap<String, Object>();
			// 文件相关信息
			map.put("zpxxList", zpxxList);
			map.put("unionName", un.getString("unionName"));
			map.put("num", users.size());
			// memberNum counts only users whose member value is 1; for example, 10 users with 7
			// such flags give num 10 and memberNum 7.
			map.put("memberNum", users.stream().filter(v->v.getMember() == 1).collect(Collectors.toList()).size());
			//创建工会名称为前缀的word文档
			try (InputStream template = getClass().getResourceAsStream("/word/report.docx");
					FileOutputStream outputStream = new FileOutputStream(templateDir.toString()+"/"+un.getString("unionName")+"基层工会会员评家民主测评结果报告表.docx")) {
				// The template stream is opened again for each union because compiling consumes
				// it. Each output file is named with the union name as prefix.
				XWPFTemplate.compile(template, config).render(map).write(outputStream);
			}
		}
    	
		// The zip is made after every union's document has been written and closed.
		File zipFile = ZipUtil.zip(templateDir.toString());
		
		// The file name is URL-encoded so that a non-ASCII name survives in the header.
		response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(zipFile.getName(), "UTF-8"));
		try (ServletOutputStream outputStream = response.getOutputStream(); FileInputStream zipFis = new FileInputStream(zipFile);) {
			IOUtils.copy(zipFis, outputStream);
		} catch (Exception e) {
			// A copy error is only printed, not rethrown, so the response ends without an error
			// status.
			e.printStackTrace();
		}finally {
			// The finally block removes the temporary directory and the zip whether or not
			// streaming succeeded.
			FileUtil.del(templateDir);
			FileUtil.del(zipFile);
		}
    }
    
}
