/*
 * Builds the application's permission model at startup from the module XML files and the shiro
 * tags in HTML templates, writes it to authDataTemp.xml with JAXB, and serves it as Auth*
 * entities. initAuthData drives the work: it scans HTML into opHtmlMap, then createSys,
 * createResource, filterResource and createOperate build the system, resource and operation tree,
 * registering each operation code in allOperateMap. It then adds dashboard chart cards as
 * operations of a "dashboard" resource. getSystems and getOperations later convert authData once
 * and cache the result, so initAuthData must have run before them. The id counters and both maps
 * are instance state shared by all these steps.
 */
package com.zk.auth.init.bean;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthSystem;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.auth.util.AuthCreateAuthDataUtil;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.FileReadUtil;
import com.zk.common.util.GsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class AuthDataReslover {
    /**
     * The logger is registered under AuthCreateAuthDataUtil's class, so entries from this class
     * are logged under that category.
     */
    private static Logger logger = Logger.getLogger(AuthCreateAuthDataUtil.class);

    /**
     * Counters for ids. sysId is used by createSys, resId by filterResource and initChartOperates,
     * and opId by createOperateByFilter and initChartOperates. They start at 1, only increase, and
     * are never reset on this instance.
     */
    private int sysId = 1;
    private int resId = 1;
    private int opId = 1;


    /**
     * xml id
     */
    private static final String ID_PROPERTY = "id";
    /**
     * xml code
     */
    private static final String CODE_PROPERTY = "code";
    /**
     * xml name
     */
    private static final String NAME_PROPERTY = "name";
    /**
     * xml text
     */
    private static final String TEXT_PROPERTY = "text";
    /**
     * xml path
     */
    private static final String PATH_PROPERTY = "path";
    /**
     * xml disabled
     */
    private static final String DISABLED_PROPERTY = "disabled";
    /**
     * xml shiro
     */
    private static final String SHIRO_PROPERTY = "shiro";
    // 业务用角色值
    private static final String ROLE_PROPERTY = "role";
    // 是否是默认的仪表盘资源
    private static final String DEF_DASHBOARD = "defDashboard";
    // 浏览权限
    public static final String BROWSE = "browse";

    /**
     * Registry of operations keyed by code. The first occurrence of a code fixes its id and name,
     * and later resources reuse that id. Its values become authData's operation list in
     * initAuthData.
     */
    private Map<String, Operation> allOperateMap = new HashMap<>();
    /**
     * Nesting is system code, then resource code, then operation code, mapped to the tag's text.
     * filterHTML fills it and createOperate reads it.
     */
    private Map<String, Map<String, Map<String, String>>> opHtmlMap = new HashMap<>();
    /**
     * This list is static, so every instance shares it. getResources appends to it on each build
     * of the system cache, and setDefDashboardList replaces its contents.
     */
    private static List<AuthUserDashboard> defDashboardList = new ArrayList<>();
    private static final String TEMP_AUTH_XML_FILE_PATH = "authDataTemp.xml";

    /**
     * Holds the systems and operations that initAuthData sets. getSystems, getOperations and
     * getOperationById all read from it.
     */
    private AuthData authData = new AuthData();
    /**
     * These caches are built lazily and stay null until the first getter call builds them.
     */
    private List<AuthSystem> authSystems;
    private List<AuthResource> authResources;
    private List<AuthOperate> authOperates;
    /**
     * Assigned only in createDashboard, so it stays null when initAuthData skipped its
     * web-environment branch.
     */
    private List<Map<String, Object>> authDashboardChart;

    public List<Map<String, Object>> getDashboardChart () {
        return authDashboardChart;
    }

    /**
     * 通过过滤条件获取附加数据
     * @param filter 格式：<pre>{"module":"base"}</pre>
     * @return
     */
    public List<Map<String, Object>> getDashboardChartByFilter (String filter) {
        if (filter != null && filter.startsWith("{") && filter.endsWith("}")) {
            List<Map<String, Object>> temp = Lists.newArrayList();

            Map<String, Object> params = GsonUtil.fromJson(filter, Map.class);

            for (Map<String, Object> item : authDashboardChart) {
                boolean unEqual = false; // item中是否有不等于params中值的
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    Object itemVal = item.get(key);
                    // Items are matched by substring on string forms, not by equality. A key is
                    // skipped when either side is null, so a key missing from the item never
                    // excludes it. For example, {"module":"base"} keeps cards of module "base" and
                    // also "database". Boolean true matches because "true" contains "true".
                    if (value != null && itemVal != null && !itemVal.toString().contains(value.toString())) {
                        unEqual = true;
                        break;
                    }
                }

                if (!unEqual) {
                    // params中key相同时并且值也相同
                    temp.add(item);
                }
            }

            return temp;
        }

        return authDashboardChart;
    }

    /**
     * 获取工作台附加图标
     * 
     * 格式<pre>module="base"</pre> 或 格式：<pre>"{module:'test'}"</pre> // 自定义参数
     * <pre>isFix=true</pre> 格式：<pre>"{isFix:true}"</pre>
     * @return
     */
    public List<Map<String, Object>> getDashboardChart (String filter) {
        // Null, empty and the literal "module" all return the full list. "isFix" becomes
        // {isFix:true}, and text starting with "{" is passed through unchanged. Any other word is
        // taken as a module code, so "base" becomes {module:'base',isFix:false} and keeps the
        // non-fixed cards of modules whose code contains "base".
        if (filter != null && !filter.equals("") && !filter.equals("module")) {
            if (filter.equals("isFix")) {
                return getDashboardChartByFilter("{isFix:true}");
            } else if (filter.equals("module") || filter.startsWith("{")) {
                return getDashboardChartByFilter(filter);
            } else {
                return getDashboardChartByFilter("{module:'" + filter + "',isFix:false}");
            }
        } else {
            return authDashboardChart;
        }
    }

    public List<AuthOperate> getOperations() {
        if (authOperates == null) {
            List<AuthOperate> operations = Lists.newArrayList();

            List<Operation> ops = authData.getOperations();

            // sort by id
            Collections.sort(ops, new Comparator<Operation>() {
                @Override
                public int compare(Operation o1, Operation o2) {
                    if (o1.getId() > o2.getId()) {
                        return 1;
                    } else if (o1.getId() < o2.getId()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            for (Operation op : ops) {
                AuthOperate authOperate = op.toAuthOperate();
                operations.add(authOperate);
            }

            authOperates = operations;
        }

        return authOperates;
    }

    /**
     * 通过操作ID获取操作对象
     * @param id 操作ID
     * @return
     */
    private Operation getOperationById(Integer id) {
        // A linear scan that returns the first operation whose id equals the given id, or null
        // when none matches.
        List<Operation> ops = authData.getOperations();
        for (Operation op : ops) {
            if (id.equals(op.getId())) { return op; }
        }
        return null;
    }

    public List<AuthSystem> getSystems() {
        // The system tree is built once. The local authResources list gathers every resource at
        // every depth and is stored as a flat list for getOperateResource. mapCodeAuthOperate is
        // shared across all systems, so each operation code maps to a single AuthOperate instance
        // everywhere.
        if (authSystems == null) {

            List<AuthSystem> systems = Lists.newArrayList();

            List<AuthResource> authResources = Lists.newArrayList();

            List<Sys> _systems = authData.getSystems();

            Map<String, AuthOperate> mapCodeAuthOperate = Maps.newHashMap();
            for (Sys sys : _systems) {
                AuthSystem system = new AuthSystem();
                system.setCode(sys.getCode());
                system.setName(sys.getName());
                // The creation time is the time of this build, not anything read from the XML.
                system.setCreateTime(new Timestamp((new Date()).getTime()));
                system.getAuthResourceList().addAll(getResources(sys.getResources(), system, null, authResources,
                        mapCodeAuthOperate));

                systems.add(system);
            }

            // Both caches are set together. This is why getOperateResource's null check on
            // authResources can trigger a full build.
            this.authSystems = systems;
            this.authResources = authResources;
        }

        return authSystems;
    }

    /**
     * 通过code获取系统对象
     * @param code
     * @return
     */
    public AuthSystem getSystemByCode(String code) {
        // Calling getSystems triggers the lazy build if needed. The method returns null when no
        // system code matches.
        List<AuthSystem> systems = getSystems();
        for (AuthSystem system : systems) {
            if (system.getCode().equals(code)) { return system; }
        }
        return null;
    }


    /**
     * 使map中的key的值有默认值
     * @param map
     * @param key
     * @param def
     */
    private void setMapDefaultValue(Map map, String key, Object def) {
        // A null value or a value whose string form is empty counts as missing. Existing values
        // such as 0 or false are kept, while an absent "col" becomes 1.
        Object value = map.get(key);
        if (value == null || value.toString().equals("")) {
            map.put(key, def);
        }
    }
    
    /**
     * 读取各模块的Dashboard.xml，生成工作台可视化数据
     * @param sys
     */
    private void createDashboard (List<Sys> sys) {
        // The list is reset on every call, and cards are appended in the order of the systems.
        authDashboardChart = Lists.newArrayList();
        
        for (Sys s : sys) {
            String sysCode = s.getCode();
            // The file is read from the root as <code>/<code>Dashboard.xml, for example
            // base/baseDashboard.xml. If the file is missing, that system is skipped without
            // logging.
            String filePath = ClassUtil.getRootPath() + File.separator + sysCode + File.separator + sysCode + "Dashboard.xml";
            
            File file = new File(filePath);
            if (file.exists()) {
                SAXReader saxReader = new SAXReader();

                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    Document document = saxReader.read(is);
                    Element resElement = document.getRootElement();
                    
                    // Each child of the root element is one card, and its name, image and path are
                    // read from child elements.
                    List<Element> list = resElement.elements();
                    if (!list.isEmpty()) {
                        for (Element chartElement : list) {
                            String name = chartElement.elementText("name");
                            String image = chartElement.elementText("image");
                            String path = chartElement.elementText("path");
                            
                            // Defaults are built from the system code and card name. For sysCode
                            // "base" and name "user", the image is "base/images/user.png" and the
                            // path is "base_user.action".
                            if (image == null || image.trim().equals("")) {
                                image = sysCode + "/images/" + name + ".png";
                            }

                            if (path == null || path.trim().equals("")) {
                                path = sysCode + "_" + name + ".action";
                            }

                            Map<String, Object> chart = Maps.newHashMap();
                            // Every child element is copied under its tag name. Text made only of
                            // digits becomes an Integer, so "007" becomes 7 while "-1" stays a
                            // string. Exactly "true" or "false" becomes a Boolean, and anything
                            // else stays trimmed text. A digit string too long for an int makes
                            // Integer.parseInt throw, and that exception is not among the ones
                            // caught below.
                            for (Object child : chartElement.elements()) {
                                Element temp = (Element)child;
                                String text = temp.getTextTrim();
                                if (text.matches("[\\d]+")) {
                                    chart.put(temp.getName(), Integer.parseInt(text));
                                } else if (text.equals("false") || text.equals("true")) {
                                    chart.put(temp.getName(), Boolean.parseBoolean(text));
                                } else {
                                    chart.put(temp.getName(), text);
                                }
                            }

                            // 可视化附加参数
                            setMapDefaultValue(chart, "isFix", false);    // 是否固定
                            setMapDefaultValue(chart, "position", "top");    // 固定位置：top,bottom
                            setMapDefaultValue(chart, "theme", "white");    // 颜色
                            setMapDefaultValue(chart, "col", 1);    // 当前卡片占的列数
                            setMapDefaultValue(chart, "row", 1);    // 当前卡片占的行数
                            setMapDefaultValue(chart, "order", 1);    // 排列顺序
                            
                            // These puts replace whatever the copy loop stored under the same
                            // keys. image and path get their trimmed values with defaults applied,
                            // and module and moduleName always come from the owning system.
                            chart.put("image", image.trim());
                            chart.put("path", path.trim());
                            chart.put("module", sysCode);    // 所属模块code
                            chart.put("moduleName", s.getName());    // 所属模块名称
                            
                            authDashboardChart.add(chart);
                        }
                    }
                } catch (DocumentException e) {
                    logger.error("read Dashboard.xml exception:" + filePath, e);
                } catch (FileNotFoundException e) {
                    logger.error("read Dashboard.xml exception:" + filePath, e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        logger.error("load Dashboard.xml exception", e);
                        // Only a failure to close the stream is escalated, as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
    
    /**
     * 初始化外联数据权限
     */
    private void initChartOperates () {
        // This runs only when at least one card exists and a system with code "base" is present.
        if (!authDashboardChart.isEmpty()) {
            Sys sys = null;
            // 1.找到base-sys
            // 2.添加资源dashboard(固定)
            // 3.添加操作
            for (Sys s : authData.getSystems()) {
                if (s.getCode().equals("base")) {
                    sys = s;
                    break;
                }
            }
            // 没有base系统时不添加
            if (sys == null) {
                return;
            }
            
            // 资源
            Resource res = new Resource();
            res.setId(this.resId);
            res.setCode("dashboard");
            res.setName("${base_param_dashboardChart}");
            res.setDefDashboard(false);
            res.setPath("/dashboard.action");
            
            List<Operation> operations = Lists.newArrayList();
            // 操作
            for (Map<String, Object> chart : authDashboardChart) {
                Operation operate = new Operation();
                operate.setCode(chart.get("name").toString());
                operate.setId(this.opId);
                operate.setName(chart.get("text").toString());
                operations.add(operate);
                // put replaces any operation already registered under the same code. For example,
                // a card named "browse" would replace the shared browse entry that other resources
                // reference by id.
                allOperateMap.put(operate.getCode(), operate);
                this.opId++;
            }
            this.resId++;
            res.setOperations(operations);
            
            // Appending to base's resources means getSystems later converts this resource like any
            // menu resource.
            sys.getResources().add(res);
        }
    }

    
    /**
     * 获取资源接口
     * @param _resources 资源列表
     * @param system // 系统对象
     * @return
     */
    private List<AuthResource> getResources(List<Resource> _resources, AuthSystem system, AuthResource parent,
            List<AuthResource> authResources, Map<String, AuthOperate> mapCodeAuthOperate) {
        // Converts the Resource tree into an AuthResource tree recursively, linking each node to
        // its system and its parent.
        List<AuthResource> resources = Lists.newArrayList();
        for (Resource resource : _resources) {
            AuthResource authResource = new AuthResource();
            authResource.setAuthSystem(system);
            authResource.setCode(resource.getCode());
            authResource.setName(resource.getName());
            authResource.setCreateTime(new Timestamp((new Date()).getTime()));
            authResource.setDisabled(resource.isDisabled());
            authResource.setParentResource(parent);
            authResource.setRoleName(resource.getRole());
            authResource.setActionLink(resource.getPath());


            // Children are converted before this node's operations. Because the recursive call
            // appends them to the flat authResources list first, each child precedes its parent in
            // that list.
            List<Resource> subResources = resource.getResources();
            if (subResources != null && subResources.size() > 0) {
                authResource
                        .setChildResourceList(getResources(subResources, system, authResource, authResources,
                                mapCodeAuthOperate));
            }

            // add operation
            Set<AuthOperate> authOperates = Sets.newHashSet();

            List<Operation> ops = resource.getOperations();
            for (Operation _op : ops) {

                // The operation is resolved by id from the full registry. Per-resource copies for
                // reused codes carry only an id (see createOperateByFilter), so code and name come
                // from the registry entry.
                Operation op = getOperationById(_op.getId());

                if (op != null) {

                    // This sets the role on the shared registry Operation. The stored Operation
                    // keeps the role of the last resource that reaches it, while the cached
                    // AuthOperate for a code is built at its first encounter.
                    op.setRole(resource.getRole());

                    AuthOperate authOperate = null;

                    // Reusing the cached instance means resources and systems that share an
                    // operation code hold the same AuthOperate.
                    if (mapCodeAuthOperate.containsKey(op.getCode())) {
                        authOperate = mapCodeAuthOperate.get(op.getCode());
                    } else {
                        authOperate = op.toAuthOperate();

                        mapCodeAuthOperate.put(op.getCode(), authOperate);
                    }

                    authOperates.add(authOperate);
                }
            }
            authResource.getAuthOperateSet().addAll(authOperates);

            resources.add(authResource);

            authResources.add(authResource);

            // Resources flagged defDashboard are appended to the static default list each time
            // this conversion runs.
            if (resource.isDefDashboard()) {
                AuthUserDashboard dashboard = new AuthUserDashboard();
                dashboard.setAuthResource(authResource);
                defDashboardList.add(dashboard);
            }
        }

        return resources;
    }

    /**
     * 通过操作code，获得管理资源集合
     * @param code
     * @return
     */
    private List<AuthResource> getOperateResource(String code) {
        List<AuthResource> authResources = Lists.newArrayList();

        // The flat list exists only after a system build, so one is forced first. The loop then
        // returns every resource, at any depth, whose operation set contains the code, each
        // resource at most once because of the break.
        if (this.authResources == null) {
            getSystems();
        }

        for (AuthResource resource : this.authResources) {
            Set<AuthOperate> authOperateSet = resource.getAuthOperateSet();
            if (authOperateSet != null) {
                for (AuthOperate authOperate : authOperateSet) {
                    if (authOperate.getCode().equals(code)) {
                        authResources.add(resource);
                        break;
                    }
                }
            }
        }

        return authResources;
    }

    @PostConstruct
    public AuthData initAuthData() {

        // 在web环境，才做这些操作
        if (ApplicationContextUtil.isWebEnv()) {

            // 获取所有HTML文件
            List<File> htmlFileList = getAllHTMLFile();

            // 处理HTML中的shiro权限，将其保存到opHtmlMap中
            for (File file : htmlFileList) {
                filterHTML(file);
            }

            List<Sys> syses = createSys();
            authData.setSystems(syses);
            
            // 初始化工作台可视化数据
            createDashboard(syses);
            // 将外联数据资源操作到资源结构中
            initChartOperates();

            // 全部操作
            List<Operation> operations = Lists.newArrayList();
            // allOperateMap returns its values in hash order, and getOperations sorts them by id
            // later.
            operations.addAll(allOperateMap.values());

            authData.setOperations(operations);

            // 写到本地xml
            try {
                // The XML file is written at the classpath root. Any failure aborts bean
                // initialization with a RuntimeException.
                File file = new File(ClassUtil.getClassPath() + "/" + TEMP_AUTH_XML_FILE_PATH);
                JAXBContext jaxbContext = JAXBContext.newInstance(AuthData.class);
                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                jaxbMarshaller.marshal(authData, file);
            } catch (Exception e) {
                logger.error("write auth data error to " + TEMP_AUTH_XML_FILE_PATH, e);
                throw new RuntimeException(e);
            }
        } else {
            // Outside a web environment, authData is returned without systems or operations ever
            // being set.
            logger.warn("no web env, don't init findAllFileByFileType.");
        }


        return authData;
    }

    /**
     * Reads public/sysMenu.xml. Only top-level children whose shiro attribute ends with ":sys"
     * become systems. The code is the text before the first colon, so shiro="base:sys" gives code
     * "base". The name comes from the text attribute, falling back to the code, and the path comes
     * from the id attribute.
     */
    public List<Sys> createSys() {
        List<Sys> syses = Lists.newArrayList();

        File file = new File(ClassUtil.getRootPath() + "/public/sysMenu.xml");
        SAXReader saxReader = new SAXReader();

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The document is parsed from the File itself. A missing file already fails when the
            // stream is opened and is rethrown below.
            Document document = saxReader.read(file);
            Element root = document.getRootElement();
            List<?> sysElements = root.elements();
            Iterator<?> it = sysElements.iterator();
            while (it.hasNext()) {
                Element sysElement = (Element)it.next();
                String shiroStr = sysElement.attributeValue("shiro");
                if (shiroStr != null && shiroStr.endsWith(":sys")) {
                    String code = shiroStr.split(":")[0];
                    String text = sysElement.attributeValue(TEXT_PROPERTY);
                    String path = sysElement.attributeValue(ID_PROPERTY);


                    Sys sys = new Sys();
                    sys.setId(sysId);
                    sys.setCode(code);
                    sys.setName((text == null) ? code : text);
                    sys.setPath(path);

                    // Resources are loaded before sysId advances, so they belong to the system
                    // that holds the current id.
                    createResource(sys);

                    sysId++;

                    syses.add(sys);
                }
            }
        } catch (DocumentException e) {
            // Unlike the per-module files, errors in the central menu are fatal and are rethrown.
            logger.error("load sysMenu.xml exception", e);
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            logger.error("load sysMenu.xml exception", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logger.error("load sysMenu.xml exception", e);
                throw new RuntimeException(e);
            }
        }

        return syses;
    }

    public void createResource(Sys sys) {
        String sysCode = sys.getCode();
        // The per-module menu is read as <code>/<code>Menu.xml. If the file is missing,
        // setResources is never called. If parsing fails, the error is logged and the system is
        // kept without resources.
        String filePath = ClassUtil.getRootPath() + File.separator + sysCode + File.separator + sysCode + "Menu.xml";

        File file = new File(filePath);
        if (file.exists()) {
            SAXReader saxReader = new SAXReader();

            InputStream is = null;
            try {
                is = new FileInputStream(file);
                Document document = saxReader.read(is);
                Element resElement = document.getRootElement();

                List<Resource> resources = Lists.newArrayList();
                filterResource(sysCode, resElement, resources);
                sys.setResources(resources);
            } catch (DocumentException e) {
                logger.error("read menu.xml exception:" + filePath, e);
            } catch (FileNotFoundException e) {
                logger.error("read menu.xml exception:" + filePath, e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    logger.error("load menu.xml exception", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }


    /**
     * Uses the current Struts request when an action context exists. Otherwise it passes a null
     * request, which skips the session lookup.
     */
    public static String i18n(Object object) {
        HttpServletRequest request = null;
        // ServletActionContext.getContext() 可能为空，此时不使用request
        if (ServletActionContext.getContext() != null) {
            request = ServletActionContext.getRequest();
        }
        return i18n(request, object);
    }
    
    /**
     * 将字符串中的${key}替换为国际化文本
     * 
     * @param request
     *            request对象，用于获取session中的值
     * @param object
     *            处理的对象
     * @return
     */
    @Deprecated
    public static String i18n(HttpServletRequest request, Object object) {
        // 校验参数
        String convertedStr = object != null ? object.toString() : "";

        String beforeTag = "${";
        String afterTag = "}";

        String key = "";

        // 通过前标签来分割、参数
        if (convertedStr.contains(beforeTag)) {

            // 获取key
            key = convertedStr.substring(convertedStr.indexOf(beforeTag) + beforeTag.length());

            // 去除尾标签
            if (key.indexOf(afterTag) > 0) {
                key = key.substring(0, key.indexOf(afterTag));

                // 如无嵌套标签，则进行替换
                if (!key.contains("${")) {
                    String keyStr = beforeTag + key + afterTag;

                    String text = "";

                    if (key.contains("!")) {
                        if (key.split("!").length > 1) {
                            text = key.split("!")[1];
                        } else {
                            text = "";
                        }
                        key = key.split("!")[0];
                    }


                    // 如session中有该key，则使用session中的国际化配置
                    if (request != null && request.getSession().getAttribute(key.trim()) != null) {
                        text = (String)request.getSession().getAttribute(key.trim());
                    } else {
                        // 如在web环境，使用配置中的国际化，否则使用原文
                        if (ApplicationContextUtil.isWebEnv()) {
                            text =
                                    (ApplicationContextUtil.getValue(key) != null && !"".equals(ApplicationContextUtil
                                            .getValue(key))) ? ApplicationContextUtil.getValue(key) : key;
                        } else {
                            text = key;
                        }
                    }

                    // String.replace substitutes every occurrence of the same placeholder in a
                    // single pass.
                    convertedStr = convertedStr.replace(keyStr, text);


                    // 下一个
                    convertedStr = i18n(request, convertedStr);
                }

            }
        }

        return convertedStr;
    }

    /**
     * 根据条件判断是否显示
     * 
     * @param extension
     *            条件
     * @return
     */
    public boolean isShowExtension(String extension) {

        // Backticks become single quotes, and placeholders are then resolved through i18n. Only
        // expressions that start with "true" or "false" are evaluated, and all others return true.
        // Parts are separated by "#". A literal "false" part gives false. "a==b" gives false
        // unless the sides are equal ignoring case, and "a!=b" gives false when they are equal.
        // Parts with neither operator are ignored. For example, "true#${lang}==zh" with lang
        // resolving to "en" becomes "true#en==zh" and returns false.
        extension = extension.replace("`", "\'");

        // 处理国际化信息
        extension = i18n(extension);

        // 处理多条件
        if (extension.startsWith("true") || extension.startsWith("false")) {

            String[] strArr = extension.split("#");

            String tempExtension = "";

            for (int i = 0; i < strArr.length; i++) {

                tempExtension = strArr[i];

                if (tempExtension.equals("true") || tempExtension.equals("false")) {

                    // 如果为false，直接返回false
                    if (tempExtension.equals("false")) { return false; }
                } else {

                    if (tempExtension.contains("==")) {

                        if (!tempExtension.split("==")[0].equalsIgnoreCase(tempExtension.split("==")[1])) { return false; }

                    } else if (tempExtension.contains("!=")) {

                        if (tempExtension.split("!=")[0].equalsIgnoreCase(tempExtension.split("!=")[1])) { return false; }

                    }
                }
            }
        }

        return true;
    }

    /**
     * Walks the menu tree. An element becomes a Resource when its shiro value ends with ":res",
     * contains "<sysCode>:" and passes its isShow condition. Its children are then searched as
     * sub-resources. Any other element is transparent, and its children are searched at the
     * current level.
     */
    private void filterResource(String sysCode, Element targetElement, List<Resource> resources) {

        List<?> elements = targetElement.elements();
        if (elements != null && elements.size() > 0) {
            Iterator<?> it = elements.iterator();
            while (it.hasNext()) {
                Element resElement = (Element)it.next();
                String shiroStr = resElement.attributeValue(SHIRO_PROPERTY);
                String text = resElement.attributeValue(TEXT_PROPERTY);
                String path = resElement.attributeValue(ID_PROPERTY);
                String disabled = resElement.attributeValue(DISABLED_PROPERTY);
                String roleName = resElement.attributeValue(ROLE_PROPERTY);
                /*
                 * 是否展示该权限
                 */
                String isShow = resElement.attributeValue("isShow");
                /*
                 * 是否是默认的仪表盘资源
                 */
                String defDashboard = resElement.attributeValue(DEF_DASHBOARD);

                boolean isDisabled = parseBooleanValue(disabled);
                boolean isDefDashboard = parseBooleanValue(defDashboard);
                // The test uses contains rather than a prefix match, so for sysCode "base" both
                // "base:user:res" and "database:x:res" qualify.
                if (shiroStr != null && shiroStr.endsWith(":res") && shiroStr.contains(sysCode + ":")) {

                    // 如果存在展示条件，并且符合展示条件，则展示，否则，进入递归
                    if ("".equals(isShow) || isShow == null || isShowExtension(isShow)) 
                    {
                            // The resource code is the second colon segment, so "base:user:res"
                            // gives "user".
                            String resCode = shiroStr.split(":")[1];

                        Resource resource = new Resource();
                        resource.setId(resId);
                        resource.setCode(resCode);
                        resource.setName(text);
                        resource.setPath(path);
                        resource.setDisabled(isDisabled);
                        resource.setRole(roleName);
                        resource.setDefDashboard(isDefDashboard);

                        // 查找相关操作
                        List<Operation> operates = Lists.newArrayList();
                        // Operations are gathered before the children are walked, and the
                        // children's own createOperate calls draw further opId values.
                        createOperate(sysCode, resCode, operates);
                        // 递归查找
                        List<Resource> subResources = Lists.newArrayList();
                        filterResource(sysCode, resElement, subResources);
                        resource.setResources(subResources);

                        resource.setOperations(operates);

                        resources.add(resource);
                        resId++;
                    } else {
                        // When the isShow condition fails, the resource is hidden but its
                        // qualifying descendants are lifted into this level's list.
                        filterResource(sysCode, resElement, resources);
                    }

                } else {
                    filterResource(sysCode, resElement, resources);
                }
            }
        }
    }

    /**
     * 创建操作
     * 
     * @param sysCode
     * @param resCode
     * @param operates
     */
    private void createOperate(String sysCode, String resCode, List<Operation> operates) {
        // Looks for the page file as <sysCode>/xml/<resCode>.page.xml. If it is missing, the first
        // run of capital, lowercase letters and capital in resCode is taken as a module prefix.
        // For example, "SysUserList" matches "SysU", giving prefix "Sys" and the path
        // sys/xml/SysUserList.page.xml. If that is missing too and sysCode is "base", the prefix
        // is replaced to give base/xml/BaseUserList.page.xml.
        String root = sysCode;
        File resFile = new File(ClassUtil.getRootPath() + "/" + root + "/xml" + "/" + resCode + ".page.xml");
        // 当前模块下不存在时，按资源code中的模块前缀查找
        if (!resFile.exists()) {
            Pattern pa = Pattern.compile("[A-Z]{1}[a-z]+[A-Z]{1}");
            Matcher ma = pa.matcher(resCode);
            if (ma.find()) {
                String text = ma.group();
                String resRoot = text.substring(0, text.length() - 1);
                resFile =
                        new File(ClassUtil.getRootPath() + "/" + resRoot.toLowerCase() + "/xml" + "/" + resCode
                                + ".page.xml");
                if (!resFile.exists()) {
                    // 仍不存在时，将资源code中的模块前缀替换为当前模块名
                    String tempRresCode =
                            resCode.replace(resRoot, sysCode.substring(0, 1).toUpperCase() + sysCode.substring(1));
                    resFile =
                            new File(ClassUtil.getRootPath() + "/" + root + "/xml" + "/" + tempRresCode + ".page.xml");
                }
            }
        }

        // opCodeList removes duplicate codes within this one resource. Every resource gets browse
        // first, then page.xml operations, then HTML operations.
        List<String> opCodeList = new ArrayList<>();
        // 为所有资源增加浏览权限
        createOperateByFilter(BROWSE, "${common_op_browse}", opCodeList, operates);

        // 解析page.xml
        if (resFile.exists()) {
            Document document = null;
            String text = FileReadUtil.readToString(resFile, "utf-8");
            // Each "{#}" in the page text is replaced with the system code before parsing.
            text = text.replace("{#}", sysCode);
            try {
                document = DocumentHelper.parseText(text);
                Element rootElement = document.getRootElement();
                // 解析page.xml
                filterOperate(resCode, rootElement, opCodeList, operates);
            } catch (DocumentException e) {
                // An invalid page.xml only logs a warning, and the resource keeps its browse and
                // HTML operations.
                logger.warn("incorrect page.xml : " + resFile.getName(), e);
            }
        }

        // 解析html
        // 获取html中的操作
        if (opHtmlMap.get(sysCode) != null && opHtmlMap.get(sysCode).get(resCode) != null) {
            for (Map.Entry<String, String> entry : opHtmlMap.get(sysCode).get(resCode).entrySet()) {
                String opCode = entry.getKey().toString();
                String text = entry.getValue().toString();
                createOperateByFilter(opCode, text, opCodeList, operates);
            }
        }


    }

    /**
     * 递归解析page.xml中属于该资源的操作
     * 
     * @param resCode
     * @param targetElement
     * @param opCodeList
     * @param operates
     */
    private void filterOperate(String resCode, Element targetElement, List<String> opCodeList, List<Operation> operates) {

        // Elements whose shiro value has exactly three colon segments are consumed as operations
        // and not descended into. All other elements are searched recursively.
        List<?> elements = targetElement.elements();
        if (elements.size() > 0) {
            Iterator<?> it = elements.iterator();
            while (it.hasNext()) {
                Element tempElement = (Element)it.next();
                String shiroStr = tempElement.attributeValue(SHIRO_PROPERTY);
                if (shiroStr != null && shiroStr.split(":").length == 3) {
                    String resCode_ = shiroStr.split(":")[1];// 此页面中权限所属于的资源
                    String opCode = shiroStr.split(":")[2];
                    // 按扩展条件过滤操作
                    if (!AuthPermUtil.filterByExtension(opCode)) {
                        continue;
                    }

                    // The code is cut at the first "#", so "edit#x" becomes "edit". Because
                    // indexOf must be greater than 0, a code starting with "#" is kept whole.
                    opCode =
                            opCode.substring(0, (opCode.indexOf("#") > 0) ? opCode.indexOf("#") : opCode.length());

                    String text = tempElement.attributeValue(TEXT_PROPERTY);
                    // Only operations whose middle segment equals this resource's code are added.
                    // A page can list operations for several resources.
                    if (resCode_.equals(resCode)) {
                        createOperateByFilter(opCode, text, opCodeList, operates);
                    }
                } else {
                    filterOperate(resCode, tempElement, opCodeList, operates);
                }
            }
        }
    }


    /**
     * 创建操作，通过过滤配置去屏蔽多余的操作
     * 
     * @param opCode
     * @param text
     * @param resOpCodeList
     * @param operates
     */
    private void createOperateByFilter(String opCode, String text, List<String> resOpCodeList, List<Operation> operates) {
        // 去除重复
        if (!resOpCodeList.contains(opCode)) {
            // 新建操作，未登记过的操作同时记录到全部操作中
            Operation op = new Operation();

            if (allOperateMap.get(opCode) == null) {
                op.setId(opId);
                op.setCode(opCode);
                op.setName((text == null) ? opCode : text);
                allOperateMap.put(opCode, op);

                opId++;
            } else {
                op.setId(allOperateMap.get(opCode).getId());
            }

            // 添加操作
            operates.add(op);

            // 记录已添加的code
            resOpCodeList.add(opCode);
        }
    }



    /**
     * 过滤HTML
     * 
     * @param file
     */
    private void filterHTML(File file) {
        // Reads the whole file, with its length converted to an int. Any exception logs a warning
        // and skips only this file.
        try {
            Long fileLength = file.length();
            byte[] fileContent = new byte[fileLength.intValue()];
            FileInputStream in = new FileInputStream(file);
            in.read(fileContent);
            in.close();

            String htmlContent = new String(fileContent, "UTF-8");

            // Matches tags such as <@shiro.hasPermission name="base:user:add" text="Add">. This
            // stores "Add" under base, then user, then add. name must be three word-character
            // segments, and text must follow after a single space.
            Pattern pa = Pattern.compile("<@shiro.hasPermission name=\"(\\w+:\\w+:\\w+)\" text=\"(.*?)\">");

            Matcher ma = pa.matcher(htmlContent);

            while (ma.find()) {
                String[] shiroStrs = ma.group(1).split(":");
                String text = ma.group(2);

                if (opHtmlMap.get(shiroStrs[0]) == null) {
                    opHtmlMap.put(shiroStrs[0], new HashMap<String, Map<String, String>>());
                }

                if (opHtmlMap.get(shiroStrs[0]).get(shiroStrs[1]) == null) {
                    opHtmlMap.get(shiroStrs[0]).put(shiroStrs[1], new HashMap<String, String>());
                }

                // The first text seen for a given system, resource and operation triple is kept,
                // and later tags with the same triple are ignored.
                if (opHtmlMap.get(shiroStrs[0]).get(shiroStrs[1]).get(shiroStrs[2]) == null) {
                    opHtmlMap.get(shiroStrs[0]).get(shiroStrs[1]).put(shiroStrs[2], text);
                }
            }

        } catch (Exception e) {
            logger.warn("read file exception: " + file.getName(), e);
        }
    }


    /**
     * 获取所有HTML文件
     * 
     * @return
     */
    private List<File> getAllHTMLFile() {
        List<File> htmlFileList = new ArrayList<File>();
        findAllFileByFileType(ClassUtil.getRootPath(), htmlFileList, "html");
        return htmlFileList;
    }


    /**
     * 获取所有对应类型文件，放入fileList
     * 
     * @param rootPath
     * @param fileList
     * @param fileType
     */
    private void findAllFileByFileType(String rootPath, List<File> fileList, String fileType) {
        // Recurses through directories, skipping any whose path contains "WEB-INF". listFiles
        // returns null for a missing path or a plain file, so that case adds nothing. Files are
        // matched by a name ending in "." plus the type.
        File file = new File(rootPath);
        File[] subFile = file.listFiles();
        if (subFile != null) {
            for (int i = 0; i < subFile.length; i++) {
                if (subFile[i].isDirectory() && !subFile[i].getPath().contains("WEB-INF")) {
                    findAllFileByFileType(subFile[i].getAbsolutePath(), fileList, fileType);
                } else if (subFile[i].getName().endsWith("." + fileType)) {
                    fileList.add(subFile[i]);
                }
            }
        }
    }

    public boolean parseBooleanValue(String value) {
        // Only "true", in any letter case, gives true. Null and every other value give false.
        if (StringUtils.defaultString(value).toLowerCase().equals("true")) { return true; }
        return false;
    }

    /**
     * The returned entries are new objects made by copy from defDashboardList, so setting the
     * user here leaves the shared list and entries returned by an earlier call unchanged.
     */
    public List<AuthUserDashboard> getDefDashboardList(AuthUser authUser) {
        List<AuthUserDashboard> tempDashboardList = new ArrayList<>();
        copy(defDashboardList, tempDashboardList);
        for (AuthUserDashboard dashboard : tempDashboardList) {
            dashboard.setAuthUser(authUser);
        }
        return tempDashboardList;
    }

    public void setDefDashboardList(List<AuthResource> resourceList) {
        // Because the list is static, this replaces the defaults for every instance. A later
        // system build on any instance would append its flagged resources to the list again.
        defDashboardList.clear();
        for (AuthResource authResource : resourceList) {
            AuthUserDashboard dashboard = new AuthUserDashboard();
            dashboard.setAuthResource(authResource);
            defDashboardList.add(dashboard);
        }
    }

    /**
     * Only the resource reference is copied into each new entry, and no other field of the source
     * entries is carried over.
     */
    private void copy(List<AuthUserDashboard> src, List<AuthUserDashboard> dest) {
        for (int i = 0; i < src.size(); i++) {
            AuthUserDashboard authUserDashboard = new AuthUserDashboard();
            authUserDashboard.setAuthResource(src.get(i).getAuthResource());
            dest.add(authUserDashboard);
        }
    }

    /**
     * Returns the flat list of resources at every depth. It is null until getSystems or
     * getOperateResource has built it.
     */
    public List<AuthResource> getAuthResources() {
        return authResources;
    }
}
