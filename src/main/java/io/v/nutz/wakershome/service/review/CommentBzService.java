/*
 * DAO-backed service for CommentBz rows; args refer:dao passes the container's Dao to the
 * constructor, and no behaviour is added.
 */
package io.v.nutz.wakershome.service.review;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.wakershome.model.review.CommentBz;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class CommentBzService extends BaseServiceImpl<CommentBz> {

    public CommentBzService(Dao dao) {
        super(dao);
    }
}
