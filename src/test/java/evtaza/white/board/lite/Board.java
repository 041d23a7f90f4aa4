package evtaza.white.board.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import evtaza.white.board.lite.service.impl.WifiPaintService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A board started the way a person starts it: the launcher intent of the manifest.
 */
class Board {

    final ActivityController<? extends PaintActivity> controller;
    final PaintActivity activity;
    private ListView deviceList;

    Board() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends PaintActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(PaintActivity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Runs what the service's threads have posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to the timeout for the condition, running the main thread's messages meanwhile. */
    static boolean await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    static void stroke(View view, float... xy) throws InterruptedException {
        slowStroke(view, 0, xy);
    }

    /** The same, with a pause after each event, as a finger takes its time. */
    static void slowStroke(View view, long pauseMs, float... xy) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            Thread.sleep(pauseMs);
        }
    }

    /** Presses a dialog's button; the dialog hears of it on the main thread. */
    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** A tap; the click it makes runs on the main thread. */
    static void tap(View view, float x, float y) throws InterruptedException {
        stroke(view, x, y, x, y);
        idle();
    }

    String mode() {
        return ((TextView) view(R.id.mode)).getText().toString();
    }

    /** The list of other boards, in the dialog that the connect button shows. */
    ListView deviceList() {
        if (deviceList == null) {
            view(R.id.connect_btn).performClick();
            deviceList = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        }
        return deviceList;
    }

    /** Where the other board stands in the list, or -1 while none is listed. */
    int otherBoardPosition() {
        ListView list = deviceList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = otherBoardRow(i).findViewById(R.id.textview);
            if (!text.getText().toString().equals(WifiPaintService.SEARCHING_OTHER_DEVICES)) {
                return i;
            }
        }
        return -1;
    }

    /** The other board's row as the list shows it now. */
    View otherBoardRow(int position) {
        ListView list = deviceList();
        return list.getAdapter().getView(position, null, list);
    }

    /** A tap on the other board's row. */
    void tapOtherBoard() {
        int position = otherBoardPosition();
        deviceList().performItemClick(otherBoardRow(position), position, 0);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void close() {
        controller.pause().stop().destroy();
    }
}
