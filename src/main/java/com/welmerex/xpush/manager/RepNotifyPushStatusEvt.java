package com.welmerex.xpush.manager;

import com.welmerex.xpush.framework.util.XmlUtil;

/** Body of POST <pushPNSUrl>/services/notifypushstatus: push id has reached the device. */
public class RepNotifyPushStatusEvt {
	public String id;

	public String getEventXML() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notifypushstatus><id>" + XmlUtil.toXmlText(id)
				+ "</id><status>received</status></notifypushstatus>";
	}
}
