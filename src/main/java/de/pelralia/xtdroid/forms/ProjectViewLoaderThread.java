/*
 * Background thread that reads the project record into its form, then signals the form's reload
 * handler with an empty message.
 */
package de.pelralia.xtdroid.forms;

import android.os.Message;
import android.util.Log;

class ProjectViewLoaderThread extends Thread {
    final FormProjectView projectView;

    ProjectViewLoaderThread(FormProjectView form) {
        projectView = form;
    }


    @Override
    public void run() {
        try {
            Thread.sleep(1);
            projectView.readrecord();
        } catch (Exception e) {
            Log.e("ProjectViewLoaderThread", "readrecord failed", e);
        }

        // Sent after the try block, so the handler is notified even when readrecord throws; in
        // that case the failure is only logged.
        Message msg = projectView.reloadHandler.obtainMessage();
        projectView.reloadHandler.sendMessage(msg);
    }
}
