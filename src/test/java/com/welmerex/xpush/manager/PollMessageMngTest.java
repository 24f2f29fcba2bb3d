/*
 * Robolectric tests for PollMessageMng.parserResponse on a single-message poll reply, whose second
 * argument marks a reply that came over UDP. They check the fields read from an OK reply, the
 * skipped content on a failure code unless the reply came over UDP, and the refusal of malformed
 * XML.
 */
package com.welmerex.xpush.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollMessageMngTest {
    /**
     * Only the result code varies; the content sits between two $ signs after "ab", and the page
     * has a "res:" prefix.
     */
    private static String reply(String resultcode) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pollrsp>"
                + "<resultcode>" + resultcode + "</resultcode><msg>new message</msg>"
                + "<msgcontent><![CDATA[ab$Meeting at 3$]]></msgcontent>"
                + "<id>42</id><hasattach>true</hasattach>"
                + "<title>Notice</title><appid>app1</appid><page>res:page/a.xhtml</page>"
                + "</pollrsp>";
    }

    @Test
    public void readsAMessageFromAnOkReply() {
        PollMessageMng mng = new PollMessageMng();
        assertTrue(mng.parserResponse(reply("0"), false));

        assertEquals("0", mng.resultcode);
        assertEquals("new message", mng.msg);
        // Only the text between the $ signs is kept: "ab$Meeting at 3$" gives "Meeting at 3".
        assertEquals("Meeting at 3", mng.msgcontent);
        assertTrue(mng.hasattach);
        // The id goes into the message and the field is cleared, which makes EventMng sync.
        assertEquals("", mng.msgid);
        assertNotNull(mng.message);
        assertEquals("42", mng.message.msgid);
        assertEquals("Notice", mng.message.title);
        assertEquals("app1", mng.message.appid);
        assertEquals("true", mng.message.hasattach);
        // The "res:" prefix becomes the id in slashes: "res:page/a.xhtml" with id 42 gives
        // "/42/page/a.xhtml".
        assertEquals("/42/page/a.xhtml", mng.message.pageUrl);
    }

    @Test
    public void failureCodeSkipsTheContentUnlessTheReplyCameOverUdp() {
        PollMessageMng http = new PollMessageMng();
        // Code "3" is not "0", yet the call returns true; resultcode and msg are read while
        // message stays null and msgcontent empty.
        assertTrue(http.parserResponse(reply("3"), false));
        assertEquals("3", http.resultcode);
        assertEquals("new message", http.msg);
        assertNull(http.message);
        assertEquals("", http.msgcontent);

        PollMessageMng udp = new PollMessageMng();
        assertTrue(udp.parserResponse(reply("3"), true));
        assertNotNull(udp.message);
        assertEquals("/42/page/a.xhtml", udp.message.pageUrl);
    }

    @Test
    public void malformedReplyIsRejected() {
        PollMessageMng mng = new PollMessageMng();
        assertFalse(mng.parserResponse("<pollrsp><resultcode>0</resultcode><msg>", false));
        assertNull(mng.message);
    }
}
