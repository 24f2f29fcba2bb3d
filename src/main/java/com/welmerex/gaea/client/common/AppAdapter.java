/*
 * Binds one list row per item of the AppManager list chosen by the constructor's type, showing
 * name, date plus version, icon and a status label. Each row's setupStatus (1 to 5) picks which
 * action icons are visible. Tapping the icon or the row body toggles a hidden action panel, and
 * the adapter remembers the last panel it opened so that opening another closes it. The arrow and
 * detail icons open AppViewActivity with a list type and the item's position in that list. The
 * setup, update and sync icons call addWidget, and the uninstall icon goes to the current app
 * responder; manager changes reach the list through an observer registered in the constructor.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppViewActivity;
import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;

public class AppAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private AppManager mWidgetManager;
    private MyDataSetObserver mObserver;
    private int widgetType;
    /**
     * The action panel opened by the latest icon or row click, shared by all rows; a click on a
     * different row hides it before opening its own.
     */
    private LinearLayout lastAppOperate;

    /**
     * Registers an observer with the shared manager and the context, so later changes in the
     * manager refresh any list bound to this adapter.
     */
    public AppAdapter(Context c, int type) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWidgetManager = AppManager.getInstance();
        widgetType = type;

        mObserver = new MyDataSetObserver();
        mWidgetManager.addObserver(mObserver, c);
    }

    /**
     * Count and items both come from the manager's list for widgetType, so a position indexes that
     * list directly.
     */
    public int getCount() {
        return mWidgetManager.size(widgetType);
    }

    public Object getItem(int position) {
        return mWidgetManager.get(position, widgetType);
    }

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder stored in its tag and skips the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.widget_item, null);
            vh = new ViewHolder();

            vh.applist = (LinearLayout)convertView.findViewById(R.id.widget_view_app);
            vh.appOperate = (LinearLayout)convertView.findViewById(R.id.widget_view_operate);
            vh.appSetup = (ImageView)convertView.findViewById(R.id.widget_view_operate_setup);
            vh.appSetuped = (ImageView)convertView.findViewById(R.id.widget_view_operate_setuped);
            vh.appUpdate = (ImageView)convertView.findViewById(R.id.widget_view_operate_update);
            vh.appSync = (ImageView)convertView.findViewById(R.id.widget_view_operate_sync);
            vh.appUninstall = (ImageView)convertView.findViewById(R.id.widget_view_operate_uninstall);
            vh.appUninstallDisable = (ImageView)convertView.findViewById(R.id.widget_view_operate_uninstall_disable);
            vh.appDetail = (ImageView)convertView.findViewById(R.id.widget_view_operate_detail);
            vh.appArrow = (ImageView)convertView.findViewById(R.id.widget_arrow);
            vh.leftIcon = (ImageView)convertView.findViewById(R.id.widget_icon);
            vh.name = (TextView) convertView.findViewById(R.id.widget_name);
            vh.version = (TextView) convertView.findViewById(R.id.widget_dataversion);
            vh.setup = (TextView) convertView.findViewById(R.id.widget_setup);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }

        // s and holder are final because the listeners below capture them; every bind replaces all
        // listeners, so a recycled row never acts on the item it showed before.
        final WidgetItem s = mWidgetManager.get(position, widgetType);

        // Rows always bind collapsed, including a recycled row whose panel was left open.
        vh.appOperate.setVisibility(View.GONE);

        final ViewHolder holder = vh;
        
		vh.name.setText(s.name);
		// When serverVersion is empty, srvVersion is shown instead; for example, date "d" with
		// serverVersion "" and srvVersion "1.2" displays "d 1.2".
		if(s.serverVersion.length() == 0) {
			vh.version.setText(s.date + " " + s.srvVersion);
		} else {
			vh.version.setText(s.date + " " + s.serverVersion);
		}

        Drawable d = FileUtil.getDrawable(s.icon, convertView.getContext());
        // Status 1 always gets the default icon, even when a drawable loaded; any status also
        // falls back to it when FileUtil returns null.
        if (s.setupStatus == 1 || d == null) {
        	vh.leftIcon.setImageResource(R.drawable.default_desktopview);
        	
        } else {        	
        	vh.leftIcon.setImageDrawable(d);
        }
		// Each status branch sets the label and all six action icons, so the icons match the new
		// item; a status outside 1 to 5 leaves the label and icons as the recycled row had them.
		if(s.setupStatus == 3) {
			vh.setup.setText(convertView.getContext().getString(R.string.setuped));
			vh.appSetup.setVisibility(View.GONE);
			vh.appSetuped.setVisibility(View.VISIBLE);
			vh.appUpdate.setVisibility(View.GONE);
			vh.appSync.setVisibility(View.GONE);
			vh.appUninstall.setVisibility(View.VISIBLE);
			vh.appUninstallDisable.setVisibility(View.GONE);			
		}
		else if(s.setupStatus == 4){
			vh.setup.setText(convertView.getContext().getString(R.string.localsetuped));
			vh.appSetup.setVisibility(View.GONE);
			vh.appSetuped.setVisibility(View.VISIBLE);
			vh.appUpdate.setVisibility(View.GONE);
			vh.appSync.setVisibility(View.GONE);
			vh.appUninstall.setVisibility(View.VISIBLE);
			vh.appUninstallDisable.setVisibility(View.GONE);
		    
		} else if (s.setupStatus == 2) {
			vh.setup.setText(convertView.getContext().getString(R.string.needupdate));
			vh.appSetup.setVisibility(View.GONE);
			vh.appSetuped.setVisibility(View.GONE);
			vh.appUpdate.setVisibility(View.VISIBLE);
			vh.appSync.setVisibility(View.GONE);
			vh.appUninstall.setVisibility(View.VISIBLE);
			vh.appUninstallDisable.setVisibility(View.GONE);
			
		} else if (s.setupStatus  == 1) {
			// Status 1 is the only case that shows the setup icon, and it shows the disabled
			// uninstall icon in place of the active one.
			vh.setup.setText(convertView.getContext().getString(R.string.unsetup));
			vh.appSetup.setVisibility(View.VISIBLE);
			vh.appSetuped.setVisibility(View.GONE);
			vh.appUpdate.setVisibility(View.GONE);
			vh.appSync.setVisibility(View.GONE);
			vh.appUninstall.setVisibility(View.GONE);
			vh.appUninstallDisable.setVisibility(View.VISIBLE);
			
		} else if (s.setupStatus  == 5) {
			vh.setup.setText(convertView.getContext().getString(R.string.needsync));
			vh.appSetup.setVisibility(View.GONE);
			vh.appSetuped.setVisibility(View.GONE);
			vh.appUpdate.setVisibility(View.GONE);
			vh.appSync.setVisibility(View.VISIBLE);
			vh.appUninstall.setVisibility(View.VISIBLE);
			vh.appUninstallDisable.setVisibility(View.GONE);
		}
		
		// Hides the panel opened earlier in another row, then toggles this row's panel and records
		// it; the applist listener below runs the same steps, so the icon and the row body behave
		// alike.
		vh.leftIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (lastAppOperate != null && lastAppOperate != holder.appOperate) {
					if (lastAppOperate.getVisibility() == View.VISIBLE) {
						lastAppOperate.setVisibility(View.GONE);
					}
				}
				if (holder.appOperate.getVisibility() != View.VISIBLE) {
					holder.appOperate.setVisibility(View.VISIBLE);
				} else {
					holder.appOperate.setVisibility(View.GONE);
				}
				lastAppOperate = holder.appOperate;
			}
		});
		
		// Gives press feedback on the icon: the pressed background on down, then the focus
		// background or transparent on up or cancel, depending on whether the icon is selected.
		vh.leftIcon.setOnTouchListener(new View.OnTouchListener() {  
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
            	if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    holder.leftIcon.setBackgroundResource(R.drawable.list_selector_background_pressed);  
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                	if (holder.leftIcon.isSelected()) {
                		holder.leftIcon.setBackgroundResource(R.drawable.list_selector_background_focus); 
					} else{
						holder.leftIcon.setBackgroundColor(Color.TRANSPARENT);
					}
                }else if (event.getAction() == MotionEvent.ACTION_UP){  
                	if (holder.leftIcon.isSelected()) {
                		holder.leftIcon.setBackgroundResource(R.drawable.list_selector_background_focus); 
					} else{
						holder.leftIcon.setBackgroundColor(Color.TRANSPARENT);
					}
                }  
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires after the touch ends.
                return false;   // 这里还是返回false
            }  
        }); 
		
		vh.applist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (lastAppOperate != null && lastAppOperate != holder.appOperate) {
					if (lastAppOperate.getVisibility() == View.VISIBLE) {
						lastAppOperate.setVisibility(View.GONE);
					}
				}
				if (holder.appOperate.getVisibility() != View.VISIBLE) {
					holder.appOperate.setVisibility(View.VISIBLE);
				} else {
					holder.appOperate.setVisibility(View.GONE);
				}
				lastAppOperate = holder.appOperate;
			}
		});

        // Picks the list to open from the status: 1 opens type 2; 2 and 5 open type 3 with
        // updatetype "update" or "sync"; 3 and 4 open type 1. pos is the item's index in that list
        // as reported by the manager.
        vh.appArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent i = new Intent(v.getContext(), AppViewActivity.class);
				
				// Stays -1, and no type extra is added, when the status is outside 1 to 5; that -1
				// is still passed as item.
				int pos = -1;
				
				if (s.setupStatus == 1) {
                    i.putExtra("type", 2);
                    
                    pos = AppManager.getInstance().get(s, 2);
                } else if (s.setupStatus == 2) {
                	i.putExtra("type", 3);
                    i.putExtra("updatetype", "update");
                    pos = AppManager.getInstance().get(s, 3);
                } else if(s.setupStatus == 5){
                	i.putExtra("type", 3);
                    i.putExtra("updatetype", "sync");
                    pos = AppManager.getInstance().get(s, 3);
                }else if (s.setupStatus == 3||s.setupStatus == 4) {
                    //可当做已安装插件处理
                    i.putExtra("type", 1);
                    pos = AppManager.getInstance().get(s, 1);
                } 

                i.putExtra("item", pos);
                v.getContext().startActivity(i);
            }
        });
        
        // Builds the same intent as the arrow icon, so both icons open the same screen for a given
        // item.
        vh.appDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent i = new Intent(v.getContext(), AppViewActivity.class);
				
				int pos = -1;
				
				if (s.setupStatus == 1) {
                    i.putExtra("type", 2);
                    
                    pos = AppManager.getInstance().get(s, 2);
                } else if (s.setupStatus == 2) {
                	i.putExtra("type", 3);
                    i.putExtra("updatetype", "update");
                    pos = AppManager.getInstance().get(s, 3);
                } else if(s.setupStatus == 5){
                	i.putExtra("type", 3);
                    i.putExtra("updatetype", "sync");
                    pos = AppManager.getInstance().get(s, 3);
                }else if (s.setupStatus == 3||s.setupStatus == 4) {
                    //可当做已安装插件处理
                    i.putExtra("type", 1);
                    pos = AppManager.getInstance().get(s, 1);
                } 

                i.putExtra("item", pos);
                v.getContext().startActivity(i);
            }
        });
        
		// Setup, update and sync all make the same addWidget call with the item's id and
		// serverVersion; the status only decides which of the three icons is visible.
		vh.appSetup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                mWidgetManager.addWidget(s.id, s.serverVersion, v.getContext()); 
            }
        });
        
        vh.appUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                mWidgetManager.addWidget(s.id, s.serverVersion, v.getContext()); 
            }
        });
		
		vh.appSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                mWidgetManager.addWidget(s.id, s.serverVersion, v.getContext()); 
            }
        });
		
		vh.appUninstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Looks up the responder from the clicked view's context and passes it the id and
				// serverVersion, with true and a null argument.
				EngineUtils.getCurrentAppResponder(v.getContext()).uninstallApp(s.id, s.serverVersion, true, null, v.getContext());
            }
        });

        return convertView;
    }

    /**
     * Holds the child views found at inflation and is attached to the row as its tag.
     */
    static private class ViewHolder {
    	TextView name;
		TextView version;
		TextView setup;
		ImageView leftIcon;
		ImageView appArrow;
		ImageView appSetup;
		ImageView appUninstall;
		ImageView appUninstallDisable;
		ImageView appSetuped;
		ImageView appUpdate;
		ImageView appSync;
		ImageView appDetail;
		LinearLayout appOperate;
		LinearLayout applist;
    }

    /**
     * Forwards the manager's change and invalidation callbacks to this adapter's own observers,
     * which makes the attached list rebind its rows.
     */
    private class MyDataSetObserver extends DataSetObserver {
        public void onChanged() {
            notifyDataSetChanged();
        }

        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }
}
