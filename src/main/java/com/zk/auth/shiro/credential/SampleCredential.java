/*
 * Subclass of AbstractCredential that adds no members of its own.
 */
package com.zk.auth.shiro.credential;

public class SampleCredential extends AbstractCredential {

}
