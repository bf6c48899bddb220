/*
 * Wraps each method marked with ViReturn in an interceptor. The interceptor runs the method first,
 * then replaces its return value with a success Result that carries that value.
 */
package io.v.nutz.annontation;

import io.v.nutz.base.result.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopConfiguration extends SimpleAopMaker<ViReturn> {

    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            // The call must finish before getReturn holds the value to wrap. An exception from it
            // skips the replacement below.
            chain.doChain();
            // success(Object) 会把 String 返回值当作消息, 故写明消息
            chain.setReturnValue(Result.success("system.success", chain.getReturn()));
        });
    }
}
