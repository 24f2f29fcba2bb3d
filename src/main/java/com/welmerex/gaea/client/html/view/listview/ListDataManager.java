/*
 * Holds the ordered JSON items shown by a list together with weakly held change observers. None of
 * the mutators notify anyone, so callers must call notifyObservers after changing items. Positions
 * index straight into the backing list.
 */
package com.welmerex.gaea.client.html.view.listview;

import android.database.DataSetObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class ListDataManager {
	private ArrayList<JSONObject> mItemss;
	/**
	 * Observers are held through weak references so registering does not keep them reachable;
	 * entries whose referent has been collected are pruned in notifyObservers.
	 */
	private ArrayList<WeakReference<DataSetObserver>> mObservers;
	
	public ListDataManager() {
		mItemss = new ArrayList();
		mObservers = new ArrayList<WeakReference<DataSetObserver>>();
	}
	
	public void clear() {
		mItemss.clear();
	}
	
	public void add(JSONObject item) {
		mItemss.add(item);
	}
	
	public void add(JSONObject item, int position) {
		mItemss.add(position, item);
	}
	
	public void set(JSONObject item, int position) {
		mItemss.set(position, item);
	}
	
	/**
	 * A position at or beyond the current size is ignored instead of throwing.
	 */
	public void remove(int positon){
		if(positon < mItemss.size())
		 mItemss.remove(positon);
	}
	
	public int size() {
		return mItemss.size();
	}
	
	public JSONObject get(int position) {
		// Positions at or beyond the size yield null, which callers such as the adapter may
		// receive.
		return (position >= mItemss.size())? null : mItemss.get(position);
	}
	
    public void addObserver(DataSetObserver observer) {
        WeakReference<DataSetObserver> obs = new WeakReference<DataSetObserver>(observer);
        mObservers.add(obs);
    }
    
    public void notifyObservers() {
        ArrayList<WeakReference<DataSetObserver>> observers = mObservers;
        int count = observers.size();
        // Walking from the end lets remove(i) drop a cleared reference without shifting entries
        // not yet visited.
        for (int i = count - 1; i >= 0; i--) {
            WeakReference<DataSetObserver> weak = observers.get(i);
            DataSetObserver obs = weak.get();
            if (obs != null) {
                obs.onChanged();
            } else {
                observers.remove(i);
            }
        }
    }
    
}
