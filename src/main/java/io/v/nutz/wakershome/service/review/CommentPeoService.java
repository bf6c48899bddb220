/*
 * Review service that adds two things: running raw SQL that yields one row as a map, and finding
 * the scoring standards behind a review through that review's indicator.
 */
package io.v.nutz.wakershome.service.review;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.wakershome.model.review.CommentBz;
import io.v.nutz.wakershome.model.review.CommentPeo;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(args = "refer:dao")
public class CommentPeoService extends BaseServiceImpl<CommentPeo> {

    public CommentPeoService(Dao dao) {
        super(dao);
    }

    public NutMap fetch(Sql sql) {
        // Setting the map callback before execute is what stores the first result row for
        // getObject to read.
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }

    /** 该评议所属指标的评议标准 */
    public List<CommentBz> getBzById(String peoId) {
        // peoId must name an existing review, since its zbId picks the standards.
        return getBzByZbId(fetch(peoId).getZbId());
    }

    /** 指标的评议标准 */
    public List<CommentBz> getBzByZbId(String zbId) {
        // Ordered by contentNumber, so standards follow content order. CommentStatisticsService
        // lists them in the Word table in this order.
        return dao().query(CommentBz.class, Cnd.where("zb_id", "=", zbId).asc("contentNumber"));
    }
}
