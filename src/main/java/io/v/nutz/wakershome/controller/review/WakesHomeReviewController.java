/*
 * Serves the review page for comment_zb records and its paged JSON data. pageData builds a raw SQL
 * query that flags, for each record, whether the current user already has a comment_peo entry. It
 * filters and pages that query through CommentZbService, then adds union names and a canJoin flag
 * to each row based on the user's roles and union. getPeoId returns the current user's comment_peo
 * id for one record, and every endpoint requires the same permission.
 */
package io.v.nutz.wakershome.controller.review;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.wakershome.model.review.CommentPeo;
import io.v.nutz.wakershome.service.review.CommentZbService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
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

@IocBean
@Ok("json:full")
@At("/platform/wakeshome/review/doReview")
public class WakesHomeReviewController {
    @Inject
    private CommentZbService commentZbService;

    @At("")
    @Ok("beetl:/platform/wakeshome/review/doReview.html")
    @RequiresPermissions("wakeshome.review.doReview")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.doReview")
    public Object pageData(PageForm pageForm,
                           @Param(value = "annual") String annual,
                           @Param(value = "assessment") String assessment) {
        // isReview is true when at least one comment_peo row links this record to the current
        // user; $condition is filled from the Cnd built below.
        Sql sql = Sqls.create("""
                SELECT
                	zb.* ,
                	if((select count(1) from comment_peo peo where peo.zbId = zb.id and peo.userId = @userId) > 0,true,false) as isReview
                FROM
                	`comment_zb` zb
                $condition
                """).setParam("userId", ShiroUtil.getUserId());
        Cnd cnd = Cnd.NEW();
        if (Strings.isNotBlank(annual)) {
            cnd.and("zb.annual", "=", annual);
        }
        // The assessment filter is a LIKE match, and ordering by annual descending is applied only
        // when no assessment is given.
        if (Strings.isNotBlank(assessment)) {
            cnd.where().andLike("zb.assessment", assessment);
        } else {
            cnd.desc("zb.annual");
        }
        sql.setCondition(cnd);
        Pagination pagination = commentZbService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        List<NutMap> list = pagination.getList();
        // All unions are loaded once per page so that union names can be resolved in memory for
        // every row.
        List<Sys_union> unionList = commentZbService.dao().query(Sys_union.class, Cnd.NEW());
        list.forEach(v -> {
            boolean reviewMode = v.getInt("reviewMode") == 1;
            // with review mode on, who may join depends on the comment target's role
            if (reviewMode && v.getInt("commentTarget") == 1) {
                v.put("canJoin", ShiroUtil.hasRole("A06"));
            } else if (reviewMode && v.getInt("commentTarget") == 2) {
                v.put("canJoin", ShiroUtil.hasRole("H04"));
            }
            // For rows with unionIds, this overwrites any canJoin set above. In review mode the
            // user needs both membership in a listed union and role H04; otherwise membership
            // alone is enough. Rows that match neither branch get no canJoin key.
            if (StrUtil.isNotBlank(v.getString("unionIds"))) {
                // unionIds is a JSON array of id strings; for example, ["u1","u3"] yields those
                // unions' names joined by commas, in unionList order.
                List<String> unionIdList = JSONUtil.parseArray(v.getString("unionIds")).toList(String.class);
                String unionNames = unionList.stream().filter(item -> unionIdList.contains(item.getId())).map(Sys_union::getUnionname).collect(Collectors.joining(","));
                v.put("unionNames", unionNames);
                if (reviewMode) {
                    v.put("canJoin", (unionIdList.contains(Vi.getUnionId()) && ShiroUtil.hasRole("H04")));
                } else {
                    v.put("canJoin", unionIdList.contains(Vi.getUnionId()));
                }
            }
        });

        return pagination;
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.doReview")
    public Object getPeoId(String id) {
        // Expects the current user to already have a comment_peo row for this record, that is, a
        // row whose isReview was true.
        CommentPeo peo = commentZbService.dao().fetch(CommentPeo.class, Cnd.where("zbId", "=", id).and("userId", "=", ShiroUtil.getUserId()));

        return peo.getId();
    }


}
