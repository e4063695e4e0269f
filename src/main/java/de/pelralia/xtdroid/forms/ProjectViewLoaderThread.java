package de.pelralia.xtdroid.forms;

import android.os.Message;

/**
 * Reads the project record off the UI thread and then always posts an empty message to
 * reloadHandler, even if reading threw.
 */
class ProjectViewLoaderThread extends Thread {
    final FormProjectView projectView;

    ProjectViewLoaderThread(FormProjectView fragment) {
        projectView = fragment;
    }


    @Override
    public void run() {
        try {
            Thread.sleep(1);
            projectView.readrecord();
        } catch (Exception e) {
            e.getMessage();
        }

        Message msg = projectView.reloadHandler.obtainMessage();
        projectView.reloadHandler.sendMessage(msg);
    }
}
