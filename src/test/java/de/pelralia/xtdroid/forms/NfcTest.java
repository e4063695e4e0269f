/*
 * Robolectric tests of writing NFC tags from the project and task views and of starting work from
 * a scanned tag. The written NDEF message is captured by a fake tag, then delivered to FormMain as
 * a discovered tag's content. The tag sits on a dynamic proxy of INfcTag, which records the
 * message of each write or answers with the error set in writeError. setUp forces MyApplication's
 * NFC flags and the usenfc preference on, makes AsyncTask work run inline, builds FormMain and
 * adds one project. The flags are turned back off after each test, since they are static.
 */
package de.pelralia.xtdroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

/** Job 5: project and task views write NFC tags; a scanned tag starts its project or task on FormMain. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    /**
     * FormMain built in setUp; the second and third tests hand it scanned tags as new intents.
     */
    ActivityController<FormMain> main;
    String projectNr;
    /**
     * The message of the last write the fake chip accepted, later handed back as a scanned tag's
     * content.
     */
    NdefMessage written;
    int writeError; // what the chip answers a write: 0, or -1 (ErrorCodes.ERROR_IO) for a tag taken away

    /** A writable NDEF tag that keeps what is written to it. */
    Tag tag() {
        // Every INfcTag call lands in this handler. ndefWrite either returns writeError or stores
        // its second argument. All other calls, and a successful write, return true, 0 or null by
        // return type, so connecting and status queries succeed.
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (proxy, m, args) -> {
            if (m.getName().equals("ndefWrite")) {
                if (writeError != 0)
                    return writeError;
                written = (NdefMessage) args[1];
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) 0 : null;
        });
        Bundle ndef = new Bundle();
        // The extras make Ndef see a read-write tag whose NDEF content may be up to 137 bytes.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        // A four-byte id, NDEF as the only technology with its extras, and the proxy as the tag's
        // service.
        Tag tag = new Tag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0L, chip);
        tag.setConnectedTechnology(TagTechnology.NDEF); // Robolectric's Ndef.connect() leaves this out
        return tag;
    }

    /** A text tag held to the phone, as the NFC service hands it to the screen in front. */
    static Intent discovered() {
        // No payload is attached here: callers add EXTRA_TAG to write a tag, or
        // EXTRA_NDEF_MESSAGES to read one.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain");
    }

    @Before
    public void setUp() {
        MyApplication.first_run = false;
        MyApplication.hasNfcSupport = true;
        MyApplication.isNfcAllowed = true;
        // The background part of each AsyncTask runs at once on the caller's thread. Its results
        // still go through the main looper, hence the idle calls after each write.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(FormMain.class).setup();
        // usenfc is written to the default preference file, named after the package, so FormMain
        // acts on tags.
        main.get().getSharedPreferences(main.get().getPackageName() + "_preferences", 0).edit().putBoolean("usenfc", true).commit();
        projectNr = XTFuncs.XTProjectAdd("Garden", "1", "", "");
    }

    @After
    public void noNfc() {
        MyApplication.hasNfcSupport = false;
        MyApplication.isNfcAllowed = false;
    }

    static String running(String field) {
        // Reads a column of the running entry, the times row that has no tilltime yet.
        return SqlHelper.OpenSqlGetFieldValue("select " + field + " from times where tilltime is null", "");
    }

    @Test
    public void projectTagWrittenOnProjectViewStartsTheProject() {
        ActivityController<FormProjectView> view = Robolectric.buildActivity(FormProjectView.class,
                new Intent(main.get(), FormProjectView.class).putExtra("project_nr", projectNr)).setup();
        view.get().onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_writenfc));
        // the tag taken away too early: nothing written, nothing confirmed; the user tries again
        writeError = -1;
        view.newIntent(discovered().putExtra(NfcAdapter.EXTRA_TAG, tag()));
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowToast.getTextOfLatestToast(), 0, ShadowToast.shownToastCount());
        writeError = 0;
        view.get().onOptionsItemSelected(new RoboMenuItem(R.id.opt_projectview_writenfc));
        // Reopening the menu item turns write mode on again. A successful write then ends it and
        // toasts a text with the project's name.
        assertTrue(MyApplication.getInstance().NfcGetWriteMode());
        view.newIntent(discovered().putExtra(NfcAdapter.EXTRA_TAG, tag()));
        ShadowLooper.idleMainLooper();
        assertFalse(MyApplication.getInstance().NfcGetWriteMode());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Garden"));

        // the tag held to the phone opens FormMain; turning the phone then starts nothing again
        ActivityController<FormMain> fromTag = Robolectric.buildActivity(FormMain.class,
                discovered().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {written})).setup();
        // The running entry must be for the tag's project. recreate hands the same launch intent
        // to a new instance, and an unchanged times_nr shows no second entry was started.
        assertEquals(projectNr, running("project_nr"));
        String started = running("times_nr");
        fromTag.recreate();
        assertEquals(started, running("times_nr"));
    }

    @Test
    public void taskTagWrittenOnTodoViewStartsTheTaskWithItsProject() {
        String todoNr = XTFuncs.GUIDString();
        ContentValues todo = new ContentValues();
        todo.put("todo_nr", todoNr);
        todo.put("project_nr", projectNr);
        todo.put("subject", "Mow the lawn");
        SqlHelper.database.insert("todo", null, todo);
        ActivityController<FormTodoView> view = Robolectric.buildActivity(FormTodoView.class,
                new Intent(main.get(), FormTodoView.class).putExtra("todo_nr", todoNr)).setup();
        view.get().onOptionsItemSelected(new RoboMenuItem(R.id.opt_todoview_writenfc));
        view.newIntent(discovered().putExtra(NfcAdapter.EXTRA_TAG, tag()));
        ShadowLooper.idleMainLooper();

        // The running FormMain gets the written message as a new intent, and the entry it starts
        // carries both the task's number and the task's project.
        main.newIntent(discovered().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {written}));
        assertEquals(todoNr, running("todo_nr"));
        assertEquals(projectNr, running("project_nr"));
    }

    @Test
    public void aTagOfAnotherAppStartsNothing() {
        // A plain text record from another app starts no entry, so the times table stays empty.
        main.newIntent(discovered().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "Shopping list"))}));
        assertEquals(0, SqlHelper.OpenSqlGetFieldValue("select count(*) from times", 0));
    }
}
