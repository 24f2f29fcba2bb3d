/*
 * Script cache object that keeps string values in one table opened through CacheDataBase. The
 * table is held in a static field and shared by every instance. setValue must run first, because
 * it stores the page and opens the database the first time. Keys are scoped by the action of the
 * page's first form: the stored key is that action followed directly by the script's key.
 */
package com.welmerex.gaea.client.html.js;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.FormView;
import com.welmerex.gaea.client.html.view.View;
import com.welmerex.gaea.client.os.db.CacheDataBase;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSCacheValue extends JSCtrlValue {
	
	private static final long serialVersionUID = -3534683584478246201L;
	/**
	 * Static names and handle are shared by all pages in the process.
	 */
	private static String CACHE_DB_NAME = "cacheData.db";
	private static String CACHE_TABLE_NAME = "cacheData";
	private static String CACHE_TABLE_UID = "uid";
	private static String CACHE_TABLE_KEY = "url";
	private static String CACHE_TABLE_VALUE = "value";
	private static CacheDataBase cache_= null;
	public void jsConstructor(){
		
	}
	public void setValue(HtmlPage window){
		window_ = window;
		// The database is opened with its create-table statement only on the first call; later
		// pages reuse the same handle.
		if(cache_ == null){
			cache_ = new CacheDataBase();
			String sql = String.format("create table %s( %s integer primary key autoincrement, " +
					                   "%s nvarchar(32), %s nvarchar(32) )", 
					                   CACHE_TABLE_NAME,CACHE_TABLE_UID,CACHE_TABLE_KEY,CACHE_TABLE_VALUE);
			cache_.open(CACHE_DB_NAME,sql);
		}
		
	}
	
	/**
	 * A null, empty or whitespace-only key returns "" without querying.
	 */
	public static String jsFunction_getCache(Context cx, Scriptable thisObj,Object[] args, Function funObj){
		String key = Context.toString(args[0]);
		String value = "";
		if(key != null && ! "".equals(key.trim())){
			JSCacheValue cache = (JSCacheValue)thisObj;
			HtmlPage page= cache.getWindow();
			String _action = null;
			// Only the first form's action is used; with no form the prefix is "".
			ArrayList<View> al = page.getElmentsByTagName("form");
			if(al != null){
				int alSize = al.size();
				if(alSize>0)
				{
					FormView formView = (FormView)al.get(0);
					_action = formView.getAction();	
				}
			}
			if(_action == null)
				_action = "";
			// quotes are doubled so the key stays a literal inside the SQL string
			String sql = String.format("select %s from %s where %s='%s%s'",
					CACHE_TABLE_VALUE,CACHE_TABLE_NAME,CACHE_TABLE_KEY,
					_action.replace("'", "''"),key.replace("'", "''"));
			value = cache.getCache().executeQuery(sql);
		}	
		return value;		
	}
	/**
	 * Unlike getCache, this has no blank-key check and needs both arguments present.
	 */
	public static void jsFunction_setCache(Context cx, Scriptable thisObj,Object[] args, Function funObj){
		String key = Context.toString(args[0]);
		String value = Context.toString(args[1]);
		JSCacheValue cache = (JSCacheValue)thisObj;
		HtmlPage page= cache.getWindow();
		String _action = null;
		ArrayList<View> al = page.getElmentsByTagName("form");
		if(al != null){
			int alSize = al.size();
			if(alSize>0)
			{
				FormView formView = (FormView)al.get(0);
				_action = formView.getAction();	
			}
		}
		if(_action == null)
			_action = "";
		String[] bindObject = new String[] {_action+key};
		// The old row is deleted before the insert, so each combined key keeps one row; the values
		// go in as bound parameters.
		String sql = "delete from " + CACHE_TABLE_NAME+" where " + CACHE_TABLE_KEY + "=?"; 
		cache.getCache().executeUpdate1(sql, bindObject);
		bindObject = new String[] {_action+key,value};
		sql = "insert into " + CACHE_TABLE_NAME + "("+ CACHE_TABLE_KEY + ", "+ CACHE_TABLE_VALUE+ ") values (?,?)"; 
		cache.getCache().executeUpdate1(sql, bindObject);
	}
	
	public String getClassName(){
		return "JSCacheValue";	
	}
	public String jsGet_objName(){
		return "cache";
	}
	
	public CacheDataBase getCache()
	{
		return cache_;
	}
	
	public String toString() {
	    return "[Object cache]";
	  }
	public void release(){
		super.release();
	}
}
