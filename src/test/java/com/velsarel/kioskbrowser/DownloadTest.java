/*
 * Checks how the download listener on the kiosk's web view turns a download into a DownloadManager
 * request: where the file name comes from, and that the request keeps the URL and the user agent.
 * setUp builds the kiosk activity and keeps both the listener and the shadow download manager.
 * Each test calls onDownloadStart directly, as the page would, and reads the queued requests back.
 */
package com.velsarel.kioskbrowser;

import static com.velsarel.kioskbrowser.Kiosk.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.webkit.DownloadListener;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private KioskActivity kiosk;
    /**
     * The listener the kiosk set on its web view; calling it is what a download link on the page
     * would trigger.
     */
    private DownloadListener page;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        Kiosk.freshProcess();
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        page = shadowOf(Kiosk.webView(kiosk)).getDownloadListener();
        downloads = shadowOf((DownloadManager) kiosk.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * With no Content-Disposition and a generic type, the kiosk asks the server with a HEAD
     * request and takes the name from the answer's headers.
     */
    @Test
    public void aLinkWithoutAFileNameIsAskedForItsNameAndDownloaded() throws Exception {
        // a web server that names and types the file only in the headers of its answers
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        List<String> asked = new ArrayList<>();
        server.createContext("/report", exchange -> {
            asked.add(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"march.pdf\"");
            // Length -1 sends the headers with no body, which is all a HEAD answer needs.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/report?id=7";
            // An empty content disposition and application/octet-stream give no name, so the
            // listener has to ask the server.
            page.onDownloadStart(url, "KioskAgent", "", "application/octet-stream", 1234);
            // The lookup does not finish at once, so the loop sleeps and idles the looper until a
            // request is queued, giving up after 200 rounds of 20 ms, about four seconds.
            for (int i = 0; i < 200 && downloads.getRequestCount() == 0; i++) {
                Thread.sleep(20);
                idle(Duration.ofMillis(1));
            }
            // Exactly one HEAD and no GET reached the server; the download itself is left to the
            // download manager.
            assertEquals(List.of("HEAD"), asked);
            assertDownload(url, "march.pdf");
            assertTrue(shadowOf(downloads.getRequest(0)).getRequestHeaders().contains(Pair.create("User-Agent", "KioskAgent")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A filename* value is percent-decoded as UTF-8, so Bericht%20%C3%BC.pdf becomes "Bericht
     * ü.pdf"; a bare "attachment" falls back to the last path segment of the link.
     */
    @Test
    public void theFileNameComesFromTheContentDispositionElseFromTheLink() {
        page.onDownloadStart("http://localhost:8086/files/doc?id=1", "KioskAgent",
                "attachment; filename*=UTF-8''Bericht%20%C3%BC.pdf", "application/pdf", 10);
        assertDownload("http://localhost:8086/files/doc?id=1", "Bericht ü.pdf");
        // a header with no name in it
        page.onDownloadStart("http://localhost:8086/files/manual.pdf", "KioskAgent", "attachment", "application/pdf", 10);
        // The second request is at index 1, and assertDownload checks only index 0 with a count of
        // one, so it is checked directly.
        assertEquals(2, downloads.getRequestCount());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "manual.pdf").getPath(),
                shadowOf(downloads.getRequest(1)).getDestination().getPath());
    }

    @Test
    public void aDownloadWithoutAContentDispositionIsNamedFromTheLink() {
        page.onDownloadStart("http://localhost:8086/files/manual.pdf", "KioskAgent", null, "application/pdf", 10);
        assertDownload("http://localhost:8086/files/manual.pdf", "manual.pdf");
    }

    /**
     * Expects exactly one queued request, for the given URL, saved under that name in the public
     * Downloads folder.
     */
    private void assertDownload(String url, String fileName) {
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).getPath(),
                request.getDestination().getPath());
    }
}
