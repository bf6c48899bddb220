/*
 * Renders one review into a Word document from the /word/review.docx classpath template. It
 * gathers the union name, reviewer name, indicator assessment, result text and the indicator's
 * standards into one map. poi-tl then fills the template, repeating a table row for each standard.
 */
package io.v.nutz.wakershome.service.review;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.wakershome.model.review.CommentPeo;
import io.v.nutz.wakershome.model.review.CommentZb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(args = "refer:dao")
public class CommentStatisticsService extends BaseServiceImpl<CommentPeo> {

    @Inject
    private CommentPeoService commentPeoService;

    public CommentStatisticsService(Dao dao) {
        super(dao);
    }

    /** 把一次评议的结果写成 Word 文档; 不关闭 out, 以便多个文档写入同一个压缩包 */
    public void exportWord(CommentPeo peo, OutputStream out) throws IOException {
        // peo.getZbId must name an existing indicator; its assessment text fills the assessment
        // field.
        CommentZb zb = dao().fetch(CommentZb.class, peo.getZbId());
        NutMap data = NutMap.NEW().setv("unionName", peo.getUnionName())
                .setv("userName", peo.getUserName())
                .setv("assessment", zb.getAssessment())
                .setv("reviewResult", peo.getReviewResult())
                .setv("bzs", commentPeoService.getBzByZbId(peo.getZbId()));
        // HackLoopTableRenderPolicy makes the bzs list repeat one template table row per
        // CommentBz, filling cells from that object's fields.
        Configure config = Configure.newBuilder().bind("bzs", new HackLoopTableRenderPolicy()).build();
        // The try block closes only the template stream.
        try (InputStream template = getClass().getResourceAsStream("/word/review.docx")) {
            // CloseShieldOutputStream turns close calls made while writing into no-ops on out.
            XWPFTemplate.compile(template, config).render(data).write(CloseShieldOutputStream.wrap(out));
        }
    }
}
