/*
 * Robolectric tests that pin down how PnsPushlistMng.parserResponse turns a push-list XML reply
 * into its public fields. Each push's title, appid and page come from a small document nested in
 * CDATA, and the tests check resultcode, msg, hasmore, maxid and infoList. Other tests cover
 * Common.getChildElementText and the refusal of a cut-off reply.
 */
package com.welmerex.xpush.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmerex.xpush.valueobj.PnsMessageinfo;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class PnsPushlistMngTest {
    /**
     * The ids are out of order (123, 130, 125) and only the second push lacks an attachment, so
     * one list exercises both the highest-id choice and both page rules; the empty resultcode is
     * the success case.
     */
    private static final String LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp>"
            + "<resultcode></resultcode><msg/>"
            + "<pushlist hasmore=\"true\">"
            + "<push><pushid>123</pushid><hasattach>true</hasattach>"
            + "<msgcontent><![CDATA[<m><title>T1</title><appid>app1</appid><page>push:page/a.xhtml</page></m>]]></msgcontent></push>"
            + "<push><pushid>130</pushid><hasattach>false</hasattach>"
            + "<msgcontent><![CDATA[<m><title>Plain text</title><appid>app2</appid><page>push:page/b.xhtml</page></m>]]></msgcontent></push>"
            + "<push><pushid>125</pushid><hasattach>true</hasattach>"
            + "<msgcontent><![CDATA[<m><title>T3</title><appid>app1</appid><page>push:page/c.xhtml</page></m>]]></msgcontent></push>"
            + "</pushlist></rsp>";

    @Test
    public void readsEveryPushOfTheList() {
        PnsPushlistMng mng = new PnsPushlistMng();
        assertTrue(mng.parserResponse(LIST));

        assertEquals("true", mng.hasmore);
        // 130 is the largest id but neither the first nor the last, so a parser that keeps the
        // first or last id fails here.
        assertEquals(130, mng.maxid);
        assertEquals(3, mng.infoList.size());

        PnsMessageinfo first = mng.infoList.get(0);
        assertEquals("123", first.msgid);
        assertEquals("true", first.hasattach);
        assertEquals("T1", first.title);
        assertEquals("app1", first.appid);
        assertEquals("push:page/a.xhtml", first.pageUrl);

        // Without an attachment the page is the title itself.
        PnsMessageinfo second = mng.infoList.get(1);
        assertEquals("130", second.msgid);
        assertEquals("app2", second.appid);
        assertEquals("Plain text", second.pageUrl);

        // The third push has an attachment again and keeps its page, so the title rule is applied
        // per push.
        assertEquals("push:page/c.xhtml", mng.infoList.get(2).pageUrl);
    }

    @Test
    public void resultCodeLeavesTheListEmpty() {
        PnsPushlistMng mng = new PnsPushlistMng();
        String refused = LIST.replace("<resultcode></resultcode><msg/>",
                "<resultcode>1</resultcode><msg>not registered</msg>");
        // True only means the XML parsed; the refusal shows in resultcode, with no pushes read and
        // maxid left at 0.
        assertTrue(mng.parserResponse(refused));
        assertEquals("1", mng.resultcode);
        assertEquals("not registered", mng.msg);
        assertEquals(0, mng.infoList.size());
        assertEquals(0, mng.maxid);
    }

    @Test
    public void childElementTextIsTheChildsText() throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<m><title>T1</title><page/></m>".getBytes("UTF-8"))).getDocumentElement();
        // An empty child (page) and a missing one (appid) both give the default, here "-".
        assertEquals("T1", Common.getChildElementText(root, "title", "-"));
        assertEquals("-", Common.getChildElementText(root, "page", "-"));
        assertEquals("-", Common.getChildElementText(root, "appid", "-"));
    }

    @Test
    public void malformedReplyIsRejected() {
        PnsPushlistMng mng = new PnsPushlistMng();
        // Dropping the last 20 characters cuts into the closing tags, so the XML no longer parses;
        // the result is false and the list stays empty.
        assertFalse(mng.parserResponse(LIST.substring(0, LIST.length() - 20)));
        assertEquals(0, mng.infoList.size());
    }
}
