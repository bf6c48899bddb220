package io.v.nutz;

import cn.hutool.crypto.SecureUtil;

import io.v.nutz.sys.models.User;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/** 在本进程内启动程序, 经 HTTP 调用处理方法 */
abstract class AppTest {
    static final Dao dao;

    static {
        System.setProperty("server.port", "18080");
        NbApp app = new NbApp(MainLauncher.class);
        if (!app.execute())
            throw new IllegalStateException("the program did not start");
        dao = app.getAppContext().getIoc().get(Dao.class);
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
        client.post("/user/doLogin", "loginname", user.getLoginname(), "password", "pw");
        return client;
    }

    static class Client {
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final User user;

        Client(User user) {
            this.user = user;
        }

        HttpResponse<byte[]> post(String path, String... params) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2)
                form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:18080" + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
            try {
                return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** 处理方法回答的 Result */
        NutMap json(String path, String... params) {
            return Json.fromJson(NutMap.class, new String(post(path, params).body(), StandardCharsets.UTF_8));
        }
    }
}
