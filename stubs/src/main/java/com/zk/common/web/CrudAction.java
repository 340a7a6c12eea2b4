/*
 * Platform stand-in: the platform's Struts 2 CRUD action over one entity type (com.zk.common.web).
 */
package com.zk.common.web;

import com.zk.common.auth.IAuthPageBiz;
import com.zk.common.bean.PagerBean;
import com.zk.common.biz.generic.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ClassUtils;

/**
 * CRUD action over entities of type T through the service B. Struts binds the request parameters
 * entity.*, id, ids and isExist. getAll reads the request parameters "page" (from 1, default 1)
 * and "rows" (rows per page, default 20) and answers {"total":n,"rows":[...]} (see
 * PageUtil.responsePagerData; the page file is looked up under the first module of the setting
 * system.module).
 */
public class CrudAction<T, B extends IBaseBiz<T>> extends BaseAction {

    private static final long serialVersionUID = 1L;

    /** The entity bound from the request (entity.*), a new T at first. */
    protected T entity;

    @Autowired
    protected B biz;

    protected Integer id;

    /** Comma-separated ids. */
    protected String ids;

    /** Answer of the isExist checks: true while no other row holds the value. */
    protected boolean isExist = true;

    @SuppressWarnings("unchecked")
    public CrudAction() {
        Class<?>[] types = GenericTypeResolver.resolveTypeArguments(ClassUtils.getUserClass(getClass()),
                CrudAction.class);
        entity = (T) BeanUtils.instantiateClass(types[0]);
    }

    /**
     * Writes one page of the entities like entity (non-null simple values as conditions).
     */
    public String getAll() {
        PagerBean pager = new PagerBean(parsePositive(request.getParameter("page"), 1),
                parsePositive(request.getParameter("rows"), 20));
        String modules = PropertiesUtil.getValue("system.module");
        String module = modules == null ? null : modules.split(",")[0].trim();
        ApplicationContextUtil.getBean(IAuthPageBiz.class).responsePagerData(request, response, pager, entity, module);
        return null;
    }

    /**
     * Stores entity (merge) and writes the result.
     */
    public String edit() {
        entity = biz.merge(entity);
        writerRetResult(retStr, msgStr);
        return null;
    }

    /**
     * Loads the entity with the id parameter into entity and shows the edit page.
     */
    public String getById() {
        if (id != null) {
            entity = biz.get(id);
        }
        request.setAttribute("editPage", true);
        return "editPage";
    }

    private static int parsePositive(String value, int defaultValue) {
        try {
            int number = Integer.parseInt(value);
            return number > 0 ? number : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public boolean getIsExist() {
        return isExist;
    }

    public void setIsExist(boolean isExist) {
        this.isExist = isExist;
    }
}
