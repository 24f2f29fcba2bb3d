package com.welmerex.xpush.valueobj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A push channel; subscribe is "true" when the server has it subscribed.
 */
public class ChannelInfo {
	public String id;
	public String name;
	public String logofile;
	public String subscribe;
	public List<LinkedHashMap<String, String>> params = new ArrayList<LinkedHashMap<String, String>>();
}
