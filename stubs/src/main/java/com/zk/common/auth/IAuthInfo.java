/*
 * Platform stand-in: the platform's view of the signed-in user, implemented by the auth module
 * (com.zk.common.auth).
 */
package com.zk.common.auth;

/**
 * The signed-in user as the platform sees it.
 */
public interface IAuthInfo {

    String getUsername();

    Integer getUserId();

    /** The signed-in user entity, or null. */
    Object getCurrentUser();
}
