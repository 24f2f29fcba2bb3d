/*
 * Keeps pushed documents and messages in a local database and in zip files on external storage,
 * and fetches new ones from a push server. syncDoc requests a list, and its callback hands the
 * body to the three-argument processDocListRsp. That method picks a parser by the first digit of
 * the server version and starts one DocDownListener download per entry. The listener saves each
 * result through addDoc or addMessage. Across these steps, t_syspara.maxdocid holds the highest id
 * seen, and the static Services.progressinfolist tracks each download between the request and its
 * callback.
 */
package com.welmerex.xpush.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.NetworkUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.BackgroundService;
import com.welmerex.xpush.framework.store.Database;
import com.welmerex.xpush.framework.util.StringUtil;
import com.welmerex.xpush.framework.util.ZipUtil;
import com.welmerex.xpush.valueobj.ConfigInfo;
import com.welmerex.xpush.valueobj.DocInfo;
import com.welmerex.xpush.valueobj.PnsMessageinfo;
import com.welmerex.xpush.valueobj.PushProgressInfo;
import com.welmerex.xpush.valueobj.WebResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DocMng {
    /**
     * Package-private, so only code in this package can create instances.
     */
    DocMng() {
        // do nothing
    }
    
    /**
     * Returns -1 and writes no row when doc_id is already stored, though it still raises maxdocid.
     * Otherwise it inserts the row and returns 0. When external storage is available, it also
     * updates maxdocid, moves the zip to xpush/docs/<id>.zip and extracts it to newpushfile/<id>/.
     * Without storage the row is still inserted, but the file stays where it is and maxdocid is
     * left alone.
     */
    public int addDoc(DocInfo doc, File docZipFile) {
    	Database db = new Database();
    	// formatDocId gives the key form stored in t_document, and deleteDoc, getDocInfo and
    	// setReaded format the same way so their lookups match.
    	String docId = StringUtil.formatDocId(doc.docId);
        if (db.query("SELECT doc_id FROM t_document WHERE doc_id=?;", new String[]{ docId }) != null) {
        	// With a t_syspara row present, the value only ever goes up: stored 120 and doc 118
        	// leaves 120, while doc 125 writes 125. With no row, getMaxDocId returns 0, so the
        	// INSERT branch creates the row.
        	if(db.query("SELECT maxdocid FROM t_syspara;", null) != null){
				// docId is a long, so the text round trip still gives a numeric comparison rather
				// than a string one.
				if(getMaxDocId() < Long.parseLong(doc.docId + "")){
					db.update("UPDATE t_syspara SET maxdocid=?;", new Object[]{doc.docId});
				}
			}else if(getMaxDocId()==0){
				db.update("INSERT INTO t_syspara (maxdocid) VALUES(?);", new Object[]{doc.docId});
			}
        	return -1;
        }
        db.update(
    		"INSERT INTO t_document(doc_id,channelid, title, updated, summary, attachment_cnt, readed, doc_type) VALUES(?,?,?,?,?,?,?,?);", 
    		new Object[]{
        		docId,
        		doc.channelId,
        		doc.title,
        		doc.updated,
        		doc.summary,
        		doc.attachmentCnt,
        		doc.readed ? 1 : 0,
        		doc.docType
        	}
        );
        if (Services.envMng.isSdcardAvaible()) {
        	String dstPath = Global.getFileRootPath() + "xpush/docs/" + doc.docId + ".zip";
        	
        	if(db.query("SELECT maxdocid FROM t_syspara;", null) != null){
				if(getMaxDocId() < Long.parseLong(doc.docId + "")){
				
					db.update("UPDATE t_syspara SET maxdocid=?;", new Object[]{doc.docId});
					
				}
			}else if(getMaxDocId()==0){
				db.update("INSERT INTO t_syspara (maxdocid) VALUES(?);", new Object[]{doc.docId});
			}
        	// tmep names the same path as docZipFile. After a successful rename nothing is left at
        	// that path to delete; after a failed rename the download is deleted and the
        	// extraction below finds no zip.
        	File    tmep=new File(docZipFile.getAbsolutePath());
        	docZipFile.renameTo(new File(dstPath));
			tmep.delete(); 	
            // extractDocFile reads xpush/docs/<id>.zip, so the rename above must come before this
            // call.
            extractDocFile(doc.docId, Global.getFileRootPath() + "newpushfile/" + doc.docId + "/");
        }
        return 0;
    }
    
    /**
     * Always returns 0. Removes the row, the zip and the xpush/docs/<id> folder.
     */
    public int deleteDoc(long nDocId) {
        Database db = new Database();
        String docId = StringUtil.formatDocId(nDocId);
        db.update("DELETE FROM t_document WHERE doc_id=?", new String[] { docId });
        
        File file=new File(Global.getFileRootPath() + "xpush/docs/" + nDocId + ".zip");
		if(file.exists())
			file.delete();
	
         File filedir=new File(Global.getFileRootPath() + "xpush/docs/" + nDocId);
 		if(filedir.exists()){
 			// Only direct children are deleted, and File.delete removes a directory only once it
 			// is empty.
 			for(File f:filedir.listFiles()){
 				f.delete();
 			}
 			filedir.delete();
 		}
        return 0;
    }
    /**
     * Clears every t_document row and empties xpush/docs and newpushfile one level deep. It then
     * recreates both folders with mkdirs, so later renames and extractions into them have a parent
     * directory. Always returns 0.
     */
    public int deleteAllDoc() {
        Database db = new Database();
        db.update("DELETE FROM t_document",new String[]{});
        
         File filedir=new File(Global.getFileRootPath() + "xpush/docs/");
 		if(filedir.exists()){
 			for(File f:filedir.listFiles()){
 				f.delete();
 			}
 		}
 		try {
			filedir.mkdirs();
			 File filedir1=new File(Global.getFileRootPath() + "newpushfile/");
				if(filedir1.exists()){
					for(File f:filedir1.listFiles()){
						f.delete();
					}
				}
				filedir1.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return 0;
    }
    /**
     * Reads the first t_syspara row and returns 0 when there is none; addDoc and addMessage rely
     * on that 0 to choose INSERT over UPDATE.
     */
    public long getMaxDocId() {
    	Database db = new Database();
    	String[] row = db.query("SELECT maxdocid FROM t_syspara ", null);   
    	return  row==null?0:StringUtil.parseDocId(row[0]); 
    }
    /**
     * The UPDATE has no WHERE clause, so it sets every row. With an empty table it changes
     * nothing, and no row is created.
     */
    public void upDateMaxDocId(String docId) {
    	Database db = new Database();
    	db.update(
    		"UPDATE t_syspara SET maxdocid=?;", 
    		new Object[]{
        		docId,
        		
        	}
        );
    }
    /**
     * Loads every t_messageinfo row; the -1 is the same limit argument that getDocInfoList passes
     * as topmost. Columns are read by their position in the SELECT list. The messageinfo column,
     * which addMessage fills with the page URL, goes into url, and an unparsable docid becomes 0.
     */
    public ArrayList<DocInfo> getPushInfoList(){
    	Database db = new Database();
    	List<String[]> rows = db.querys (
	                "SELECT appid,title,id,doctype,docid,updated,channel,pushid,messageinfo,isreaded,addational FROM t_messageinfo;",
	                null, -1);
    	
    	ArrayList<DocInfo> pushInfoList = new ArrayList<DocInfo>(0);
        for (String[] row : rows) {
        	DocInfo docInfo = new DocInfo();
            docInfo.rid=row[2];
            docInfo.docId = Utils.parseToLong(row[4], 0L);
            docInfo.appid = row[0];
            docInfo.channelId = row[6];
            docInfo.title = row[1];
            docInfo.updated = row[5];
            docInfo.docType=row[3];
            docInfo.pushid=row[7];
            docInfo.url = row[8];
            // Only the stored integer 1 counts as read; addMessage inserts 0.
            docInfo.readed = (Utils.parseToInt(row[9], 0)==1);
            docInfo.addational =  row[10] ;
           
            pushInfoList.add(docInfo);
        }
        return pushInfoList;
    }
    /**
     * Returns unread documents only, highest doc_id first. A blank or all-space channelId makes
     * trim(?)='' true, so it matches every channel. The id is bound twice because the SQL has two
     * placeholders.
     */
    public List<DocInfo> getDocInfoList(String channelId, int topmost) {
        Database db = new Database();
       
   		List<String[]> rows = db.querys(
                "SELECT doc_id, channelid,title, updated, summary,attachment_cnt, readed, doc_type FROM t_document\tWHERE readed=0 AND (trim(?)='' OR channelid=?) ORDER BY doc_id DESC;",
                new String[]{ channelId, channelId }, topmost);
    	List<DocInfo> result = new ArrayList<DocInfo>();
    	for(String[] row:rows){
    		DocInfo doc = new DocInfo();
    		doc.docId = StringUtil.parseDocId(row[0]);
    		doc.channelId = row[1];
    		doc.title = row[2];
    		doc.updated = row[3];
    		doc.summary = row[4];   		
    		doc.docType = row[7];
    		// Integer.parseInt throws NumberFormatException if attachment_cnt is null or not
    		// numeric.
    		doc.attachmentCnt =Integer.parseInt(row[5]);
    		doc.readed = "1".equals(row[6]);
    		result.add(doc);
    	}
    	return result;
    }
    /**
     * Returns 0 after a successful unzip and -1 when the zip is missing or unZipFile throws. The
     * exception is only logged, so callers see the failure only through the return value.
     */
    public int extractDocFile(long docId, String extractFolder){
    	
    	int extractResult = -1;
    	
    	String zipFilepath = Global.getFileRootPath() + "xpush/docs/" + docId + ".zip";
		
    	File fromfile = new File(zipFilepath);
		if (fromfile.exists()) {
			try {
				ZipUtil.unZipFile(fromfile, extractFolder);
				extractResult = 0;
			} catch (Exception e) {
				Log.debugMessagePush("xpush============> extractDocFile---ZipUtil---="+Global.getFileRootPath() + "xpush/docs/" + docId);
			}
		}
		
		return extractResult;
    }
    /**
     * synchronized, so two calls on this object cannot interleave between the INSERT and the
     * max(id) lookup that supplies the returned id. New rows start with isreaded 0 and an empty
     * addational.
     */
    public synchronized  int addMessage(String appid,String pageinfo,String title,String cookie,String doctype,long docid,String updated,String channel,String pushid) {
    	Database db = new Database();
    	int maxid=-1;
    	String strDocId=String.valueOf(docid);
    	db.update(
        		"INSERT INTO t_messageinfo(appid,messageinfo,title,cookie,doctype,docid,updated,channel,pushid,isreaded,addational) VALUES(?,?,?,?,?,?,?,?,?,?,?);", 
        		new Object[]{
            		appid,
            		pageinfo,
            		title,
            		cookie,
            		doctype,
            		strDocId,
            		updated,
            		channel,
            		pushid,
            		0,
            		""
            		
            	}
            );
    	//查询id
    	String id = db.query("SELECT max(id) FROM t_messageinfo ;", null)[0];
    	// max(id) yields null on an empty table, which is read here as 0.
    	if(id==null)
    		id="0";
     	maxid=Integer.parseInt(id);
    	return maxid;
    }
    /**
     * Deletes every row before inserting, so at most one cookie row is kept. The returned flag
     * reflects only the delete's result being 0, not the insert.
     */
    public boolean updatePushCookie(String cookie,long cookieTime){
    	Database db = new Database();
    	int res=db.update("delete from t_pushcookie ;",null);
    	db.update(
    			"INSERT INTO t_pushcookie(cookie, cookietime) VALUES(?,?);", 
        		new Object[]{
            		cookie,
            		cookieTime,
            		
            	}
    	        );
    	return (res==0);
    }

    /**
     * Returns the empty string when no cookie row exists.
     */
    public String getPushCookie(){
    	Database db = new Database();
    	String cookie="" ;
    	//查询coockie
    	String[] result=db.query("SELECT cookie from t_pushcookie ;",null);
    	if(result!=null){
    		cookie=result[0];
    	}
		 return cookie;
    }
    /**
     * The stored time is returned as text, and as the empty string when there is no row.
     */
    public String getPushCookieTime(){
    	Database db = new Database();
    	String cookietime="" ;
    	//查询coockie
    	String[] result=db.query("SELECT cookietime from t_pushcookie ;",null);
    	if(result!=null){
    		cookietime=result[0];
    	}
		 
		 return cookietime;
    }
    public int  deletePushCookie(){
    	 Database db = new Database();
      	int result=db.update("delete from t_pushcookie ;",null);
    	return result;
    }
    /**
     * The array has one slot per row. A null id leaves 0 in its slot, and null is returned if
     * querys returns null.
     */
    public int[] seleteMessageId(){
    	 Database db = new Database();
    	 int[] ids = null ;
 	     List<String[]> result=db.querys("SELECT id from t_messageinfo ;",null);
 	     if(result!=null){
 	    	ids=new int[result.size()];
	    	for (int i=0;i<result.size();i++)
	    	{
	    		if(result.get(i)[0]!=null)
	    		ids[i] = Integer.parseInt(result.get(i)[0]);
	    	}
	      }
	      return ids ;
    }
    /**
     * Removes only the database row; files under xpush/docs and newpushfile are left in place.
     */
    public void deleteMessage(int id) {
    	Database db = new Database();
    	db.update(
    		"delete from t_messageinfo where id=?;", 
    		new Object[]{

        		id
        	}
        );
    }
    /**
     * docid matches the text that addMessage stored through String.valueOf. Besides the rows, it
     * removes the zip and the extracted folders. Returns true when the delete's result is 0.
     */
    public boolean deleteMessagebyDocId(String docid) {
    	Database db = new Database();
    	int res=-1;
    	res=db.update(
    		"delete from t_messageinfo where docid=?;", 
    		new Object[]{

        		docid
        	}
        );
    	File file=new File(Global.getFileRootPath() + "xpush/docs/" + docid + ".zip");
		if(file.exists())
			file.delete();
		File file1=new File(Global.getFileRootPath() + "newpushfile" + docid + ".zip");
		if(file1.exists())
			file1.delete();
	
         File filedir=new File(Global.getFileRootPath() + "xpush/docs/" + docid);
 		if(filedir.exists()){
 			for(File f:filedir.listFiles()){
 				f.delete();
 			}
 			filedir.delete();
 		}
 		// newpushfile/<docid>/ is where extractDocFile unpacks attachments for messages.
 		File filedir1=new File(Global.getFileRootPath() + "newpushfile/" + docid);
		if(filedir1.exists()){
			for(File f:filedir1.listFiles()){
				f.delete();
			}
			filedir1.delete();
		}
    	return (res==0);
    }
    /**
     * Same folder clearing as deleteAllDoc, but it empties t_messageinfo and returns the database
     * result instead of 0.
     */
    public int deleteAllMessage() {
    	Database db = new Database();
    	int result=db.update("delete from t_messageinfo ;",null);
        
         File filedir=new File(Global.getFileRootPath() + "xpush/docs/");
 		if(filedir.exists()){
 			for(File f:filedir.listFiles()){
 				f.delete();
 			}
 		}
 		try {
			filedir.mkdirs();
			 File filedir1=new File(Global.getFileRootPath() + "newpushfile/");
				if(filedir1.exists()){
					for(File f:filedir1.listFiles()){
						f.delete();
					}
				}
				filedir1.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return result;
    }
    /**
     * id is an int, so the text placed into the SQL is only digits. The returned columns are
     * appid, messageinfo, cookie, title, pushid, isreaded, addational, doctype and docid, in that
     * order.
     */
    public String[] seleteMessage(int id) {
    	Database db = new Database();
    	String[] result=db.query("SELECT appid,messageinfo,cookie ,title,pushid,isreaded,addational,doctype,docid from t_messageinfo where id="+id +" order by id desc;",null);
    	return result;
    }
    /**
     * Only the first matching row is returned, even though several messages may share one docid.
     */
    public String[] seleteByDocidMessage(int docid) {
    	Database db = new Database();
    	String[] result=db.query("SELECT appid,messageinfo,cookie ,title,pushid,isreaded,addational,doctype,docid from t_messageinfo where docid="+docid +" ;",null);
    	return result;
    }
    /**
     * Returns null when no row has the formatted id; otherwise the columns are mapped the same way
     * as in getDocInfoList.
     */
    public DocInfo getDocInfo(long docId) {
        Database db = new Database();
                        
        String[] row = db.query("SELECT doc_id, channelid,title, updated, summary,attachment_cnt, readed, doc_type FROM t_document\tWHERE doc_id=?;", new String[] { StringUtil.formatDocId(docId) });
    	if (row == null) 
    		return null;

    	DocInfo doc = new DocInfo();
    	doc.docId = StringUtil.parseDocId(row[0]);
    	doc.channelId = row[1];
    	doc.title = row[2];
    	doc.updated = row[3];
    	doc.summary = row[4];   		
    	doc.docType = row[7];
    	doc.attachmentCnt = Integer.parseInt(row[5]);
    	
    	doc.readed = "1".equals(row[6]);
    	return doc;
    }
    
    /**
     * Setting readed to true drops the document from getDocInfoList and from the getUnReaded
     * count, since both filter on readed=0.
     */
    public void setReaded(long docId, boolean readed) {
        Database db = new Database();
        db.update("UPDATE t_document SET readed=? WHERE doc_id=?;", new Object[] { readed ? 1 : 0, StringUtil.formatDocId(docId) });
    }
    /**
     * channelId must match exactly here; unlike getDocInfoList, a blank value does not match all
     * channels.
     */
    public int getUnReaded(String channelId) {
        Database db = new Database();
        String[] row = db.query("SELECT COUNT(*) FROM t_document WHERE channelid=? AND readed=0;", new String[] { channelId });
        return (row != null) ? Integer.parseInt(row[0]) : 0;
    }
    
    /**
     * Returns silently when the configuration cannot be loaded.
     */
    public void syncDoc() {
       	
        ConfigInfo config;
        try { 
            config = Services.configMng.getConfig();
        }
        catch (Exception ex) {
            return;
        }
		
        String url=String.format("http://%s:%d/xpush/doclist", config.serverIp, config.serverPort);
        boolean newpush=false;
        // Only the first character of the version is parsed. For example, "4.2" gives 4, which is
        // greater than 3 and selects the services/getList URL, while "3.9" or an empty version
        // keeps the serverIp:serverPort doclist URL.
        if(Services.pushServerVersion!=null&&Services.pushServerVersion.length()>0&&Integer.parseInt(Services.pushServerVersion.substring(0, 1))>3)
			newpush=true;
		if(newpush){
			url=Services.pushPNSUrl+"/services/getList";
			Log.debugMessagePush("xpushServices.pushPNSUrl----------"+Services.pushPNSUrl);
		}
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        Common.setCommonHeader(headers);
    	Log.debugMessagePush("xpush============> doclist----"+url);
        try {
        	// The third argument is false here, and the callback reads rsp.body. The document
        	// downloads pass true and read rsp.bodyFilepath instead.
        	Services.ajaxMng.get(url, headers, false, new Callback() {
				
				public void run(int t1, int t2, Object responseObject, Context context) {
					WebResponse rsp = (WebResponse)responseObject;
					// A 200 with an empty body does nothing. Any other status starts
					// BackgroundService with action osboot and the relesseWakeLock extra.
					if(rsp.statusCode==200){
						if (rsp.bodyLength > 0) {
							processDocListRsp(rsp.body, Services.pushServerVersion, context);
						}
					}else{
						Intent intent = new Intent("android.intent.action.RUN");  
						  intent.putExtra("relesseWakeLock", true);
						  intent.setClass(context, BackgroundService.class);
						  intent.setAction("osboot");
						  context.startService(intent);
					}
				}
			}, 60000);
        }
        catch (IOException ex) {
        }
    }
    /**
     * Parses the doclist XML used for server versions 3 and below, then requests each document
     * from serverIp:serverPort/xpush/getdoc.
     */
    private void processDocListRsp(String rspXml, Context context){
    	Element root;
    	try {
	    	InputStream inputstream = new ByteArrayInputStream(rspXml.getBytes("UTF-8"));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setIgnoringElementContentWhitespace(true);
	        // refuse DOCTYPE declarations so the server response cannot pull in external entities
	        try {
	        	// Not every parser supports this feature, so a ParserConfigurationException is
	        	// ignored and parsing goes ahead with the remaining settings.
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException ignored) {
	        }
	        dbf.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
	        root = docBuilder.parse(inputstream).getDocumentElement();
		} 
		catch (Exception e) {
			android.util.Log.e("xpush", "parse doclist xml fail", e);
			return;
		}
    	
		String hasmore =root.getAttribute("hasmore");
		
		long maxid=0;
		
		// getElementsByTagName searches all descendants, so doc elements are found at any depth
		// below the root.
		NodeList  noded = root.getElementsByTagName("doc");
		List<DocInfo> newDocs = new ArrayList<DocInfo>();
		if(noded!=null&&noded.getLength()>0){
			for (int i = 0; i < noded.getLength(); i++) {
				DocInfo docInfo = parseDocListEntry((Element)noded.item(i));
				newDocs.add(docInfo);
				if(maxid<docInfo.docId){
					maxid=docInfo.docId ;
				}
			}
		}else{
			// Reached only when the search above found no doc element.
			NodeList  nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (!(nodes.item(i) instanceof Element)) continue;
				Element ele = (Element) nodes.item(i);
				NodeList chnodes =ele.getElementsByTagName("doc");
				for (int j = 0; j < chnodes.getLength(); j++) {
					
					DocInfo docInfo = parseDocListEntry((Element)chnodes.item(j));
					newDocs.add(docInfo);
					if(maxid<docInfo.docId){
						maxid=docInfo.docId ;
					}
				}
			}
		}
		// When the server reports more entries and EventMng.isstartpoll is false, maxdocid becomes
		// the largest id in this batch. For example, ids 101, 105 and 103 store 105.
		if("true".equals(hasmore) && !EventMng.isstartpoll){
			Database db = new Database();
			db.update("UPDATE t_syspara SET maxdocid=?;", new Object[]{maxid});
		}
		ConfigInfo config; 
		 // With no documents or no configuration, the background service is restarted and no
		 // download is made.
		 if (newDocs.isEmpty()) {
			              Intent intent = new Intent("android.intent.action.RUN");  
						  intent.putExtra("relesseWakeLock", true);
						  intent.setClass(context, BackgroundService.class);
						  intent.setAction("osboot");
						  context.startService(intent);
			              return;
		 }else{
	            try { 
	                config = Services.configMng.getConfig();
	            }
	            catch (Exception ex) {
	             Intent intent = new Intent("android.intent.action.RUN");  
				  intent.putExtra("relesseWakeLock", true);
				  intent.setClass(context, BackgroundService.class);
				  intent.setAction("osboot");
				  context.startService(intent);
	                return;
	            }
	     }

        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        Common.setCommonHeader(headers);
        // Drops the maxdocid entry from the common headers before the document requests.
        headers.remove("maxdocid");
		// Each document gets its own listener carrying its DocInfo. An IOException on one request
		// restarts the service, but the loop goes on to the next.
		for (DocInfo docInfo : newDocs) {
	        if (docInfo == null){
	        	continue;
	        }
	        String url = String.format("http://%s:%d/xpush/getdoc?id=%s", config.serverIp, config.serverPort, docInfo.docId + "");
	        DocDownListener listener = new DocDownListener();
	        listener.docInfo = docInfo;
			try {
				Services.ajaxMng.get(url, headers, true, listener, 60000);
			} catch (IOException e) {
				
				Log.debugMessagePush("xpush==========processDocListRsp==> pollhasresponse------poll unconnectde---");
				 Intent intent = new Intent("android.intent.action.RUN");  
				  intent.putExtra("relesseWakeLock", true);
				  intent.setClass(context, BackgroundService.class);
				  intent.setAction("osboot");
				  context.startService(intent);
				e.printStackTrace();
			}
	           
        }  
        
    }
	 /**
	  * Uses the same first-digit version test as syncDoc: versions above 3 go through
	  * PnsPushlistMng, and the rest go to the XML parser above. serverVersion is passed in, but
	  * the test reads Services.pushServerVersion.
	  */
	 private void processDocListRsp(String rspXml, String serverVersion, Context context) {
	        String s = rspXml.trim();
	        boolean newpush=false;
	        if(Services.pushServerVersion!=null&&Services.pushServerVersion.length()>0)
				if(Integer.parseInt(Services.pushServerVersion.substring(0, 1))>3)
					newpush=true;
	        if(!newpush){
	        	processDocListRsp(s,  context);
	        	return;
	        }else{
	        	PnsPushlistMng listmng = new PnsPushlistMng();
				listmng.parserResponse(s);
				long maxid =listmng.maxid ;
				ArrayList<PnsMessageinfo>infoList = listmng.infoList;
				if(infoList==null||infoList.size()==0){
					Intent intent = new Intent("android.intent.action.RUN");  
					  intent.putExtra("relesseWakeLock", true);
					  intent.setClass(context, BackgroundService.class);
					  intent.setAction("osboot");
					  context.startService(intent);
					return;
				}
		
				LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
				Common.setCommonHeader(headers);
				headers.remove("maxdocid");        
				// Same maxdocid rule as the XML path, using the maxid that PnsPushlistMng worked
				// out.
				if("true".equals(listmng.hasmore) && !EventMng.isstartpoll){
					Database db = new Database();
					db.update("UPDATE t_syspara SET maxdocid=?;", new Object[]{maxid});
				}
				
				for (PnsMessageinfo messageInfo : infoList) {
					if (messageInfo == null){
						continue;
					}
					// Messages whose hasattach is "false" are stored and acknowledged at once. Any
					// other value starts a download from services/getDoc/<msgid>.
					if("false".equals(messageInfo.hasattach)){
						addMessage(messageInfo, null, Services.context.getApplicationContext(), false);
						notifyPushServer(messageInfo.msgid);
					}else{
				        String url = Services.pushPNSUrl + "/services/getDoc/" + messageInfo.msgid ;
				        DocDownListener listener = new DocDownListener();
				        listener.messageInfo= messageInfo;
						try {
							// The network check only logs; the request is sent either way.
							if(Services.context!=null&&!NetworkUtil.isNetworkAvailable(Services.context.getApplicationContext())){
								Log.debugMessagePush("xpush============> NetworkAvailable==false");
							}
							Log.debugMessagePush("xpush============> docInfo.msgid=="+messageInfo.msgid);
							// Progress entries move through classes: 1 when requested, 2 when a
							// 200 arrives, 3 after addDoc succeeds, and 5 when addMessage starts.
							// The entry is removed on failure or after the message's files are
							// handled.
							PushProgressInfo progressinfo =new PushProgressInfo();
							progressinfo.progressclass =1;
							progressinfo.starttime =System.currentTimeMillis();
							progressinfo.id = messageInfo.msgid;
							Services.progressinfolist.add(progressinfo);
							Services.ajaxMng.get(url, headers, true, listener, 60000);
						} catch (IOException e) {
							Intent intent = new Intent("android.intent.action.RUN");  
							  intent.putExtra("relesseWakeLock", true);
							  intent.setClass(context, BackgroundService.class);
							  intent.setAction("osboot");
							  context.startService(intent);
							
							Log.debugMessagePush("xpush==========processDocListRsp==> pollhasresponse------poll unconnectde---");
							e.printStackTrace();
						}
					}
				}
	        }
	 }
	 /**
	  * Fields whose elements are missing or empty keep their DocInfo defaults. Long.parseLong
	  * throws on an id that is not numeric.
	  */
	 private static DocInfo parseDocListEntry(Element ele) {
		    DocInfo docInfo = new DocInfo();
		    docInfo.channelId = ele.getAttribute("channel");

		    NodeList nodeTitle = ele.getElementsByTagName("title");
		    NodeList nodeDocid = ele.getElementsByTagName("id");
		    NodeList nodeUpdated = ele.getElementsByTagName("updated");
		    if((nodeTitle.getLength() > 0) && (nodeTitle.item(0).getFirstChild() != null)){
		    	String title="";
		    	// Joins every child node of the first title element, so a title split across
		    	// several text or CDATA nodes comes out as one string.
		    	for(int i=0;nodeTitle.item(0).getChildNodes().getLength()>0&&i < nodeTitle.item(0).getChildNodes().getLength();i++){
		    		title+=nodeTitle.item(0).getChildNodes().item(i).getNodeValue();
		    	}
		    	docInfo.title =title;
		    }
		    
		    if((nodeDocid.getLength() > 0) && (nodeDocid.item(0).getFirstChild() != null))
		    	docInfo.docId = Long.parseLong(nodeDocid.item(0).getFirstChild().getNodeValue());
		    
		    if((nodeUpdated != null) && (nodeUpdated.getLength() > 0) && (nodeUpdated.item(0).getFirstChild() != null))
		    	docInfo.updated = nodeUpdated.item(0).getFirstChild().getNodeValue();
		    return docInfo;
	
	 }

	    /**
	     * Returns early if the configuration cannot be loaded, even though the loaded value is not
	     * used. Otherwise it posts the RepNotifyPushStatusEvt XML carrying the message id to
	     * services/notifypushstatus.
	     */
	    private void notifyPushServer(String id){
	        try { 
	            Services.configMng.getConfig();
	        }
	        catch (Exception ex) {
	            return;
	        }
	        String url= Services.pushPNSUrl + "/services/notifypushstatus";
	        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
	        Common.setCommonHeader(headers);
	        final RepNotifyPushStatusEvt req = new RepNotifyPushStatusEvt(); 
	        req.id=id;
	        Log.debugMessagePush("xpush============> doclist----" + url);   
	        Services.ajaxMng.post(url, headers, req.getEventXML(), false, new Callback() {
	            public void run(int arg1, int arg2, Object responseObj, Context context) {
	                WebResponse rsp = (WebResponse) responseObj;
	                Intent intent = new Intent("android.intent.action.RUN");  
					  intent.putExtra("relesseWakeLock", true);
					  intent.setClass(context, BackgroundService.class);
					  intent.setAction("osboot");
	            }
	        }, 60000);
	    }
	    /**
	     * msgid must be numeric, because it is parsed as a long for maxdocid and docid. For a
	     * pushid already stored, this raises maxdocid and returns -1. For a new one, it inserts
	     * the row, broadcasts a notification and, when storage is available, stores the
	     * attachment.
	     */
	    public int addMessage(PnsMessageinfo messageInfo, File file, final Context context, boolean hasAttach) {
	    	int progressposition=-1;
			// Marks the matching progress entry as class 5 and refreshes its starttime,
			// remembering its index so it can be removed at the end.
			for(int i = 0;Services.progressinfolist!=null&&i <Services.progressinfolist.size();i++ ){
				PushProgressInfo  pushinfo = Services.progressinfolist.get(i);
				if(messageInfo.msgid.equals(pushinfo.id)){
					progressposition = i;
					Services.progressinfolist.get(i).starttime =System.currentTimeMillis();
					Services.progressinfolist.get(i).progressclass = 5;
					break;
				}
			}

	    	Database db = new Database();
	        if (db.query("SELECT id FROM t_messageinfo WHERE pushid=?;", new String[]{ messageInfo.msgid }) != null) {
	        	if(db.query("SELECT maxdocid FROM t_syspara;", null) != null){
					if(getMaxDocId() < Long.parseLong(messageInfo.msgid + "")){
						db.update("UPDATE t_syspara SET maxdocid=?;", new Object[]{Long.parseLong(messageInfo.msgid + "")});
					}
				}else if(getMaxDocId()==0){
					db.update("INSERT INTO t_syspara (maxdocid) VALUES(?);", new Object[]{Long.parseLong(messageInfo.msgid + "")});
				}
	        	return -1;
	        }else{
	        	
	        	String identifier=Utils.getPushidentifier();
  			  	String nowTime=Utils.getCurrentDateAndTime(0L);
  			  	// doctype records "true" or "false" for the attachment, and updated is the current
  			  	// time, not a time sent by the server.
  			  	int maxid =addMessage(messageInfo.appid,messageInfo.pageUrl,messageInfo.title,null,hasAttach?"true":"false",Long.parseLong(messageInfo.msgid),nowTime,null,messageInfo.msgid);
	  			  Bundle data = new Bundle();
	  			  if(maxid>-1){
	  				data.putCharSequence("title", messageInfo.title);
	  				data.putCharSequence("pushidentifier", identifier);
	  				data.putInt("maxid", maxid);
					 // The action is the package name followed by a fixed suffix, and setPackage
					 // limits delivery to this app. The extras carry title, pushidentifier and the
					 // new row id.
					 Intent tonoticfication=new Intent(context.getApplicationInfo().packageName+"com.fh.xpush.tonotification");	
		 				
	  				tonoticfication.setPackage(context.getApplicationInfo().packageName);
	  				tonoticfication.putExtras(data);
	  				context.sendBroadcast(tonoticfication);
	  			  }
	        } if (Services.envMng.isSdcardAvaible()) {
	        	String dstPath = Global.getFileRootPath() + "xpush/docs/" + messageInfo.msgid + ".zip";
	        	
	        	if(db.query("SELECT maxdocid FROM t_syspara;", null) != null){
					if(getMaxDocId() < Long.parseLong(messageInfo.msgid + "")){
						db.update("UPDATE t_syspara SET maxdocid=?;", new Object[]{Long.parseLong(messageInfo.msgid + "")});
					}
				}else if(getMaxDocId()==0){
					db.update("INSERT INTO t_syspara (maxdocid) VALUES(?);", new Object[]{Long.parseLong(messageInfo.msgid + "")});
				}
	        	// file is only read when hasAttach is true, which is why the no-attachment path
	        	// passes null.
	        	if(hasAttach){
		        	File	tmep=new File(file.getAbsolutePath());
		        	file.renameTo(new File(dstPath));
					tmep.delete();
		            extractDocFile(Long.parseLong(messageInfo.msgid + ""), Global.getFileRootPath() + "newpushfile/" + messageInfo.msgid + "/");
	        	File file1=new File(Global.getFileRootPath() + "newpushfile" + messageInfo.msgid + ".zip");
					if(file1.exists())
						file1.delete();
	        	}
	        	// The index was taken at entry, and other callbacks may remove entries meanwhile,
	        	// so it is checked against the current size first.
	        	if(progressposition>-1&&progressposition<Services.progressinfolist.size()){
					Services.progressinfolist.remove(progressposition);
				}
	        }
	        return 0;
	    }
	    /**
	     * Callback for one download. processDocListRsp sets either docInfo, for the XML path, or
	     * messageInfo, for the PNS path. run() finds the matching progress entry by id before
	     * acting on the status.
	     */
	    private class DocDownListener implements Callback {
	        public DocInfo docInfo;
	        public PnsMessageinfo messageInfo;
	        public DocDownListener() {
	            // do nothing
	        }
	        
	        public void run(int t1, int t2, Object responseObj, Context context) {
	            WebResponse rsp = (WebResponse)responseObj;
	            Intent intent = new Intent("android.intent.action.RUN");  
				  intent.putExtra("relesseWakeLock", true);
				  intent.setClass(context, BackgroundService.class);
				  intent.setAction("osboot");
	            int progressposition=-1;
	            String id;
				if(docInfo!=null){
					id = Long.toString(docInfo.docId);
				}
				else{
					id = messageInfo.msgid;
				}
	            for(int i = 0;Services.progressinfolist!=null&&i <Services.progressinfolist.size();i++ ){
    				PushProgressInfo  pushinfo = Services.progressinfolist.get(i);
    				if(id.equals(pushinfo.id)){
    					progressposition = i;
    					break;
    				}
    			}  
	            // On a status other than 200, it drops the progress entry, restarts the service
	            // and cancels every pending request in ajaxMng, not just this one.
	            if (rsp.statusCode != 200) {
	            	if(progressposition>-1&&progressposition<Services.progressinfolist.size()){
						Services.progressinfolist.remove(progressposition);
					}
	            		context.startService(intent);
	            		Services.ajaxMng.cancelAll();
	            }
	            else {
					if(progressposition>-1&&progressposition<Services.progressinfolist.size()){
						Services.progressinfolist.get(progressposition).starttime =System.currentTimeMillis();
						Services.progressinfolist.get(progressposition).progressclass = 2;
					}
					if (docInfo != null) {
	                
						// The download was requested with the save-to-file flag, so the content is
						// at rsp.bodyFilepath. addDoc returns 0 only for a document not seen
						// before.
						int add = addDoc(docInfo, new File(rsp.bodyFilepath));
						if (add == 0) {
							//通知进度
							if(Services.context==null)
								Services.context=BackgroundService.context;
							if(progressposition>-1&&progressposition<Services.progressinfolist.size()){
								Services.progressinfolist.get(progressposition).starttime =System.currentTimeMillis();
								Services.progressinfolist.get(progressposition).progressclass = 3;
							}
							Services.docShow.openGaeaFormDoc(docInfo , Services.context.getApplicationContext());
										
						}
					}
	                if (messageInfo != null) {
	                	// addMessage moves and extracts the file and then clears the progress
	                	// entry; the server is acknowledged afterwards.
	                	addMessage(messageInfo,new File(rsp.bodyFilepath),context.getApplicationContext(),true);
	                	notifyPushServer(messageInfo.msgid);
	                	 intent = new Intent("android.intent.action.RUN");  
						  intent.putExtra("relesseWakeLock", true);
						  intent.setClass(context, BackgroundService.class);
						  intent.setAction("osboot");

	                }
					
	            }
	        }
	    }
}
