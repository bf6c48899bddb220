/*
 * Maintains assessment records (CommentZb) and two child levels: CommentNr rows linked by zb_id,
 * and CommentBz rows linked by nr_id. Listing pages over comment_zb with optional filters.
 * Deleting and editing both clear child rows bottom level first, and editing then re-inserts the
 * submitted tree, so stored children match the last submission. Both run in a READ_COMMITTED
 * transaction, so a failure part-way rolls back the partial changes.
 */
package io.v.nutz.wakershome.controller.review;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.wakershome.model.review.CommentBz;
import io.v.nutz.wakershome.model.review.CommentNr;
import io.v.nutz.wakershome.model.review.CommentZb;
import io.v.nutz.wakershome.service.review.CommentBzService;
import io.v.nutz.wakershome.service.review.CommentNrService;
import io.v.nutz.wakershome.service.review.CommentZbService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/wakeshome/review/khzb")
@Ok("json:full")
public class ViewZbController {

    @Inject
    private CommentZbService commentZbService;

    @Inject
    private CommentNrService commentNrService;


    @Inject
    private CommentBzService commentBzService;

    @At("")
    @Ok("beetl:/platform/wakeshome/review/khzb.html")
    @RequiresPermissions("wakeshome.review.khzb")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.khzb")
    public Object pageData(@Param(value = "annual") String annual,
                           @Param(value = "assessment") String assessment,
                           int pageNumber,
                           int pageSize) {
        Sql sql = Sqls.create("SELECT * FROM `comment_zb` $condition");
        Cnd cnd = Cnd.NEW();
        if(Strings.isNotBlank(annual)){
            cnd.and("annual","=",annual);
        }
        // A non-blank assessment is matched with LIKE, and the newest-annual ordering applies only
        // when no assessment filter is given.
        if(Strings.isNotBlank(assessment)){
            cnd.where().andLike("assessment",assessment);
        }
        else {
            cnd.desc("annual");
        }
        sql.setCondition(cnd);
        return commentZbService.listPageMap(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("wakeshome.review.khzb")
    public Object delete(String id){
        commentZbService.delete(id);
        // CommentBz rows are cleared per CommentNr before the CommentNr rows themselves, because
        // bz rows are reachable only through nr ids.
        List<CommentNr> query = commentNrService.query(Cnd.where("zb_id", "=", id));
        for(CommentNr kh_nr : query){
            commentBzService.clear(Cnd.where("nr_id","=",kh_nr.getId()));

        }
        commentNrService.clear(Cnd.where("zb_id","=",id));
        return null;
    }

    @At
    @ViReturn
    public Object edit(String id){
        return commentZbService.khzb(id);
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.khzb")
    @Aop("txREAD_COMMITTED")
    public Object doEdit(@Param("kh_zb") CommentZb commentZb){
        commentZbService.updateIgnoreNull(commentZb);
        List<CommentNr> query = commentNrService.query(Cnd.where("zb_id", "=", commentZb.getId()));
        for(CommentNr kh_nr : query){
            commentBzService.clear(Cnd.where("nr_id","=",kh_nr.getId()));
        }
        commentNrService.clear(Cnd.where("zb_id","=",commentZb.getId()));
        List<CommentNr> nrs = commentZb.getNrs();
        if(Lang.isNotEmpty(nrs)){
            nrs.forEach(v->{
                // Submitted ids are kept and missing ones generated, so an unchanged item keeps
                // its id across the delete-and-reinsert.
                if(v.getId()==null) v.setId(R.UU32());
                // Inserting from a Chain writes only the listed columns.
                Chain chain = Chain.make("id", v.getId());
                chain.add("zb_id", commentZb.getId());
                chain.add("content", v.getContent());
                chain.add("contentNumber",v.getContentNumber());
                chain.add("remark", v.getRemark());
                commentNrService.dao().insert(CommentNr.class, chain);
                List<CommentBz> bzs = v.getBzs();
                // Each CommentBz stores both its parent nr id and the assessment id. Every
                // submitted CommentNr is expected to carry a bzs list.
                bzs.forEach(b->{
                    if(b.getId()==null)b.setId(R.UU32());
                    Chain bzChain = Chain.make("id", b.getId());
                    bzChain.add("nr_id", v.getId());
                    bzChain.add("inspection", b.getInspection());
                    bzChain.add("score", b.getScore());
                    bzChain.add("single_score", b.getSingle_score());
                    bzChain.add("zb_id", commentZb.getId());
                    bzChain.add("contentNumber",b.getContentNumber());
                    commentNrService.dao().insert(CommentBz.class, bzChain);
                });
            });
        }
        // Runs after the children are rewritten, within the same transaction.
        commentZbService.setGrading(commentZb);



        return null;
    }
}
