package evtaza.white.board.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drawing together over Wi-Fi: this board (A) and a second real board (B, PeerBoard) in another
 * JVM, in the network namespace that netns/bin/java names in WB_PEER_NETNS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiTest {

    private static final long WAIT_MS = 30000;

    private Process peer;
    private BufferedReader peerOut;
    private PrintStream peerIn;

    @Test
    public void twoBoardsConnectDrawTogetherAndPart() throws Exception {
        final Board a = new Board();
        startPeer();
        try {
            final String connected = a.activity.getString(R.string.connected_mode);
            final String single = a.activity.getString(R.string.single_mode);
            assertTrue(Board.await(60000, () -> a.otherBoardPosition() >= 0));
            assertEquals("yes", ask("lists"));

            // A asks, B accepts: both are connected.
            a.tapOtherBoard();
            assertEquals("yes", ask("asked"));
            assertEquals("done", ask("accept"));
            assertTrue(Board.await(WAIT_MS, () -> a.mode().equals(connected)));
            assertEquals("yes", ask("mode connected"));

            // A's two strokes show on B.
            View paint = a.view(R.id.paint_view);
            Board.tap(a.view(R.id.tap_to_draw_view), 10, 10);
            Board.slowStroke(paint, 60, 40, 60, 100, 60, 160, 60, 220, 60, 280, 60);
            Board.slowStroke(paint, 60, 40, 160, 100, 160, 160, 160, 220, 160, 280, 160);
            assertEquals("yes", ask("inked 160 60"));
            assertEquals("yes", ask("inked 160 160"));

            // B draws while A's main thread runs no messages (it waits here); then A shows it.
            assertEquals("done", ask("draw"));
            assertTrue(Board.await(WAIT_MS, () -> Board.picture(paint).getPixel(160, 240) != Color.WHITE));

            // B starts over: A's board clears too.
            assertEquals("done", ask("startover"));
            assertTrue(Board.await(WAIT_MS, () -> Board.picture(paint).getPixel(160, 60) == Color.WHITE
                    && Board.picture(paint).getPixel(160, 160) == Color.WHITE));

            // A tap on the connected row disconnects both.
            a.tapOtherBoard();
            assertTrue(Board.await(WAIT_MS, () -> a.mode().equals(single)));
            assertEquals("yes", ask("mode single"));

            // A asks again, B denies: A's wait ends and it stays in single mode.
            a.tapOtherBoard();
            assertEquals("yes", ask("asked"));
            assertEquals("done", ask("deny"));
            assertTrue(Board.await(WAIT_MS, () -> a.otherBoardRow(a.otherBoardPosition())
                    .findViewById(R.id.progressbar).getVisibility() == View.GONE));
            assertEquals(single, a.mode());
        } finally {
            peerIn.println("quit");
            peerIn.flush();
            peer.waitFor();
            a.close();
        }
    }

    private void startPeer() throws Exception {
        String namespace = System.getenv("WB_PEER_NETNS");
        assertTrue("run by netns/bin/java, which names the second namespace", namespace != null);
        ProcessBuilder builder = new ProcessBuilder("ip", "netns", "exec", namespace,
                System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"),
                JUnitCore.class.getName(), PeerBoard.class.getName());
        builder.redirectError(new File("target/peer-board.log"));
        peer = builder.start();
        peerOut = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        peerIn = new PrintStream(peer.getOutputStream(), true);
        assertEquals("ready", answer());
    }

    /** Tells B's person what to do; B answers when it is done or has waited long enough. */
    private String ask(String command) throws Exception {
        peerIn.println(command);
        return answer();
    }

    private String answer() throws Exception {
        // JUnitCore's progress dots may stand before an answer on its line.
        for (String line = peerOut.readLine(); line != null; line = peerOut.readLine()) {
            int at = line.indexOf("PEER ");
            if (at >= 0) {
                return line.substring(at + "PEER ".length());
            }
        }
        return "ended";
    }
}
