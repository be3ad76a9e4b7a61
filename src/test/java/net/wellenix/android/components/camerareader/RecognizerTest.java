/*
 * Checks that Recognizer.stop, called on another thread while a reader is still inside
 * decodeImage, does not call the reader's onStop until that frame is done.
 */
package net.wellenix.android.components.camerareader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {

    @Test
    public void stopDuringADecodeStopsTheReadersOnlyAfterTheFrame() throws Exception {
        // Thread-safe, since the stopper thread adds to it while the test thread reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch decoding = new CountDownLatch(1);
        CountDownLatch frameDone = new CountDownLatch(1);
        Recognizer recognizer = new Recognizer(null).addReader(new IReader() {
            public void onStart() {}

            public void onStop() {
                events.add("stop");
            }

            public boolean decodeImage(byte[] data, int width, int height, int format) {
                decoding.countDown();
                try {
                    frameDone.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                events.add("decoded");
                return false;
            }
        });
        recognizer.start();
        recognizer.decode(new byte[4], 2, 2, 17);
        // Waiting here makes sure the reader is inside decodeImage, held by frameDone, before stop
        // starts.
        decoding.await(5, TimeUnit.SECONDS);

        Thread stopper = new Thread(recognizer::stop);
        stopper.start();
        // The pause lets a stop that does not wait for the frame log "stop" first; releasing
        // frameDone only afterwards makes that wrong order show up in events.
        Thread.sleep(300);
        frameDone.countDown();
        stopper.join(5000);

        assertEquals("decoded", events.get(0));
    }
}
