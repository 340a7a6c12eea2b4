package com.zk.vis.web;

/**
 * An action of the business module vis, as the pointcut of AuthUrlCheckInterceptor names them
 * (com.zk.vis.web..*Action, methods without arguments); it counts its runs.
 */
public class VisDoorAction {
    public static int runs;

    public String list() {
        runs++;
        return "list";
    }
}
