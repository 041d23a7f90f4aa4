/*
 * The first two tests check connection rules with no network peer: parseIPAddress splits a request
 * into the addresses it names, and WifiDeviceListAdapter shows each row's controls from its
 * device's status flags. The last test starts a real board plus a second JmDNS instance so that
 * discovery finds something. It then calls getAllServices on a background thread and checks that
 * the list view and its adapter still agree until the main looper runs.
 */
package evtaza.white.board.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import evtaza.white.board.lite.service.impl.WifiPaintService;
import evtaza.white.board.model.WifiDeviceInfoObject;
import evtaza.white.board.model.WifiDeviceListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import javax.jmdns.JmDNS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that drawing together rests on: what a request names, and what each row shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aRequestNamingConnectedBoardsIsAJoin() {
        WifiPaintService service = new WifiPaintService(context);
        assertEquals(Arrays.asList("10.1.0.2", "10.1.0.3"),
                service.parseIPAddress("start_request|10.1.0.2|10.1.0.3"));
        // A bare request that names no boards gives an empty list, not null.
        assertEquals(new ArrayList<String>(), service.parseIPAddress("start_request"));
    }

    private View row(WifiDeviceInfoObject device) {
        ArrayList<WifiDeviceInfoObject> list = new ArrayList<WifiDeviceInfoObject>();
        list.add(device);
        // Passing no view to recycle makes the adapter build a new row.
        return new WifiDeviceListAdapter(context, list).getView(0, null, null);
    }

    private static WifiDeviceInfoObject board(boolean connected, boolean waiting, boolean accepting, boolean joining) {
        WifiDeviceInfoObject device = new WifiDeviceInfoObject();
        device.mDeviceName = "Board B";
        device.mDeviceIPAddress = "10.1.0.2";
        device.mDevicePort = "5553";
        // The flags are connected, waiting, accepting and joining, in that order; the fifth is
        // always false here.
        device.setStatus(connected, waiting, accepting, joining, false);
        return device;
    }

    private static String shown(View row) {
        // Visible controls are joined in a fixed order, so each row is compared as a single
        // string.
        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.iconstatus, R.id.progressbar, R.id.acceptbutton, R.id.joinbutton, R.id.denybutton};
        String[] names = {"connected", "waiting", "accept", "join", "deny"};
        for (int i = 0; i < ids.length; i++) {
            if (row.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown.append(names[i]).append(' ');
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void eachRowShowsWhatItsBoardAwaits() {
        // With both accepting and joining set, accepting wins: accept shows and join does not.
        assertEquals("accept deny", shown(row(board(false, false, true, true))));
        assertEquals("join deny", shown(row(board(false, false, false, true))));
        assertEquals("waiting", shown(row(board(false, true, false, false))));
        assertEquals("connected", shown(row(board(true, false, false, false))));
        WifiDeviceListAdapter adapter = new WifiDeviceListAdapter(context, new ArrayList<WifiDeviceInfoObject>(
                Arrays.asList(board(false, false, false, true), board(false, false, true, false))));
        // Row 1 is built by reusing row 0's view, so the join button that row 0 showed must be
        // hidden again.
        assertEquals("accept deny", shown(adapter.getView(1, adapter.getView(0, null, null), null)));
        // The text is the name, a newline, then the address and port joined by ':'.
        assertEquals("Board B\n10.1.0.2:5553",
                ((TextView) row(board(false, false, false, false)).findViewById(R.id.textview)).getText().toString());

        WifiDeviceInfoObject searching = new WifiDeviceInfoObject();
        searching.mDeviceName = WifiPaintService.SEARCHING_OTHER_DEVICES;
        // The searching placeholder shows its name only, with no address line.
        assertEquals(WifiPaintService.SEARCHING_OTHER_DEVICES,
                ((TextView) row(searching).findViewById(R.id.textview)).getText().toString());
    }

    @Test
    public void discoveryChangesTheListOnTheMainThreadAlone() throws Exception {
        Board board = new Board();
        WifiPaintService service = board.activity.getWifiPaintService();
        JmDNS other = JmDNS.create();   // sees the board once the board's discovery runs
        // Waits up to 30 s, until the second instance lists the service type.
        assertTrue(Board.await(30000, () -> other.list(service.TYPE).length > 0));
        other.close();
        ListView list = board.deviceList();
        // getAllServices runs off the main thread, the way discovery calls it.
        Thread discovery = new Thread(service::getAllServices);
        discovery.start();
        discovery.join();
        // The list and its adapter agree until the main thread tells the list: a ListView whose
        // adapter changed unannounced throws at its next layout.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        Board.idle();
        // Once the main looper runs, the first row is the searching placeholder.
        assertEquals(WifiPaintService.SEARCHING_OTHER_DEVICES,
                ((TextView) board.otherBoardRow(0).findViewById(R.id.textview)).getText().toString());
        board.close();
    }
}
