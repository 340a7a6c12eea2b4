/*
 * Reconciles a user's stored fingerprint templates with a newly posted set, sent as two parallel
 * bracketed lists of finger numbers and template strings matched by index. Stored templates whose
 * number is posted again are overwritten under their existing id, the others are deleted, and
 * posted numbers not yet stored are saved as new rows; an empty template list deletes them all.
 * When EnvironmentUtil reports a finger service, the device copy is then cleared and rewritten
 * from the posted templates.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthBioTemplateBiz;
import com.zk.auth.dao.IAuthBioTemplateDao;
import com.zk.auth.entity.AuthBioTemplate;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.util.AuthConstUtil;
import com.zk.auth.util.AuthPermUtil;
import com.zk.base.util.BaseBioVerifyUtil;
import com.zk.common.biz.generic.BaseBiz;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.FileReadUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * AuthBioTemplateBiz
 */
@Service
public class AuthBioTemplateBiz extends BaseBiz<AuthBioTemplate, IAuthBioTemplateDao> implements IAuthBioTemplateBiz {
    @Override
    public void saveFPDataToDB(String fingerId, String template10,AuthUser  oldAuthUser,AuthUser  authUser) {
    	String[] fingerIdArray = null; // 指纹编号
		String[] fpTemplateArray = null; // 指纹模板数据

		// Turns text such as ["1","3"] into the array {1, 3}: the first and last characters are
		// cut, every double quote is removed and the rest is split on commas; fingerIdArray stays
		// null for null or blank input.
		if (fingerId != null && !"".equals(fingerId.trim())) {
			// 去掉头部的"["、结尾的"]"以及"\"
			fingerId = fingerId.substring(1, fingerId.length() - 1);
			fingerId = fingerId.replace("\"", "");
			// 转换为字符数组
			fingerIdArray = fingerId.split(",");
		}

		if (template10 != null && !"".equals(template10.trim())) {
			// 去掉头部的"["、结尾的"]"以及"\"
			template10 = template10.substring(1, template10.length() - 1);
			template10 = template10.replace("\"", "");
			// 转换为字符数组
			fpTemplateArray = template10.split(",");
		}

		boolean isExist = false;
		String tempTemplate = null;
		Short tempFingerId = null;
		long currTime = System.currentTimeMillis();
		// Templates are compared with, and attached to, the previously stored user when one is
		// given, otherwise authUser.
		if(oldAuthUser==null){
			oldAuthUser=authUser;
		}
		// template10 now holds the stripped text, so a posted "[]" is empty here and takes the
		// delete-all branch.
		if(template10!=null&&!"".equals(template10.trim())){
			AuthBioTemplate fpTemplate = null;
			if (oldAuthUser.getAuthBioTemplateSet().size() != 0) {
				Iterator<AuthBioTemplate> it = oldAuthUser.getAuthBioTemplateSet().iterator();
				AuthBioTemplate oldTemplate = null;
				while(it.hasNext()) {
					isExist = false;
					oldTemplate = it.next();
					// Every posted number is checked without breaking, so when a number appears
					// twice the template at its later index wins.
					for (int i = 0; i < fingerIdArray.length; i++) {
						if (oldTemplate.getTemplateNo() == Short.parseShort(FileReadUtil.removeTrim(fingerIdArray[i]))) {
							isExist = true;
							tempTemplate = fpTemplateArray[i];
						}
					}

					if (isExist) {
						fpTemplate = new AuthBioTemplate();
						fpTemplate.setId(oldTemplate.getId());
						// replaceAll takes a regex here and removes each
						// carriage-return-plus-newline pair from the template.
						fpTemplate.setTemplate(FileReadUtil.removeTrim(tempTemplate).replaceAll("\\r\\n", ""));
						fpTemplate.setTemplateNo(oldTemplate.getTemplateNo());
						fpTemplate.setCreateOperator(AuthPermUtil.getUsername());
						fpTemplate.setCreateTime(new Timestamp(currTime));
						fpTemplate.setVersion(AuthConstUtil.FP_BIO_VERSION);
						fpTemplate.setBioType(AuthConstUtil.FP_BIO_TYPE);
						fpTemplate.setAuthUser(oldAuthUser);
						dao.merge(fpTemplate);
					}
					else {
						dao.deleteById(oldTemplate.getId());
					}

				}

				oldTemplate = null;
				// Numbers come from the in-memory set, which still lists templates deleted above;
				// those were not posted, so they cannot match a posted number.
				List<Short> fingerIdList = new ArrayList<Short>();
				Iterator<AuthBioTemplate> itr = oldAuthUser.getAuthBioTemplateSet().iterator();
				while(itr.hasNext()) {
					oldTemplate = itr.next();
					fingerIdList.add(oldTemplate.getTemplateNo());
				}

				for (int i = 0; i < fingerIdArray.length; i++) {
					isExist = false;
					tempFingerId = Short.parseShort(FileReadUtil.removeTrim(fingerIdArray[i]));
					for (int j = 0; j < fingerIdList.size(); j++) {
						if (tempFingerId.equals(fingerIdList.get(j))) {
							isExist = true;
							break;
						}
					}

					if (!isExist) {
						fpTemplate = new AuthBioTemplate();
						fpTemplate.setTemplate(FileReadUtil.removeTrim(fpTemplateArray[i]).replaceAll("\\r\\n", ""));
						fpTemplate.setTemplateNo(tempFingerId);
						fpTemplate.setCreateOperator(AuthPermUtil.getUsername());
						fpTemplate.setCreateTime(new Timestamp(currTime));
						fpTemplate.setVersion(AuthConstUtil.FP_BIO_VERSION);
						fpTemplate.setBioType(AuthConstUtil.FP_BIO_TYPE);
						fpTemplate.setAuthUser(oldAuthUser);
						dao.save(fpTemplate);
					}
				}
			}else {
				for (int i = 0; i < fingerIdArray.length; i++) {
					fpTemplate = new AuthBioTemplate();
					fpTemplate.setTemplate(FileReadUtil.removeTrim(fpTemplateArray[i]).replaceAll("\\r\\n", ""));
					fpTemplate.setTemplateNo(Short.parseShort(FileReadUtil.removeTrim(fingerIdArray[i])));
					fpTemplate.setCreateOperator(AuthPermUtil.getUsername());
					fpTemplate.setCreateTime(new Timestamp(currTime));
					fpTemplate.setVersion(AuthConstUtil.FP_BIO_VERSION);
					fpTemplate.setBioType(AuthConstUtil.FP_BIO_TYPE);
					fpTemplate.setAuthUser(oldAuthUser);
					dao.save(fpTemplate);
				}
			}
		}else{
			Iterator<AuthBioTemplate> itr = oldAuthUser.getAuthBioTemplateSet().iterator();
			while(itr.hasNext()) {

				dao.deleteById(itr.next().getId());
			}
		}
           
		// 同步指纹模板数据到指纹仪中
		if(EnvironmentUtil.useFingerService()) {
			// Device ids take the form <userId>_<n>, so a user with id 5 has slots 5_0 through
			// 5_9.
			String authUserId = oldAuthUser.getId()+"_";
			
			// A null or blank reply from info() skips both the device delete and the device save.
			String ret = BaseBioVerifyUtil.info();
			// 删除旧的指纹模板数据
			if (oldAuthUser.getId() != null && ret != null && !("").equals(ret.trim())) {
				String fpId;
				// All ten slots are cleared however many templates the user had.
				for (int i = 0; i < 10; i++) {
					fpId = authUserId+i;
					BaseBioVerifyUtil.delete(fpId);
				}
			}


			// 保存指纹数据到指纹仪
			if (fpTemplateArray != null && ret != null && !("").equals(ret.trim())) {
				String fpId;

				for (int i = 0; i < fpTemplateArray.length; i++) {
					// The slot is the template's position in the posted array, not its finger
					// number, so posted fingers 3 and 7 land in slots 0 and 1.
					fpId = authUserId + i;

					BaseBioVerifyUtil.save(2, fpId, fpTemplateArray[i].getBytes(), 0, 0);
				}

			}
		}
             
               
    }
}
