package com.zenrolia.secret.data;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * This class implements functionality of a ListActivity, except it is based
 * on AppCompatActivity.
 */

public class ActionBarListActivity extends AppCompatActivity{
    protected ListView mList;
    protected ListAdapter mAdapter;
    protected TextView mEmptyMessage;

    /**
     * Sets the adapter to be used for this list
     * @param adapter the ListAdapter to use
     */
    public void setListAdapter(ListAdapter adapter) {
        synchronized (this){
            mAdapter = adapter;
            getListView().setAdapter(adapter);
        }
    }

    /**
     * Returns the list view for this activity
     * @return the ListView
     */
    public ListView getListView(){
        // lazy initialize list view
        if(mList == null){
            mList = findViewById(android.R.id.list);
            mList.setOnItemClickListener(mOnClickListener);
            mEmptyMessage = findViewById(android.R.id.empty);
            if(mEmptyMessage != null){
                mList.setEmptyView(mEmptyMessage);
            }
        }
        return mList;
    }

    /**
     * Sets the selection for this list view
     * @param position - the position of the selection
     */
    public void setSelection(int position){
        mList.setSelection(position);
    }

    /**
     * Gets the position of the selected item in this list view
     * @return the position of the selected item or AdapterView.INVALID_POSITION if no selection available
     */
    public int getSelectedItemPosition(){
        return mList.getSelectedItemPosition();
    }

    /**
     * Gets the ID of the selected item in this list view
     * @return the ID of the selected item
     */
    public long getSelectedItemId(){
        return mList.getSelectedItemId();
    }

    /**
     * Gets the ListAdapter associated with this activity's ListView.
     * @return the ListAdapter associated with this activity's ListView.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter)adapter).getWrappedAdapter()
                : adapter;
    }

    /**
     * This method will be called upon clicking on a list item
     * @param l - the ListView
     * @param v - the View in the ListView that was clicked
     * @param position - the position of the item in the list
     * @param id - the ID of the item in the list
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {}

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick((ListView)parent, view, position, id);
        }
    };
}
