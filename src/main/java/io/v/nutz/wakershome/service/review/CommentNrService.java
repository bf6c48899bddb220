/*
 * DAO-backed service for CommentNr rows; args refer:dao passes the container's Dao to the
 * constructor, and no behaviour is added.
 */
package io.v.nutz.wakershome.service.review;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.wakershome.model.review.CommentNr;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class CommentNrService extends BaseServiceImpl<CommentNr> {

    public CommentNrService(Dao dao) {
        super(dao);
    }
}
