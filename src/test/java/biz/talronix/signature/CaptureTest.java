/*
 * Robolectric tests of the signature path: FormSignature saves a drawn signature to
 * XTFuncs.lastSelectedPath, where XTPDFAddSignature puts it into a PDF and deletes it, and Capture
 * saves to a file named in its extras, reports write errors, survives a configuration change
 * during the save and posts the image to an upload URL. The helper sign draws one stroke on any
 * pad, head reads a file's first bytes, and capture starts Capture, signs, picks Save and waits
 * until it finishes.
 */
package biz.talronix.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.io.ByteStreams;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.pelralia.xtdroid.forms.FormMain;
import de.pelralia.xtdroid.forms.FormSignature;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 18: FormSignature for the reports, and the library's Capture activity. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Expected first four bytes of every saved or uploaded signature, compared with head() and
     * with the upload body.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /** Draws one stroke on the signature pad inside the given view. */
    private static void sign(View root) {
        View pad = ((ViewGroup) root.findViewById(R.id.biz_talronix_signature_SignaturePanelHolder)).getChildAt(0);
        // Drawing only happens once the pad has a size, since Bitmap.createBitmap rejects a zero
        // width.
        if (pad.getWidth() > 0)
            pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t and come 10 ms apart: a press at (10,10), a move to
        // (60,40) and a release there.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private static byte[] head(File file) throws Exception {
        // Arrays.copyOf pads a shorter file with zeros, so a file under four bytes fails the
        // comparison instead of throwing.
        return Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
    }

    @Test
    public void formSignatureSavesTheSignatureWhereTheReportsReadIt() throws Exception {
        FormMain report = Robolectric.buildActivity(FormMain.class).setup().get();
        PdfExporter.startSignatureCaptureActivity(report, "Report March", "Acme");
        // The intent PdfExporter started for a result is used to launch FormSignature, as the
        // system would.
        Intent request = shadowOf(report).getNextStartedActivityForResult().intent;
        FormSignature form = Robolectric.buildActivity(FormSignature.class, request).setup().get();
        sign(form.getWindow().getDecorView());
        form.findViewById(R.id.buttonDone).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form's result is read from XTFuncs.lastSelectedPath, the same path the PDF step
        // below takes.
        File saved = new File(XTFuncs.lastSelectedPath);
        assertArrayEquals(PNG, head(saved));

        // a report adds the signature to its PDF from the same path, then removes the file
        Document pdf = new Document();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter.getInstance(pdf, out);
        pdf.open();
        XTFuncs.XTPDFAddSignature(form, pdf, XTFuncs.lastSelectedPath, "");
        pdf.close();
        // ISO-8859-1 maps each byte to one char, so the raw PDF can be searched for the image
        // object's subtype.
        assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("/Subtype/Image"));
        // XTPDFAddSignature deletes the signature file after embedding it.
        assertFalse(saved.exists());
    }

    /** Starts Capture with its documented extras, signs and chooses Save in its menu. */
    private static Capture capture(Intent extras) throws Exception {
        // The size extras are given as pixel strings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Capture.class).putExtras(extras)
                .putExtra("biz.talronix.signature.Width", "200px").putExtra("biz.talronix.signature.Height", "100px");
        ActivityController<Capture> controller = Robolectric.buildActivity(Capture.class, intent).setup();
        Capture capture = controller.get();
        sign(capture.getWindow().getDecorView());
        Menu menu = new RoboMenu(capture);
        capture.onCreateOptionsMenu(menu); // the menu is looked up by name
        capture.onOptionsItemSelected(menu.findItem(R.id.biz_talronix_signature_menuItemSave));
        // Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so the background save can post its result and finish the activity.
        for (int wait = 0; wait < 500 && !capture.isFinishing(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return capture;
    }

    @Test
    public void captureSavesTheSignatureToTheFileNamedInItsExtras() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "signature.png");
        Capture capture = capture(new Intent().putExtra("biz.talronix.signature.FileName", file.getPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertArrayEquals(PNG, head(file));

        // the phone turned while the save runs: the screen the user sees gets the result
        List<Runnable> saving = new ArrayList<>();
        // Background tasks are held in saving instead of run, so the save can be let go only after
        // the configuration change.
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        ActivityController<Capture> controller = Robolectric.buildActivity(Capture.class, capture.getIntent()).setup();
        sign(controller.get().getWindow().getDecorView());
        Menu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onOptionsItemSelected(menu.findItem(R.id.biz_talronix_signature_menuItemSave));
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // The held save runs after the activity was recreated; the assertions then read
        // controller.get(), the new instance.
        saving.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void captureReportsAFileItCannotWrite() throws Exception {
        // Capture does not create the missing folder, so opening the file fails with
        // FileNotFoundException, which the error extra names.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/signature.png");
        Capture capture = capture(new Intent().putExtra("biz.talronix.signature.FileName", file.getPath()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertEquals("Error writing file (FileNotFoundException)",
                shadowOf(capture).getResultIntent().getStringExtra("biz.talronix.signature.ErrorMessage"));

        // an empty upload URL and no file name: an error, not a crash in the background task
        capture = capture(new Intent().putExtra("biz.talronix.signature.UploadURL", ""));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertEquals("Error writing file (no file name)",
                shadowOf(capture).getResultIntent().getStringExtra("biz.talronix.signature.ErrorMessage"));
    }

    @Test
    public void capturePostsTheSignatureToTheUrlAndOpensTheSuccessUrl() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One-element arrays let the handler lambda store what it received, since it can only
        // capture effectively final locals.
        byte[][] received = new byte[1][];
        String[] type = new String[1];
        server.createContext("/signature", exchange -> {
            type[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            received[0] = ByteStreams.toByteArray(exchange.getRequestBody());
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Capture capture = capture(new Intent()
                    .putExtra("biz.talronix.signature.UploadURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/signature")
                    .putExtra("biz.talronix.signature.SuccessURL", "xtdemo://signed")
                    .putExtra("biz.talronix.signature.FailureURL", "xtdemo://failed"));
            assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
            // Capture labels the upload with this content type; the body's first bytes must match
            // PNG.
            assertEquals("binary/octet-stream", type[0]);
            assertArrayEquals(PNG, Arrays.copyOf(received[0], 4));
            // After a successful upload Capture opens the success URL as the next started
            // activity's data.
            assertEquals("xtdemo://signed", shadowOf(capture).getNextStartedActivity().getDataString());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
