/*
 * Shows a bold text line on a page and holds a GPS fix for it. The setters store latitude,
 * longitude and time, and executeSuccess formats them into value_ as degree.minute.second text
 * with a timestamp. getValue returns that string only after a success and once a view has been
 * built, and "0,0" otherwise.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

import com.welmerex.gaea.client.html.model.AttributeSet;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.Size;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GpsView extends View{
	
	public TextView view;
	public String text_;
	private int padtop = 0;
	private int padbottom = 0;
	private long postime_;
	private double longitude_;
	private double latitude_;
	private int status_;
	
	private String addresses_;
	private String m_strOnSuccess;
	private String m_strOnError;
	
	public GpsView(Element pElem){
		super(pElem);
		// The -1 sizes are filled in by getPreferredSpan.
		size = new Size(-1,-1);
		isFocus_ = false;
		status_ = -1;
		addresses_ = "";
		setPropertiesFromAttributes(); 
	}
	
	public void setPropertiesFromAttributes(){
    	AttributeSet attrs = this.getAttributes();
        
    	name_ =attrs.getAttribute_Str(HtmlConst.attrIdToName(200),"");
    	// The value defaults to "0,0", the same text getValue returns before a successful fix.
    	value_= attrs.getAttribute_Str(HtmlConst.attrIdToName(201),"0,0");
    	type_=attrs.getAttribute_Str(HtmlConst.attrIdToName(204),"");
    	id_ =attrs.getAttribute_Str(HtmlConst.attrIdToName(228),"");
	 }
	
	/**
	 * Without a CSS width, the result is the screen width minus 20, and size.width_ is left
	 * unchanged; without a CSS height, 60 is both stored and returned.
	 */
	public int getPreferredSpan(int axis, Context contex) {
		
		int retValue = 0;
		switch(axis)
		{
		case 0:
			// 宽度
			if(cssTable_.getStyleWidth(Global.screenWidth_)>0)
			{
				size.width_=cssTable_.getStyleWidth(Global.screenWidth_);
				retValue = size.width_;
			}
			else
			{
				retValue = Global.screenWidth_-20;
			}
			break;
		case 1:
			// 高度
			if(cssTable_.getStyleHeight(0)>0)
			{
				size.height_=cssTable_.getStyleHeight(0);
				retValue = size.height_;
			}
			else
			{
				size.height_=60;
				retValue = size.height_;
			}
			break;
		}
		return retValue; 
    }
	
	public int getAlignment(int axis, int defaultAlign) {
        return super.getAlignment(axis, 0);
    } 
	
	public android.view.View getView(Context context)
	{
		view = new TextView(context);
		view.setBackgroundColor(Color.WHITE);
		view.setText(text_);
		view.setId(viewId);
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.LEFT);
		Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
		TextPaint tp = view.getPaint();
		tp.setFakeBoldText(true);
		view.setTypeface(tf);
		// The stored top padding is used only when both the stored top and bottom are non-zero;
		// the bottom padding is always 0.
		if (padtop != 0 && padbottom != 0)
		{
			view.setPadding(3,padtop,2,0);
		}
		else
		{
			view.setPadding(3, 1, 2, 0);
		}
		return view;
	}
	
	/**
	 * The text is kept in text_ and applied by the next getView; a built view is set at once too.
	 */
	public void setValue(String text){
		if (view != null)
		{
			view.setText(text);
			text_ = text;
		}else
		{
			text_ = text;
		}
	}
	/**
	 * Only stores the values; they apply when getView next builds the TextView.
	 */
	public void setPadding(int left,int top,int right,int bottom){
		padtop = top;
		padbottom = bottom;
		
	}
	
	public String getErrorMessage(){
		return m_strOnError;
	}
	
	public String getSuccessMessage(){
		return m_strOnSuccess;
	}
	
	public String getValue(){
		if (view != null && status_==1)
		{
			return value_;
		}else
		{
			return "0,0";
		}
	}
	
	/**
	 * Decimal degrees become degree.minute.second, with each part truncated. For example, 30.5125
	 * gives 30, then 0.5125*60 = 30.75 gives 30, then 0.75*60 = 45, so the result is "30.30.45".
	 * A southern or western value keeps its sign on the degrees alone: -30.5125 gives "-30.30.45".
	 * value_ becomes "lat|lon|yyyy-MM-dd HH:mm:ss", with the time shown in the default time zone.
	 */
	public void executeSuccess(){
		status_ = 1;
    	int iLatD = (int)(Math.abs(latitude_));
    	double fLatd = (Math.abs(latitude_) - iLatD)*60;
    	int iLatF = (int)(fLatd) ;
    	double fLatM = (fLatd -iLatF )*60 ;
    	int iLatM = (int)(fLatM);

    	int iLonD = (int)(Math.abs(longitude_));
    	double fLond = (Math.abs(longitude_) - iLonD)*60;
    	int iLonF = (int)(fLond);
    	double fLonM = (fLond -iLonF )*60 ;
    	int iLonM = (int)(fLonM);
    	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(postime_);
		String posttimes = sf.format(mCalendar.getTime());
    	value_ = "";
    	value_ += (latitude_ < 0 ? "-" : "")+iLatD+"."+iLatF+"."+iLatM+"|";
    	value_ += (longitude_ < 0 ? "-" : "")+iLonD+"."+iLonF+"."+iLonM+"|";
    	value_ += posttimes;
	}
	
	public void executeError(){
		
	}
	
	public void setLatitude(double values){
		latitude_ = values;
		
	}
	public void setLongitude(double values){
		longitude_ = values;
		
	}
	public void setPostime(long values){
		postime_ = values;
		
	}
	public void setAddresses(String values){
		addresses_ = values;
	}
	
	/**
	 * Changes only the shown text, not text_, so a view rebuilt by getView shows text_ again.
	 */
	public void setReuslt(String str){
		if (view != null)
			view.setText(str);
	}
	
	

}
