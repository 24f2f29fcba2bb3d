package com.welmerex.xpush.valueobj;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A channel to subscribe, with the channel's parameters and the ones chosen for the subscription.
 */
public class SubscribeInfo {
	public String channelId;
	public String name;
	public String logofile;
	public List<LinkedHashMap<String, String>> channelParams;
	public List<LinkedHashMap<String, String>> subParams;
}
