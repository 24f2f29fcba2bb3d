/*
 * Stores location lookup results in two SQLite tables through one shared instance: a table of
 * per-request location records and a cache that maps a cell ID to coordinates. Most data methods
 * call openDataBase first, so a handle set to null by closeDataBase is reopened lazily, and all of
 * them are synchronized on the instance because they share mDb. New location rows are numbered
 * into groups of 20 through the reporttype column, and the trimming methods delete the oldest rows
 * beyond fixed limits. Cell-table methods catch exceptions and then retry createCellIDTable before
 * returning a default.
 */
package com.welmerex.xloc.dbase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welmerex.xloc.location.Log;
import com.welmerex.xloc.model.LocItemDetail;

import java.util.ArrayList;

public class XLocDbManager {
	/**
	 * Helper that opens the database and provides onCreate and createCellIDTable, which the
	 * constructor, deleteTable and the cell-table error paths call to rebuild the schema.
	 */
	private XLocDbHelper mOpenHelper;
	
	/**
	 * Shared handle for every method. It is null after closeDataBase, and the next openDataBase
	 * call replaces it.
	 */
	private SQLiteDatabase mDb;

	private String loctablename = "locationinfotab";

	private String cellidtablename = "cellidinfotab";

	/**
	 * Number of newest location rows that deleteLOCItemByCount keeps.
	 */
	private static final int MaxCount = 10;
	
	/**
	 * Size the cell table must exceed before deleteCellIDItemByCount trims it down to 800 rows.
	 */
	public static final int CellIDMaxCount = 1000;

	/**
	 * Falls back to a read-only handle if a writable one cannot be opened. Exceptions from
	 * createCellIDTable are ignored, so construction still succeeds.
	 */
	private XLocDbManager(Context context) {
		mOpenHelper = new XLocDbHelper(context);
		try{
			mDb = mOpenHelper.getWritableDatabase();
		}catch(Exception ex){
			mDb = mOpenHelper.getReadableDatabase();
		}
		try{
			mOpenHelper.createCellIDTable(mDb);
		}catch(Exception ex){
			
		}
	}
	
	private static XLocDbManager dbmanager = null;

	/**
	 * Lazy singleton that is not synchronized. Only the first caller's context is used, and later
	 * contexts are ignored.
	 */
	public static XLocDbManager getInstance(Context context) {
		if (dbmanager == null) {
			dbmanager = new XLocDbManager(context);
		}
		return dbmanager;
	}

	/**
	 * Returns null until getInstance(Context) has run at least once.
	 */
	public static XLocDbManager getInstance() {
		return dbmanager;
	}
	/**
	 * Opens only when mDb is null. A handle that was closed but not set to null is left as it is
	 * here.
	 */
	public synchronized void openDataBase(){
		if(mDb == null)try{
			mDb = mOpenHelper.getWritableDatabase();
		}catch(Exception ex){
			mDb = mOpenHelper.getReadableDatabase();
		}
	}
	
	/**
	 * Setting mDb to null is what lets the next openDataBase call reopen the database.
	 */
	public synchronized void closeDataBase() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Does nothing while mDb is null. If the handle is closed, it reopens it as writable before
	 * deleting every row of the named table.
	 */
	public synchronized void clearData(String tableName) {
		if (mDb != null) {
			if (!mDb.isOpen()) {
				mDb = mOpenHelper.getWritableDatabase();
			}
			mDb.delete(tableName, null, null);
		}
	}
	
	/**
	 * Rebuilds the location table by dropping it and calling onCreate. The cell-ID table is not
	 * dropped here.
	 */
	public synchronized void deleteTable(){
		if(mDb!=null){
			mDb.execSQL("DROP TABLE IF EXISTS "+loctablename );
		}
		if(mOpenHelper!=null&&mDb!=null){
			mOpenHelper.onCreate(mDb);
		}
	}
	

	/**
	 * 插入位置信息条目
	 * 根据应用ID，类别，报告是否成功，被查询的应用ID，这四个字段作为一条记录的唯一标识
	 * 如果已存在相同记录，则以新记录覆盖旧记录，如果不存在，则插入
	 */
	public synchronized boolean insertLOCItem(LocItemDetail item) {
		ContentValues values = new ContentValues();
		values.put("applicationid", item.applicationid);
		values.put("type", item.type);
		values.put("reporttype", item.reporttype);
		values.put("reportid", item.reportid);
		values.put("cellid", item.cellid);
		values.put("radiotype", item.radiotype);
		values.put("bssid", item.bssid);
		values.put("longitude", item.longitude);
		values.put("latitude", item.latitude);
		values.put("address", item.address);
		values.put("updatetime", item.updatetime);
		values.put("accuracy", item.accuracy);
		// The database is opened only after the values are built, so a failure to open just
		// returns false below.
		openDataBase();
		if (mDb != null) {
			String selection = "applicationid=? and type=? and reporttype=? and reportid=?";
			String[] args = new String[] { String.valueOf(item.applicationid),
					String.valueOf(item.type), String.valueOf(item.reporttype),
					String.valueOf(item.reportid) };
			// Only the row count is needed. If nothing matches the four-field key the row is
			// inserted; otherwise every matching row is overwritten with the new values. The
			// method returns true when the insert gives a row id or the update changes at least
			// one row.
			Cursor c = mDb.query(loctablename, null, selection, args, null, null,
					null);
			int count = c.getCount();
			c.close();
			if (count == 0) {
				long iret = mDb.insert(loctablename, null, values);
				if (iret != -1)
					return true;
				else
					return false;
			} else {
				long iret = mDb.update(loctablename, values, selection, args);
				if (iret > 0)
					return true;
				else
					return false;
			}

		}
		return false;
	}
	
	/**
	 * 插入位置信息条目，不查重
	 * 按已有记录数为新记录分组，组号写入reporttype
	 */
	public synchronized boolean insertLOCItem2(LocItemDetail item, String locType) {
		ContentValues values = new ContentValues();
		values.put("applicationid", item.applicationid);
		values.put("type", item.type);
		values.put("reporttype", item.reporttype);
		values.put("reportid", item.reportid);
		values.put("cellid", item.cellid);
		values.put("radiotype", item.radiotype);
		values.put("bssid", item.bssid);
		values.put("longitude", item.longitude);
		values.put("latitude", item.latitude);
		values.put("address", item.address);
		values.put("updatetime", item.updatetime);
		
		values.put("accuracy", item.accuracy);
		// locType is used only in the failure log. For "CellID" the cell ID is appended, for
		// example "CellID:1234".
		if("CellID".equalsIgnoreCase(locType))
			locType += ":"+ item.cellid;
		openDataBase();
		if (mDb != null) {
			// Counts every row in the location table to decide the group number of the new row.
			Cursor c = mDb.query(loctablename, null, null, null, null, null,
					"updatetime DESC");
			int count = 0;
			if(c!=null){
				count = c.getCount();
				c.close();
			}
			//20条记录为一组，reporttype的值相当于组的编号，具有一样编号的记录属于同一组
			int reporttype = count/20;
			values.put("reporttype", reporttype);
				
			long iret = mDb.insert(loctablename, null, values);
			if (iret == -1){
				Log.debugMessage(locType+"  插入本地数据库失败!!!  ");
				return false;
			}else
				return true;
		}
		return false;
	}

	/**
	 * 删除位置信息条目
	 * 根据应用ID，类别，报告是否成功，被查询的应用ID，这四个字段作为一条记录的唯一标识
	 */
	public synchronized boolean deleteLOCItem(LocItemDetail item) {
		openDataBase();
		if (mDb != null) {
			String selection = "applicationid=? and type=? and reporttype=? and reportid=?";
			String[] args = new String[] { String.valueOf(item.applicationid),
					String.valueOf(item.type), String.valueOf(item.reporttype),
					String.valueOf(item.reportid) };
			try{
				// Returns true only when exactly one row is removed. If several rows share the key
				// they are all deleted, but false is returned. Exceptions also give false.
				long iret = mDb.delete(loctablename, selection, args);
				if (iret == 1)
					return true;
				else
					return false;
			}catch(Exception ex){
				
			}
		}
		return false;
	}
	
	
	/**
	 * 删除位置信息条目  全拼
	 * 按记录的全部字段匹配
	 */
	public synchronized boolean deleteLOCItem2(LocItemDetail item) {
		openDataBase();
		if (mDb != null) {
			// Matches every stored column except bssid, so only a row identical to the item is
			// deleted. deleteLOCItemByCount relies on this to delete rows it read back.
			String selection = "applicationid=? and type=? and reporttype=? and cellid=?"
					+ " and radiotype=? and longitude=? and latitude=? and address=?"
					+ " and updatetime=? and reportid=? and accuracy=?";
			String[] args = new String[] { String.valueOf(item.applicationid),
					String.valueOf(item.type), String.valueOf(item.reporttype),
					String.valueOf(item.cellid), String.valueOf(item.radiotype),
					String.valueOf(item.longitude), String.valueOf(item.latitude),
					String.valueOf(item.address), String.valueOf(item.updatetime),
					String.valueOf(item.reportid), String.valueOf(item.accuracy) };
			
			try{
				long iret = mDb.delete(loctablename, selection, args);
				if (iret == 1)
					return true;
				else
					return false;
			}catch(Exception ex){
				
			}
		}
		return false;
	}
	
	/**
	 * 删除最早一组的全部记录
	 * 按更新时间最早的一条记录的reporttype值删除
	 */
	public synchronized boolean deleteByReporttype(LocItemDetail item) {
		openDataBase();
		if (mDb != null) {
			
			// Rows are sorted newest first, so the last cursor position holds the oldest row, and
			// its group number decides which group is deleted.
			Cursor c = mDb.query(loctablename, null, null,null, null,
					null, "updatetime DESC");
			if(c==null){
				return false;
			}
			int sz = 0;
			int reporttype = 0;
			sz = c.getCount();
			// On an empty table reporttype stays 0, the delete removes nothing and the method
			// returns false.
			if(sz>0){
				c.moveToPosition(sz-1);
				LocItemDetail oldest = buildLocDetail(c);
				reporttype = oldest.reporttype; 
			}
			c.close();
			// The group number is written inline as a quoted literal instead of a bound argument.
			// This is the only filter here, so the whole group is removed.
			String selection = "reporttype=" + "'" + reporttype + "'";
			
			try{
				long iret = mDb.delete(loctablename, selection, null);
				if (iret > 0)
					return true;
				else
					return false;
			}catch(Exception ex){
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Filters on applicationid, reporttype and reportid but not type, newest first. Returns null
	 * if the database is unavailable, otherwise a list that may be empty.
	 */
	public synchronized ArrayList<LocItemDetail> queryLOCItem(LocItemDetail item) {
		openDataBase();
		ArrayList<LocItemDetail> result = null;
		if (mDb != null) {
			String selection = "applicationid=? and reporttype=? and reportid=?";
			String[] args = new String[] { String.valueOf(item.applicationid),
					String.valueOf(item.reporttype), String.valueOf(item.reportid) };
			Cursor c = mDb.query(loctablename, null, selection, args, null, null,
					"updatetime DESC");
			result = new ArrayList<LocItemDetail>(1);
			if (c != null) {
				LocItemDetail detail;
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					detail = buildLocDetail(c);
					if (detail != null)
						result.add(detail);

				}
				c.close();
			}

		}
		return result;
	}
	
	

	/**
	 * Returns every location row, newest first, using the same null-or-list convention as
	 * queryLOCItem.
	 */
	public synchronized ArrayList<LocItemDetail> queryLOCItem2(LocItemDetail item) {
		openDataBase();
		ArrayList<LocItemDetail> result = null;
		if (mDb != null) {
			Cursor c = mDb.query(loctablename, null, null, null, null, null,
					"updatetime DESC");
			result = new ArrayList<LocItemDetail>(1);
			if (c != null) {
				LocItemDetail detail;
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					detail = buildLocDetail(c);
					if (detail != null)
						result.add(detail);

				}
				c.close();
			}

		}
		return result;
	}
	
	/**
	 * Same as queryLOCItem, but selects location-table rows by cell ID alone.
	 */
	public synchronized ArrayList<LocItemDetail> queryByCellId(String cellid) {
		openDataBase();
		ArrayList<LocItemDetail> result = null;
		if (mDb != null) {
			String selection = "cellid=?";
			String[] args = new String[] { String.valueOf(cellid) };
			Cursor c = mDb.query(loctablename, null, selection, args, null, null,
					"updatetime DESC");
			result = new ArrayList<LocItemDetail>(1);
			if (c != null) {
				LocItemDetail detail;
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					detail = buildLocDetail(c);
					if (detail != null)
						result.add(detail);

				}
				c.close();
			}

		}
		return result;
	}

	/**
	 * Reads columns by position 0–11, so it depends on the column order the helper gives the
	 * location table. A failure reading accuracy is logged and stored as an empty string instead
	 * of being thrown.
	 */
	private LocItemDetail buildLocDetail(Cursor c) {
		LocItemDetail detail = null;
		if (c != null) {
			detail = new LocItemDetail();
			detail.applicationid = c.getString(0);
			detail.type = c.getString(1);
			detail.reporttype = c.getInt(2);
			detail.reportid = c.getString(3);
			detail.cellid = c.getString(4);
			detail.radiotype = c.getString(5);
			detail.bssid = c.getString(6);
			detail.longitude = c.getString(7);
			detail.latitude = c.getString(8);
			detail.address = c.getString(9);
			detail.updatetime = c.getString(10);
			
			try{
				detail.accuracy = c.getString(11);
			}catch (Exception ex) {
				detail.accuracy ="";
				Log.debugMessage("数据库读取位置信息失败，原因是： "+ex.getMessage());
			}
		}

		return detail;
	}
	
	/**
	 * Loads all rows newest first and deletes from the end down to index MaxCount, so the 10
	 * newest rows remain. With 13 rows, indices 12, 11 and 10 are deleted one by one through
	 * deleteLOCItem2.
	 */
	public synchronized void deleteLOCItemByCount() {
		openDataBase();
		Cursor c = mDb.query(loctablename, null, null, null, null, null,
				"updatetime DESC");
		ArrayList<LocItemDetail> result = new ArrayList<LocItemDetail>(1);
		if (c != null) {
			LocItemDetail detail;
			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);
				detail = buildLocDetail(c);
				if (detail != null)
					result.add(detail);

			}
			c.close();
		}
		
		int Count = result.size();
		if(Count>MaxCount){
			for(int k=Count - 1;k>=MaxCount;k--){
				LocItemDetail item = result.get(k);
				deleteLOCItem2(item);
			}
		}
	}

	
	
	/**
	 * 获取cellid对应经纬度坐标的数据库记录的总条数
	 */
	public synchronized int getCellIDCount(){
		int count = 0;
		openDataBase();
		try{
			if(mDb!=null){
				String sql = "select count(*) from "+cellidtablename;
				Cursor cursor = mDb.rawQuery(sql, null);
				if(cursor!=null){
					if(cursor.moveToFirst()){
						count = cursor.getInt(0);
					}
					cursor.close();
				}
			}
		}catch(Exception ex){
			try{
				mOpenHelper.createCellIDTable(mDb);
			}catch (Exception e) {
				
			}
			Log.debugMessage("执行查询cellid数据库总条数异常:"+ex.getMessage());
		}
		return count;
	}
	
	/**
	 * 查询位置信息条目的总条数
	 */
	public synchronized int queryCellIdItemCount() {
		int count = 0;
		openDataBase();
		try{
			if (mDb != null) {
				Cursor c = mDb.query(loctablename, null, null, null, null, null,
						"updatetime DESC");
				if (c != null) {
					count = c.getCount();
				}
				c.close();
			}
		}catch(Exception ex){
			try{
				mOpenHelper.createCellIDTable(mDb);
			}catch (Exception e) {
					
			}
			count = 0;
		}
		return count;
	}
	
	/**
	 * 查询最后一条数据，作为是否查询过的依据
	 * @return  LocItemDetail
	 */
	public synchronized LocItemDetail queryLastCellIdItem() {

		LocItemDetail result = null;
		openDataBase();
		try{
			if (mDb != null) {
				// Exact text match on type 'cellid'. The first row in descending updatetime order
				// is the most recent one, and null means no such row exists.
				String selection = "type=" + "'cellid'";
				Cursor c = mDb.query(loctablename, null, selection, null, null,
						null, "updatetime DESC");
				if (c != null && c.getCount()>0) {
					c.moveToPosition(0);
					result = buildLocDetail(c);
				}

				if (c != null) {
					c.close();
				}
			}
		}catch(Exception ex){
			try{
				mOpenHelper.createCellIDTable(mDb);
			}catch (Exception e) {
				
			}
			Log.debugMessage("执行查询cellid数据库任务异常:"+ex.getMessage());
		}
		return result;
	}
	

	/**
	 * Looks up the cache table and returns the newest row for the cell ID through
	 * buildCellIDDetail, or null if there is none or an error occurs.
	 */
	public synchronized LocItemDetail queryCellIdItem(String cellid) {

		LocItemDetail result = null;
		openDataBase();
		try{
			if (mDb != null) {
				String selection = "cellid=?";
				String[] args = new String[] { String.valueOf(cellid) };
				Cursor c = mDb.query(cellidtablename, null, selection, args, null,
						null, "updatetime DESC");
				if (c != null && c.getCount()>0) {
					c.moveToPosition(0);
					result = buildCellIDDetail(c);
				}
				if (c != null) {
					c.close();
				}
			}
		}catch(Exception ex){
			try{
				mOpenHelper.createCellIDTable(mDb);
			}catch (Exception e) {
				
			}
			Log.debugMessage("执行查询cellid数据库任务异常:"+ex.getMessage());
		}
		return result;
	}

	/**
	 * 插入小区ID查询结果，按小区ID查重，已存在则不插入
	 */
	public synchronized boolean insertCellIDItem(LocItemDetail item) {
		ContentValues values = new ContentValues();
		values.put("cellid", item.cellid);
		values.put("longitude", item.longitude);
		values.put("latitude", item.latitude);
		values.put("address", item.address);
		values.put("updatetime", item.updatetime);
		values.put("accuracy", item.accuracy);
		
		openDataBase();
		try{
			if (mDb != null) {
				String selection = "cellid=?";
				String[] args = new String[] { String.valueOf(item.cellid) };
				Cursor c = mDb.query(cellidtablename, null, selection, args, null, null,
						null);
				int count = 0;
				if(c!=null){
					count = c.getCount();
					c.close();
				}
				// When a row for this cell ID already exists, nothing is inserted or updated and
				// the method returns false, which keeps each cell ID to one cached row.
				if (count == 0) {
					long iret = mDb.insert(cellidtablename, null, values);
					if (iret != -1)
						return true;
					else
						return false;
				}
	
			}
		}catch(Exception ex){
			try{
				mOpenHelper.createCellIDTable(mDb);
			}catch (Exception e) {
					
			}
			Log.debugMessage("执行插入cellid数据库任务异常:"+ex.getMessage());
		}
		return false;
	}

	/**
	 * 删除小区ID查询结果，按小区ID查询
	 * 删除cellid字段= 数据库查询得到的cellid字段值,删除成功返回true,否则返回false
	 */
	public synchronized boolean deleteCellIDItem(LocItemDetail item) {
		openDataBase();
		try{
			if (mDb != null) {
				String selection = "cellid=?";
				String[] args = new String[] { String.valueOf(item.cellid) };
				try{
					// True only when exactly one row is removed. Inner exceptions are ignored and
					// give false.
					long iret = mDb.delete(cellidtablename, selection, args);
					if (iret == 1)
						return true;
					else
						return false;
				}catch(Exception ex){
					
				}
			}
		}catch(Exception ex){
			try{
				mOpenHelper.createCellIDTable(mDb);
			}catch (Exception e) {
			}
			Log.debugMessage("执行删除cellid数据库单条异常:"+ex.getMessage());
		}
		return false;
	}
	
	/**
	 * 删除小区ID查询结果
	 */
	public synchronized void deleteCellIDItemByCount() {
		openDataBase();
		try{
			// Reads the whole cache newest first into memory before deciding whether to trim it.
			Cursor c = mDb.query(cellidtablename, null, null, null, null, null,
					"updatetime DESC");
			ArrayList<LocItemDetail> result = new ArrayList<LocItemDetail>(1);
			if (c != null) {
				LocItemDetail detail;
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);
					detail = buildCellIDDetail(c);
					if (detail != null)
						result.add(detail);
	
				}
				c.close();
			}
			
			//超过1000条后，只保留800条记录
			int DropSize = 800;
			int Count = result.size();
			// Trimming starts only above 1000 rows and then deletes down to 800. With 1001 rows,
			// indices 1000 to 800 are deleted, which is 201 calls and leaves 800. With exactly
			// 1000 rows nothing is deleted.
			if(Count>CellIDMaxCount){
				for(int k=Count - 1;k>=DropSize;k--){
					LocItemDetail item = result.get(k);
					// Deletes by cell ID, so any other cached rows with the same ID are removed
					// along with it.
					deleteCellIDItem(item);
				}
			}
		}catch(Exception ex){
			try{
				mOpenHelper.createCellIDTable(mDb);
			}catch (Exception e) {
				
			}
			Log.debugMessage("执行删除cellid数据库超过指定条数异常:"+ex.getMessage());
		}
	}
	
	
	/**
	 * Reads columns by position 0–5, so it depends on the column order of the cell table. Fields
	 * that the cache table does not store stay at their LocItemDetail defaults.
	 */
	private LocItemDetail buildCellIDDetail(Cursor c) {
		LocItemDetail detail = null;
		if (c != null) {
			detail = new LocItemDetail();
			detail.cellid = c.getString(0);
			detail.longitude = c.getString(1);
			detail.latitude = c.getString(2);
			detail.address = c.getString(3);
			detail.updatetime = c.getString(4);
			detail.accuracy = c.getString(5);
		}

		return detail;
	}
}
