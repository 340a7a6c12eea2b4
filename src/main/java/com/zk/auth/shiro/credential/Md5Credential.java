/*
 * Declares MD5 with one hash iteration as constants on an AbstractCredential subclass.
 */
package com.zk.auth.shiro.credential;

/**
 *
 * 使用md5加密的密码加密解码器
 *
 */
public class Md5Credential extends AbstractCredential {

    public static final String HASH_ALGORITHM = "MD5";
    public static final int HASH_INTERATIONS = 1;

}
