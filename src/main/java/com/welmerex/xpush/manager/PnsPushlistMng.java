/*
 * Parses a push-list XML reply into PnsMessageinfo entries. An empty resultcode marks a list
 * reply, from which the pushlist hasmore attribute, the push items and the largest push id are
 * collected. Each item's msgcontent CDATA is parsed again as XML for title, appid and page. The
 * results stay in the public fields, and infoList and maxid are not reset, so a second call on the
 * same instance adds to them.
 */
package com.welmerex.xpush.manager;

import com.welmerex.gaea.client.util.xml.XmlNode;
import com.welmerex.gaea.client.util.xml.XmlNodeList;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.valueobj.PnsMessageinfo;

import java.util.ArrayList;

public class PnsPushlistMng {
	public String resultcode="";
	public String msg ="";
	protected boolean isValid = true;
	public String hasmore= "false";
	public long maxid = 0;
	public ArrayList<PnsMessageinfo> infoList = new ArrayList<PnsMessageinfo>(0);

	/**
	 * Returns false when the XML does not load or any step throws; a non-numeric pushid throws
	 * NumberFormatException and leaves the items added so far in infoList.
	 */
	public boolean parserResponse(String xml){
		XmlNode xmlnode = new XmlNode();
		if(!xmlnode.loadXml(xml)){
			isValid = false;
			return isValid;
		}
		try {
			resultcode = xmlnode.selectSingleNodeText("resultcode");
			msg = xmlnode.selectSingleNodeText("msg");
			// A non-empty resultcode is an error reply: msg is kept and no items are read.
			if(resultcode.trim().length()<=0){
				
				XmlNode pushlist = xmlnode.selectSingleNode("pushlist");
				if(pushlist!=null){
					hasmore =  pushlist.getAttribute("hasmore");
				}
				
				XmlNodeList nodeList = xmlnode.selectChildNodes("push");
				int nodeLength = 0;
				if (nodeList != null) {
					nodeLength = nodeList.count();
				}
				for(int i=0;i<nodeLength;i++){
					XmlNode nodeItem = nodeList.get(i);
					PnsMessageinfo message = new PnsMessageinfo();
					
					if (nodeItem != null) {
						XmlNode pushid = nodeItem.selectSingleNode("pushid");
						if(pushid!=null){
							message.msgid = pushid.getText();
								// maxid keeps the largest id: pushids 12, 40 and 7 leave it at 40.
								if(maxid < Long.parseLong(message.msgid)){
									maxid = Long.parseLong(message.msgid);
								}
						}
						XmlNode hasattach = nodeItem.selectSingleNode("hasattach");
						if(hasattach!=null){
							message.hasattach = hasattach.getText();
						}
						XmlNode msgcontent = nodeItem.selectSingleNode("msgcontent");
						// The inner XML is parsed only when msgcontent has child nodes.
						if(msgcontent!=null && msgcontent.getChildNodeList().getLength()>0){
							Log.i("msgcontent.getCDATA()=="+msgcontent.getCDATA());
							XmlNode pushmess = new XmlNode();
								if(pushmess.loadXml(msgcontent.getCDATA())){
									XmlNode pagetitle = pushmess.selectSingleNode("title");
									if(pagetitle!=null){
										message.title = pagetitle.getText();
										Log.i("title===="+message.title);
									}
									XmlNode pageappid = pushmess.selectSingleNode("appid");
									if(pageappid!=null){
										message.appid = pageappid.getText();
										Log.i("appid===="+message.appid);
									}
									XmlNode pagenode = pushmess.selectSingleNode("page");
									if(pagenode!=null){
										message.pageUrl = pagenode.getText();
										Log.i("page===="+message.pageUrl);
									}
									// Without an attachment the title is used as pageUrl,
									// replacing any page value.
									if(message.hasattach!=null && "false".equals(message.hasattach)){
										message.pageUrl = message.title;
									}									
								}
						}
					}
					// An entry is added even when the item node is null, giving one with default
					// fields.
					infoList.add(message);
				}
			}
			isValid = true;
		} catch (Exception e) {
			isValid = false;
		}
		
		return isValid;		
	}
}
