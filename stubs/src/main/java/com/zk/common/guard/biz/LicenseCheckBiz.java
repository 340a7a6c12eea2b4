// Stands in for the platform's licence check service bean (injected into LicenseFileBiz).
package com.zk.common.guard.biz;

import org.springframework.stereotype.Service;

/**
 * The licence check service of the platform. LicenseFileBiz injects it but calls none of its
 * members; the licence state itself lives in LicenseUtil.
 */
@Service
public class LicenseCheckBiz {
}
