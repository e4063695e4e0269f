package de.pelralia.xtdroid.forms;

import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import de.pelralia.xtdroid.utils.XTFuncs;

@RunWith(RobolectricTestRunner.class)
public class ProbeMiscTest {
    @Test
    public void probe() {
        System.out.println("DATA " + Environment.getDataDirectory());
        System.out.println("DBPATH " + RuntimeEnvironment.getApplication().getDatabasePath("xperttimer.db"));
        System.out.println("EXT " + Environment.getExternalStorageDirectory() + " " + Environment.getExternalStorageState());
        System.out.println("AVAIL " + XTFuncs.isExternalStorageAvail());
        System.out.println("PKG " + RuntimeEnvironment.getApplication().getPackageName());
    }
}
