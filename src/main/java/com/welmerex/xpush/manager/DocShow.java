/*
 * Opens pushed documents that the document manager has stored on local storage. The main path,
 * openGaeaFormDoc, repeatedly takes every pending document and reads its metainfo.xml. It turns
 * the url, method, cookies, charset and param elements into a form-submit event and hands that to
 * the message manager when the target app is installed; otherwise it drops the document's progress
 * record and shows a toast. Documents with an app id are deleted either way. Text documents are
 * unzipped into one shared temporary folder and shown through an Android view intent; state is
 * shared through Services' static managers and progress list.
 */
package com.welmerex.xpush.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.core.event.SubmitFormEvent;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.manager.ExMobiMessageManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.xml.DomParser;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.util.xml.XmlNode;
import com.welmerex.gaea.client.view.WidgetItem;
import com.welmerex.xpush.framework.util.IOUtil;
import com.welmerex.xpush.framework.util.ZipUtil;
import com.welmerex.xpush.ui.WizardSubscribePage;
import com.welmerex.xpush.valueobj.DocInfo;
import com.welmerex.xpush.valueobj.PushProgressInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DocShow {
    /**
     * Loop flag of openGaeaFormDoc: set when the first fetch returns documents and cleared only
     * when a re-fetch comes back null or empty.
     */
    private boolean isbusy = false;

    public DocShow() {
    }

    /**
     * Processes the whole pending document list, not only docinfo, before the constructor returns.
     */
    public DocShow(DocInfo docinfo, Context context) {
        openGaeaFormDoc(docinfo, context);
    }

    /**
     * Nothing is opened when extraction fails or the archive has no index.txt at its top level.
     */
    public void openTextDoc(DocInfo doc) {

        String tmpPath = extractDocToTemp(doc);
        if (tmpPath != null) {
            File f = new File(tmpPath + "/index.txt");
            if (f.exists()) {
                openAttachment("text/plain", f.getAbsolutePath());
            }
        }
    }

    public void openMailFormDoc(DocInfo doc) {

    }

    public synchronized void openGaeaFormDoc(DocInfo docinfo, Context context) {

        List<DocInfo> list = Services.docMng.getDocInfoList(" ", -1); //取当前所有的消息
        if (list != null) {
            if (list.size() > 0) {
                isbusy = true;
                // The do-while re-fetches after each pass. Documents are deleted only inside the
                // app id branches, so the loop ends once every listed document has gone through
                // one of them.
                do {
                    for (DocInfo doc : list) {
                        // Marking happens before any check, so documents skipped below are marked
                        // read too.
                        Services.docMng.setReaded(doc.docId, true);
                        // Form documents live under newpushfile/<docId>, while extractDocToTemp
                        // and openHtmlDoc use xpush/docs.
                        String dstPath = Global.getFileRootPath() + "newpushfile/" + doc.docId + "/metainfo.xml";

                        if (Services.envMng.isSdcardAvaible()) {
                            File f_servicexml = new File(dstPath);
                            // A missing or empty metainfo.xml, like an unavailable SD card, skips
                            // the document without deleting it.
                            if (f_servicexml.exists() && f_servicexml.length() > 0) {
                                XmlNode docxml = new XmlNode();
                                try {
                                    docxml.loadXml(DomParser.getFileInputString(dstPath).getBytes("UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    Log.e("ChannelMng", "Parse xml fail:" + DomParser.getFileInputString(dstPath));
                                }
                                Element root = docxml.root_;
                                NodeList typeNode = root.getElementsByTagName("doc");
                                // Reads the type attribute of the first doc element; if either is
                                // absent, this line throws out of the method and ends the whole
                                // pass.
                                String type = typeNode.item(0).getAttributes().getNamedItem("type").getNodeValue();
                                // Only "html" is skipped; form_gaea and any other type, for
                                // example "text", go on to be submitted as a form.
                                if (!"form_gaea".equals(type)) {
                                    if ("html".equals(type))
                                        continue;
                                }
                                NodeList urlNode = root.getElementsByTagName("url");
                                NodeList cookiesnode = root.getElementsByTagName("cookies");
                                NodeList appidnode = root.getElementsByTagName("appid");
                                NodeList methodnode = root.getElementsByTagName("method");
                                NodeList charsetnode = root.getElementsByTagName("charset");
                                NodeList paramnode = root.getElementsByTagName("param");
                                String url = "";
                                int i = 0;
                                // Joins the values of all child nodes of the first url element, so
                                // a URL split over several text nodes is rebuilt whole; with no
                                // url element it stays "".
                                while (urlNode.getLength() > 0 && i < urlNode.item(0).getChildNodes().getLength()) {
                                    url += urlNode.item(0).getChildNodes().item(i).getNodeValue();
                                    i++;
                                }
                                String setmethod = "";
                                String cookies = "";
                                String appid = "";
                                String charset = "";
                                if (methodnode.getLength() > 0 && methodnode.item(0).getFirstChild() != null) {
                                    setmethod = methodnode.item(0).getFirstChild().getNodeValue();
                                }
                                if (cookiesnode.getLength() > 0 && cookiesnode.item(0).getFirstChild() != null) {
                                    cookies = cookiesnode.item(0).getFirstChild().getNodeValue();
                                    // A non-blank cookie such as "sid=1" becomes "sid=1; path=/";
                                    // blank cookie text is left as is.
                                    if (cookies.trim().length() != 0)
                                        cookies += "; path=/";
                                }
                                if (appidnode.getLength() > 0 && appidnode.item(0).getFirstChild() != null) {
                                    appid = appidnode.item(0).getFirstChild().getNodeValue();
                                }
                                if (charsetnode.getLength() > 0 && charsetnode.item(0).getFirstChild() != null) {
                                    charset = charsetnode.item(0).getFirstChild().getNodeValue();
                                }
                                SubmitFormEvent event = new SubmitFormEvent();
                                event.url_ = url;
                                // With this fixed enctype, the checks below always add enctype
                                // "1".
                                event.enctype_ = "application/x-www-form-urlencode";
                                event.charset_ = charset;
                                event.method_ = setmethod;
                                // Lower-casing does not change the installed-app lookup, which
                                // compares ignoring case.
                                event.appId_ = appid.toLowerCase();
                                event.pushidentifier_ = Utils.getPushidentifier();
                                event.target_ = 1;

                                // A blank app id skips the form data and goes to the else branch,
                                // which deletes the document.
                                if (event.appId_.length() > 0) {
                                    if (event.url_.length() > 0) {
                                        event.formData_.add("url", event.url_);
                                    }
                                    if (event.charset_.trim().length() > 0) {
                                        event.formData_.add("charset", event.charset_);
                                    }
                                    if (event.enctype_.length() <= 0) {
                                        event.formData_.add("enctype", "1"); // 1- urlencoded
                                    } else {
                                        if (event.enctype_.equalsIgnoreCase("multipart/form-data")) {
                                            event.formData_.add("enctype", "2"); //2 multipart post
                                        } else {
                                            event.formData_.add("enctype", "1");
                                        }
                                    }
                                    // "post" in any letter case maps to "2"; an empty method or
                                    // any other value, such as "GET" or "put", maps to "1".
                                    if (event.method_.length() <= 0) {
                                        event.formData_.add("method", "1"); // 1- get
                                    } else {
                                        if (event.method_.equalsIgnoreCase("post")) {
                                            event.formData_.add("method", "2"); //2 post
                                        } else {
                                            event.formData_.add("method", "1");
                                        }
                                    }
                                    // The cookie entry is added even when cookies is "", so the
                                    // form data always carries it.
                                    event.formData_.add("#c_Set-Cookie", cookies);

                                    for (i = 0; i < paramnode.getLength(); i++) {

                                        if (paramnode.item(i).getAttributes() != null && paramnode.item(i).getFirstChild() != null) {

                                            // A param such as <param name="id">7</param> becomes
                                            // the entry "#id" = "7"; the key comes from the
                                            // element's first attribute, whatever that attribute
                                            // is called.
                                            event.formData_.add("#" + paramnode.item(i).getAttributes().item(0).getNodeValue(), paramnode.item(i).getFirstChild().getNodeValue());
                                        }

                                    }
                                    event.isPushOpen = true;
                                    SubmitFormEvent gaeaEvent = event;
                                    // When the app is not installed, isHasApp also starts an
                                    // unsubscribe for the app id.
                                    if (isHasApp(gaeaEvent.appId_)) {
                                        // 更新对应进度记录的时间和状态
                                        for (i = 0; Services.progressinfolist != null && i < Services.progressinfolist.size(); i++) {
                                            PushProgressInfo pushinfo = Services.progressinfolist.get(i);
                                            if (Long.toString(doc.docId).equals(pushinfo.id)) {
                                                Services.progressinfolist.get(i).starttime = System.currentTimeMillis();
                                                Services.progressinfolist.get(i).progressclass = 4;
                                            }
                                        }
                                        new ExMobiMessageManager().handleHttpReqEvent(gaeaEvent, context, doc.title, null, doc.docType,
                                                doc.docId, doc.updated, doc.channelId);
                                    } else {
                                        // 删除对应的进度记录
                                        for (i = 0; Services.progressinfolist != null && i < Services.progressinfolist.size(); i++) {
                                            PushProgressInfo pushinfo = Services.progressinfolist.get(i);
                                            if (Long.toString(doc.docId).equals(pushinfo.id)) {
                                                Services.progressinfolist.remove(i);
                                            }
                                        }
                                        new Toast(context);
                                        Toast.makeText(context, "应用不存在", Toast.LENGTH_LONG).show();
                                    }
                                    // The document is deleted after dispatch whether or not the
                                    // app was found, so the re-fetch does not return it again.
                                    Services.docMng.deleteDoc(doc.docId);
                                } else {
                                    // A doc without an appid cannot be opened; it is deleted and
                                    // the pass goes on with the remaining docs.
                                    Services.docMng.deleteDoc(doc.docId);
                                }
                            }
                        }
                    }
                    // Documents that arrived during the pass are picked up here and handled on the
                    // next pass.
                    List<DocInfo> listtmp = Services.docMng.getDocInfoList(" ", -1);
                    list = listtmp;
                    if (listtmp == null || listtmp.size() <= 0) {
                        isbusy = false;
                    }
                }
                while (isbusy);
            }
        }
    }

    /**
     * Unzips xpush/docs/<docId>.zip into the single xpush/doctmp folder, which is emptied first,
     * so only one extracted document exists at a time. Returns null if the folder cannot be
     * created (mkdir needs its parent to exist), cannot be emptied, or the archive fails to unzip.
     */
    private String extractDocToTemp(DocInfo docInfo) {
        final String zipFilePath = Global.getFileRootPath() + "xpush/docs/"
                + docInfo.docId + ".zip";
        final String tmpPath = Global.getFileRootPath() + "xpush/doctmp";
        File folder = new File(tmpPath);
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                return null;
            }
        } else {
            if (!IOUtil.cleanFolder(folder)) {
                return null;
            }
        }

        try {
            ZipUtil.unZipFile(new File(zipFilePath), tmpPath);
        } catch (Exception ex) {
            return null;
        }
        return tmpPath;
    }

    /**
     * Opens the file in whichever viewer handles the MIME type; the new-task flag lets
     * startActivity run from a non-Activity context. Always returns true; if no activity can be
     * started, the exception propagates to the caller.
     */
    private boolean openAttachment(String mimeTypes, String filepath) {
        File file = new File(filepath);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeTypes);
        Services.context.startActivity(intent);
        return true;
    }

    /**
     * Fetches the installed service list first, then returns false for a blank app id and
     * otherwise matches ids ignoring case. When nothing matches, it asks the subscribe page on the
     * top activity to unsubscribe that app id before returning false.
     */
    boolean isHasApp(String appid) {

        ArrayList<WidgetItem> installedAppList = new ArrayList<WidgetItem>();
        installedAppList = SrvManager.getLocalServiceList();
        if (appid == null || appid.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < installedAppList.size(); i++) {
            if (appid.equalsIgnoreCase(installedAppList.get(i).id)) {
                return true;
            }
        }
        WizardSubscribePage page = new WizardSubscribePage(AppActivityManager.getTopActivity());
        page.aotoUnSubscribes(AppActivityManager.getTopActivity(), appid);

        return false;

    }

    /**
     * Marks the document read; its metainfo path is under xpush/docs, unlike the form documents
     * handled by openGaeaFormDoc.
     */
    public synchronized void openHtmlDoc(DocInfo docInfo, Context applicationContext) {
        Services.docMng.setReaded(docInfo.docId, true);
        String dstPath = Global.getFileRootPath() + "xpush/docs/"
                + docInfo.docId + "/" + "metainfo.xml";

        if (Services.envMng.isSdcardAvaible()) {
            File f_servicexml = new File(dstPath);
            if (f_servicexml.exists() && f_servicexml.length() <= 0) {

            }
        }
    }
}
