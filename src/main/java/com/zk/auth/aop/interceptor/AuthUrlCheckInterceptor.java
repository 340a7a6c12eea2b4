/*
 * Spring-managed AspectJ around-advice that decides whether no-argument methods of Action classes
 * in four web packages may run, based on module licensing. It derives a module code and a resource
 * name from the target class name, checks the module against the system configuration and the
 * license context, then checks any extra license code mapped to that resource. Blocked calls
 * return null instead of invoking the method.
 */
package com.zk.auth.aop.interceptor;

import com.zk.auth.init.AuthLicenseFilterModuleInit;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.guard.LicenseUtil;
import com.zk.common.init.SystemXMLInit;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Component
// 把普通pojo实例化到spring容器中
@Aspect
// 申明这是一个切面Bean
public class AuthUrlCheckInterceptor {
	private final Logger logger = Logger.getLogger(this.getClass());

	@Pointcut("execution(* com.zk.acc.web..*Action.*())||execution(* com.zk.ele.web..*Action.*())||execution(* com.zk.vis.web..*Action.*())||execution(* com.zk.vid.web..*Action.*())")
	// 定义一个切入点 第一个 * 表示任意返回类型
	// 第二个省略的表示任意包及子包下的所有的*Action
	// 第三个 * 表示任意的方法
	// （）表示匹配无参方法
	private void anyMethod() {
	}// 声明一个切入点

	@Around("anyMethod()")
	// 在连接点进行方法拦截
	public Object doAround(ProceedingJoinPoint methodInvocation) throws Throwable {
		try {
			String classFullName = methodInvocation.getThis().getClass().getName();
			// Drops everything from the first "Action" onward, e.g. com.zk.acc.web.AccDoorAction
			// becomes com.zk.acc.web.AccDoor; a class name without "Action" would make indexOf
			// return -1 and throw.
			classFullName = classFullName.substring(0, classFullName.indexOf("Action"));
			String moduleCode = getModuleCode(classFullName);
			// Modules not registered as a business system bypass the license checks and run.
			if (SystemXMLInit.getBusinessSystem(moduleCode) != null) {
				if (LicenseUtil.getLicenseContext().isModuleLicensed(moduleCode)) {
					// A resource with no mapped license code runs once its module is licensed; a
					// mapped one also needs that code licensed.
					String moduleCode2 = AuthLicenseFilterModuleInit.filterResourceMap
							.get(getResourceName(classFullName));
					if (moduleCode2 == null) {
						return methodInvocation.proceed();
					}
					if (LicenseUtil.getLicenseContext().isModuleLicensed(moduleCode2)) {
						return methodInvocation.proceed();
					} else {
						logger.error(
								classFullName + "---" + methodInvocation.getSignature().getName() + "---" + moduleCode);
						return null;
					}
				} else {
					// An unlicensed module returns null without logging or calling the method.
					return null;
				}
			} else {
				return methodInvocation.proceed();
			}

		} catch (ZKBusinessException e) {
			// Business exceptions pass through without being logged; every other failure is logged
			// with target and method name before rethrowing.
			throw e;
		} catch (Throwable e) {
			logger.error(methodInvocation.getThis() + "---" + methodInvocation.getSignature().getName(), e);
			throw e;
		}

	}

	private String getModuleCode(String classFullName) {
		// Skips the first 7 characters, the length of "com.zk.", and keeps up to the next dot:
		// com.zk.acc.web.AccDoor gives "acc".
		String tempStr = classFullName.substring(7);
		return tempStr.substring(0, tempStr.indexOf("."));
	}

	private String getResourceName(String classFullName) {
		// Keeps the simple name after the last dot, e.g. "AccDoor"; the "Action" suffix was
		// already cut off by the caller.
		String tempStr = classFullName.substring(classFullName.lastIndexOf(".") + 1);
		return tempStr.replace("Action", "");
	}
}
