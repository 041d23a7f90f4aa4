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

/**
 * Adapter over the caller's own device list; the list is kept, not copied, so later changes show
 * after the adapter is notified.
 */
public class WifiDeviceListAdapter extends BaseAdapter {
	
	public Context mContext;
	public ArrayList<WifiDeviceInfoObject> mDeviceList;

	public WifiDeviceListAdapter(Context context, ArrayList<WifiDeviceInfoObject> devicelist){
		mContext = context;
		mDeviceList = devicelist;
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return (mDeviceList != null) ? mDeviceList.size() : 0 ;
	}

	@Override
	public Object getItem(int arg0) {
		WifiDeviceInfoObject item = null;
		// A null list yields null here rather than an exception.
		if(mDeviceList != null) item = mDeviceList.get(arg0);
		return item;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View reuseView, ViewGroup groupview) {
		
		// Final copy of the position so the click listeners below can capture it for the service
		// calls.
		final int pos = position;
		
		LinearLayout root, device_element = null;
		WifiDeviceInfoObject deviceinfo = null;
		
		if(reuseView == null){
			LayoutInflater layoutinflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			
			int resource = R.layout.contentlist;
			device_element = (LinearLayout) layoutinflater.inflate( resource, groupview,false);
			root = device_element;
		}else{
			root = (LinearLayout) reuseView;
		}
		
		// An index outside the list is caught here and the row is returned without being filled
		// in.
		try{
			deviceinfo = mDeviceList.get(position);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(deviceinfo != null){
			
			TextView textview = (TextView) root.findViewById(R.id.textview);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			
			// This exact name marks the placeholder row shown while searching, which has no
			// address or port to show.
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
			
			// Listeners are set again on every bind because a recycled row may now stand for a
			// different position.
			acceptbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((PaintActivity)mContext).getWifiPaintService().acceptPermission(pos);
				}
			});
			
			denybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((PaintActivity)mContext).getWifiPaintService().denyPermission(pos);
				}
			});
			
			joinbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((PaintActivity)mContext).getWifiPaintService().joinPermission(pos);
				}
			});
			
			invitebackbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			
			switchbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			
			// Accepting wins over joining: with both set, only accept and deny show. The deny
			// button serves both cases.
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
