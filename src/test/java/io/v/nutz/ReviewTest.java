/*
 * Integration tests for indicators, the review list and review statistics, driven over HTTP as
 * admin or as freshly signed-in users with chosen roles and permissions. Indicators are created
 * through the doAdd handler, which also stores contents, standards and grading rows. When only
 * listing matters, they are inserted directly through the Dao instead. A random five-digit year
 * per test instance keeps the indicators a test lists by year apart. Assertions check both handler
 * JSON and the rows the handlers leave in the database.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.*;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.wakershome.model.review.*;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

class ReviewTest extends AppTest {
    /**
     * Handler path prefixes; tests append the handler name, or strip the trailing slash to load a
     * page.
     */
    static final String KHZB = "/platform/wakeshome/review/khzb/", XJKHZB = "/platform/wakeshome/review/Xjkhzb/",
            REVIEW = "/platform/wakeshome/review/doReview/", STAT = "/platform/wakeshome/review/statistics/";
    /**
     * Rebuilt for every test method, as JUnit makes a new instance each time.
     */
    final Client admin = admin();
    final int year = R.random(10000, 99999);

    /** 经 doAdd 新建的指标, 有一条评议内容及其一条评议标准 */
    String addZb(String assessment, String... unionIds) {
        admin.json(XJKHZB + "doAdd", "kh_zb", Json.toJson(NutMap.NEW().setv("annual", year).setv("assessment", assessment)
                .setv("unionIds", unionIds).setv("nrs", List.of(NutMap.NEW().setv("content", "内容")
                        .setv("bzs", List.of(NutMap.NEW().setv("inspection", "标准")))))));
        return dao.fetch(CommentZb.class, Cnd.where("assessment", "=", assessment)).getId();
    }

    /**
     * Empty when there is no redirect, so contains checks fail instead of throwing.
     */
    static String location(HttpResponse<byte[]> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void signInOpensTheReviewList() {
        // No user and no session cookie yet.
        Client anonymous = new Client(null);
        assertTrue(new String(anonymous.post("/user/login").body()).contains("loginname"));
        // A protected handler redirects an anonymous caller to the login page.
        assertTrue(location(anonymous.post(REVIEW + "pageData")).contains("/user/login"));
        // A wrong password takes the @Fail redirect, so the location carries error=true.
        assertTrue(location(anonymous.post("/user/doLogin", "loginname", "admin", "password", "wrong")).contains("error"));
        // The right password takes the @Ok redirect to the review list, and this client keeps the
        // session from here on.
        assertTrue(location(anonymous.post("/user/doLogin", "loginname", "admin", "password", "admin123")).endsWith("/doReview"));
        // Code 0 marks a success Result.
        assertEquals(0, anonymous.json(REVIEW + "pageData").getInt("code"));
    }

    @Test
    void aHandlerRefusesAUserWithoutItsPermission() {
        // No roles, only the review permission: the review list answers, while each statistics
        // handler redirects to login.
        Client reviewer = signIn("", "wakeshome.review.doReview", union());
        assertEquals(0, reviewer.json(REVIEW + "pageData").getInt("code"));
        for (String handler : List.of("pageData", "getUserPeoByZbIdOrUnionId", "getReviewResultNum"))
            assertTrue(location(reviewer.post(STAT + handler)).contains("/user/login"), handler);
    }

    @Test
    void everyPageRendersForASignedInUser() {
        // Each section page, requested without its trailing slash, must contain its title; Map.of
        // gives no fixed order.
        Map.of(KHZB, "考核指标", XJKHZB, "新建考核指标", REVIEW, "评议列表", STAT, "评议统计", "/platform/unionComment/exportZp/", "导出测评报告")
                .forEach((path, title) -> assertTrue(new String(admin.post(path.substring(0, path.length() - 1)).body()).contains("<title>" + title), path));
    }

    @Test
    void newIndicatorIsStoredWithContentsStandardsAndGradings() {
        String union = union(), id = addZb("新" + year, union);
        CommentBz bz = dao.fetch(CommentBz.class, Cnd.where("zb_id", "=", id));
        // The standard points to a content that points back to the same indicator, so doAdd filled
        // both link ids.
        assertEquals(id, dao.fetch(CommentNr.class, bz.getNr_id()).getZb_id());
        // setGrading made exactly one grading row, for the one listed union.
        assertEquals(List.of(union), dao.query(CommentUnionGrading.class, Cnd.where("zbId", "=", id)).stream().map(CommentUnionGrading::getUnionId).toList());
        assertEquals(List.of(id), ids(admin.json(XJKHZB + "getZbList", "year", "" + year).getList("data", NutMap.class)));
        String forAllUnions = addZb("全部" + year);
        // With no unions listed, the grading rows equal the number of unions in the table.
        assertEquals(dao.count(Sys_union.class), dao.count(CommentUnionGrading.class, Cnd.where("zbId", "=", forAllUnions)));
    }

    @Test
    void indicatorsAreListedEditedAndDeleted() {
        String first = union(), second = union(), id = addZb("旧" + year, first);
        // A later-year indicator, so the unfiltered first page must start with an annual above
        // this test's year, consistent with newest years first.
        zb(year + 1, 0, 0);
        assertTrue(rows(admin.json(KHZB + "pageData", "pageNumber", "1")).get(0).getInt("annual") > year);
        // Filtering by year and the assessment text 旧 leaves only the indicator added above.
        assertEquals(List.of(id), ids(rows(admin.json(KHZB + "pageData", "annual", "" + year, "assessment", "旧", "pageNumber", "1"))));
        NutMap edited = admin.json(KHZB + "edit", "id", id).getAs("data", NutMap.class);
        // edit returns the nested contents with their standards, as khzb loads them.
        assertEquals("标准", edited.getList("nrs", NutMap.class).get(0).getList("bzs", NutMap.class).get(0).getString("inspection"));

        // The grade is set directly so the edit can be shown to keep it.
        dao.update(CommentUnionGrading.class, Chain.make("gradingName", "优秀"), Cnd.where("zbId", "=", id));
        // The edit sends one content holding one standard and adds a second union.
        admin.json(KHZB + "doEdit", "kh_zb", Json.toJson(NutMap.NEW().setv("id", id).setv("assessment", "改").setv("unionIds", List.of(first, second))
                .setv("nrs", List.of(NutMap.NEW().setv("bzs", List.of(NutMap.NEW().setv("inspection", "改")))))));
        assertEquals("改", dao.fetch(CommentZb.class, id).getAssessment());
        // The old standard is gone and only the edited one remains.
        assertEquals(List.of("改"), dao.query(CommentBz.class, Cnd.where("zb_id", "=", id)).stream().map(CommentBz::getInspection).toList());
        assertEquals(1, dao.count(CommentNr.class, Cnd.where("zb_id", "=", id)));
        // first keeps its grade, and second gets a new ungraded row; a null gradingName
        // concatenates as "null".
        assertEquals(Set.of(first + "优秀", second + "null"), dao.query(CommentUnionGrading.class, Cnd.where("zbId", "=", id))
                .stream().map(g -> g.getUnionId() + g.getGradingName()).collect(Collectors.toSet()));

        // Deleting an indicator also removes its contents and standards.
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
        // The only indicator of the random year is the first row.
        NutMap row = rows(reviewer.json(REVIEW + "pageData", "annual", "" + year)).get(0);
        // isReview is 1 once this user has reviewed, unionNames shows the listed union, and
        // canJoin is true.
        assertEquals(NutMap.NEW().setv("isReview", 1).setv("unionNames", dao.fetch(Sys_union.class, union).getUnionname()).setv("canJoin", true),
                row.pick("isReview", "unionNames", "canJoin"));
        assertEquals(peoId, reviewer.json(REVIEW + "getPeoId", "id", zb.getId()).getString("data"));
        // isReview is per user; admin has not reviewed, so it reads 0.
        assertEquals(0, rows(admin.json(REVIEW + "pageData", "annual", "" + year)).get(0).getInt("isReview"));
    }

    @Test
    void canJoinFollowsReviewModeRolesAndUnions() {
        String own = union(), other = union();
        Client a06 = signIn("A06", "wakeshome.review.doReview", own);
        String byA06 = zb(year, 1, 1).getId(), byH04 = zb(year, 1, 2).getId(), h04InUnion = zb(year, 1, 1, own).getId(),
                ownUnion = zb(year, 0, 0, own).getId(), otherUnion = zb(year, 0, 0, other).getId(), open = zb(year, 0, 0).getId();
        NutMap canJoin = NutMap.NEW();
        // Collects canJoin by indicator id; a row without it stores null.
        rows(a06.json(REVIEW + "pageData", "annual", "" + year)).forEach(r -> canJoin.put(r.getString("id"), r.get("canJoin")));
        // For an A06 user in own: mode 1, target 1, no unions gives true; target 2 gives false;
        // target 1 limited to own gives false. Mode 0 limited to own gives true, limited to other
        // gives false, and with no unions gives null.
        assertEquals(NutMap.NEW().setv(byA06, true).setv(byH04, false).setv(h04InUnion, false).setv(ownUnion, true)
                .setv(otherUnion, false).setv(open, null), canJoin);
    }

    @Test
    void statisticsCountGradeAndListReviews() {
        // addZb gives the indicator a standard and a grading row for union.
        String union = union(), zbId = addZb("统计" + year, union);
        Client reviewer = signIn("", "", union);
        String peoId = peo(zbId, reviewer, "满意").getId();
        peo(zbId, signIn("", "", union), "一般");
        // Two reviews, and the still-ungraded row shows 未定级 with isGrading false.
        assertEquals(NutMap.NEW().setv("id", union).setv("unionName", dao.fetch(Sys_union.class, union).getUnionname())
                .setv("gradingName", "未定级").setv("isGrading", false).setv("num", 2), rows(admin.json(STAT + "pageData", "zbId", zbId)).get(0));
        // Filtering by the reviewer's login name and result leaves only that reviewer's review.
        assertEquals(List.of(peoId), ids(rows(admin.json(STAT + "getUserPeoByZbIdOrUnionId", "zbId", zbId, "unionId", union,
                "searchKeyword", reviewer.user.getLoginname(), "reviewResult", "满意"))));
        // The two reviews, 满意 and 一般, show up as my 1 and yb 1, with the other counts 0.
        assertEquals(NutMap.NEW().setv("fcmy", 0).setv("my", 1).setv("lh", 0).setv("yb", 1),
                admin.json(STAT + "getReviewResultNum", "zbId", zbId, "unionId", union).get("data"));
        // The standards of a review come through its indicator.
        assertEquals("标准", admin.json(STAT + "getBzById", "peoId", peoId).getList("data", NutMap.class).get(0).getString("inspection"));
        // Without gradingName, the handler answers with this message and grades nothing.
        assertEquals("必要参数为空", admin.json(STAT + "doGrading", "zbId", zbId, "unionId", union).getString("msg"));
        admin.json(STAT + "doGrading", "zbId", zbId, "unionId", union, "gradingName", "优秀");
        assertEquals("优秀", rows(admin.json(STAT + "pageData", "zbId", zbId)).get(0).getString("gradingName"));
    }

    @Test
    void statisticsShowTheUnionsThatTheIndicatorAndRolesAllow() {
        // open lists no unions; listed names only other.
        String own = union(), other = union(), open = zb(year, 0, 0).getId(), listed = zb(year, 0, 0, other).getId();
        // Both users are in own and hold the statistics permission; only the second has the A06
        // role.
        Client member = signIn("", "wakeshome.review.statistics", own), a06 = signIn("A06", "wakeshome.review.statistics", own);
        // For the open indicator, the user without a role asking for other gets own.
        assertEquals(List.of(own), unions(member, open, other));
        // The A06 user gets the union it asked for.
        assertEquals(List.of(other), unions(a06, open, other));
        // Admin sees every union for the open indicator.
        assertEquals(dao.count(Sys_union.class), admin.json(STAT + "pageData", "zbId", open).getAs("data", NutMap.class).getInt("totalCount"));
        // For the indicator limited to other, the user without a role asking for own gets other.
        assertEquals(List.of(other), unions(member, listed, own));
        // With no indicator, asking for other still gives this user own.
        assertEquals(List.of(own), ids(rows(member.json(STAT + "pageData", "unionId", other))));
    }

    /**
     * Union ids that pageData lists for an indicator and a union filter.
     */
    List<Object> unions(Client client, String zbId, String unionId) {
        return ids(rows(client.json(STAT + "pageData", "zbId", zbId, "unionId", unionId)));
    }
}
