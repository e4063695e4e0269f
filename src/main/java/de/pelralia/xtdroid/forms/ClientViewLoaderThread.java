/*
 * Background thread that loads the client record into its form, then posts an empty message to the
 * form's handler.
 */
package de.pelralia.xtdroid.forms;

import android.os.Message;

class ClientViewLoaderThread extends Thread {
    final FormClientView clientView;

    ClientViewLoaderThread(FormClientView form) {
        clientView = form;
    }


    @Override
    public void run() {
        try {
            Thread.sleep( 1 );
            clientView.readrecord();
        } catch (Exception e) {
            e.getMessage();
        }

        // Sent after the try block, so the handler is signalled even when reading the record
        // throws.
        Message msg = clientView.messageHandler.obtainMessage();
        clientView.messageHandler.sendMessage( msg );
    }
}
