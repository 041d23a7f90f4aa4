/*
 * Finds other whiteboards on the local Wi-Fi through JmDNS and links them into a shared drawing
 * session over plain TCP sockets on one fixed port. initJmDNS advertises this device, listens for
 * peers and starts a server thread that hands each incoming connection to its own reader thread,
 * while getAllServices rebuilds the shared device list that the showWifiList dialog displays. Each
 * peer receives on its server socket and sends on a separate outgoing socket stored with that
 * device. Reader threads turn text keywords into messages for mWifiHandler, which changes device
 * state on the thread that made the service, and pass every other payload to the paint activity's
 * handler; removeJmDNS undoes initJmDNS.
 */
package evtaza.white.board.lite.service.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import evtaza.white.board.lite.PaintActivity;
import evtaza.white.board.lite.R;
import evtaza.white.board.model.WifiDeviceInfoObject;
import evtaza.white.board.model.WifiDeviceListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class WifiPaintService {
	public static final String SEARCHING_OTHER_DEVICES = "Searching for other whiteboards...";
	public static final String RECEIVE_REQUEST = "want to collaborate with you";
	private JmDNS mJmDNS;
	private Context mContext;
	private WifiDeviceListAdapter mListAdapter;
	private InetAddress mInetAddress;
	
	private ServiceInfo mServiceInfo;
	private WifiManager.MulticastLock mMulticastLock;
	
	private ServerSocket mServerSocket;
	
	/**
	 * Keeps the accept loop in ServerRunnable going; createServerSocket sets it before the thread
	 * starts and removeJmDNS clears it before closing the socket.
	 */
	private boolean isListenPort = false;
	
	/**
	 * Shared by the list adapter, mWifiHandler and the permission methods; a position from the
	 * dialog indexes straight into it, so entries are replaced only on the main thread.
	 */
	private ArrayList<WifiDeviceInfoObject> mDeviceList = new ArrayList<WifiDeviceInfoObject>();
	
	/**
	 * Receives drawing payloads and connection notices; while it is null, PaintActHandlerTask
	 * sends nothing.
	 */
	private Handler mPaintActHandler = null;
	
	public static final String NDS_TAG = "NDS Service";
	/**
	 * Message.what codes for mWifiHandler; RECEIVE_CONNECTION_REQUEST and
	 * ACCEPT_CONNECTION_REQUEST are also reused as codes on the paint activity's handler.
	 */
	public final int MESSAGE_FROM_CLIENT = 1;
	public final int REFRESH_LIST = 2;
	public final int CREATE_CLIENT_SOCKET = 3;
	public final int RECEIVE_CONNECTION_REQUEST = 4;
	public final int ACCEPT_CONNECTION_REQUEST = 5;
	public final int JOIN_CONNECTION_REQUEST = 6;
	public final int DENY_CONNECTION_REQUEST = 7;
	public final int END_CONNECTION_REQUEST = 8;
	public final int DISCARD_MESSAGE_REQUEST = 9;
	
	/**
	 * Bundle keys: the sender's address as seen by the accepting socket, and the whole received
	 * text whose address list parseIPAddress extracts.
	 */
	public final String CLIENT_SOCKET_IP_ADDRESS = "client_socket_ip_address";
	public final String GROUP_CLIENT_SOCKET_IP_ADDRESS = "group_client_socket_ip_address";
	
	/**
	 * Wire keywords; a received chunk is matched with contains, so a keyword may carry a
	 * "|"-separated address list after it.
	 */
	public final String START_REQUEST = "start_request";
	public final String ACCEPT_REQUEST = "accept_request";
	public final String JOIN_REQUEST = "join_request";
	public final String DENY_REQUEST = "deny_request";
	public final String END_REQUEST = "end_request";
	public final String DISCARD_MESSAGE = "discard_message";
	
	/**
	 * Reader threads keep reading only while this static flag is true.
	 */
	public static boolean isRunning = false;
	
	/**
	 * The same port serves for listening and for every outgoing connection, so all peers must
	 * agree on it.
	 */
	public final int SERVER_PORT = 5553;
	public final String TYPE = "_wificolwb._tcp.local.";
	public final String NAME = "WIFICOLWB";
	
	/**
	 * The context is cast to Activity and to PaintActivity elsewhere in the class, so it has to be
	 * a PaintActivity.
	 */
	public WifiPaintService(Context context) {
		mContext = context;
		// The list's buttons and the strokes reach the other boards from the main thread, the one
		// that makes the service; Android refuses network calls there unless they are permitted.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
				.permitNetwork().build());
	}
	
	/**
	 * Rebuilds the device list from every service JmDNS currently knows of this type, parsing the
	 * "model|id" text that initJmDNS registers. Runs on JmDNS listener threads, so the list swap
	 * is posted to mWifiHandler.
	 */
	public void getAllServices() {
		if (mJmDNS!=null) {
			Log.d(NDS_TAG, "Get Service List");
			
			final ServiceInfo[] infos = mJmDNS.list(TYPE);
			
			if (infos!=null) {
				final ArrayList<WifiDeviceInfoObject> foundList = new ArrayList<WifiDeviceInfoObject>();
				for (int i = 0; i < infos.length; i++) {
					ServiceInfo serinfo = infos[i];
					WifiDeviceInfoObject deviceinfo = new WifiDeviceInfoObject();
					// The text must hold at least two "|"-separated tokens; the first is the model
					// name, the second the device ID.
					StringTokenizer tokenizer = new StringTokenizer(serinfo.getNiceTextString(), "|");
					String devicename = tokenizer.nextToken();
					String deviceid = tokenizer.nextToken();
					deviceinfo.mDeviceName = devicename;
					deviceinfo.mDeviceID = deviceid;
					deviceinfo.mDeviceIPAddress = serinfo.getHostAddress();
					deviceinfo.mDevicePort =""+serinfo.getPort();
					// Drops this device's own advertisement, found either by the local address or
					// by a matching model name.
					if (deviceinfo.mDeviceIPAddress.equals(mInetAddress.getHostAddress())==false 
							&& deviceinfo.mDeviceName.equals(Build.MODEL)==false) {
						Log.d(NDS_TAG, "Add Device Info: "+devicename);
						foundList.add(deviceinfo);
					}
				}
				// The list is shared with the screen: it changes on the main thread alone.
				mWifiHandler.post(new Runnable() {
					public void run() {
						// Snapshots the old entries so the fresh list can inherit their sockets
						// and flags. For example, a peer found again with the same name and ID
						// keeps its open socket and stays connected; a peer no longer advertised
						// loses its state.
						ArrayList<WifiDeviceInfoObject> tempList = new ArrayList<WifiDeviceInfoObject>();
						for (int i = 0; i < mDeviceList.size(); i++) {
							tempList.add(mDeviceList.get(i));
						}
						mDeviceList.clear();
						mDeviceList.addAll(foundList);
						for (int i = 0; i < tempList.size(); i++) {
							int pos = getPosinDeviceList(tempList.get(i));
							if (pos!=-1) {
								mDeviceList.get(pos).mClientSocket = tempList.get(i).mClientSocket;
								// setStatus takes the flags in the order connected, waiting,
								// accepting, joining, invite-back, as this copy shows.
								mDeviceList.get(pos).setStatus(tempList.get(i).isConnected, tempList.get(i).isWaitingPermission, 
										tempList.get(i).isAcceptingPermission, tempList.get(i).isJoiningPermission,
										tempList.get(i).isInviteBackPermission);	
							}
						}
						Log.d(NDS_TAG, "Size: "+mDeviceList.size());
						tempList.clear();
						// When nothing was found the list is now empty, and the REFRESH_LIST case
						// puts the searching placeholder back.
						mWifiHandler.sendEmptyMessage(REFRESH_LIST);
					}
				});
			}
		}
	}
	/**
	 * Does all setup on a new thread because JmDNS creation and registration touch the network;
	 * the adapter, local address, lock and JmDNS fields are set only once this thread has run, so
	 * showWifiList and getAllServices depend on it.
	 */
	public void initJmDNS() {

		Thread t = new Thread(new Runnable() {
			public void run() {
				// A placeholder row so the dialog shows a searching message before any peer is
				// found; clicks on it are ignored.
				if (mDeviceList.isEmpty()) {
					WifiDeviceInfoObject deviceinfoobj = new WifiDeviceInfoObject();
					deviceinfoobj.mDeviceName = SEARCHING_OTHER_DEVICES;
					mDeviceList.add(deviceinfoobj);
				}
				mListAdapter  = new WifiDeviceListAdapter(mContext, mDeviceList);
				mListAdapter.notifyDataSetChanged();

				// Stored for getAllServices, which compares discovered hosts against it to skip
				// this device.
				mInetAddress = getLocalInetAddress();

				// Android Wi-Fi drops multicast packets unless a multicast lock is held, and mDNS
				// discovery runs on multicast; removeJmDNS releases it.
				WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				mMulticastLock = wifi.createMulticastLock("dnslock");			
				mMulticastLock.setReferenceCounted(true);
				mMulticastLock.acquire();


				try {
					mJmDNS = JmDNS.create();
					mJmDNS.addServiceListener(TYPE, mServiceListener);
					Log.d(NDS_TAG,"JmDNS Create Successfully");
				} catch (Exception e) {
					Log.d(NDS_TAG,"JmDNS Create Failed");
					e.printStackTrace();
				}

				try {
					TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
					String uid = tManager.getDeviceId();

					// The text record "model|deviceId" is exactly what getAllServices splits on
					// "|" on the other devices.
					mServiceInfo = ServiceInfo.create(TYPE, NAME, SERVER_PORT, Build.MODEL+"|"+uid);
					mJmDNS.registerService(mServiceInfo);

					Log.d(NDS_TAG,"JmDNS Create Service Successfully");
				} catch (Exception e) {
					Log.d(NDS_TAG,"JmDNS Service Expose Failed");
					e.printStackTrace();
				}

				/**Start the server socket from the UI thread**/
				((Activity)mContext).runOnUiThread(new Runnable() {
					public void run() {
						createServerSocket();
					}
				});
			}
		}); t.start();
	}

	/**
	 * Tears down in reverse: stops discovery and advertising, stops accepting, then tells every
	 * peer with an outgoing socket that the session ends.
	 */
	public void removeJmDNS() {
		Log.d(NDS_TAG,	"onDestroy - Unregister "+TYPE);
		if (mMulticastLock!=null) {
			mMulticastLock.release();
		}
		if (mJmDNS!=null) {
			try {
				mJmDNS.removeServiceListener(TYPE, mServiceListener);
				mJmDNS.unregisterAllServices();
				mJmDNS.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		/**Close Server Socket**/
		if (mServerSocket!=null) {
			try {
				// Cleared before the close so the accept loop ends whether accept throws or
				// returns.
				isListenPort = false;
				mServerSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**Close Client Socket**/
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).mClientSocket!=null) {
				try {
					Log.d(NDS_TAG,"Close Client Socket");
					// end_request makes the peer's reader thread mark this device disconnected and
					// stop reading.
					sendDrawData(END_REQUEST.getBytes(), mDeviceList.get(i).mClientSocket);
					mDeviceList.get(i).mClientSocket.shutdownOutput();
					mDeviceList.get(i).mClientSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Only sets the flag and starts the accept thread, so it returns at once and can be called
	 * from the UI thread.
	 */
	public void createServerSocket() {
		isListenPort = true;
		Thread serverthread = new Thread(new ServerRunnable());
		serverthread.start();
	}

	/**
	 * Binds the listening socket and accepts connections until isListenPort is cleared; closing
	 * the socket makes accept throw, and the catch leaves the loop.
	 */
	class ServerRunnable implements Runnable {
		public void run() {
			try {
				mServerSocket = new ServerSocket(SERVER_PORT);
			} catch(IOException e) {
				e.printStackTrace();
			}
			while(isListenPort) {
				try {
					if (mServerSocket!=null) {
						Socket socket = mServerSocket.accept();
						if (socket!=null) {
							Log.d(NDS_TAG, "Create Client Worker");
							// Each connection gets its own reader thread, so several peers can
							// stream strokes at the same time.
							ClientRunnable worker = new ClientRunnable(socket);
							Thread thread = new Thread(worker);
							thread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	/**
	 * Reads one incoming connection and sorts each read chunk into a control keyword or drawing
	 * data. Only reads; replies always go out on the per-device outgoing socket.
	 */
	class ClientRunnable implements Runnable {
		private Socket clientSocket;
		ClientRunnable(Socket client) {
			clientSocket = client; 
		}
		public void run() {
			Log.d(NDS_TAG, "Client Worker Start");
			// A single read yields at most 1024 bytes and each read is handled on its own, with no
			// framing across reads.
			byte[] buffer = new byte[1024]; 
			int bytes; 
			InputStream inputstr = null;
			try {
				inputstr = clientSocket.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
			while(isRunning) {
				try {
					bytes = inputstr.read(buffer);
					String string = null;
					try {
						// At end of stream read returns -1, the String constructor throws, and the
						// loop ends here.
						string = new String(buffer,0,bytes);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
					Log.d(NDS_TAG, "Receive: "+string);
					if (string==null) continue;
					else if (string.contains(START_REQUEST)) {
						Log.d(NDS_TAG, "Start Request");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString(CLIENT_SOCKET_IP_ADDRESS, clientSocket.getInetAddress().getHostAddress());
						// The whole text, keyword included, is passed on; parseIPAddress later
						// strips the keyword.
						data.putString(GROUP_CLIENT_SOCKET_IP_ADDRESS, string);
						msg.what = RECEIVE_CONNECTION_REQUEST;
						msg.setData(data);
						mWifiHandler.sendMessage(msg);
					}
					else if (string.contains(ACCEPT_REQUEST)) {
						Log.d(NDS_TAG, "Accept Request");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString(CLIENT_SOCKET_IP_ADDRESS, clientSocket.getInetAddress().getHostAddress());
						data.putString(GROUP_CLIENT_SOCKET_IP_ADDRESS, string);
						msg.what = ACCEPT_CONNECTION_REQUEST;
						msg.setData(data);
						mWifiHandler.sendMessage(msg);
					}
					else if (string.contains(JOIN_REQUEST)){
						Log.d(NDS_TAG, "Join Request");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString(CLIENT_SOCKET_IP_ADDRESS, clientSocket.getInetAddress().getHostAddress());
						msg.what = JOIN_CONNECTION_REQUEST;
						msg.setData(data);
						mWifiHandler.sendMessage(msg);
					}
					else if (string.contains(DENY_REQUEST)) {
						Log.d(NDS_TAG, "Deny Request");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString(CLIENT_SOCKET_IP_ADDRESS, clientSocket.getInetAddress().getHostAddress());
						msg.what = DENY_CONNECTION_REQUEST;
						msg.setData(data);
						mWifiHandler.sendMessage(msg);
						// The peer closed the session, stop reading
						break;
					}
					else if (string.contains(END_REQUEST)) {
						Log.d(NDS_TAG, "End Request");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString(CLIENT_SOCKET_IP_ADDRESS, clientSocket.getInetAddress().getHostAddress());
						msg.what = END_CONNECTION_REQUEST;
						msg.setData(data);
						mWifiHandler.sendMessage(msg);
						// The peer closed the session, stop reading
						break;
					}
					else if (string.contains(DISCARD_MESSAGE)) {
						Log.d(NDS_TAG, "Discard Message");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString(CLIENT_SOCKET_IP_ADDRESS, clientSocket.getInetAddress().getHostAddress());
						msg.what = DISCARD_MESSAGE_REQUEST;
						msg.setData(data);
						mWifiHandler.sendMessage(msg);
					}
					else if (string.equals("")) {
						Log.d(NDS_TAG, "Empty Message");
						continue;
					}
					else {
						Log.d(NDS_TAG, "Receive Message");
						// Code 2 on the paint handler carries drawing data: arg1 is the byte count
						// and obj a copy, since the buffer is overwritten by the next read.
						mPaintActHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			try {
				Log.d(NDS_TAG, "Terminate all Socket and Input");
				if (inputstr!=null)
					inputstr.close();
				if (clientSocket!=null)
					clientSocket.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Connects to a peer's listening port; on failure it shows a toast and returns null, so it
	 * must run on a thread that can show toasts.
	 */
	public Socket createClientSocket(String ipaddress) {
		Socket socket = null;
		try {
			InetAddress serverAddr = InetAddress.getByName(ipaddress);
			socket = new Socket(serverAddr, SERVER_PORT);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			Toast.makeText(mContext, "Error Connection!", Toast.LENGTH_SHORT).show();
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(mContext, "Error Connection!", Toast.LENGTH_SHORT).show();
		}
		return socket;
	}

	/**
	 * Writes the bytes as they are, with no length prefix or delimiter. Returns true only when the
	 * write finished; a null socket falls into the last catch and yields false.
	 */
	public boolean sendDrawData(byte[] data, Socket socket) 
	{
		boolean result = false;
		try
		{
			OutputStream out = socket.getOutputStream();
			if(out != null)
			{
				out.write(data);
				result = true;
			}
		}
		catch(UnknownHostException ex)
		{
			ex.printStackTrace();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Answers a plain start_request: opens an outgoing socket to the requester and replies with
	 * accept_request followed by the addresses of every peer already connected, so the requester
	 * can join them too.
	 */
	public void acceptPermission(int position) {
		Log.d(NDS_TAG, "Accept Permission - Connected");
		try {
			String ipaddress = mDeviceList.get(position).mDeviceIPAddress;
			mDeviceList.get(position).mClientSocket = createClientSocket(ipaddress);
			String message = ACCEPT_REQUEST;
			// For example, with peers A and B connected the reply is "accept_request|A|B"; with
			// none it is just "accept_request".
			for (int i = 0; i < mDeviceList.size(); i++) {
				if (mDeviceList.get(i).isConnected)
					message+="|"+mDeviceList.get(i).mDeviceIPAddress;
			}
			// If the reply fails the entry keeps its pending state, and the user can answer again.
			if (!sendDrawData(message.getBytes(), mDeviceList.get(position).mClientSocket))
				return;
			mDeviceList.get(position).setStatus(true, false, false, false, false);
			mWifiHandler.sendEmptyMessage(REFRESH_LIST);
			PaintActHandlerTask(RECEIVE_CONNECTION_REQUEST, mDeviceList.get(position).mDeviceName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers a request that came with a group list: replies with a bare accept_request, then
	 * connects to each member of the requester's group this device is not yet linked to.
	 */
	public void joinPermission(int position) {
		Log.d(NDS_TAG, "Join Permission - Connected");
		try {
			String ipaddress = mDeviceList.get(position).mDeviceIPAddress;
			mDeviceList.get(position).mClientSocket = createClientSocket(ipaddress);
			if (!sendDrawData(ACCEPT_REQUEST.getBytes(), mDeviceList.get(position).mClientSocket))
				return;
			mDeviceList.get(position).setStatus(true, false, false, false,false);
			mWifiHandler.sendEmptyMessage(REFRESH_LIST);
			PaintActHandlerTask(RECEIVE_CONNECTION_REQUEST, mDeviceList.get(position).mDeviceName);
			// Addresses not in the device list are skipped; each other member gets join_request,
			// which its JOIN_CONNECTION_REQUEST case accepts without asking, connecting back.
			for (int i = 0; i < mDeviceList.get(position).mGroupIPAddress.size(); i++) {
				String ip = mDeviceList.get(position).mGroupIPAddress.get(i);
				int pos = getPosinDeviceList(ip);
				if (pos!=-1) {
					Log.d(NDS_TAG, "ip pos "+pos);
					if (mDeviceList.get(pos).isConnected==false) {
						mDeviceList.get(pos).mClientSocket = createClientSocket(ip);
						sendDrawData(JOIN_REQUEST.getBytes(), mDeviceList.get(pos).mClientSocket);
						mDeviceList.get(pos).setStatus(true, false, false, false, false);
						mWifiHandler.sendEmptyMessage(REFRESH_LIST);
						PaintActHandlerTask(RECEIVE_CONNECTION_REQUEST, mDeviceList.get(pos).mDeviceName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends deny_request on a fresh socket and closes it; used both to refuse a request and, from
	 * a click on a connected entry, to leave a peer.
	 */
	public void denyPermission(int position) {
		Log.d(NDS_TAG, "Deny Permission - Disconnected");
		try {
			String ipaddress = mDeviceList.get(position).mDeviceIPAddress;
			if (mDeviceList.get(position).mClientSocket!=null)
				mDeviceList.get(position).mClientSocket.close();
			mDeviceList.get(position).mClientSocket = createClientSocket(ipaddress);
			// The peer's reader thread stops on deny_request and its handler replies with
			// end_request before closing its own socket.
			sendDrawData(DENY_REQUEST.getBytes(), mDeviceList.get(position).mClientSocket);
			mDeviceList.get(position).mClientSocket.shutdownOutput();
			mDeviceList.get(position).mClientSocket.close();
			mDeviceList.get(position).setStatus(false, false, false, false, false);
			mWifiHandler.sendEmptyMessage(REFRESH_LIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the device dialog in code around the shared adapter, so mListAdapter must already
	 * exist from initJmDNS.
	 */
	public void showWifiList() {

		int width = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Networking");
		builder.setIcon(mContext.getResources().getDrawable(R.drawable.icon));
		LinearLayout root = new LinearLayout(mContext);
		root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.setOrientation(LinearLayout.VERTICAL);

		TextView textview1 = new TextView(mContext);
		LinearLayout.LayoutParams textview1params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The left margin is a fiftieth of the screen width in pixels, for example 20 on a
		// 1000-pixel-wide display.
		textview1params.setMargins((int)(width/50.f), 0, 0, 0);
		textview1.setLayoutParams(textview1params);
		textview1.setTextColor(mContext.getResources().getColor(R.color.black));
		textview1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		textview1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		textview1.setText("Local Wifi");
		root.addView(textview1);

		TextView textview2 = new TextView(mContext);
		LinearLayout.LayoutParams textview2params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textview2params.setMargins((int)(width/50.f), 0, 0, 0);
		textview2.setLayoutParams(textview2params);
		textview2.setTextColor(mContext.getResources().getColor(R.color.black));
		textview2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		textview2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textview2.setText("Device "+Build.MODEL);
		root.addView(textview2);

		ListView listview = new ListView(mContext);
		listview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listview.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.device_list_background));
		listview.setAdapter(mListAdapter);
		listview.setCacheColorHint(mContext.getResources().getColor(R.color.white));

		mListAdapter.notifyDataSetChanged();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The placeholder row has no address, so clicking it does nothing.
				if (mDeviceList.get(position).mDeviceName.equals(SEARCHING_OTHER_DEVICES)) {

				}

				else {
					WifiDeviceInfoObject deviceinfo = mDeviceList.get(position);
					// A click toggles: a connected peer is disconnected, an idle peer is asked to
					// collaborate.
					if (deviceinfo.isConnected) {
						denyPermission(position);
					}
					else if (deviceinfo.isAcceptingPermission==false && deviceinfo.isWaitingPermission==false && deviceinfo.isJoiningPermission==false) {				
						deviceinfo.mClientSocket = createClientSocket(deviceinfo.mDeviceIPAddress); 
						if (deviceinfo.mClientSocket!=null) {
							deviceinfo.setStatus(false, true, false, false, false);
							// Lists the connected peers after the keyword so the receiver knows
							// this request comes with a group and can join all of them.
							String message = START_REQUEST;
							for (int i = 0; i < mDeviceList.size(); i++) {
								if (mDeviceList.get(i).isConnected)
									message+="|"+mDeviceList.get(i).mDeviceIPAddress;
							}
							sendDrawData(message.getBytes(), deviceinfo.mClientSocket);
							mWifiHandler.sendEmptyMessage(REFRESH_LIST);
						}
						else {
							Toast.makeText(mContext, "Error Connect", Toast.LENGTH_SHORT).show();	
						}
					}
				}

			}
		});
		root.addView(listview);
		builder.setView(root);
		builder.setInverseBackgroundForced(true);
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.show();
	}

	/**
	 * Matches by name and device ID, which stay the same when a peer's address changes; returns
	 * the first hit or -1.
	 */
	public int getPosinDeviceList(WifiDeviceInfoObject deviceinfo) {
		int result = -1;
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).mDeviceName.equals(deviceinfo.mDeviceName)
					&& mDeviceList.get(i).mDeviceID.equals(deviceinfo.mDeviceID)) {
				result = i;
				break;
			}			
		}
		Log.d(NDS_TAG, "Pos: "+result);
		return result;
	}

	/**
	 * Matches by address, the only identity available for senders and group members; returns the
	 * first hit or -1.
	 */
	public int getPosinDeviceList(String ipaddress) {
		int result = -1;
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).mDeviceIPAddress.equals(ipaddress)) {
				result = i;
				break;
			}			
		}
		Log.d(NDS_TAG, "Pos: "+result);
		return result;
	}

	/**
	 * Called on JmDNS threads; added events only log, because host and port are known once a
	 * service is resolved, and resolved or removed events trigger a full list rebuild.
	 */
	private ServiceListener mServiceListener = new ServiceListener() {
		public void serviceAdded(ServiceEvent event) {
			Log.d(NDS_TAG, "Service added   : " + event.getInfo().getHostAddress() + " " + event.getInfo().getNiceTextString() + "\n");
		}
		public void serviceResolved(ServiceEvent event) {
			Log.d(NDS_TAG, "Service resolved   : " + event.getInfo().getHostAddress() + " " + event.getInfo().getNiceTextString() + "\n");
			getAllServices();
		}
		public void serviceRemoved(ServiceEvent event) {
			Log.d(NDS_TAG, "Service removed   : " + event.getInfo().getHostAddress() + " " + event.getInfo().getNiceTextString() + "\n");
			getAllServices();
		}		
	};

	/**
	 * Returns the first non-loopback address of the first interface that has one, in whatever
	 * order the system reports them, IPv4 or IPv6; null when there is none or the lookup fails.
	 */
	public InetAddress getLocalInetAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the same bytes to every connected peer that has an outgoing socket; one peer failing
	 * does not stop the others.
	 */
	public void sendData(byte[] data) {
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).isConnected && mDeviceList.get(i).mClientSocket!=null) {
				sendDrawData(data, mDeviceList.get(i).mClientSocket);
			}
		}		
	}

	public void setPaintActHandler(Handler handler) {
		mPaintActHandler = handler;
	}

	/**
	 * Each receiving peer matches discard_message and calls onReceiveStartOver with this device's
	 * name.
	 */
	public void sendDiscardMessage() {
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).isConnected && mDeviceList.get(i).mClientSocket!=null) {
				sendDrawData(DISCARD_MESSAGE.getBytes(), mDeviceList.get(i).mClientSocket);
			}
		}	
	}

	/**
	 * Created during construction with no looper argument, so it handles messages on the thread
	 * that built the service; every state change from reader and JmDNS threads comes through here.
	 */
	private Handler mWifiHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case MESSAGE_FROM_CLIENT:
					Log.d(NDS_TAG, "Message From Client");
					break;
				case REFRESH_LIST:
					
					Log.d(NDS_TAG, "Refresh List");
					// The paint activity switches to mode 1 while any peer is connected and back
					// to mode 0 otherwise.
					if (mDeviceList.isEmpty() == false)
					{						
						boolean isconnected = false;
						for (int i = 0; i < mDeviceList.size(); i++) 
						{
							if (mDeviceList.get(i).isConnected) {
								isconnected = true;
								break;
							}
						}
						if (isconnected) 
						{
							((PaintActivity)mContext).setMode(1);
						}
						else
						{
							((PaintActivity)mContext).setMode(0);		
						}
					}
					else
					{
						Log.d(NDS_TAG, "Empty List");
						WifiDeviceInfoObject emptydeviceinfo = new WifiDeviceInfoObject();
						emptydeviceinfo.mDeviceName = SEARCHING_OTHER_DEVICES;
						mDeviceList.add(emptydeviceinfo);
						((PaintActivity)mContext).setMode(0);	
					}
					((PaintActivity)mContext).runOnUiThread(new Runnable() {
						public void run() {
							mListAdapter.notifyDataSetChanged();	
						}
					});
					
					break;
					
				// An empty group list means a plain request, answered with acceptPermission; a
				// list means a group request, kept on the entry for joinPermission to connect to.
				case RECEIVE_CONNECTION_REQUEST:
					Log.d(NDS_TAG, "Receive Connection Request");
					Bundle bundle1 = msg.getData();
					if (bundle1!=null) {
						String clientIPAddress = bundle1.getString(CLIENT_SOCKET_IP_ADDRESS);
						String groupIPAddress = bundle1.getString(GROUP_CLIENT_SOCKET_IP_ADDRESS);
						ArrayList<String> groupip = parseIPAddress(groupIPAddress);
						Log.d(NDS_TAG, "IP Group Size: "+groupip.size());
						
						for (int i = 0; i < mDeviceList.size(); i++) {
							if (mDeviceList.get(i).mDeviceIPAddress.equals(clientIPAddress)) {
								// For example, "start_request" alone yields an empty list and sets
								// the accepting flag, while "start_request|A" sets the joining
								// flag and stores [A].
								if (groupip.isEmpty()) {
									mDeviceList.get(i).setStatus(false, false, true, false, false);
									Toast.makeText(mContext,  mDeviceList.get(i).mDeviceName+" "+RECEIVE_REQUEST, Toast.LENGTH_SHORT).show();
									mWifiHandler.sendEmptyMessage(REFRESH_LIST);
									mDeviceList.get(i).mGroupIPAddress.clear();
								}
								else {
									mDeviceList.get(i).setStatus(false, false, false, true, false);
									Toast.makeText(mContext,  mDeviceList.get(i).mDeviceName+" "+RECEIVE_REQUEST, Toast.LENGTH_SHORT).show();
									mWifiHandler.sendEmptyMessage(REFRESH_LIST);
									mDeviceList.get(i).mGroupIPAddress.clear();
									mDeviceList.get(i).mGroupIPAddress = groupip;
								}
							}
						}
					}
					break;
					
				case ACCEPT_CONNECTION_REQUEST:
					Log.d(NDS_TAG, "Accept Connection Request");
					Bundle bundle2 = msg.getData();
					if (bundle2!=null) {
						String clientIPAddress = bundle2.getString(CLIENT_SOCKET_IP_ADDRESS);
						String groupIPAddress = bundle2.getString(GROUP_CLIENT_SOCKET_IP_ADDRESS);
						ArrayList<String> groupip = parseIPAddress(groupIPAddress);
						Log.d(NDS_TAG, "IP Group Size: "+groupip.size());
						
						// Only a peer this device was waiting on counts, so an unasked
						// accept_request changes nothing and its group is not joined.
						boolean requested = false;
						for (int i = 0; i < mDeviceList.size(); i++) {
							if (mDeviceList.get(i).mDeviceIPAddress.equals(clientIPAddress)
									&& mDeviceList.get(i).isWaitingPermission) {
								mDeviceList.get(i).setStatus(true, false, false, false, false);
								PaintActHandlerTask(RECEIVE_CONNECTION_REQUEST, mDeviceList.get(i).mDeviceName);
								mWifiHandler.sendEmptyMessage(REFRESH_LIST);
								requested = true;
							}
						}
						
						// Joins every member of the accepting peer's group not yet connected, so
						// each pair in the group ends up holding sockets in both directions.
						for (int i = 0; requested && i < groupip.size(); i++) {
							String ip = groupip.get(i);
							int pos = getPosinDeviceList(ip);
							if (pos!=-1) {
								Log.d(NDS_TAG, "ip pos "+pos);
								if (mDeviceList.get(pos).isConnected==false) {
									mDeviceList.get(pos).mClientSocket = createClientSocket(ip);
									sendDrawData(JOIN_REQUEST.getBytes(), mDeviceList.get(pos).mClientSocket);
									mDeviceList.get(pos).setStatus(true, false, false, false, false);
									mWifiHandler.sendEmptyMessage(REFRESH_LIST);
									PaintActHandlerTask(RECEIVE_CONNECTION_REQUEST, mDeviceList.get(pos).mDeviceName);
								}
							}
						}
					}
					break;
					
				// A join_request is accepted without asking: this device connects back to the
				// sender and marks it connected.
				case JOIN_CONNECTION_REQUEST:
					Log.d(NDS_TAG, "Join Connection Request");
					Bundle bundle3 = msg.getData();
					if (bundle3!=null) {
						String clientIPAddress = bundle3.getString(CLIENT_SOCKET_IP_ADDRESS);
						
						for (int i = 0; i < mDeviceList.size(); i++) {
							if (mDeviceList.get(i).mDeviceIPAddress.equals(clientIPAddress)) {
								mDeviceList.get(i).mClientSocket = createClientSocket(clientIPAddress);
								mDeviceList.get(i).setStatus(true, false, false, false,false);
								PaintActHandlerTask(RECEIVE_CONNECTION_REQUEST, mDeviceList.get(i).mDeviceName);
								mWifiHandler.sendEmptyMessage(REFRESH_LIST);
							}
						}
					}
					break;
					
				// Replies with end_request before closing so the peer tears down its side too.
				case DENY_CONNECTION_REQUEST:
					Log.d(NDS_TAG, "Deny Connection Request");
					Bundle bundle4 = msg.getData();
					if (bundle4!=null) {
						String clientIPAddress = bundle4.getString(CLIENT_SOCKET_IP_ADDRESS);
						for (int i = 0; i < mDeviceList.size(); i++) {
							if (mDeviceList.get(i).mDeviceIPAddress.equals(clientIPAddress)) {
								if (mDeviceList.get(i).mClientSocket!=null) {
									try {
										sendDrawData(END_REQUEST.getBytes(), mDeviceList.get(i).mClientSocket);
										mDeviceList.get(i).mClientSocket.shutdownOutput();
										mDeviceList.get(i).mClientSocket.close();
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
								Toast.makeText(mContext, mDeviceList.get(i).mDeviceName+" is disconnected", Toast.LENGTH_SHORT).show();
								mDeviceList.get(i).setStatus(false, false, false, false,false);
								mWifiHandler.sendEmptyMessage(REFRESH_LIST);
							}
						}
					}	
					break;
					
				// No reply here, since the peer has already ended the session; replying would
				// start another round of closes.
				case END_CONNECTION_REQUEST:
					Log.d(NDS_TAG, "End Connection Request");
					Bundle bundle5 = msg.getData();
					if (bundle5!=null) {
						String clientIPAddress = bundle5.getString(CLIENT_SOCKET_IP_ADDRESS);
						for (int i = 0; i < mDeviceList.size(); i++) {
							if (mDeviceList.get(i).mDeviceIPAddress.equals(clientIPAddress))
							{
								Log.d(NDS_TAG, "Notice");
								if (mDeviceList.get(i).mClientSocket!=null) {
									try 
									{
										mDeviceList.get(i).mClientSocket.shutdownOutput();
										mDeviceList.get(i).mClientSocket.close();
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
								Toast.makeText(mContext, mDeviceList.get(i).mDeviceName+" is disconnected", Toast.LENGTH_SHORT).show();
								mDeviceList.get(i).setStatus(false, false, false, false,false);
								mWifiHandler.sendEmptyMessage(REFRESH_LIST);
							}
						}							
					}			
					break;
					
				// Looks up the sender's name and hands it to the paint activity.
				case DISCARD_MESSAGE_REQUEST:
					Log.d(NDS_TAG, "End Connection Request");
					Bundle bundle6 = msg.getData();
					if (bundle6!=null) {
						String clientIPAddress = bundle6.getString(CLIENT_SOCKET_IP_ADDRESS);
						for (int i = 0; i < mDeviceList.size(); i++) {
							if (mDeviceList.get(i).mDeviceIPAddress.equals(clientIPAddress)) {
								if (mContext!=null)
								{
									((PaintActivity)mContext).onReceiveStartOver(mDeviceList.get(i).mDeviceName);
								}
							}
						}
					}
					break;						
			}
		}
	};
	
	/**
	 * Forwards a notice to the paint activity: connection events carry the name under
	 * "Device_Name", accept events the text under "Toast"; other types are ignored.
	 */
	public void PaintActHandlerTask(int type, String message){
		if (mPaintActHandler!=null) {
			Message msg;
			Bundle data;
			switch (type) {
				case RECEIVE_CONNECTION_REQUEST:
					msg = mPaintActHandler.obtainMessage(RECEIVE_CONNECTION_REQUEST);
					data = new Bundle();
					data.putString("Device_Name", message);
					msg.setData(data);
					mPaintActHandler.sendMessage(msg);
					break;	
				case ACCEPT_CONNECTION_REQUEST:
					msg = mPaintActHandler.obtainMessage(ACCEPT_CONNECTION_REQUEST);
					data = new Bundle();
					data.putString("Toast", message);
					msg.setData(data);
					mPaintActHandler.sendMessage(msg);
					break;
			}
		}
	}
	/**
	 * Splits a received "keyword|addr|addr" string and returns the addresses in order. For
	 * example, "accept_request|A|B" gives [A, B].
	 */
	public ArrayList<String> parseIPAddress(String groupipaddress) {
		ArrayList<String> iplist = new ArrayList<String>();
		StringTokenizer token = new StringTokenizer(groupipaddress, "|");
		// Skips the keyword token itself.
		token.nextToken();
		try {
			// nextToken throws once the tokens run out, and the catch ends the loop with the list
			// built so far.
			while (true) {
				String ip = token.nextToken();
				if (ip !=null) {
					iplist.add(ip);
				}
				else break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iplist;
	}

}
