package com.welmerex.xpush.manager;

import com.welmerex.gaea.client.util.xml.XmlNode;

/**
 * The push server's answer to a register request: resultcode "0" registered with defaulttype
 * (UDP or POLL), "1" asks to register again with defaulttype, msg tells why.
 */
public class RspRegPushEvt {
	public String resultcode;
	public String defaulttype;
	public String msg;

	public boolean parserResponse(String xml) {
		XmlNode node = new XmlNode();
		if (xml == null || !node.loadXml(xml.trim())) {
			return false;
		}
		resultcode = node.selectSingleNodeText("resultcode");
		defaulttype = node.selectSingleNodeText("defaulttype");
		msg = node.selectSingleNodeText("msg");
		return true;
	}
}
