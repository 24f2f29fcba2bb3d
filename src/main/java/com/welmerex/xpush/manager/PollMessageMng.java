/*
 * Parses a single poll reply. Unless resultcode is "0" or the poll came over UDP, it only logs
 * msg; otherwise it extracts the message content, id, attachment flag and page and builds one
 * PnsMessageinfo. Results are left in public fields, and EventMng.processPollRsp reads resultcode
 * and msgid from them.
 */
package com.welmerex.xpush.manager;

import com.welmerex.gaea.client.util.xml.XmlNode;
import com.welmerex.gaea.client.util.xml.XmlNodeList;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.valueobj.PnsMessageinfo;

public class PollMessageMng {
	public PnsMessageinfo message;
	public int statuscode;
	public String detail;
	protected int cmdType;
	protected boolean isValid = true;
	public int result=-1;
	public boolean hasattach = false;
	public String resultcode="";
	public String msg ="";
	public String msgcontent ="";
	public String msgid="";

	public boolean parserResponse(String xml,boolean isUdp){
		XmlNode xmlnode = new XmlNode();
		if(!xmlnode.loadXml(xml)){
			isValid = false;
			return isValid;
		}
		try {
			resultcode = xmlnode.selectSingleNodeText("resultcode");
			msg = xmlnode.selectSingleNodeText("msg");
			if(!"0".equals(resultcode) && !isUdp){
				Log.debugMessagePush("xpush---PUSH msg------"+msg);
			}else{
				msgcontent = xmlnode.selectSingleNodeText("msgcontent");
				XmlNodeList nodelist = xmlnode.selectChildNodes("msgcontent");
				// Falls back to the CDATA of the first msgcontent child when the text is blank.
				if(msgcontent ==null||msgcontent.trim().length()<=0){
					if(nodelist.count()>0)
					msgcontent = nodelist.get(0).getCDATA();
				}
				msgid = xmlnode.selectSingleNodeText("id");
				if(msgcontent!=null ){
					Log.debugMessagePush("xpush---PUSH MESSAGE------"+msgcontent);
					// Strips the $ wrapper when the first $ sits past index 1 and the text ends in
					// $: "ab$hello$" becomes "hello", while "$hi$" is left as is.
					if(msgcontent.indexOf("$")>1&&msgcontent.endsWith("$")){
						msgcontent = msgcontent.substring(msgcontent.indexOf("$")+1,(msgcontent.lastIndexOf("$")));
                        Log.debugMessagePush("xpush---PUSH msgcontent------"+msgcontent);
					}
				}
				String hasattach = xmlnode.selectSingleNodeText("hasattach");
				
				if(msgid!=null){
					Log.debugMessagePush("xpush---push message id");
					this.message = new PnsMessageinfo();
					message.title = xmlnode.selectSingleNodeText("title");
					message.appid = xmlnode.selectSingleNodeText("appid");
					message.pageUrl = xmlnode.selectSingleNodeText("page");
					message.msgid = msgid;
					message.hasattach = hasattach;
					if(message.pageUrl !=null && message.pageUrl.length()>0){
						// Keeps the text after the first colon and prefixes the id: id 17 and page
						// "app:index.html" give "/17/index.html"; with no colon the start is 0 and
						// the whole page is kept.
						int start = (message.pageUrl.indexOf(":")+1);
						message.pageUrl = "/"+msgid+"/"+message.pageUrl.substring(start);
					}
					// Cleared after use, so the id remains only in message.msgid.
					msgid= "";
				}
				
				// Only the exact text "true" sets the flag.
				this.hasattach = hasattach!=null&&"true".equals(hasattach)?true:false;
			}
			isValid = true;
		} catch (Exception e) {
			isValid = false;
		}
		
		return isValid;		
	}
}
