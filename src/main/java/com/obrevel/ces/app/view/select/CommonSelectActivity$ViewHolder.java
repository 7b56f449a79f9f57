package com.obrevel.ces.app.view.select;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Row state for the select lists; selected records which list the row was built for and decides
 * the move direction on click.
 */
class CommonSelectActivity$ViewHolder {
    TextView nameView;
    TextView descView;

    JSONObject item;
    boolean selected;


}
