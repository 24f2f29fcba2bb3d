package com.welmerex.xpush.manager;

import com.welmerex.xpush.framework.util.XmlUtil;

/** Body of the register request to the push server (POST <pushPNSUrl>/services/register). */
public class RepRegpushServerEvt {
	public String pushtype;
	public String msisdn;
	public String esn;

	public String getEventXML() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<register><pushtype>" + XmlUtil.toXmlText(pushtype)
				+ "</pushtype><msisdn>" + XmlUtil.toXmlText(msisdn) + "</msisdn><esn>"
				+ XmlUtil.toXmlText(esn) + "</esn></register>";
	}
}
