/*
 * Feeds rows from a ListDataManager into the host list, with an optional header and footer row
 * around the data. Each item is a JSON object mapping ids of child views in the template div
 * itemdiv to attribute maps; getView writes label text into the template, builds a native layout
 * from it, caches that layout per item, then applies images, button handlers and label text to the
 * native views. Remote images are queued for a single background worker that fills an md5-keyed
 * file cache and posts view updates through Utils.openPageHander, sharing its url bookkeeping with
 * the UI thread under lock.
 */
package com.welmerex.gaea.client.html.view.listview;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.core.conn.HttpReqInfo;
import com.welmerex.gaea.client.core.conn.PictureHttpManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.html.view.ButtonView;
import com.welmerex.gaea.client.html.view.DivView;
import com.welmerex.gaea.client.html.view.ImgView;
import com.welmerex.gaea.client.html.view.LabelView;
import com.welmerex.gaea.client.html.view.ListView;
import com.welmerex.gaea.client.html.view.image.ImageViewE;
import com.welmerex.gaea.client.manager.ImgCacheManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.xloc.location.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
	/**
	 * Guards netImageUrls, imageLists and the worker's peek-then-poll of the request queue, which
	 * are touched from both the UI thread and the worker.
	 */
	public Object[] lock=new Object[]{};
	/**
	 * Must be assigned before the list calls getCount, getItem or getView, since all of them read
	 * its header and footer fields.
	 */
	public ListView list ;
	public  DivView itemdiv ;
	
	private Context mContext ;
	private ListDataManager  mListManager ;
	private MyDataSetObserver mObserver;
	/**
	 * The worker runs only while isRunThread_ is true and clears it itself once the queue is
	 * empty; the next remote image request then starts a fresh thread.
	 */
	private HttpTaskThread hThread_ = null;	
	private final LinkedBlockingQueue<HttpReqInfo> requestList_ ;
	private boolean isRunThread_ = false;
	
	/**
	 * Holds both the urls currently requested and the hashCode strings of the image views that
	 * started those requests.
	 */
	private HashSet<String> netImageUrls =new HashSet();
	/**
	 * Image views that asked for a url already in flight, keyed by url, so one download serves all
	 * of them.
	 */
	private Hashtable<String, Vector<ImageViewE>> imageLists = new Hashtable();
	/**
	 * Built row layouts keyed by the item's hashCode as a string, so a row is built once and then
	 * reused.
	 */
	private Hashtable<String, LinearLayout> listViews =new Hashtable<String, LinearLayout>();
	
	/**
	 * Data index of the last clicked row with the header offset removed; stays -1 until a row is
	 * clicked.
	 */
	public int lastClickIndex = -1;
	
	public ListViewAdapter(Context context ,  ListDataManager  listManager){
		this.mListManager = listManager ;
		this.mContext = context ;
		this.mObserver= new MyDataSetObserver();
		// Unbounded, so add never refuses a request while the worker is still draining earlier ones.
		requestList_ = new LinkedBlockingQueue();
		mListManager.addObserver(mObserver);
	}
	@Override
	public int getCount() {
		int size = 0;
		if(list.headerview != null && list.isHeaderShow){
			size++;
		}
		if(list.footerview != null && list.isFooterShow){
			size++;
		}
		// Example: five items with both header and footer shown gives 5 + 2 = 7 rows.
		return mListManager.size() + size;
	}

	@Override
	public JSONObject getItem(int position) {
		if(list.headerview != null && list.isHeaderShow){
			// With a header shown, list position 1 maps to item 0.
			position -= 1;
		}
		return mListManager.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header always takes position 0 and the footer the last position, so data rows sit
		// between them.
		if(position == 0 && list.headerview != null && list.isHeaderShow){
			return list.headerview;
		}else if(position == (getCount() -1) && list.footerview != null && list.isFooterShow){
			return list.footerview;
		}
		itemdiv.getPage().lastLink = null ;
		JSONObject json = getItem(position);
		// The convertView handed in by the list is discarded; a cached layout for the same item is
		// returned as is, without reapplying any attributes.
		convertView = listViews.get(json.hashCode()+"");
		if(convertView == null){
		    convertView = new LinearLayout(mContext);
			if(itemdiv !=null){
				// Label text must be written into the template before itemdiv.getView builds the
				// native views, or the new layout would show the previous row's text.
				setViewData(position);
				itemdiv.getView(mContext, ((LinearLayout)convertView));
				listViews.put(json.hashCode()+"",(LinearLayout)convertView);
				try{
					Iterator<String> itertor= json.keys();
					while(itertor.hasNext()){
						String viewId = itertor.next() ;
						// The listitem entry holds row-level attributes used by onItemClick, not a
						// child view.
						if(viewId !=null && !viewId.equalsIgnoreCase("listitem")){
							JSONObject attribute =json.getJSONObject(viewId) ;
							// The template child is found by its string id, and the matching
							// native view by that child's numeric view id inside the newly built
							// layout.
							com.welmerex.gaea.client.html.view.View v = itemdiv.findChildViewById(viewId);
							if(v !=null){
								int viewid = v.getViewId();
								Iterator<String> attributeItertor = attribute.keys() ;
								while(attributeItertor.hasNext()){
									String key =attributeItertor.next() ;
									String value =attribute.getString(key) ;
									if(key !=null && key.length() !=0 ){
										View sysView = convertView.findViewById(viewid) ;
										if(sysView != null){
									       changeViewData( v  ,key ,value ,sysView);
									    }
									}
								}
							}
						}
					}
				}catch (JSONException e) {
					Log.i(" listview failed to find id");
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Writes only label text and innerhtml into the shared itemdiv template; their size is reset
	 * to -1 so the next layout measures them again.
	 */
	private void setViewData(int position){
		JSONObject json = getItem(position);
		try{
			boolean needRefreshHeight = false;
			Iterator<String> itertor= json.keys();
			while(itertor.hasNext()){
				String viewId = itertor.next() ;
				if(viewId !=null){
					JSONObject attribute =json.getJSONObject(viewId) ;
					com.welmerex.gaea.client.html.view.View v = itemdiv.findChildViewById(viewId);
					if(v !=null){
						Iterator<String> attributeItertor = attribute.keys() ;
						while(attributeItertor.hasNext()){
							String key =attributeItertor.next() ;
							String value =attribute.getString(key) ;
							if(key !=null && key.length() !=0 ){
								switch(v.getTagType()){
								case HtmlConst.TAG_LABEL:
									if(key.equalsIgnoreCase("text")){
										needRefreshHeight = true;
										((LabelView) v).setText(value);
										((LabelView) v).setHtml = false;
										v.size.width_ = -1;
										v.size.height_ = -1;
									}else if(key.equalsIgnoreCase("innerhtml")){
										needRefreshHeight = true;
										((LabelView) v).setText(value);
										((LabelView) v).setHtml = true;
										v.size.width_ = -1;
										v.size.height_ = -1;
									}
									break;
								}
							}
						}
					}
				}
			}
			// The template is relaid out once at screen width after all labels change, not once
			// per label.
			if(needRefreshHeight){
				itemdiv.childViewPreferenceChanged(itemdiv);
				itemdiv.setSize(Global.screenWidth_,-1, mContext);
			}
		}catch(JSONException e){
			Log.i(" listview failed to find id");
		}
	}
	
	private void changeViewData( com.welmerex.gaea.client.html.view.View view  ,String key ,String value ,View v ){
		switch(view.getTagType()){
		case HtmlConst.TAG_IMG:
				changeImageView((ImgView)view, key ,value ,(ImageViewE)v);
			
			break;
		case HtmlConst.TAG_INPUT:
				// Input elements are changed only when the attribute looked up through
				// HtmlConst.attrIdToName(204) is "button"; other inputs are left alone.
				if(view.getElement().attributes.getAttribute(HtmlConst.attrIdToName(204)).equals("button"))
				changeButtonView ((ButtonView)view  ,key ,value ,v);
			break;
		case HtmlConst.TAG_LABEL:
			// text is shown literally while innerhtml is parsed with Html.fromHtml, matching the
			// setHtml flag chosen in setViewData.
			if(key.equalsIgnoreCase("text")){
				((TextView)v).setText(value);
			}else if(key.equalsIgnoreCase("innerhtml")){
				((TextView)v).setText(Html.fromHtml(value));
			}
				break;
		}
	}
	
	public void setDivView(DivView view){
		this.itemdiv = view ;
	}
	
	
	private void changeImageView(final ImgView image ,String key ,String value ,final ImageViewE v ){
		if(key.equalsIgnoreCase("src")){
			v.imageSrc =  value ;
			if(checkImageUrl(value)){
				if(value.startsWith("http://")){
					// Views already marked imageError skip the download and keep what they show.
					if(!v.imageError){
						String path = EventObj.IMG_CACHEDIR;
						String keyurl = Utils.md5(value);	
						// Cache path is IMG_CACHEDIR plus md5 of the url, the same path the worker
						// renames downloads into.
						path = path + keyurl;	
						final File dstFile = new File(path);
						if(dstFile.exists()){	
							image.setSrc(path,v);
							return ;
						}else{							
							v.setImageResource(R.drawable.waiting);
						    HttpReqInfo info = new HttpReqInfo();
						    info.listImageView = v;
						    info.dlgid_ =image.viewId;
						    info.command_ = 6;
						    info.appid_ = image.getPage().appid_;
						    info.picUrl = value;
						    info.pushidentifier_=image.getPage().pushidentifier_;
						    synchronized(lock){
						    // each url is queued once; other views showing the same url wait in imageLists
						    try {
						    	// A url already in flight makes this view wait in imageLists; a
						    	// view whose hash is recorded but whose url is new is neither
						    	// queued nor added to a waiting list.
						    	if(netImageUrls.contains(value) || netImageUrls.contains(v.hashCode()+"")){
						    		if(netImageUrls.contains(value)){
								    	if(imageLists.containsKey(value)){
								    		imageLists.get(value).add(v);
								    	}else{
								    		Vector<ImageViewE> imagelist = new Vector();
								    		imagelist.add(v);
								    		imageLists.put(value, imagelist);
								    	}
								    }
						    	}else{
						    		netImageUrls.add(value);
						    		netImageUrls.add(v.hashCode()+"");
						    		requestList_.add(info);
						    	}
							} catch (Exception e) {
							}
						    }
						    // The flag is set before start, so repeated calls on the UI thread
						    // start only one worker.
						    if(!isRunThread_){
						    	hThread_ =new HttpTaskThread();	
						    	isRunThread_ = true;
						    	hThread_.start();
						    }
						}
					}
				}else{
				     image.setSrc(value,v );
				}
			}else{
				image.setSrc(null ,v );
			}
			
		}else if(key.equalsIgnoreCase("href")){
				v.setOnClickListener(null);
				// The touch listener opens the link on ACTION_UP and returns false, so the event
				// is never consumed.
				v.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:{							
								if (value.trim().length() > 0) {									
									HtmlPage page = image.getPage();							
									if (page != null) {
										// The value is resolved through the image's getUrlPath; a
										// null result opens nothing.
										String onClick = image.getUrlPath(value.trim());										
										if (onClick != null) {
											AttributeLink link = new AttributeLink(
													onClick, image.mTarget);
											if (link != null && value.length() > 0)
												page.handleLinkOpen(link, image,
														false, (Activity) v.getContext());
										}
									}
								}
							}
								break;
							}
							return false;
						}					
				});
		}
	}
	
	/**
	 * onclick resolves through itemdiv.getUrlPath with the button's target_, while onlongclick
	 * resolves through the button's own getUrlPath with longtarget_.
	 */
	private void changeButtonView (final ButtonView button ,String key ,String value ,View v ) {
		if (key.equalsIgnoreCase("onclick")) {	

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HtmlPage page = button.getPage();

					if (page != null && value != null
							&& (!"".equals(value.trim()))) {
						String onclick = itemdiv.getUrlPath(value);
						
						AttributeLink link = Utils.linkHref(button.target_,
								onclick);					
						if (link != null)
							page.handleLinkOpen(link, button, false, (Activity) v
									.getContext());
					}
				}
			});

		} else if (key.equalsIgnoreCase("onlongclick")) {
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					HtmlPage page = button.getPage();
					boolean ret = false;

					if (page != null) {

						if (value != null
								&& (!"".equals(value.trim()))) {
							String onlongclick_ = button.getUrlPath(value);
							
							AttributeLink link = Utils.linkHref(
									button.longtarget_, onlongclick_);
							
								page.handleLinkOpen(link, button, false,
										(Activity) v.getContext());

							// The long press is consumed only when a page exists and the value is
							// not blank.
							ret = true;
						}
					}

					return ret;
				}
			});
		}
	}
	
	/**
	 * Only href keys under the given id are used, attaching a click listener to the whole row
	 * layout; throws JSONException when that entry is not an object.
	 */
	public  void setItemAttribute(JSONObject json ,String id,LinearLayout convertView) throws JSONException{
		JSONObject attribute =json.getJSONObject(id) ;
		Iterator<String> attributeItertor = attribute.keys() ;
		while(attributeItertor.hasNext()){
			String key =attributeItertor.next() ;
			String value =attribute.getString(key) ;
			if(key !=null && key.length() !=0 ){
				if(key.equalsIgnoreCase("href")){
					  convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HtmlPage page_ =  itemdiv.getPage();

								if (page_ != null) {
									if (value != null && value.length() > 0) {
										String href = itemdiv.getUrlPath(value);
										
										AttributeLink link = Utils.linkHref(itemdiv.target_,
												href);
										
										if (link != null)
											page_.handleLinkOpen(link, itemdiv, false,
													(Activity) v.getContext());
									}
								}
							}
						});
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on the header row are ignored.
		if(list.headerview != null && list.isHeaderShow && position <= 0){
			return ;
		}
		lastClickIndex = position;
		if(list.headerview != null && list.isHeaderShow){
			// Example: with a header shown, a click at position 3 stores index 2; getItem applies
			// the same shift itself.
			lastClickIndex -= 1;
		}
		JSONObject json = getItem(position);
		JSONObject attribute =null;
		if(json!=null){
			try{
				Iterator<String> itertor= json.keys();
				while(itertor.hasNext()){
					String id_ = itertor.next();
					if(id_ !=null && id_.equalsIgnoreCase("listitem")){
						attribute =json.getJSONObject(id_) ;
						Iterator<String> attributeItertor = attribute.keys() ;
						while(attributeItertor.hasNext()){
							String key =attributeItertor.next() ;
							String value =attribute.getString(key) ;
							if(key !=null && key.length() !=0 ){
								// Only an href inside the listitem entry opens a link; with no
								// page the method returns without reading the remaining keys.
								if(key.equalsIgnoreCase("href")){
									HtmlPage page_ =  itemdiv.getPage();

									if (page_ != null) {
										if (value != null && value.length() > 0) {
											String href = itemdiv.getUrlPath(value);
											
											AttributeLink link = Utils.linkHref(itemdiv.target_,
													href);
											
											if (link != null)
												page_.handleLinkOpen(link, itemdiv, false,
														(Activity) view.getContext());
										}
									} else {
										return;
									}
								}
							}
						}
					}
				}
			}catch(JSONException e){
				Log.i(" listview failed to find id");
			}
		}
	}
	
	public boolean checkImageUrl(String url){
		// Needs a dot and no "null" or "NULL" substring, so "img/null.png" is rejected; url must
		// not be null.
		return  url.indexOf(".") != -1 &&!url.contains("null") && !url.contains("NULL");
	}
	
	/**
	 * Drains requestList_ one entry at a time, pausing between entries, and stops once the queue
	 * is empty.
	 */
	class HttpTaskThread extends Thread
	{	
		public void run(){
			while(isRunThread_)
			{
				try{
					HttpReqInfo httpReqInfo = null;
					synchronized(lock)
					{	
						Object lObj = null;
						// Checking emptiness and clearing isRunThread_ under the same lock the UI
						// thread uses for queuing bookkeeping.
						lObj = requestList_.peek();
						
						if (lObj == null) {
							isRunThread_ = false;
							break;
						}
						
						httpReqInfo = requestList_.poll();	
					}
					
					if (httpReqInfo != null) {
						final ImageViewE image = httpReqInfo.listImageView;
						final String url = httpReqInfo.picUrl;
						String path = EventObj.IMG_CACHEDIR;
						String keyurl = Utils.md5(url);	
						path = path + keyurl;			
						final File dstFile = new File(path);
						final String cachePath = path;
						// A file cached in the meantime is applied at once, and continue skips the
						// pause before the next request.
						if(dstFile.exists()){	
							Utils.openPageHander .post(new Runnable(){

								@Override
								public void run() {
									image.imageView.setSrc(cachePath,image);
									// Views waiting on this url are set too, and their list dropped.
									Vector<ImageViewE> imageList = imageLists == null ? null : imageLists.remove(url);
									if(imageList !=null){
										for(ImageViewE v :imageList){
											v.imageView.setSrc(cachePath,v);
										}
									}
								}
							});
							continue ;
						}

						// The download lands at a temporary local path, which is renamed into the
						// cache path and recorded in ImgCacheManager; a null path marks the view
						// with imageError so later src values for it skip downloading.
						String localPath =	PictureHttpManager.processHttpClientReq(httpReqInfo , 0 , null);	
						if (localPath != null) {
							File file = new File(localPath);	
							boolean res = false;		
								
							if (file.exists()) {								
								res = file.renameTo(new File(path));  
								
								if(res) {
									ImgCacheManager.getInstance().insertDataBase(keyurl, path);
								}
							}
						}else{
							httpReqInfo.listImageView.imageError = true;
						}
						// Without a cached file the url is free again, so a later view requests it anew.
						if(!dstFile.exists()){
							synchronized(lock){
								netImageUrls.remove(url);
							}
						}
						
						
						Utils.openPageHander .post(new Runnable(){

							@Override
							public void run() {
								// imageLists is null after release, in which case no view is
								// touched.
								if(imageLists !=null){
									if(!image.imageError){
										image.imageView.setSrc(cachePath,image);
										Vector<ImageViewE> imageList = imageLists.get(url);
										if(imageList !=null){
											for(ImageViewE v :imageList){
												v.imageView.setSrc(cachePath,v);
											}
											imageList.clear();
											imageLists.remove(url);
										}
									}else{
										image.imageView.setSrc(null,image);
										Vector<ImageViewE> imageList = imageLists.get(url);
										if(imageList !=null){
											for(ImageViewE v :imageList){
												v.imageView.setSrc(null,v);
											}
											imageList.clear();
											imageLists.remove(url);
										}
									}
								}
							}
						});
					}
				}catch(Exception e){
					// Any exception stops the worker; entries still queued wait until a later
					// image request starts a new one.
					isRunThread_ = false;
					break;
				}
				
				try {
					// Waits 300 ms between requests.
					sleep(300);
				} catch (InterruptedException e) {
					isRunThread_ = false;
				}
			}
		}
	}
	
	public Hashtable<String, LinearLayout> getListViews(){
		// Returns the live cache map, so changes made through it affect which layouts getView
		// reuses.
		return listViews;
	}
	
	/**
	 * 释放资源
	 */
	public void release(){
		// The worker stops after its current iteration; the maps and list are nulled, so the
		// adapter must not build views or request images afterwards.
		isRunThread_ = false;
		listViews.clear();
		listViews = null;
		requestList_.clear();
		netImageUrls.clear();
		netImageUrls = null;
		imageLists.clear();
		imageLists = null;
		list = null;
	}
	
	
	 /**
	  * Forwards change and invalidation from the ListDataManager to this adapter's own
	  * notifications, refreshing the list.
	  */
	 private class MyDataSetObserver extends DataSetObserver  {
	    	public MyDataSetObserver(){
	    		super();
	    	}
	        
	        @Override
	        public void onChanged() {
	        	notifyDataSetChanged();
	        }

	        @Override
	        public void onInvalidated() {
	        	notifyDataSetInvalidated();
	        }
	    }
}
