/*
 * Copies each new search text into the client list's searchText and reloads the list; a submitted
 * query takes the same path.
 */
package de.pelralia.xtdroid.forms;

import android.widget.SearchView;

/**
 * Every change of the search text reloads the client list.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener {
    final FormClientList clientList;

    SearchQueryListener(FormClientList form) {
        clientList = form;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        clientList.searchText = newText;
        clientList.refreshDataset();
        // True tells the SearchView the change was handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }
}
