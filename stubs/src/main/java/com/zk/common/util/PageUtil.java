/*
 * Platform stand-in: the platform's page helper (com.zk.common.util.PageUtil), extended by the
 * auth module's AuthPageUtil.
 */
package com.zk.common.util;

import com.zk.common.bean.PagerBean;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.hibernate.util.HibernateConfigurationUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.struts2.ServletActionContext;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.ClassUtils;

/**
 * Page helper: i18n of "${key}" placeholders (static), and, per instance, page files and grid data
 * filtered through the hooks isAuthPermitted, isShowExtension, getDeictionaryValue and
 * getAuthConnectHql, which a module overrides (AuthPageUtil) and uses through its own instance.
 *
 * <p>Page files are "&lt;module&gt;/xml/&lt;Resource&gt;.page.xml" under the webapp directory. In
 * their text "{#}" stands for the module code. An element with a {@code shiro} attribute is kept
 * only when isAuthPermitted; an element with an {@code isShow} attribute only when isShowExtension.
 * When an action name is given, "{action}" in attribute values of kept elements becomes it. Every
 * element with a {@code field} attribute is a grid column: field is a property path of the entity
 * (such as "authSystem.name"), {@code text} its header, and an optional child element
 * {@code <dictionary>name</dictionary>} translates its values through getDeictionaryValue.
 * Example: {@code <page><toolbar><button text="${common_op_new}" shiro="{#}:AuthUser:add"/></toolbar>
 * <grid><column field="username" text="${auth_user_username}"/></grid></page>}.
 */
public class PageUtil {

    private static final Pattern I18N_KEY = Pattern.compile("\\$\\{([^${}]+)\\}");

    private static final Pattern PROPERTY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * The text of object with every "${key}" replaced by its message; "" for null. The request of
     * the current Struts action, when there is one, gives the session's messages first.
     */
    public static String i18n(Object object) {
        HttpServletRequest request = null;
        if (ServletActionContext.getContext() != null) {
            request = ServletActionContext.getRequest();
        }
        return i18n(request, object);
    }

    /**
     * The text of object with every "${key}" replaced by the session attribute key of request
     * (when it is a String) or else ApplicationContextUtil.getValue(key); "" for null.
     */
    public static String i18n(HttpServletRequest request, Object object) {
        if (object == null) {
            return "";
        }
        String text = object.toString();
        HttpSession session = request == null ? null : request.getSession(false);
        Matcher matcher = I18N_KEY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1).trim();
            Object message = session == null ? null : session.getAttribute(key);
            if (!(message instanceof String)) {
                message = ApplicationContextUtil.getValue(key);
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement((String) message));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Whether an element with this isShow condition is shown, after i18n and "`" read as "'".
     * A condition starting with true or false is a "#"-separated list that fails on a part "false",
     * "a==b" with a, b differing or "a!=b" with a, b equal (ignoring case). Any other condition is a
     * disjunction ("|" or "||") of conjunctions ("&amp;&amp;") of such terms; a term of another
     * form counts as true.
     */
    public boolean isShowExtension(String extension) {
        if (extension == null || extension.trim().length() == 0) {
            return true;
        }
        extension = i18n(extension.replace("`", "'")).trim();
        if (extension.startsWith("true") || extension.startsWith("false")) {
            for (String part : extension.split("#")) {
                if (!isTermTrue(part)) {
                    return false;
                }
            }
            return true;
        }
        for (String alternative : extension.split("\\|+")) {
            boolean all = true;
            for (String term : alternative.split("&&")) {
                if (!isTermTrue(term)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTermTrue(String term) {
        term = term.trim();
        if ("false".equals(term)) {
            return false;
        }
        if (term.contains("!=")) {
            String[] sides = term.split("!=", 2);
            return !unquote(sides[0]).equalsIgnoreCase(unquote(sides[1]));
        }
        if (term.contains("==")) {
            String[] sides = term.split("==", 2);
            return unquote(sides[0]).equalsIgnoreCase(unquote(sides[1]));
        }
        return true;
    }

    private static String unquote(String side) {
        side = side.trim();
        if (side.length() >= 2 && side.startsWith("'") && side.endsWith("'")) {
            side = side.substring(1, side.length() - 1);
        }
        return side;
    }

    /**
     * Whether the signed-in subject holds the permission in the element's shiro attribute.
     */
    public boolean isAuthPermitted(Element e) {
        return SecurityUtils.getSubject().isPermitted(e.attributeValue("shiro"));
    }

    /**
     * The text shown for value deValue of the dictionary named by the element's text; the platform
     * has no dictionaries, so it is the value itself.
     */
    public String getDeictionaryValue(Element deiction, String deValue) {
        return deValue;
    }

    /**
     * HQL condition (beginning with "and", on the entity alias "e") that limits the rows of
     * clazzObj the signed-in user may see; the platform limits nothing.
     */
    protected String getAuthConnectHql(Class<?> clazzObj) {
        return "";
    }

    /**
     * Removes, below page, every element the user may not see (see the class comment), and fills
     * "{action}" with actionName when it is not null.
     */
    public void filterXMLByShiro(Element page, String actionName) {
        if (actionName != null) {
            for (Object o : page.attributes()) {
                Attribute attribute = (Attribute) o;
                attribute.setValue(attribute.getValue().replace("{action}", actionName));
            }
        }
        for (Object o : new ArrayList<Object>((List<?>) page.elements())) {
            Element element = (Element) o;
            String isShow = element.attributeValue("isShow");
            if ((element.attributeValue("shiro") != null && !isAuthPermitted(element))
                    || (isShow != null && !isShowExtension(isShow))) {
                page.remove(element);
            } else {
                filterXMLByShiro(element, actionName);
            }
        }
    }

    /**
     * The page file at xmlPath ("&lt;module&gt;/xml/&lt;Resource&gt;.page.xml"), or its element
     * whose id attribute is page, filtered and translated, as XML text.
     */
    public String getPageXML(String xmlPath, String page, String actionName, HttpServletRequest request)
            throws Exception {
        Element element = readPage(xmlPath);
        if (page != null && page.length() > 0) {
            element = findById(element, page);
            if (element == null) {
                throw new IllegalArgumentException("no element " + page + " in " + xmlPath);
            }
        }
        filterXMLByShiro(element, actionName);
        translate(element, request);
        return element.asXML();
    }

    /** Translates the attribute values and texts of element and its descendants in place. */
    private static void translate(Element element, HttpServletRequest request) {
        for (Object o : element.attributes()) {
            Attribute attribute = (Attribute) o;
            attribute.setValue(i18n(request, attribute.getValue()));
        }
        if (element.isTextOnly() && element.getText().length() > 0) {
            element.setText(i18n(request, element.getText()));
        }
        for (Object o : element.elements()) {
            translate((Element) o, request);
        }
    }

    /**
     * Column field to translated header text of the grid columns the user may see in the page
     * file at xmlPath, in file order.
     */
    public Map<String, String> getGridHeader(String xmlPath, String actionName, HttpServletRequest request)
            throws Exception {
        Element root = readPage(xmlPath);
        filterXMLByShiro(root, actionName);
        Map<String, String> header = new LinkedHashMap<String, String>();
        for (Element column : getColumns(root)) {
            String text = column.attributeValue("text");
            header.put(column.attributeValue("field"), i18n(request, text == null ? column.attributeValue("field") : text));
        }
        return header;
    }

    /**
     * Writes one page of the entities of object's class that have all its non-null simple values
     * (as HQL parameters) and pass getAuthConnectHql, ordered by id, as JSON
     * {"total":rowCount,"rows":[{"&lt;id&gt;":..,"&lt;field&gt;":..},..]}: each row holds the id
     * and the columns of the page file "&lt;packageName&gt;/xml/&lt;Class&gt;.page.xml" the user
     * may see (dates formatted, dictionaries applied, texts translated). Stores the total in pager.
     */
    public void responsePagerData(HttpServletRequest request, HttpServletResponse response, PagerBean pager,
            ICommonGenericBiz biz, Object object, String packageName) throws Exception {
        Class<?> cls = ClassUtils.getUserClass(object.getClass());
        StringBuilder where = new StringBuilder(" from ").append(cls.getName()).append(" e where 1=1");
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : HibernateConfigurationUtil.getSimpleValues(object).entrySet()) {
            String param = "p" + params.size();
            where.append(" and e.").append(entry.getKey()).append(" = :").append(param);
            params.put(param, entry.getValue());
        }
        String authHql = getAuthConnectHql(cls);
        if (authHql != null && authHql.trim().length() > 0) {
            where.append(' ').append(authHql);
        }
        String idName = HibernateConfigurationUtil.getIdName(cls);
        long total = biz.count("select count(e)" + where, params);
        List<?> list = biz.find("select e" + where + (idName == null ? "" : " order by e." + idName + " asc"), params,
                pager.getFirstResult(), pager.getRows());
        pager.setTotal(total);

        List<Element> columns = new ArrayList<Element>();
        String pagePath = packageName + "/xml/" + cls.getSimpleName() + ".page.xml";
        if (packageName != null && new File(ClassUtil.getRootPath(), pagePath).isFile()) {
            Element root = readPage(pagePath);
            filterXMLByShiro(root, null);
            columns = getColumns(root);
        }
        JSONArray rows = new JSONArray();
        for (Object entity : list) {
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(entity);
            JSONObject row = new JSONObject();
            if (idName != null) {
                row.put(idName, toJsonValue(wrapper.getPropertyValue(idName)));
            }
            for (Element column : columns) {
                String field = column.attributeValue("field");
                Object value = wrapper.isReadableProperty(field) ? wrapper.getPropertyValue(field) : null;
                value = toJsonValue(value);
                Element dictionary = column.element("dictionary");
                if (dictionary != null && value != JSONObject.NULL) {
                    value = getDeictionaryValue(dictionary, value.toString());
                }
                if (value instanceof String) {
                    value = i18n(request, value);
                }
                row.put(field, value);
            }
            rows.put(row);
        }
        JSONObject result = new JSONObject();
        result.put("total", total);
        result.put("rows", rows);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toString());
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(EnvironmentUtil.getSysLongDataFmt()).format((Date) value);
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    /** The root element of a page file, "{#}" replaced by the module (first path segment). */
    private static Element readPage(String xmlPath) throws Exception {
        String path = xmlPath.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String module = path.contains("/") ? path.substring(0, path.indexOf('/')) : "";
        String text = FileReadUtil.readToString(new File(ClassUtil.getRootPath(), path), "utf-8");
        return DocumentHelper.parseText(text.replace("{#}", module)).getRootElement();
    }

    private static Element findById(Element element, String id) {
        if (id.equals(element.attributeValue("id"))) {
            return element;
        }
        for (Object o : element.elements()) {
            Element found = findById((Element) o, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The elements with a field attribute naming a property path, below root, in document order. */
    private static List<Element> getColumns(Element root) {
        List<Element> columns = new ArrayList<Element>();
        for (Object o : root.elements()) {
            Element element = (Element) o;
            String field = element.attributeValue("field");
            if (field != null && isPropertyPath(field)) {
                columns.add(element);
            }
            columns.addAll(getColumns(element));
        }
        return columns;
    }

    private static boolean isPropertyPath(String field) {
        for (String part : field.split("\\.", -1)) {
            if (!PROPERTY.matcher(part).matches()) {
                return false;
            }
        }
        return true;
    }
}
