package com.zk.auth.dao;

import com.zk.auth.entity.AuthBioTemplate;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @ClassName IAuthBioTemplateDao
 * @Description: 生物识别模板DAO
 */
public interface IAuthBioTemplateDao extends IBaseDao<AuthBioTemplate> {
}
