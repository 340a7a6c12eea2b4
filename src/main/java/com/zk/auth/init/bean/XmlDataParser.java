/*
 * Spring creates this component eagerly and, once it is built, reads every conf/authData-*.xml
 * resource. For each file it translates the i18n keys in the text and unmarshals the result with
 * JAXB into AuthData. It then merges the groups and roles across files and fails on a duplicate id
 * or name. getRoles and getGroups each turn those XML entries into AuthRole or AuthGroup entities
 * once and return the cached list afterwards. Role permissions are action strings such as
 * "code:sys", "code:resource", "code:resource:operation" and "code:resource:res", built from the
 * systems that AuthDataReslover resolves.
 */
package com.zk.auth.init.bean;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zk.auth.biz.IAuthRoleBiz;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthSystem;
import com.zk.common.init.SystemXMLInit;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.ResourceUtil;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 描述：解析authData.xml
 */
@Component
@Lazy(false)
public class XmlDataParser {
	private static Logger logger = Logger.getLogger(XmlDataParser.class);
	public static final String AUTH_DATA_XML_PATH = "conf/authData-*.xml";
	private List<AuthData> xmlAuthDatas = Lists.newArrayList();
	private List<AuthGroup> authGroups = Lists.newArrayList();
	/**
	 * Once a flag is set, later calls return the same cached list without rebuilding it.
	 */
	private boolean authGroupsInit = false;
	private List<AuthRole> authRoles = Lists.newArrayList();
	private boolean authRolesInit = false;

	/**
	 * Raw XML entries merged from all files in load order; getRoleById searches roles.
	 */
	private List<Group> groups = Lists.newArrayList();
	private List<Role> roles = Lists.newArrayList();

	@Autowired
	private AuthDataReslover authDataReslover;

	/**
	 * Any read or parse failure is logged and rethrown as a RuntimeException, which makes Spring
	 * fail to create this bean.
	 */
	@PostConstruct
	public void initXmlData() {
		org.springframework.core.io.Resource[] authDataResources = ResourceUtil.loadResources(AUTH_DATA_XML_PATH);
		for (org.springframework.core.io.Resource authDataResource : authDataResources) {
			try (InputStream ins = authDataResource.getInputStream()) {
				String xmlContent = IOUtils.toString(ins, "UTF-8");
				// Translation runs on the raw XML text before unmarshalling, so names and remarks
				// reach the entities already translated.
				String i18nXmlContent = PageUtil.i18n(xmlContent);
				JAXBContext context = JAXBContext.newInstance(AuthData.class);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				AuthData authData = (AuthData) unmarshaller.unmarshal(IOUtils.toInputStream(i18nXmlContent, "UTF-8"));
				xmlAuthDatas.add(authData);
				filterAddGroups(groups, authData.getGroups());
				filterAddRoles(roles, authData.getRoles());
				logger.info("load auth data xml file:" + authDataResource.getFilename());
			} catch (Exception e) {
				logger.info("load auth data xml file " + authDataResource.getFilename() + " error.", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Each accepted group is appended before the next is checked, so duplicates inside one file
	 * are caught as well as duplicates across files; the exception names the group already held.
	 */
	private void filterAddGroups(List<Group> dests, List<Group> sources) {
		for (Group sourceGroup : sources) {
			for (Group destGroup : dests) {
				if (sourceGroup.getName().equals(destGroup.getName()) || sourceGroup.getId().equals(destGroup.getId())) {
					throw new RuntimeException("init auth data xml error: duplicate group id or name: " + destGroup.getName());
				}
			}
			dests.add(sourceGroup);
		}
	}

	/**
	 * Same rule as for groups: any role whose name or id matches a role already held stops loading
	 * with an exception.
	 */
	private void filterAddRoles(List<Role> dests, List<Role> sources) {
		for (Role sourceRole : sources) {
			for (Role destRole : dests) {
				if (sourceRole.getName().equals(destRole.getName()) || sourceRole.getId().equals(destRole.getId())) {
					throw new RuntimeException("init auth data xml error: duplicate role id or name: " + destRole.getName());
				}
			}
			dests.add(sourceRole);
		}
	}

	/**
	 * 获取配置文件中角色信息
	 * 
	 * @return
	 */
	public List<AuthRole> getRoles() {
		// Builds the list only on the first call; later calls return the cached list.
		if (!authRolesInit) {
			List<AuthRole> authRoles = Lists.newArrayList();
			// 找出所有角色
			for (Role role : roles) {
				AuthRole authRole = new AuthRole();
				authRole.setRemark(role.getRemark());
				authRole.setName(role.getName());
				authRole.setCreateTime(new Timestamp(new Date().getTime()));
				authRole.setIsBuildIn(role.isBuildIn());

				List<AuthRolePermission> authRolePermissions = Lists.newArrayList();
				// The module set holds the code of each system from SystemXMLInit, and the set
				// removes repeated codes.
				List<SystemXMLInit.SystemBean> systemBeans = SystemXMLInit.getSystemList();
				Set<String> modules = Sets.newHashSet();
				for (SystemXMLInit.SystemBean systemBean : systemBeans) {
					modules.add(systemBean.getCode());
				}

				String initRole = PropertiesUtil.getValue("auth.initRole");
				// A role becomes an entity when it is built in, or when auth.initRole is unset or
				// is anything other than "false" (case-insensitive). With auth.initRole=false only
				// built-in roles are returned.
				if (role.isBuildIn() || initRole == null || !"false".equalsIgnoreCase(initRole)) {
					// The role with id 1 gets every permission on every enabled resource of every
					// known system.
					if (role.getId() == 1) { // super administrator
						for (String module : modules) {
							AuthSystem system = authDataReslover.getSystemByCode(module);
							genAuthRolePermission(authRolePermissions, system, authRole);
						}
					}
					// Every role also gets the permissions of resources whose roleName, after
					// translation, equals the role's name.
					for (String module : modules) {
						AuthSystem system = authDataReslover.getSystemByCode(module);
						genNamedRolePermission(authRolePermissions, system, authRole);
					}

					List<Permission> permissions = role.getPermissions();
					// The role's own permissions from the XML come last, so an action already
					// added above is not repeated.
					for (Permission pms : permissions) {
						AuthRolePermission orp = new AuthRolePermission();
						orp.setActions(pms.getActions());
						orp.setAuthRole(authRole);
						filterAddRolePermission(authRolePermissions, orp);
					}
					authRole.setAuthRolePermissionList(authRolePermissions);
					authRoles.add(authRole);
				}
			}

			// 添加角色信息
			this.authRoles.addAll(authRoles);
			authRolesInit = true;
		}
		return this.authRoles;
	}

	/**
	 * Two permissions count as the same when their action strings and role names are equal; the
	 * first one added wins. The scan is linear per add.
	 */
	private void filterAddRolePermission(List<AuthRolePermission> authRolePermissions, AuthRolePermission orp) {
		for (AuthRolePermission rp : authRolePermissions) {
			if (rp.getActions().equals(orp.getActions()) && rp.getAuthRole().getName().equals(orp.getAuthRole().getName())) {
				return;
			}
		}
		authRolePermissions.add(orp);
	}

	/**
	 * 获取配置文件中组信息
	 * 
	 * @return
	 */
	public List<AuthGroup> getGroups() {
		// The cache is also set when no groups are built, so a first call with system.isUpgrade
		// other than "false" fixes the result as an empty list.
		if (authGroupsInit) {
			return authGroups;
		}
		// 找出所有组信息
		Set<AuthGroup> authGroups = Sets.newHashSet();
		// 全新升级
		if (("false").equals(PropertiesUtil.getValue("system.isUpgrade"))) {
			// Only reached when system.isUpgrade is exactly "false". Group id 1 is always kept.
			// Other groups are skipped when they are not built in and auth.initRole is "false"
			// (case-insensitive).
			for (Group group : groups) {
				if (group.getId() == 1) { // administrator
					// 管理员 don't filter
				} else {
					String initRole = PropertiesUtil.getValue("auth.initRole");
					if (!group.isBuildIn() && initRole != null && "false".equalsIgnoreCase(initRole)) {
						continue;
					}

				}
				// Scoped to one group, so a role id listed twice in that group reuses one AuthRole
				// instance; the set built from authRoles then holds it once.
				Map<Integer, AuthRole> mapIdAuthRole = Maps.newHashMap();
				AuthGroup authGroup = new AuthGroup();
				authGroup.setName(group.getName());
				authGroup.setRemark(group.getRemark());
				authGroup.setCreateTime(new Timestamp(new Date().getTime()));
				authGroup.setIsBuildIn(group.isBuildIn());

				List<AuthRole> authRoles = Lists.newArrayList();
				List<Role> roles = group.getRoles();
				for (Role groupRole : roles) {
					// Every role id a group lists must belong to a loaded role. Otherwise role is
					// null and role.getId() throws a NullPointerException.
					Role role = getRoleById(groupRole.getId());
					Integer roleId = role.getId();
					AuthRole authRole = null;
					if (mapIdAuthRole.containsKey(roleId)) {
						authRole = mapIdAuthRole.get(roleId);
					} else {
						authRole = new AuthRole();
						// linked to the role AuthRoleInit stored under the same remark
						AuthRole storedRole = ApplicationContextUtil.getBean(IAuthRoleBiz.class).findUniqueBy("remark", role.getRemark());
						authRole.setId(storedRole == null ? null : storedRole.getId());
						authRole.setRemark(role.getRemark());
						authRole.setName(role.getName());
						authRole.setCreateTime(new Timestamp(new Date().getTime()));
						mapIdAuthRole.put(roleId, authRole);
					}
					// Each role points to the shared set of groups being built, so it also sees
					// groups added to that set after it.
					authRole.setAuthGroupSet(authGroups);
					authRoles.add(authRole);
				}
				authGroup.setAuthRoleSet(Sets.newHashSet(authRoles));
				authGroups.add(authGroup);
			}
		}
		this.authGroups.addAll(authGroups);
		this.authGroupsInit = true;
		return this.authGroups;
	}

	/**
	 * Does nothing when no system matches the code. Otherwise it adds "<code>:sys" and then the
	 * permissions of every enabled resource in the system's tree.
	 */
	private void genAuthRolePermission(List<AuthRolePermission> authRolePermissions, AuthSystem system, AuthRole authRole) {
		if (system == null) {
			return;
		}
		AuthRolePermission systemRP = new AuthRolePermission();
		systemRP.setAuthRole(authRole);
		systemRP.setAuthResource(null);
		systemRP.setActions(system.getCode() + ":sys");
		filterAddRolePermission(authRolePermissions, systemRP);

		List<AuthResource> resources = system.getAuthResourceList();
		genAuthResourcePermission(authRolePermissions, resources, authRole);
	}

	/**
	 * A disabled resource is skipped together with its whole subtree, because the continue comes
	 * before the recursion. For an enabled resource "r" with operations "view" and "edit" in
	 * system "base", it adds "base:r:view", "base:r:edit", "base:r:res" and "base:r".
	 */
	private void genAuthResourcePermission(List<AuthRolePermission> authRolePermissions, List<AuthResource> resources, AuthRole authRole) {
		if (resources == null || resources.isEmpty()) {
			return;
		}
		for (AuthResource resource : resources) {
			if (resource.getDisabled()) {
				continue;
			}
			Set<AuthOperate> ops = resource.getAuthOperateSet();
			for (AuthOperate op : ops) {
				AuthRolePermission opRP = new AuthRolePermission();
				opRP.setAuthRole(authRole);
				opRP.setAuthResource(null);
				opRP.setActions(resource.getAuthSystem().getCode() + ":" + resource.getCode() + ":" + op.getCode());
				filterAddRolePermission(authRolePermissions, opRP);
			}

			// 资源默认拥有res权限
			AuthRolePermission opRPRes = new AuthRolePermission();
			opRPRes.setAuthRole(authRole);
			opRPRes.setAuthResource(null);
			opRPRes.setActions(resource.getAuthSystem().getCode() + ":" + resource.getCode() + ":res");
			filterAddRolePermission(authRolePermissions, opRPRes);

			AuthRolePermission resourceRP = new AuthRolePermission();
			resourceRP.setAuthRole(authRole);
			resourceRP.setAuthResource(null);
			resourceRP.setActions(resource.getAuthSystem().getCode() + ":" + resource.getCode());
			filterAddRolePermission(authRolePermissions, resourceRP);

			if (resource.getChildResourceList() != null && !resource.getChildResourceList().isEmpty()) {
				genAuthResourcePermission(authRolePermissions, resource.getChildResourceList(), authRole);
			}
		}
	}

	/**
	 * existsParentResourceCodes belongs to one system, so the parent walk is limited within that
	 * system's tree.
	 */
	private void genNamedRolePermission(List<AuthRolePermission> authRolePermissions, AuthSystem system, AuthRole authRole) {
		if (system == null) {
			return;
		}
		List<String> existsParentResourceCodes = Lists.newArrayList();
		List<AuthResource> resources = system.getAuthResourceList();
		genNamedResourcePermission(authRolePermissions, resources, authRole, existsParentResourceCodes, system);
	}

	private void genNamedResourcePermission(List<AuthRolePermission> authRolePermissions, List<AuthResource> resources,
			AuthRole authRole, List<String> existsParentResourceCodes, AuthSystem system) {
		if (resources == null || resources.isEmpty()) {
			return;
		}
		for (AuthResource resource : resources) {
			// The stored roleName is translated before it is compared, because the role name from
			// the XML was already translated at load time.
			if (resource.getRoleName() == null || !PageUtil.i18n(resource.getRoleName()).equals(authRole.getName())) {
				continue;
			}
			if (resource.getDisabled()) {
				continue;
			}
			// 系统默认拥有sys权限
			AuthRolePermission rp = new AuthRolePermission();
			rp.setAuthRole(authRole);
			rp.setAuthResource(null);
			// Uses the lower-cased system code; the resource entries below use the code as the
			// resource's system returns it.
			rp.setActions(system.getCode().toLowerCase() + ":sys");
			filterAddRolePermission(authRolePermissions, rp);

			Set<AuthOperate> ops = resource.getAuthOperateSet();
			for (AuthOperate op : ops) {
				AuthRolePermission opRP = new AuthRolePermission();
				opRP.setAuthRole(authRole);
				opRP.setAuthResource(null);
				opRP.setActions(resource.getAuthSystem().getCode() + ":" + resource.getCode() + ":" + op.getCode());
				filterAddRolePermission(authRolePermissions, opRP);
			}

			AuthRolePermission resourceRP = new AuthRolePermission();
			resourceRP.setAuthRole(authRole);
			resourceRP.setAuthResource(null);
			resourceRP.setActions(resource.getAuthSystem().getCode() + ":" + resource.getCode());
			filterAddRolePermission(authRolePermissions, resourceRP);

			if (resource.getChildResourceList() != null && !resource.getChildResourceList().isEmpty()) {
				genNamedResourcePermission(authRolePermissions, resource.getChildResourceList(), authRole, existsParentResourceCodes, system);
			}

			// 上级资源同样按角色名授权，每个上级只处理一次
			if (resource.getParentResource() != null && !existsParentResourceCodes.contains(resource.getParentResource().getCode())) {
				// The parent gets permissions only if its own roleName matches too. Example: child
				// C of parent P, both matching: C's permissions are added, P is recorded and
				// processed, P's children revisit C (its permissions are already there and are
				// dropped), and P is not walked again because it is recorded.
				existsParentResourceCodes.add(resource.getParentResource().getCode());
				genNamedResourcePermission(authRolePermissions, Lists.newArrayList(resource.getParentResource()), authRole, existsParentResourceCodes, system);
			}
		}
	}

	/**
	 * Linear search by id over the merged roles; returns null when no role has that id.
	 */
	private Role getRoleById(Integer id) {
		for (Role role : roles) {
			if (id.equals(role.getId())) {
				return role;
			}
		}
		return null;
	}
}
