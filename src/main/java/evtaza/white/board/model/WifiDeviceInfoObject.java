/*
 * Holds one peer device's name, ID, address, port, client socket and group address list, plus five
 * connection and permission flags, all as public mutable fields. The constructor starts every flag
 * false, with no socket and an empty group list. setStatus overwrites all five flags in one call.
 */
package evtaza.white.board.model;

import java.net.Socket;
import java.util.ArrayList;

public class WifiDeviceInfoObject {

	public ArrayList<String> mGroupIPAddress;
	public String mDeviceName = "", mDeviceID = "", mDeviceIPAddress = "", mDevicePort = "";
	public Socket mClientSocket;

	public boolean isConnected, isWaitingPermission, isAcceptingPermission;
	public boolean isJoiningPermission;
	public boolean isInviteBackPermission;
	
	public WifiDeviceInfoObject(){
		mClientSocket = null;
		mGroupIPAddress = new ArrayList<String>();
		isConnected = false;
		isWaitingPermission = false;
		isAcceptingPermission = false;
		isJoiningPermission = false;
		isInviteBackPermission = false;
	}
	
	/**
	 * Replaces every flag at once, so a caller must pass the full state, including flags it means
	 * to keep.
	 */
	public void setStatus(boolean isconnected, boolean iswaitingpermission
			, boolean isacceptingpermission, boolean isjoiningpermission
			, boolean isinvitebackpermission
	){
		isConnected = isconnected;
		isWaitingPermission = iswaitingpermission;
		isAcceptingPermission = isacceptingpermission;
		isJoiningPermission = isjoiningpermission;
		isInviteBackPermission = isinvitebackpermission;
	}

}
