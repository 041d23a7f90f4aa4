/*
 * Binds a caller-owned list of WifiDeviceInfoObject entries to an Android list, one row per entry.
 * The adapter keeps the caller's list reference, so changes to that list show up the next time
 * rows are bound. getView inflates or reuses a row and sets its text from the device name and
 * address. It then shows a status icon and progress bar from the flags, and wires the accept, deny
 * and join buttons to the activity's WifiPaintService by row position. The button handlers cast
 * the context to PaintActivity, so the adapter must be built with one.
 */
package evtaza.white.board.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import evtaza.white.board.lite.PaintActivity;
import evtaza.white.board.lite.R;
import evtaza.white.board.lite.service.impl.WifiPaintService;

import java.util.ArrayList;

public class WifiDeviceListAdapter extends BaseAdapter {
	
	public Context mContext;
	public ArrayList<WifiDeviceInfoObject> mDeviceList;

	public WifiDeviceListAdapter(Context context, ArrayList<WifiDeviceInfoObject> devicelist){
		mContext = context;
		mDeviceList = devicelist;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows rather than failing.
		return (mDeviceList != null) ? mDeviceList.size() : 0 ;
	}

	@Override
	public Object getItem(int position) {
		WifiDeviceInfoObject item = null;
		if(mDeviceList != null) item = mDeviceList.get(position);
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0.
		return 0;
	}

	@Override
	public View getView(final int position, View reuseView, ViewGroup groupview) {
		
		LinearLayout root;
		WifiDeviceInfoObject deviceinfo = null;
		
		// A recycled row is reused as is. A new one is inflated with attachToRoot false, leaving
		// the list view to attach it.
		if(reuseView == null){
			LayoutInflater layoutinflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			
			root = (LinearLayout) layoutinflater.inflate( R.layout.contentlist, groupview,false);
		}else{
			root = (LinearLayout) reuseView;
		}
		
		// If the lookup fails, deviceinfo stays null, and the row is returned without any of the
		// updates below.
		try{
			deviceinfo = mDeviceList.get(position);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(deviceinfo != null){
			
			TextView textview = (TextView) root.findViewById(R.id.textview);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			
			// The searching placeholder entry shows only its name. Every other entry shows its
			// name, then address:port on a second line.
			if(!deviceinfo.mDeviceName.equals(WifiPaintService.SEARCHING_OTHER_DEVICES)){
				textview.setText(deviceinfo.mDeviceName + "\n" + deviceinfo.mDeviceIPAddress + ":" + deviceinfo.mDevicePort);
			}else{
				textview.setText(deviceinfo.mDeviceName);
			}
			
			ImageView iconstatus = (ImageView) root.findViewById(R.id.iconstatus);
			if(deviceinfo.isConnected){
				iconstatus.setVisibility(View.VISIBLE);
			}else{
				iconstatus.setVisibility(View.GONE);
			}
			
			ProgressBar progressbar = (ProgressBar) root.findViewById(R.id.progressbar);
			if(deviceinfo.isWaitingPermission){
				progressbar.setVisibility(View.VISIBLE);
			}else{
				progressbar.setVisibility(View.GONE);
			}
			
			Button acceptbutton = (Button) root.findViewById(R.id.acceptbutton);
			Button denybutton = (Button) root.findViewById(R.id.denybutton);
			Button joinbutton = (Button) root.findViewById(R.id.joinbutton);
			Button invitebackbutton = (Button) root.findViewById(R.id.invitebackbutton);
			Button switchbutton = (Button) root.findViewById(R.id.switchbutton);
			
			// Listeners are set again on each bind so that a recycled row calls the service with
			// its current position, not the one it was first built for.
			acceptbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PaintActivity)mContext).getWifiPaintService().acceptPermission(position);
				}
			});
			
			denybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PaintActivity)mContext).getWifiPaintService().denyPermission(position);
				}
			});
			
			joinbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PaintActivity)mContext).getWifiPaintService().joinPermission(position);
				}
			});
			
			invitebackbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			switchbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			// Accepting takes priority: with both flags set, accept and deny show and join hides.
			// Each branch sets all three buttons because a recycled row may carry another entry's
			// visibility.
			if(deviceinfo.isAcceptingPermission){
				acceptbutton.setVisibility(View.VISIBLE);
				denybutton.setVisibility(View.VISIBLE);
				joinbutton.setVisibility(View.GONE);
			}else{
				acceptbutton.setVisibility(View.GONE);
				denybutton.setVisibility(View.GONE);
				if(deviceinfo.isJoiningPermission){
					joinbutton.setVisibility(View.VISIBLE);
					denybutton.setVisibility(View.VISIBLE);
				}else{
					joinbutton.setVisibility(View.GONE);
					denybutton.setVisibility(View.GONE);
				}
			}
			
		}
		
		return root;
	}

}
