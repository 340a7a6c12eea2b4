/*
 * Builds an HQL query for menu resources from a named base template. It appends an equality filter
 * on system name and one on resource name only when the matching argument is non-blank, then runs
 * the query through the inherited findEntity.
 */
package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthResourceDao;
import com.zk.auth.entity.AuthResource;
import com.zk.common.dao.generic.BaseDao;
import com.zk.common.util.SQLUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/** 
 * @ClassName AuthResourceDao 
 * @Description: 菜单资源DAO
 */
@Repository
public class AuthResourceDao extends BaseDao<AuthResource> implements IAuthResourceDao {
    @Override
    public List<AuthResource> getResources(String sysname, String resourcename) {
        StringBuffer sb = new StringBuffer(SQLUtil.getHQL("auth.systemAction.getAuthResByParam"));
        // 单引号转义，防止HQL注入
        sb.append(StringUtils.isBlank(sysname)?"":" and authSystem.name = '"+sysname.replace("'", "''")+"'");
        // Doubling quotes keeps a value inside the literal, so a'b becomes 'a''b'; a null, empty
        // or whitespace name adds no filter, and if both are blank the template runs unfiltered.
        sb.append(StringUtils.isBlank(resourcename)?"":" and name = '"+resourcename.replace("'", "''")+"'");
        return super.findEntity(sb.toString());
    }

}
