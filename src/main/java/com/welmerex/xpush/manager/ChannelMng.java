/*
 * Keeps the channel list parsed from a package's list.xml in step with three tables, opening a new
 * Database in each call. updateChannelInfo replaces each listed channel's kind-0 parameters and
 * leaves its subscribed flag alone. setSubscribed and unsubscribe flip that flag and manage the
 * kind-1 parameters, and getSubscribedChannels reads both kinds back. saveParams and loadParams
 * turn a list of maps into rows numbered by idx and back, so the two must agree on that numbering.
 */
package com.welmerex.xpush.manager;

import com.welmerex.xpush.framework.store.Database;
import com.welmerex.xpush.valueobj.ChannelInfo;
import com.welmerex.xpush.valueobj.SubscribeInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The push channels in the push database: each channel (t_channel, with its subscribed flag),
 * its parameters (t_channelparam: kind 0 = offered by the channel, kind 1 = chosen when
 * subscribing; one row per map entry, idx numbers the map) and the apps linked to it
 * (t_channelapp).
 */
public class ChannelMng {

	/**
	 * Values of the kind column in t_channelparam; each channel has one parameter list of each
	 * kind.
	 */
	private static final int KIND_CHANNEL = 0;
	private static final int KIND_SUBSCRIBED = 1;

	public ChannelMng() {
	}

	/**
	 * Reads list.xml of a channel package:
	 * {@code <channels><channel id="" name="" logo="" subscribe="true"><param key="" name=""/></channel></channels>};
	 * each param element's attributes form one parameter map.
	 */
	public static List<ChannelInfo> parseChannelInfos(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Entity references are not expanded, and the next feature makes parse throw on any
		// document with a DOCTYPE declaration.
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		List<ChannelInfo> list = new ArrayList<ChannelInfo>();
		// getElementsByTagName searches all descendants, so channel elements at any depth are
		// read, in document order.
		NodeList channels = root.getElementsByTagName("channel");
		for (int i = 0; i < channels.getLength(); i++) {
			Element e = (Element) channels.item(i);
			ChannelInfo info = new ChannelInfo();
			info.id = e.getAttribute("id");
			info.name = e.getAttribute("name");
			info.logofile = e.getAttribute("logo");
			// Absent attributes come back from getAttribute as empty strings rather than null.
			info.subscribe = e.getAttribute("subscribe");
			NodeList params = e.getElementsByTagName("param");
			for (int j = 0; j < params.getLength(); j++) {
				// Every attribute of a param element goes into the map, whatever its name.
				NamedNodeMap attrs = params.item(j).getAttributes();
				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
				for (int k = 0; k < attrs.getLength(); k++) {
					map.put(attrs.item(k).getNodeName(), attrs.item(k).getNodeValue());
				}
				info.params.add(map);
			}
			list.add(info);
		}
		return list;
	}

	/** Stores the channels as the server lists them; channels it no longer lists are dropped. */
	public void updateChannelInfo(List<ChannelInfo> channels) {
		Database db = new Database();
		List<String> ids = new ArrayList<String>();
		for (ChannelInfo c : channels) {
			ids.add(c.id);
			// query gives null when no row matches, which chooses insert over update. A new
			// channel starts unsubscribed, and an existing one keeps its flag.
			if (db.query("SELECT id FROM t_channel WHERE id=?;", new String[]{c.id}) == null) {
				db.update("INSERT INTO t_channel(id,name,logofile,subscribed) VALUES(?,?,?,0);",
						new Object[]{c.id, c.name, c.logofile});
			} else {
				db.update("UPDATE t_channel SET name=?,logofile=? WHERE id=?;", new Object[]{c.name, c.logofile, c.id});
			}
			// Only kind-0 parameters are replaced here, and the chosen kind-1 ones are kept.
			saveParams(db, c.id, KIND_CHANNEL, c.params);
		}
		// Channels missing from the given list, including ones created only by setSubscribed, are
		// deleted with both kinds of parameters. An empty list therefore deletes every channel.
		for (String[] row : db.querys("SELECT id FROM t_channel;", null, -1)) {
			if (!ids.contains(row[0])) {
				db.update("DELETE FROM t_channel WHERE id=?;", new Object[]{row[0]});
				db.update("DELETE FROM t_channelparam WHERE channelid=?;", new Object[]{row[0]});
			}
		}
	}

	public List<ChannelInfo> getChannelInfos() {
		Database db = new Database();
		List<ChannelInfo> list = new ArrayList<ChannelInfo>();
		for (String[] row : db.querys("SELECT id,name,logofile,subscribed FROM t_channel ORDER BY rowid;", null, -1)) {
			ChannelInfo c = new ChannelInfo();
			c.id = row[0];
			c.name = row[1];
			c.logofile = row[2];
			// The stored 0/1 flag becomes the "true"/"false" text that ChannelInfo.subscribe
			// carries.
			c.subscribe = "1".equals(row[3]) ? "true" : "false";
			c.params = loadParams(db, c.id, KIND_CHANNEL);
			list.add(c);
		}
		return list;
	}

	public List<SubscribeInfo> getSubscribedChannels() {
		Database db = new Database();
		List<SubscribeInfo> list = new ArrayList<SubscribeInfo>();
		for (String[] row : db.querys("SELECT id,name,logofile FROM t_channel WHERE subscribed=1 ORDER BY rowid;", null, -1)) {
			SubscribeInfo s = new SubscribeInfo();
			s.channelId = row[0];
			s.name = row[1];
			s.logofile = row[2];
			s.channelParams = loadParams(db, s.channelId, KIND_CHANNEL);
			s.subParams = loadParams(db, s.channelId, KIND_SUBSCRIBED);
			list.add(s);
		}
		return list;
	}

	public void unsubscribeAll() {
		new Database().update("UPDATE t_channel SET subscribed=0;", null);
	}

	/** Marks the channel subscribed; subParams, when given, replace the chosen parameters. */
	public void setSubscribed(String channelId, List<LinkedHashMap<String, String>> subParams) {
		Database db = new Database();
		// A channel not yet listed is created with only its id and flag, so its name and logofile
		// stay null until updateChannelInfo lists it.
		if (db.query("SELECT id FROM t_channel WHERE id=?;", new String[]{channelId}) == null) {
			db.update("INSERT INTO t_channel(id,subscribed) VALUES(?,1);", new Object[]{channelId});
		} else {
			db.update("UPDATE t_channel SET subscribed=1 WHERE id=?;", new Object[]{channelId});
		}
		// With null subParams, the parameters chosen before are kept.
		if (subParams != null) {
			saveParams(db, channelId, KIND_SUBSCRIBED, subParams);
		}
	}

	/** Clears the channel's subscription; returns how many channels stay subscribed. */
	public int unsubscribe(String channelId) {
		Database db = new Database();
		db.update("UPDATE t_channel SET subscribed=0 WHERE id=?;", new Object[]{channelId});
		// The chosen parameters are dropped with the subscription, and the channel's own ones
		// stay.
		db.update("DELETE FROM t_channelparam WHERE channelid=? AND kind=?;", new Object[]{channelId, KIND_SUBSCRIBED});
		String[] row = db.query("SELECT COUNT(*) FROM t_channel WHERE subscribed=1;", null);
		// COUNT(*) comes back as text; for example, two channels still subscribed give "2" and
		// this returns 2.
		return row == null || row[0] == null ? 0 : Integer.parseInt(row[0]);
	}

	public void addAppToChannel(String appid, String channelId) {
		Database db = new Database();
		if (db.query("SELECT channelid FROM t_channelapp WHERE appid=? AND channelid=?;", new String[]{appid, channelId}) == null) {
			db.update("INSERT INTO t_channelapp(appid,channelid) VALUES(?,?);", new Object[]{appid, channelId});
		}
	}

	public void deleteAppToChannel(String channelId) {
		new Database().update("DELETE FROM t_channelapp WHERE channelid=?;", new Object[]{channelId});
	}

	/** The channels linked to the app: rows of {channelid}, null when there is none. */
	public List<String[]> isAppToChannel(String appid) {
		List<String[]> rows = new Database().querys("SELECT channelid FROM t_channelapp WHERE appid=?;", new String[]{appid}, -1);
		// An empty result becomes null, so callers test for null rather than for an empty list.
		return rows.isEmpty() ? null : rows;
	}

	private void saveParams(Database db, String channelId, int kind, List<LinkedHashMap<String, String>> params) {
		// Deleting first makes each save a replacement, and a null or empty list just clears that
		// kind.
		db.update("DELETE FROM t_channelparam WHERE channelid=? AND kind=?;", new Object[]{channelId, kind});
		for (int i = 0; params != null && i < params.size(); i++) {
			for (java.util.Map.Entry<String, String> e : params.get(i).entrySet()) {
				// idx is the map's position in the list: maps [{a=1,b=2},{a=3}] become rows
				// (0,a,1), (0,b,2) and (1,a,3).
				db.update("INSERT INTO t_channelparam(channelid,kind,idx,pkey,pvalue) VALUES(?,?,?,?,?);",
						new Object[]{channelId, kind, i, e.getKey(), e.getValue()});
			}
		}
	}

	private List<LinkedHashMap<String, String>> loadParams(Database db, String channelId, int kind) {
		List<LinkedHashMap<String, String>> params = new ArrayList<LinkedHashMap<String, String>>();
		int last = -1;
		// Ordering by idx and then rowid groups each map's rows and keeps their insertion order,
		// which the LinkedHashMap preserves.
		for (String[] row : db.querys("SELECT idx,pkey,pvalue FROM t_channelparam WHERE channelid=? AND kind=? ORDER BY idx,rowid;",
				new String[]{channelId, String.valueOf(kind)}, -1)) {
			int idx = Integer.parseInt(row[0]);
			// A new map starts whenever idx changes, so rows with idx 0, 0, 1 build two maps. Gaps
			// close up, so idx 0 and 2 end up at positions 0 and 1.
			if (idx != last) {
				params.add(new LinkedHashMap<String, String>());
				last = idx;
			}
			params.get(params.size() - 1).put(row[1], row[2]);
		}
		return params;
	}
}
