package com.zk.auth.dao;

import com.zk.auth.entity.AuthResource;
import com.zk.common.dao.generic.IBaseDao;

import java.util.List;

/**
 * @ClassName IAuthResourceDao
 * @Description: 认证菜单操作
 */
public interface IAuthResourceDao extends IBaseDao<AuthResource> {
    /**
     * @Function getResources
     * @Description: 根据条件获取菜单资源
     * @pram @param sysname 系统名称
     * @pram @param resourcename 资源名称
     * @return
     */
    public List<AuthResource> getResources(String sysname, String resourcename);
}
