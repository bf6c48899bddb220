/*
 * Serves the indicator page, saves a new indicator with its content items and their child records
 * in one transaction, and lists indicators by year. doAdd inserts the CommentZb first, copies its
 * generated id into every nested CommentNr and each of that item's bzs, saves each item with its
 * "bzs" link, and finally calls setGrading on the stored indicator.
 */
package io.v.nutz.wakershome.controller.review;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.wakershome.model.review.CommentNr;
import io.v.nutz.wakershome.model.review.CommentZb;
import io.v.nutz.wakershome.service.review.CommentZbService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@At("/platform/wakeshome/review/Xjkhzb")
@Ok("json:full")
@IocBean
public class AddZbController {
    @Inject
    private CommentZbService commentZbService;

    @At("")
    @Ok("beetl:/platform/wakeshome/review/xjkhzb.html")
    @RequiresPermissions("wakeshome.review.xjkhzb")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("wakeshome.review.Xjkhzb")
    public Object doAdd(@Param("kh_zb") CommentZb commentZb) {
    	// Trans.exec runs the whole block as one transaction, so an exception in any insert rolls
    	// back the indicator and all its items together.
    	Trans.exec(() -> {
	        CommentZb insert = commentZbService.insert(commentZb);
			for (CommentNr nr : commentZb.getNrs()) {
				// The child rows need the id generated by the first insert, so the indicator must
				// be stored before any item.
				nr.setZb_id(insert.getId());
				nr.getBzs().forEach(b -> b.setZb_id(insert.getId()));
				commentZbService.insertWith(nr, "bzs");
			}
			// setGrading runs only after every item and its bzs are stored.
			commentZbService.setGrading(insert);
    	});
        return null;
    }

    @At
    @ViReturn
    public Object getZbList(Integer year) {
        // andEX drops the clause when year is null, so a missing year returns every indicator.
        return commentZbService.query(Cnd.NEW().andEX("annual", "=", year));
    }
}
