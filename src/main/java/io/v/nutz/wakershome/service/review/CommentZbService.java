/*
 * Indicator service with three parts: raw-SQL helpers that return rows as maps, a loader that
 * fills an indicator with its contents and each content's standards, and setGrading. setGrading
 * makes sure each union in the indicator's scope has a grading row. It reads the stored indicator,
 * so it must run after the indicator has been saved.
 */
package io.v.nutz.wakershome.service.review;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.wakershome.model.review.CommentUnionGrading;
import io.v.nutz.wakershome.model.review.CommentZb;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

@IocBean(args = "refer:dao")
public class CommentZbService extends BaseServiceImpl<CommentZb> {

    public CommentZbService(Dao dao) {
        super(dao);
    }

    public List<NutMap> listMap(Sql sql) {
        // The maps callback collects every row, so listMap returns them all in query order.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public NutMap fetch(Sql sql) {
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }

    /** 指标及其评议内容与评议标准 */
    public CommentZb khzb(String id) {
        // fetch(id) must find the indicator. Its contents are attached ordered by contentNumber.
        CommentZb zb = fetchLinks(fetch(id), "nrs", Cnd.orderBy().asc("contentNumber"));
        // Standards are loaded per content, one fetchLinks call each, also ordered by
        // contentNumber.
        zb.getNrs().forEach(nr -> fetchLinks(nr, "bzs", Cnd.orderBy().asc("contentNumber")));
        return zb;
    }

    /** 指标所评的每个工会(unionIds, 为空则全部工会)各有一条定级记录, 已有的保留 */
    public void setGrading(CommentZb commentZb) {
        // Union ids come from the stored row, not from the argument, so only commentZb's id
        // matters here.
        List<String> unionIds = fetch(commentZb.getId()).getUnionIds();
        // A null condition makes the union query read every union. Ids [u1, u2] give id in (u1,
        // u2).
        Cnd cnd = Lang.isEmpty(unionIds) ? null : Cnd.where("id", "in", unionIds);
        // Unions that already have a row for this indicator keep it, including any gradingName, as
        // ReviewTest's edit check shows.
        List<String> graded = dao().query(CommentUnionGrading.class, Cnd.where("zbId", "=", commentZb.getId()))
                .stream().map(CommentUnionGrading::getUnionId).toList();
        for (Sys_union union : dao().query(Sys_union.class, cnd)) {
            // Example: a row exists for u1 and the indicator now lists u1 and u2, so only u2 gets
            // a new row. Rows for unions dropped from the list are not touched here.
            if (!graded.contains(union.getId())) {
                CommentUnionGrading g = new CommentUnionGrading();
                g.setZbId(commentZb.getId());
                g.setUnionId(union.getId());
                // New rows start ungraded with no gradingName; the statistics listing shows these
                // as 未定级 in ReviewTest.
                g.setIsGrading(false);
                dao().insert(g);
            }
        }
    }
}
