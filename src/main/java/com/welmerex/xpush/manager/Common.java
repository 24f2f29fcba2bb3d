/*
 * Builds the common HTTP request headers for push calls and parses the server's XML replies. Both
 * setCommonHeader variants read the device IMSI and IMEI from the global state and copy them into
 * SystemProperty's static fields. They fall back to the configured ESN when the IMEI is blank and
 * add the current maximum document id. When the push server version starts with a digit above 3,
 * they also add content-type, application id and OS headers. The XML helpers pull text out of DOM
 * elements, and parseResultMsg turns a reply into a ResultMsg or null.
 */
package com.welmerex.xpush.manager;

import android.app.Activity;
import android.util.Log;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.xpush.valueobj.ConfigInfo;
import com.welmerex.xpush.valueobj.ResultMsg;
import com.welmerex.xpush.valueobj.SystemProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Common {

    /**
     * The Activity argument is not read. If the configuration cannot be loaded, the method returns
     * before touching headers, so callers get the map unchanged rather than an exception.
     */
    public static void setCommonHeader(LinkedHashMap<String, String> headers, Activity act) {
        ConfigInfo config;
        try {
            config = Services.configMng.getConfig();
        } catch (Exception e) {
            return;
        }
        String imsi = Global.getGlobal().imsi_;
        // The static SystemProperty fields are overwritten on every header build, so the most
        // recent call decides what other readers of them see.
        SystemProperty.imsi = imsi;
        headers.put("imsi", SystemProperty.imsi);

        SystemProperty.esn = Global.getGlobal().imei_;
        if (SystemProperty.esn != null && SystemProperty.esn.length() > 0) {
            headers.put("esn", SystemProperty.esn);
        } else {
            headers.put("esn", config.esn);
        }

        headers.put("maxdocid", "" + Services.docMng.getMaxDocId());
        boolean newpushinterface = false;
        // Only the first character of the version is parsed: "4.0" gives 4 and switches to the new
        // interface, while "3.9" gives 3 and keeps the old headers. That character must be a
        // digit, since this parseInt is outside the try block.
        if (null != Services.pushServerVersion && (Services.pushServerVersion.length() > 0 && Integer.parseInt(Services.pushServerVersion.substring(0, 1)) > 3)) {
            newpushinterface = true;
        }
        if (newpushinterface) {
            headers.put("Content-Type", "text/xml;charset=UTF-8");
            String appid = Global.getGlobal().seriesNum_;
            headers.put("applicationid", "gaeaclient-android-" + appid);
            headers.put("ostype", "android");
        }
    }

    /**
     * Sends the same headers as the Activity variant, except that on an emulator (phone model
     * containing "sdk") a blank IMSI is replaced by a fixed value.
     */
    public static void setCommonHeader(LinkedHashMap<String, String> headers) {
        ConfigInfo config;
        try {
            config = Services.configMng.getConfig();
        } catch (Exception e) {
            return;
        }
        boolean isCmccPushProtocol = false;
        String userId = Global.getOaSetInfo().userPhoneNum_;
        if (userId != null && userId.length() != 0 || Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
        }
        String imsi = Global.getGlobal().imsi_;
        // 模拟器上没有 IMSI 时使用固定值
        if ((imsi == null || imsi.length() == 0) && Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
            imsi = "100000000000004";
        }
        SystemProperty.imsi = imsi;
        headers.put("imsi", SystemProperty.imsi);

        SystemProperty.esn = Global.getGlobal().imei_;
        if (SystemProperty.esn != null && SystemProperty.esn.length() > 0) {
            headers.put("esn", SystemProperty.esn);
        } else {
            headers.put("esn", config.esn);
        }

        headers.put("maxdocid", "" + Services.docMng.getMaxDocId());
        boolean newpushinterface = false;
        if (null != Services.pushServerVersion && (Services.pushServerVersion.length() > 0 && Integer.parseInt(Services.pushServerVersion.substring(0, 1)) > 3)) {
            newpushinterface = true;
        }
        if (newpushinterface || isCmccPushProtocol) {
            headers.put("Content-Type", "text/xml;charset=UTF-8");
            String appid = Global.getGlobal().seriesNum_;
            headers.put("applicationid", "gaeaclient-android-" + appid);
            headers.put("ostype", "android");
        }
    }

    /**
     * Joins the values of direct text children only; text inside nested elements and CDATA
     * sections is left out, and an element with no text children yields "".
     */
    public static String getXmlNodeText(Element element) {
        String rst = "";
        NodeList children = element.getChildNodes();
        int len = children.getLength();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (children.item(i).getNodeType() == Node.TEXT_NODE) {
                sb.append(children.item(i).getNodeValue());
            }
        }
        rst = sb.toString();
        return rst;
    }

    /**
     * getElementsByTagName matches descendants at any depth, not only direct children. With no
     * match at all, defaultValue is returned unchanged; a match without text gives defaultValue.
     */
    public static String getChildElementText(Element element, String child_ele_name, String defaultValue) {
        String rst = defaultValue;
        NodeList children = element.getElementsByTagName(child_ele_name);
        if (children == null || children.getLength() == 0) {
            return defaultValue;
        }
        int len = children.getLength();

        StringBuffer sb = new StringBuffer();
        // Each matched element contributes its first child's text or defaultValue, so one match
        // holding "a" and one empty match with default "x" give "ax".
        for (int i = 0; i < len; i++) {
            // Only the first child is read, so text split by a comment or nested element is cut at
            // the split.
            Node text = children.item(i).getFirstChild();
            if (text != null && text.getNodeType() == Node.TEXT_NODE) {
                sb.append(text.getNodeValue());
            } else {
                sb.append(defaultValue);
            }
        }
        rst = sb.toString();

        return rst;
    }

    /**
     * 解析返回结果对应的xml字符串
     */
    public static ResultMsg parseResultMsg(String input_str) {
        ResultMsg result = new ResultMsg();

        Document doc = null;
        Element root;
        String rst = "1";

        try {
            // Trimming drops whitespace before the XML declaration, which the parser would reject;
            // a null input throws here and lands in the catch, giving null.
            input_str = input_str.trim();
            InputStream input = new ByteArrayInputStream(input_str.getBytes("UTF-8"));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(input);

            root = doc.getDocumentElement();
        } catch (Exception e) {
            Log.e("xml", "Parse xml fail:" + input_str);
            return null;
        }

        try {
            // item(0) takes the first resultcode element anywhere under the root; a missing or
            // empty element makes the cast or getFirstChild fail, and the catch turns that into a
            // null result.
            Element resultcode_child = (Element) root.getElementsByTagName("resultcode").item(0);
            rst = resultcode_child.getFirstChild().getNodeValue();

            Element msg_child = (Element) root.getElementsByTagName("msg").item(0);
            result.msg = msg_child.getFirstChild().getNodeValue();

            // The code is parsed last, so a non-numeric code such as "ok" discards the message
            // already set and returns null.
            result.resultCode = Integer.parseInt(rst);
        } catch (Exception e) {
            Log.e("xml", "Parse resultcode fail:" + rst);
            result = null;
        }

        return result;
    }
}
