/*
 * Extends the shared page builder with permission checks. An element's visibility follows its
 * shiro attribute. Dictionary codes are translated from the in-memory dictionary cache. Entity
 * queries get a per-user HQL filter on alias e. In display-extension expressions, each licModule
 * term is resolved against module permissions before the parent class evaluates the expression.
 */
package com.zk.auth.page;

import com.zk.auth.util.AuthPermUtil;
import com.zk.common.util.DictionaryMemoryUtils;
import com.zk.common.util.PageUtil;

import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.dom4j.Element;

public class AuthPageUtil extends PageUtil {

	public AuthPageUtil() {

	}

	public boolean isAuthPermitted(Element e) {
		// dom4j returns null for a missing shiro attribute, and that null is what gets passed to
		// the permission check.
		return AuthPermUtil.isPermitted(e.attributeValue("shiro"));
	}

	/**
	 * 获取字典翻译值，找不到时返回原值
	 * @param deiction
	 * @param deValue
	 */
	public String getDeictionaryValue(Element deiction, String deValue) {
		// Looks up the dictionary named by the element's text, then the code inside it. For
		// example, a dictionary holding 1 mapped to male turns deValue 1 into male. An unknown
		// dictionary or code returns deValue unchanged.
		DictionaryMemoryUtils dictionaryMemoryUtils = DictionaryMemoryUtils.getInstance();
		if (dictionaryMemoryUtils.getDictionarysMap().containsKey(deiction.getText())) {
			if (dictionaryMemoryUtils.getDictionarysMap().get(deiction.getText()).containsKey(deValue)) {
				deValue = dictionaryMemoryUtils.getDictionarysMap().get(deiction.getText()).get(deValue);
			}
		}
		return deValue;
	}

	protected String getAuthConnectHql(Class<?> clazzObj) {
		return AuthPermUtil.getFilterHqlByUser(clazzObj, "e");
	}

	/**
	 * 增加扩展权限控制。
	 * 增加模块权限控制。
	 */
	@Override
	public boolean isShowExtension(String extension) {
		extension = i18n(extension);
		
		boolean isOldParse = false;
		// Expressions that start as plain booleans get true or false substituted; all others get
		// 1==1 or 1!=1, so the text stays a comparison.
		if (extension.startsWith("true") || extension.startsWith("false")) {
			isOldParse = true;
		}
		// 判断模块权限
		String[] splitStrings = new String[] { "#", "[||]", "$%^&$%^&" };
		for (int u = 0 ; u < splitStrings.length; u++ ) {
			String[] extArray = extension.split(splitStrings[u]);
			if (extArray.length > 1 || u == splitStrings.length - 1) {

				String tempExtension = ""; 
				for (int i = 0; i < extArray.length; i++) {
					tempExtension = extArray[i];
					if(tempExtension.contains("licModule")){
						// Trace: licModule==acc#x splits on # into two parts, and the first part
						// gives module code acc. Permission acc:sys is then checked; if it is
						// denied, the expression becomes 1!=1#x.
						String mCode = tempExtension.split( "==" )[1];
						String shiroStr = mCode + ":sys";
						if (!AuthPermUtil.isPermitted(shiroStr)) {
							extension = extension.replace("licModule==" + mCode, isOldParse ? "false" : "1!=1");
						}else{
							extension = extension.replace("licModule==" + mCode, isOldParse ? "true" : "1==1");
						}
					}
				}
				break;
			}
		}
		return super.isShowExtension(extension);
	}

	public static void main(String[] args) throws ScriptException {
		ScriptEngineManager maScriptEngineManager = new ScriptEngineManager();
		maScriptEngineManager.getEngineByName("js");
		String str = "'abcd'.indexOf('c') > 0&&1==1";
		str = "licModule==acc|licModule==ele";
		System.out.println(str.split("[|]")[0]);
	}
}
