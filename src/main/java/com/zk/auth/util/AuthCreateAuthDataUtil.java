/*
 * Builds and loads permission seed data for systems, resources and operations. createAuthXMLFile
 * scans HTML files under the root path for shiro permission tags, reads sysMenu.xml plus each
 * system's menu and page XML, assigns sequential ids and writes initAuthDataTemp.xml to the class
 * path. getAuthList reads that file back into a flat list of AuthOperate, AuthSystem and
 * AuthResource objects. Generation shares the id counters and operate maps on the instance, and
 * the HTML scan must finish before systems are built. The maps are nulled when createAuthXMLFile
 * ends, so generate once per instance.
 */
package com.zk.auth.util;

import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthSystem;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.FileReadUtil;
import com.zk.common.util.ResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.core.io.Resource;

public class AuthCreateAuthDataUtil {

    private static Logger logger = Logger.getLogger(AuthCreateAuthDataUtil.class);

    /**
     * Attribute names shared by the writer and the reader of the generated XML.
     */
    private final String ID = "id";

    private final String CODE = "code";

    private final String NAME = "name";

    private final String PATH = "path";

    private final String DISABLED = "disabled";

    /**
     * Operation code that every resource receives first, before codes from its page XML or HTML.
     */
    public static final String BROWSE = "browse";

    private final String XML_FILE_PATH = "initAuthDataTemp.xml";

    /**
     * Next resource id. One counter runs across all systems, starting at 1, so resource ids are
     * unique in the whole file.
     */
    private int resId = 1;

    /**
     * Next operation id, advanced only when a new operation code appears.
     */
    private int opId = 1;

    /**
     * Maps each operation code to its AuthOperate, so a code seen under several resources keeps
     * the id it got first.
     */
    private Map<String, AuthOperate> allOperateMap = new HashMap<String, AuthOperate>();

    /**
     * Codes in first-seen order, which is also id order; the HashMap alone has no order, and this
     * list drives the op section of the output.
     */
    private List<String> allOperateOrderList = new ArrayList<>();

    /**
     * Maps system code to resource code to operation code to label, filled from HTML tags; the
     * first label seen for a key is kept.
     */
    private Map<String, Map<String, Map<String, String>>> opHtmlMap = new HashMap<String, Map<String, Map<String, String>>>();

    /**
     * Expects a root whose auth children carry a type attribute. Children of type "op" become
     * AuthOperate; children of any other type become AuthSystem, each followed by its resource
     * tree.
     */
    public List<Object> getAuthList(){

        List<Object> authList = new ArrayList<Object>();

        logger.info("load " + XML_FILE_PATH);

        Resource resource = ResourceUtil.loadResourcesOne(XML_FILE_PATH);

        if (resource == null) {
            logger.error(XML_FILE_PATH + " no exists");
            // A missing file stops the load with an unchecked exception rather than returning an
            // empty list.
            throw new RuntimeException(XML_FILE_PATH + " no exists");
        }

        SAXReader saxReader = new SAXReader();

        InputStream is = null;

        try {
            is = resource.getInputStream();

            Document document = saxReader.read(is);

            //获取根节点元素对象
            Element root = document.getRootElement();

            //遍历所有子节点
            for (@SuppressWarnings("rawtypes")
             Iterator authIterator = root.elementIterator(); authIterator.hasNext(); ) {
                Element authElement = (Element) authIterator.next();
                for (@SuppressWarnings("rawtypes")
                     Iterator objIterator = authElement.elementIterator(); objIterator.hasNext(); ) {
                    Element objElement = (Element) objIterator.next();
                    if ("op".equals(authElement.attributeValue("type"))) {
                        AuthOperate operate = new AuthOperate();
                        // A missing or non-numeric id throws NumberFormatException, which the
                        // catch blocks below do not handle, so it propagates to the caller.
                        operate.setId(Integer.parseInt(objElement.attributeValue(ID)));
                        operate.setCode(objElement.attributeValue(CODE));
                        operate.setName(objElement.attributeValue(NAME));
                        operate.setCreateTime(new Timestamp(new Date().getTime()));
                        authList.add(operate);
                    } else {
                        AuthSystem system = new AuthSystem();
                        system.setId(Integer.parseInt(objElement.attributeValue(ID)));
                        system.setCode(objElement.attributeValue(CODE));
                        system.setName(objElement.attributeValue(NAME));
                        system.setCreateTime(new Timestamp(new Date().getTime()));
                        authList.add(system);
                        // Passing null as the parent starts the resource walk at system level; the
                        // system is already in the list, so its resources follow it.
                        getResource(authList, objElement, system, null);
                    }

                }
            }

        } catch(DocumentException e){
            logger.error("exception:", e);
            throw new RuntimeException(e);
        } catch(IOException e){
            logger.error("exception:", e);
            throw new RuntimeException(e);
        } finally{
            try{
                if(is != null){
                    is.close();
                }
            } catch(IOException e){
                logger.error("exception:", e);
                // A failure while closing the stream is also rethrown, even after a successful
                // parse.
                throw new RuntimeException(e);
            }
        }
        return authList;
    }

    /**
     * Walks one element's children recursively and adds each resource after its parent, so the
     * list is in parent-before-child order. Operate children attach only an id-bearing AuthOperate
     * to the enclosing resource, so they must sit inside a resource element; at system level
     * parentResource is null.
     */
    private void getResource(List<Object> authList, Element objElement, AuthSystem system, AuthResource parentResource){
        //标识是否存在资源节点
        boolean isNotExistResource = true;
        for (@SuppressWarnings("rawtypes")
             Iterator resIterator = objElement.elementIterator(); resIterator.hasNext(); ) {
            Element currentElement = (Element) resIterator.next();
            //如果存在资源节点
            if(currentElement.getName().equalsIgnoreCase("resource")){
                // A resource with child resources is added once, just before its first child is
                // built; the flag guards this.
                if(parentResource != null && isNotExistResource) {
                    authList.add(parentResource);
                }
                isNotExistResource = false;
                AuthResource resource = new AuthResource();
                resource.setAuthSystem(system);
                resource.setId(Integer.parseInt(currentElement.attributeValue(ID)));
                resource.setCode(currentElement.attributeValue(CODE));
                resource.setName(currentElement.attributeValue(NAME));
                resource.setCreateTime(new Timestamp(new Date().getTime()));
                // An absent disabled attribute parses as false.
                resource.setDisabled(Boolean.parseBoolean(currentElement.attributeValue(DISABLED)));
                resource.setParentResource(parentResource);
                getResource(authList, currentElement, system, resource);
            }else if(currentElement.getName().equalsIgnoreCase("operate")){//如果为操作节点
                List<AuthOperate> operateList = new ArrayList<AuthOperate>();
                // Carries only the id, which points at the operation already listed from the op
                // section.
                AuthOperate operate = new AuthOperate();
                operate.setId(Integer.parseInt(currentElement.attributeValue(ID)));
                operateList.add(operate);
                parentResource.getAuthOperateSet().add(operate);
            }
        }
        // A resource without child resources is added here, after its operations have been
        // attached.
        if(isNotExistResource && parentResource != null){
            authList.add(parentResource);
        }
    }

    /**
     * The op auth element is created first so it precedes the systems in the file. It is filled
     * last, because operation codes are collected while resources are built.
     */
    public void createAuthXMLFile() {

        try {
            Document document = DocumentHelper.createDocument();

            Element root = document.addElement("authData");

            Element authOpElement = root.addElement("auth");

            authOpElement.addAttribute("type", "op");

            // All HTML is scanned before createSystemElement runs, so opHtmlMap is complete when
            // each resource looks up its operations.
            List<File> htmlFileList = getAllHTMLFile();

            for (File file : htmlFileList) {
                filterHTML(file);
            }

            Element authSysElement = root.addElement("auth");

            authSysElement.addAttribute("type", "sys");

            createSystemElement(authSysElement);

            // Iterating the order list writes the operations by ascending id.
            for (String opCode : allOperateOrderList) {

                Element opElement = authOpElement.addElement("operate");
                AuthOperate operate = allOperateMap.get(opCode);
                opElement.addAttribute(ID, String.valueOf(operate.getId()));
                opElement.addAttribute(CODE, operate.getCode());
                opElement.addAttribute(NAME, operate.getName());

            }

            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("utf-8");
            // The output is written as pretty-printed UTF-8 under the class path, with the name
            // getAuthList loads, so a later load reads this output.
            XMLWriter xmlWriter = new XMLWriter(
                    new FileOutputStream(new File(ClassUtil.getClassPath() + XML_FILE_PATH)),
                    format
            );

            xmlWriter.write(document);

            xmlWriter.close();

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Nulling the maps releases them, but leaves the instance unable to generate again,
            // because later lookups would hit null.
            allOperateMap = null;
            opHtmlMap = null;
        }

    }

    private void filterHTML(File file) {

        try {

            // Reads the whole file in a single read into a buffer sized by the file length, then
            // decodes it as UTF-8.
            Long fileLength = file.length();
            byte[] fileContent = new byte[fileLength.intValue()];
            FileInputStream in = new FileInputStream(file);
            in.read(fileContent);
            in.close();

            String htmlContent = new String(fileContent, "UTF-8");

            // Captures a three-part word-character permission and its text. For example,
            // name="acc:accDoor:edit" text="Edit" stores opHtmlMap acc → accDoor → edit = Edit.
            Pattern pa = Pattern.compile("<@shiro.hasPermission name=\"(\\w+:\\w+:\\w+)\" text=\"(.*?)\">");
            Matcher ma = pa.matcher(htmlContent);
            while (ma.find()) {
                //key格式为code:resCode:opCode
                String[] shiroStrs = ma.group(1).split(":");
                //value格式为text
                String text = ma.group(2);
                if (opHtmlMap.get(shiroStrs[0]) == null) {
                    opHtmlMap.put(shiroStrs[0], new HashMap<String, Map<String, String>>());
                }
                if (opHtmlMap.get(shiroStrs[0]).get(shiroStrs[1]) == null) {
                    opHtmlMap.get(shiroStrs[0]).put(shiroStrs[1], new HashMap<String, String>());
                }
                // Only the first text for a given operation is kept; later tags with the same code
                // leave it unchanged.
                if (opHtmlMap.get(shiroStrs[0]).get(shiroStrs[1]).get(shiroStrs[2]) == null) {
                    opHtmlMap.get(shiroStrs[0]).get(shiroStrs[1]).put(shiroStrs[2], text);
                }
            }

        } catch (Exception e) {
            // An unreadable HTML file is logged and skipped, so generation continues without its
            // operations.
            logger.error("", e);
        }
    }

    private void createSystemElement(Element authElement) {
        InputStream is = null;
        try {

            // The system list comes from public/sysMenu.xml under the root path. Failures here are
            // rethrown, unlike resource and operation failures, which are logged.
            File file = new File(ClassUtil.getRootPath() + "/public/sysMenu.xml");
            is = new FileInputStream(file);

            SAXReader saxReader = new SAXReader();

            Document document = saxReader.read(is);

            Element root = document.getRootElement();

            List<?> elements = root.elements();

            //从1开始
            int sysId = 1;

            for (Iterator<?> it = elements.iterator(); it.hasNext(); ) {
                Element tempElement = (Element) it.next();
                String shiroStr = tempElement.attributeValue("shiro");
                // A system needs a shiro attribute ending in ":sys"; for example, "att:sys" gives
                // the code att. Only direct children of the root are examined.
                if (shiroStr != null && shiroStr.endsWith(":sys")) {
                    String sysCode = shiroStr.split(":")[0];
                    String text = tempElement.attributeValue("text");
                    String path = tempElement.attributeValue("id");
                    Element sysElement = authElement.addElement("system");
                    sysElement.addAttribute("id", String.valueOf(sysId));
                    sysElement.addAttribute("code", sysCode);
                    // Falls back to the code when no text attribute is given.
                    sysElement.addAttribute("name", text == null ? sysCode : text);
                    sysElement.addAttribute("path", path);
                    createResourceElement(sysCode, sysElement);
                    // sysId counts only matched elements, so system ids run 1, 2, 3 without gaps.
                    sysId++;
                }
            }

        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
            }
        }
    }

    private void createResourceElement(String sysCode, Element sysElement) {

        InputStream is = null;
        try {

            // Each system's menu lives at <root>/<sysCode>/<sysCode>Menu.xml; without that file,
            // the system gets no resource elements.
            File file = new File(ClassUtil.getRootPath() + "/" + sysCode + "/" + sysCode + "Menu.xml");

            if (!file.exists()) {
                return;
            }

            SAXReader saxReader = new SAXReader();

            is = new FileInputStream(file);

            Document document = saxReader.read(is);

            Element resElement = document.getRootElement();

            filterResourceElement(sysCode, resElement, sysElement);

        } catch (Exception e) {
            // an unreadable menu file is logged and skipped
            logger.error("", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
            }
        }
    }

    /**
     * Recursively turns menu elements into nested resource elements. An element becomes a resource
     * when its shiro value ends in ":res" and contains the system code followed by a colon; its
     * descendants then nest under it. Any other element is passed through, and its children attach
     * to the current parent.
     */
    private void filterResourceElement(String sysCode, Element targetElement,
            Element rootElement) {
        try {
            List<?> elements = targetElement.elements();
            if (elements.size() > 0) {
                for (Iterator<?> it = elements.iterator(); it.hasNext(); ) {
                    Element tempElement = (Element) it.next();
                    String shiroStr = tempElement.attributeValue("shiro");
                    String text = tempElement.attributeValue("text");
                    String path = tempElement.attributeValue("id");
                    String disabled = tempElement.attributeValue("disabled");
                    if (shiroStr != null && shiroStr.endsWith(":res") && shiroStr.contains(sysCode + ":")) {
                        // The second segment is the resource code; for example, "att:attShift:res"
                        // gives attShift.
                        String resCode = shiroStr.split(":")[1];
                        Element resElement = rootElement.addElement("resource");
                        resElement.addAttribute("id", String.valueOf(resId));
                        resElement.addAttribute("code", resCode);
                        resElement.addAttribute("name", text);
                        resElement.addAttribute("path", path);
                        if (disabled != null) {
                            resElement.addAttribute("disabled", disabled);
                        }
                        resId++;
                        // Operations are added before child resources, so each resource element
                        // lists its operate children first.
                        createOperateElement(sysCode, resCode, resElement);
                        filterResourceElement(sysCode, tempElement, resElement);
                    } else {
                        filterResourceElement(sysCode, tempElement, rootElement);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Attaches operation elements to one resource: browse first, then those in its page XML, then
     * those found in HTML for the same system and resource code. opCodeList keeps each code at
     * most once per resource.
     */
    private void createOperateElement(String sysCode, String resCode,
            Element resElement) {
        try {

            String root = sysCode;

            // Page files are looked up at <root>/<sysCode>/xml/<resCode>.page.xml.
            File resFile = new File(ClassUtil.getRootPath() + "/" + root + "/xml/" + resCode + ".page.xml");

            if (!resFile.exists()) {
                //以首字母大写分割字符串
                Pattern pa = Pattern.compile("[A-Z]{1}[a-z]+[A-Z]{1}");
                // Only the first match is used. For resCode BaseArea the match is BaseA, so
                // resRoot is Base; with sysCode acc, the code AccArea is tried in the acc xml
                // folder, and if that file is absent, BaseArea is tried in the base folder.
                Matcher ma = pa.matcher(resCode);
                while (ma.find()) {
                    String text = ma.group();
                    String resRoot = text.substring(0, text.length() - 1);
                    // String.replace changes every occurrence of resRoot, not only the leading
                    // one.
                    String tempRresCode = resCode.replace(resRoot, sysCode.substring(0, 1).toUpperCase() + sysCode.substring(1));
                    resFile = new File(ClassUtil.getRootPath() + "/" + root + "/xml/" + tempRresCode + ".page.xml");

                    if (resFile.exists()) {
                        // The renamed code also becomes the key for the opHtmlMap lookup below.
                        resCode = tempRresCode;
                    } else {
                        resFile = new File(ClassUtil.getRootPath() + "/" + resRoot.toLowerCase() + "/xml/" + resCode + ".page.xml");
                    }
                    break;
                }
            }
            //已经使用op_id
            List<String> opCodeList = new ArrayList<String>();

            // Browse is added to each resource with a placeholder label, which is stored verbatim
            // as the name.
            createOperateElementByFilter(BROWSE, "${common_op_browse}", resElement, opCodeList);

            if (resFile.exists()) {
                Document document = null;
                String text = FileReadUtil.readToString(resFile, "utf-8");
                // Occurrences of {#} in the page text are replaced with the system code before
                // parsing.
                text = text.replace("{#}", sysCode);
                document = DocumentHelper.parseText(text);
                Element rootElement = document.getRootElement();
                filterOperateElement(rootElement, resElement, opCodeList);
            }

            if (opHtmlMap.get(sysCode) != null && opHtmlMap.get(sysCode).get(resCode) != null) {
                for (Map.Entry<String, String> entry : opHtmlMap.get(sysCode).get(resCode).entrySet()) {
                    String opCode = entry.getKey().toString();
                    String text = entry.getValue().toString();
                    createOperateElementByFilter(opCode, text, resElement, opCodeList);
                }
            }

        } catch (Exception e) {
            // Failures are logged, leaving the resource with whatever operations were added so
            // far.
            logger.error("", e);
        }
    }

    /**
     * Searches recursively for elements whose shiro value has exactly three colon parts, and uses
     * the third part as the operation code; for example, "att:attShift:add" gives add. The
     * children of such an element are not searched.
     */
    private void filterOperateElement(Element targetElement, Element resElement, List<String> opCodeList) {
        try {
            List<?> elements = targetElement.elements();
            if (elements.size() > 0) {
                for (Iterator<?> it = elements.iterator(); it.hasNext(); ) {
                    Element tempElement = (Element) it.next();
                    String shiroStr = tempElement.attributeValue("shiro");
                    if (shiroStr != null && shiroStr.split(":").length == 3) {
                        String opCode = shiroStr.split(":")[2];
                        String text = tempElement.attributeValue("text");
                        createOperateElementByFilter(opCode, text, resElement, opCodeList);
                    } else {
                        filterOperateElement(tempElement, resElement, opCodeList);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Adds one operate element unless the resource already has that code. A new code takes the
     * next opId and is recorded in both operate maps, named by its text, or by the code when the
     * text is null. A known code reuses its id, so browse, created first, gets id 1 and later
     * resources point to 1.
     */
    private void createOperateElementByFilter(String opCode, String text, Element resElement, List<String> opCodeList) {
        if (!opCodeList.contains(opCode)) {
            Element opElement = resElement.addElement("operate");
            if (allOperateMap.get(opCode) == null) {
                opElement.addAttribute("id", String.valueOf(opId));
                AuthOperate operate = new AuthOperate();
                operate.setId(opId);
                operate.setCode(opCode);
                operate.setName(text == null ? opCode : text);
                allOperateMap.put(opCode, operate);
                allOperateOrderList.add(opCode);
                opId++;
            } else {
                opElement.addAttribute("id", String.valueOf(allOperateMap.get(opCode).getId()));
            }
            opCodeList.add(opCode);
        }
    }

    /**
     * Collects files ending in .html anywhere under the root path.
     */
    private List<File> getAllHTMLFile() {
        List<File> htmlFileList = new ArrayList<File>();

        findAllFileByFileType(ClassUtil.getRootPath(), htmlFileList, "html");

        return htmlFileList;
    }

    private void findAllFileByFileType(String rootPath, List<File> fileList, String fileType) {
        File file = new File(rootPath);
        // listFiles gives null when the path is not a readable directory, which ends that branch.
        File[] subFile = file.listFiles();
        if (subFile != null) {
            for (int i = 0; i < subFile.length; i++) {
                // Any directory whose path contains WEB-INF is skipped together with its whole
                // subtree.
                if (subFile[i].isDirectory() && !subFile[i].getPath().contains("WEB-INF")) {
                    findAllFileByFileType(subFile[i].getAbsolutePath(), fileList, fileType);
                } else {
                    if (subFile[i].getName().endsWith("." + fileType)) {
                        fileList.add(subFile[i]);
                    }
                }
            }
        }
    }
    /**
     * Demonstrates the code-splitting pattern. For PersPersonDel the only match is PersP, logged
     * at debug level as Pers; the next search starts at ersonDel and finds no
     * uppercase-lowercase-uppercase run.
     */
    public static void main(String[] args) {

        Pattern pa = Pattern.compile("[A-Z]{1}[a-z]+[A-Z]{1}");
        Matcher ma = pa.matcher("PersPersonDel");
        while (ma.find()) {
            String text = ma.group(0);
            logger.debug(text.substring(0, text.length() - 1));
        }
    }
}
