/*
 * Shared base for integration tests. A static initializer starts an embedded FTP server and the
 * whole application on fixed ports, once per JVM, and keeps the application's Dao so tests can
 * write rows directly. Helpers create unions, indicators, reviews and signed-in users. Client
 * sends form posts over HTTP with its own cookie store, so each Client is a separate session.
 * Tests seed data through the Dao and check handler responses, or call handlers and check the rows
 * they leave.
 */
package io.v.nutz;

import cn.hutool.crypto.SecureUtil;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.User;
import io.v.nutz.wakershome.model.review.CommentPeo;
import io.v.nutz.wakershome.model.review.CommentZb;

import java.io.File;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/** 在本进程内启动 FTP 服务器与程序, 经 HTTP 调用处理方法 */
abstract class AppTest {
    /**
     * Assigned at the end of the static block, only after the application has started.
     */
    static final Dao dao;

    /**
     * Relative to the working directory. It is the FTP user's home, where tests write attachments
     * for the export handlers to download.
     */
    static final File ftpHome = new File("target/ftp");

    static {
        ftpHome.mkdirs();
        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The same port is handed to the application as ftp.port below, so the two values must
        // match.
        listener.setPort(12121);
        ftp.addListener("default", listener.createListener());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName("ftpuser");
        ftpUser.setPassword("ftpuser");
        ftpUser.setHomeDirectory(ftpHome.getAbsolutePath());
        try {
            // A failure to register the user or start the server aborts class initialization, so
            // every subclass test fails.
            ftp.getUserManager().save(ftpUser);
            ftp.createServer().start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Both properties are set before the application starts. server.port 18080 must match the
        // base URL in Client.post.
        System.setProperty("ftp.port", "12121");
        System.setProperty("server.port", "18080");
        NbApp app = new NbApp(MainLauncher.class);
        // execute reports whether start-up succeeded; a false result stops here instead of
        // surfacing later as connection errors.
        if (!app.execute())
            throw new IllegalStateException("the program did not start");
        // Taken from the running application's IoC container, so rows inserted by tests are the
        // same rows the handlers read.
        dao = app.getAppContext().getIoc().get(Dao.class);
    }

    /**
     * Signs in to the account that must already exist under the name admin. user stays null, so
     * admin().user cannot be used with peo.
     */
    static Client admin() {
        Client admin = new Client(null);
        admin.post("/user/doLogin", "loginname", "admin", "password", "admin123");
        return admin;
    }

    static String union() {
        Sys_union union = new Sys_union();
        // A random six-character suffix keeps union names distinct across tests that share one
        // database.
        union.setUnionname("工会" + R.UU32().substring(0, 6));
        return dao.insert(union).getId();
    }

    /**
     * Inserts an indicator straight through the Dao, bypassing the handlers and setGrading, so it
     * has no grading rows. Passing no ids leaves unionIds null.
     */
    static CommentZb zb(int annual, int reviewMode, int commentTarget, String... unionIds) {
        CommentZb zb = new CommentZb();
        zb.setAnnual(annual);
        zb.setAssessment("指标" + R.UU32());
        zb.setReviewMode(reviewMode);
        zb.setCommentTarget(commentTarget);
        zb.setAssessmentMode(1);
        zb.setUnionIds(unionIds.length == 0 ? null : List.of(unionIds));
        return dao.insert(zb);
    }

    /**
     * Stores a review as if the reviewer had submitted it, copying their id, name and union, and
     * looking up the union name. The reviewer must come from signIn, because admin() has no user.
     */
    static CommentPeo peo(String zbId, Client reviewer, String result) {
        CommentPeo peo = new CommentPeo();
        peo.setZbId(zbId);
        peo.setUserId(reviewer.user.getId());
        peo.setUserName(reviewer.user.getUsername());
        peo.setUnionId(reviewer.user.getUnionId());
        peo.setUnionName(dao.fetch(Sys_union.class, reviewer.user.getUnionId()).getUnionname());
        peo.setReviewResult(result);
        return dao.insert(peo);
    }

    /**
     * Paged handlers answer with rows under data.list; this pulls those rows out of a parsed
     * Result.
     */
    static List<NutMap> rows(NutMap result) {
        return result.getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    /**
     * Ids in row order, for comparing against expected id lists.
     */
    static List<Object> ids(List<NutMap> rows) {
        return rows.stream().map(row -> row.get("id")).toList();
    }

    /** 新建一个用户并以其登录 */
    static Client signIn(String roles, String permissions, String unionId) {
        User user = new User();
        user.setLoginname(R.UU32());
        user.setUsername("用户" + user.getLoginname().substring(0, 4));
        user.setPassword(SecureUtil.sha256("pw"));
        user.setRoles(roles);
        user.setPermissions(permissions);
        user.setUnionId(unionId);
        user.setMember(1);
        dao.insert(user);
        Client client = new Client(user);
        // The login response is not checked. A failed sign-in only shows up later, when requests
        // are redirected to the login page.
        client.post("/user/doLogin", "loginname", user.getLoginname(), "password", "pw");
        return client;
    }

    /**
     * A browser-like session: the CookieManager keeps the session cookie set at sign-in for all
     * later posts.
     */
    static class Client {
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final User user;

        Client(User user) {
            this.user = user;
        }

        /**
         * Takes params as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
         * Values are URL-encoded but names are not. Example: post(p, "zbId", "z1", "unionId",
         * "u1") sends zbId=z1&unionId=u1&.
         */
        HttpResponse<byte[]> post(String path, String... params) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2)
                form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
            // HttpClient does not follow redirects by default, which lets tests read the Location
            // header.
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:18080" + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
            try {
                // The body is kept as raw bytes so the same call serves HTML, JSON, Word and zip
                // responses.
                return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            } catch (Exception e) {
                // Checked send failures are rethrown unchecked, so callers need no throws clauses.
                throw new RuntimeException(e);
            }
        }

        /** 处理方法回答的 Result */
        NutMap json(String path, String... params) {
            // Meant only for handlers that answer JSON; the body is decoded as UTF-8 before
            // parsing.
            return Json.fromJson(NutMap.class, new String(post(path, params).body(), StandardCharsets.UTF_8));
        }
    }
}
