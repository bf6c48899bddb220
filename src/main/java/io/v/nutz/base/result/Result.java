/*
 * Project-local name for the framework Result, adding no members of its own.
 */
package io.v.nutz.base.result;

public class Result extends cn.wizzer.framework.base.Result {
}
