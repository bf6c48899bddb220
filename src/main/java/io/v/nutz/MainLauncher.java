/*
 * Starts the application and serves the sign-in page and sign-in action. A successful Shiro login
 * redirects to the review list, and a failed one redirects back to the login page with an error
 * flag.
 */
package io.v.nutz;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.nutz.boot.NbApp;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;

@IocBean
public class MainLauncher {

    @At("/user/login")
    @Ok("beetl:/login.html")
    public void login() {
    }

    @At("/user/doLogin")
    @Ok(">>:/platform/wakeshome/review/doReview")
    @Fail(">>:/user/login?error=true")
    public void doLogin(String loginname, String password) {
        // Shiro throws on an unknown login name or a wrong password, which sends the request to
        // the @Fail redirect. Otherwise the subject is signed in when @Ok redirects.
        SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, password));
    }

    public static void main(String[] args) {
        new NbApp().setArgs(args).run();
    }
}
