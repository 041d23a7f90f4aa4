/*
 * Runs as one long test that serves commands. A daemon thread copies standard-input lines into a
 * queue, and the test thread takes them one at a time, running the main looper while it waits so
 * the board keeps working between commands. Each command acts on the board or waits on a condition
 * and is answered with one line. "quit" is queued when input ends or reading fails, and it closes
 * the board and ends the test.
 */
package evtaza.white.board.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The second board of WifiTest: the real app in a JVM of its own, in the other network namespace.
 * WifiTest runs it with JUnitCore and says what its person does, a line at a time on its standard
 * input; each line is answered by one line "PEER answer" on its standard output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeerBoard {

    /**
     * How long each yes/no query waits for its condition before answering no.
     */
    private static final long WAIT_MS = 30000;

    private Board board;

    @Test
    public void serve() throws Exception {
        // A thread-safe queue is the only thing the reader thread and the test thread share.
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also reached after a read error, so the loop below always ends rather than
                // waiting forever.
                lines.add("quit");
            }
        };
        // A daemon thread, so a reader still blocked in readLine does not keep the JVM alive after
        // the test returns.
        reader.setDaemon(true);
        reader.start();
        board = new Board();
        // Tells the other side the board is up before it sends any command.
        answer("ready");
        for (String line = next(lines); !line.equals("quit"); line = next(lines)) {
            // Words are split on single spaces: the command name first, then its arguments.
            answer(run(line.split(" ")));
        }
        board.close();
    }

    private static String next(BlockingQueue<String> lines) throws InterruptedException {
        String line;
        // Polls every 10 ms instead of blocking on take, so that Board.idle can run the board's
        // main-thread work between polls.
        while ((line = lines.poll(10, TimeUnit.MILLISECONDS)) == null) {
            Board.idle();
        }
        return line;
    }

    private static void answer(String text) {
        System.out.println("PEER " + text);
        // Flushed at once, so the waiting side reads each answer as soon as it is written.
        System.out.flush();
    }

    private String run(String[] command) throws Exception {
        switch (command[0]) {
            case "lists":
                // Yes once the other board has a position in the device list.
                return yes(() -> board.otherBoardPosition() >= 0);
            case "asked":
                return yes(() -> {
                    View row = board.otherBoardRow(board.otherBoardPosition());
                    // Yes only when both the accept and deny buttons of the other board's row are
                    // visible.
                    return row.findViewById(R.id.acceptbutton).getVisibility() == View.VISIBLE
                            && row.findViewById(R.id.denybutton).getVisibility() == View.VISIBLE;
                });
            case "accept":
            case "deny":
                // accept and deny share one path and differ only in which button of the row is
                // clicked.
                int button = command[0].equals("accept") ? R.id.acceptbutton : R.id.denybutton;
                board.otherBoardRow(board.otherBoardPosition()).findViewById(button).performClick();
                return "done";
            case "mode":
                final String mode = board.activity.getString(
                        command[1].equals("connected") ? R.string.connected_mode : R.string.single_mode);
                return yes(() -> board.mode().equals(mode));
            case "inked":
                final int x = Integer.parseInt(command[1]);
                final int y = Integer.parseInt(command[2]);
                return yes(() -> Board.picture(board.view(R.id.paint_view)).getPixel(x, y) != Color.WHITE);
            case "draw":
                // The overlay is tapped first; otherwise the stroke would leave no ink.
                Board.tap(board.view(R.id.tap_to_draw_view), 10, 10);
                Board.slowStroke(board.view(R.id.paint_view), 60, 40, 240, 100, 240, 160, 240, 220, 240, 280, 240);
                return "done";
            case "startover":
                board.view(R.id.blank_btn).performClick();
                Board.answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
                return "done";
            default:
                // Unknown commands are answered rather than thrown, so the other side sees which
                // word was not understood.
                return "unknown " + command[0];
        }
    }

    private static String yes(BooleanSupplier condition) throws InterruptedException {
        // Yes if the condition came true within WAIT_MS, no otherwise.
        return Board.await(WAIT_MS, condition) ? "yes" : "no";
    }
}
