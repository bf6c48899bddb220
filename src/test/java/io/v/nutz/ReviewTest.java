package io.v.nutz;

import static org.junit.jupiter.api.Assertions.*;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.wakershome.model.review.*;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

class ReviewTest extends AppTest {
    static final String KHZB = "/platform/wakeshome/review/khzb/", XJKHZB = "/platform/wakeshome/review/Xjkhzb/",
            REVIEW = "/platform/wakeshome/review/doReview/", STAT = "/platform/wakeshome/review/statistics/";
    final Client admin = admin();
    final int year = R.random(10000, 99999);

    String addZb(String assessment, String... unionIds) {
        admin.json(XJKHZB + "doAdd", "kh_zb", Json.toJson(NutMap.NEW().setv("annual", year).setv("assessment", assessment)
                .setv("assessmentMode", 1).setv("unionIds", unionIds).setv("nrs", List.of(NutMap.NEW().setv("content", "内容")
                        .setv("contentNumber", 1).setv("bzs", List.of(NutMap.NEW().setv("inspection", "标准").setv("score", 5)))))));
        return dao.fetch(CommentZb.class, Cnd.where("assessment", "=", assessment)).getId();
    }

    @Test
    void signInOpensTheReviewList() {
        Client anonymous = new Client(null);
        assertTrue(new String(anonymous.post("/user/login").body()).contains("loginname"));
        assertEquals("/user/login", anonymous.post(REVIEW + "pageData").headers().firstValue("Location").get().replaceAll(".*8080|;.*", ""));
        HttpResponse<byte[]> wrong = anonymous.post("/user/doLogin", "loginname", "admin", "password", "wrong");
        assertTrue(wrong.headers().firstValue("Location").get().contains("error"));
        HttpResponse<byte[]> right = anonymous.post("/user/doLogin", "loginname", "admin", "password", "admin123");
        assertTrue(right.headers().firstValue("Location").get().endsWith(REVIEW.substring(0, REVIEW.length() - 1)));
        assertEquals(0, anonymous.json(REVIEW + "pageData").getInt("code"));
    }

    @Test
    void aHandlerRefusesAUserWithoutItsPermission() {
        Client reviewer = signIn("", "wakeshome.review.doReview", union());
        assertEquals(0, reviewer.json(REVIEW + "pageData").getInt("code"));
        HttpResponse<byte[]> refused = reviewer.post(STAT + "pageData", "zbId", "x");
        assertEquals(302, refused.statusCode());
        assertTrue(refused.headers().firstValue("Location").get().contains("/user/login"));
    }

    @Test
    void newIndicatorIsStoredWithContentsStandardsAndGradings() {
        String union = union();
        String id = addZb("新指标" + year, union);
        CommentNr nr = dao.fetch(CommentNr.class, Cnd.where("zb_id", "=", id));
        CommentBz bz = dao.fetch(CommentBz.class, Cnd.where("nr_id", "=", nr.getId()));
        assertEquals(id, bz.getZb_id());
        assertEquals("标准", bz.getInspection());
        assertEquals(1, dao.count(CommentUnionGrading.class, Cnd.where("zbId", "=", id)));
        assertEquals(union, dao.fetch(CommentUnionGrading.class, Cnd.where("zbId", "=", id)).getUnionId());
        List<NutMap> list = admin.json(XJKHZB + "getZbList", "year", "" + year).getList("data", NutMap.class);
        assertEquals(List.of(id), list.stream().map(m -> m.getString("id")).toList());
    }

    @Test
    void anIndicatorWithoutUnionsIsGradedForEveryUnion() {
        union();
        String id = addZb("全部工会" + year);
        assertEquals(dao.count(Sys_union.class), dao.count(CommentUnionGrading.class, Cnd.where("zbId", "=", id)));
    }

    @Test
    void indicatorsAreListedEditedAndDeleted() {
        String first = union(), second = union();
        String id = addZb("旧" + year, first);
        zb(year + 1, 0, 0);
        List<NutMap> newestFirst = rows(admin.json(KHZB + "pageData", "pageNumber", "1", "pageSize", "100"));
        assertTrue(newestFirst.get(0).getInt("annual") >= year + 1);
        List<NutMap> found = rows(admin.json(KHZB + "pageData", "annual", "" + year, "assessment", "旧", "pageNumber", "1", "pageSize", "10"));
        assertEquals(List.of(id), found.stream().map(m -> m.getString("id")).toList());
        NutMap edited = admin.json(KHZB + "edit", "id", id).getAs("data", NutMap.class);
        assertEquals("标准", edited.getList("nrs", NutMap.class).get(0).getList("bzs", NutMap.class).get(0).getString("inspection"));

        dao.update(CommentUnionGrading.class, org.nutz.dao.Chain.make("gradingName", "优秀"), Cnd.where("zbId", "=", id));
        admin.json(KHZB + "doEdit", "kh_zb", Json.toJson(NutMap.NEW().setv("id", id).setv("assessment", "新" + year)
                .setv("unionIds", List.of(first, second)).setv("nrs", List.of(NutMap.NEW().setv("content", "改")
                        .setv("bzs", List.of(NutMap.NEW().setv("inspection", "改标准")))))));
        CommentZb zb = dao.fetch(CommentZb.class, id);
        assertEquals("新" + year, zb.getAssessment());
        assertEquals(List.of("改标准"), dao.query(CommentBz.class, Cnd.where("zb_id", "=", id)).stream().map(CommentBz::getInspection).toList());
        assertEquals(1, dao.count(CommentNr.class, Cnd.where("zb_id", "=", id)));
        assertEquals("优秀", dao.fetch(CommentUnionGrading.class, Cnd.where("zbId", "=", id).and("unionId", "=", first)).getGradingName());
        assertEquals(1, dao.count(CommentUnionGrading.class, Cnd.where("zbId", "=", id).and("unionId", "=", second)));

        admin.json(KHZB + "delete", "id", id);
        assertNull(dao.fetch(CommentZb.class, id));
        assertEquals(0, dao.count(CommentNr.class, Cnd.where("zb_id", "=", id)) + dao.count(CommentBz.class, Cnd.where("zb_id", "=", id)));
    }

    @Test
    void reviewListShowsUnionsAndWhetherReviewed() {
        String union = union();
        Client reviewer = signIn("H04", "wakeshome.review.doReview", union);
        CommentZb zb = zb(year, 0, 0, union);
        String peoId = peo(zb.getId(), reviewer, "满意").getId();
        NutMap row = rows(reviewer.json(REVIEW + "pageData", "annual", "" + year)).get(0);
        assertEquals(1, row.getInt("isReview"));
        assertEquals(dao.fetch(Sys_union.class, union).getUnionname(), row.getString("unionNames"));
        assertTrue(row.getBoolean("canJoin"));
        assertEquals(peoId, reviewer.json(REVIEW + "getPeoId", "id", zb.getId()).getString("data"));
        assertEquals(0, rows(admin.json(REVIEW + "pageData", "annual", "" + year)).get(0).getInt("isReview"));
    }

    @Test
    void canJoinFollowsReviewModeRolesAndUnions() {
        String own = union(), other = union();
        Client a06 = signIn("A06", "wakeshome.review.doReview", own);
        String byA06 = zb(year, 1, 1).getId(), byH04 = zb(year, 1, 2).getId(), h04InUnion = zb(year, 1, 1, own).getId(),
                ownUnion = zb(year, 0, 0, own).getId(), otherUnion = zb(year, 0, 0, other).getId(), open = zb(year, 0, 0).getId();
        NutMap canJoin = NutMap.NEW();
        rows(a06.json(REVIEW + "pageData", "annual", "" + year, "pageSize", "10")).forEach(r -> canJoin.put(r.getString("id"), r.get("canJoin")));
        assertEquals(NutMap.NEW().setv(byA06, true).setv(byH04, false).setv(h04InUnion, false).setv(ownUnion, true)
                .setv(otherUnion, false).setv(open, null), canJoin);
    }

    @Test
    void statisticsCountGradeAndListReviews() {
        String union = union();
        Client reviewer = signIn("", "", union), other = signIn("", "", union);
        String zbId = addZb("统计" + year, union);
        CommentPeo peo = peo(zbId, reviewer, "满意");
        peo(zbId, other, "一般");
        NutMap unionRow = rows(admin.json(STAT + "pageData", "zbId", zbId)).get(0);
        assertEquals(NutMap.NEW().setv("id", union).setv("unionName", dao.fetch(Sys_union.class, union).getUnionname())
                .setv("gradingName", "未定级").setv("isGrading", false).setv("num", 2), unionRow);
        List<NutMap> reviews = rows(admin.json(STAT + "getUserPeoByZbIdOrUnionId", "zbId", zbId, "unionId", union,
                "searchKeyword", reviewer.user.getLoginname(), "reviewResult", "满意"));
        assertEquals(List.of(peo.getId()), reviews.stream().map(m -> m.getString("id")).toList());
        assertEquals(NutMap.NEW().setv("fcmy", 0).setv("my", 1).setv("lh", 0).setv("yb", 1),
                admin.json(STAT + "getReviewResultNum", "zbId", zbId, "unionId", union).get("data"));
        assertEquals("标准", admin.json(STAT + "getBzById", "peoId", peo.getId()).getList("data", NutMap.class).get(0).getString("inspection"));
        assertEquals("必要参数为空", admin.json(STAT + "doGrading", "zbId", zbId, "unionId", union).getString("msg"));
        assertEquals(0, admin.json(STAT + "doGrading", "zbId", zbId, "unionId", union, "gradingName", "优秀").getInt("code"));
        assertEquals("优秀", rows(admin.json(STAT + "pageData", "zbId", zbId)).get(0).getString("gradingName"));
    }

    @Test
    void statisticsShowTheUnionsThatTheIndicatorAndRolesAllow() {
        String own = union(), other = union();
        Client member = signIn("", "wakeshome.review.statistics", own), a06 = signIn("A06", "wakeshome.review.statistics", own);
        String open = zb(year, 0, 0).getId(), listed = zb(year, 0, 0, other).getId();
        assertEquals(List.of(own), unions(member, open, other));
        assertEquals(List.of(other), unions(a06, open, other));
        assertEquals(dao.count(Sys_union.class), admin.json(STAT + "pageData", "zbId", open).getAs("data", NutMap.class).getInt("totalCount"));
        assertEquals(List.of(other), unions(member, listed, own));
    }

    List<String> unions(Client client, String zbId, String unionId) {
        return rows(client.json(STAT + "pageData", "zbId", zbId, "unionId", unionId)).stream().map(m -> m.getString("id")).toList();
    }
}
