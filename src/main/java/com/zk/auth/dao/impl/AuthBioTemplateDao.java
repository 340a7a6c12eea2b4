package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthBioTemplateDao;
import com.zk.auth.entity.AuthBioTemplate;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @ClassName AuthBioTemplateDao
 * @Description: 生物识别模板DAO实现
 */
@Repository
public class AuthBioTemplateDao extends BaseDao<AuthBioTemplate> implements IAuthBioTemplateDao {

}
