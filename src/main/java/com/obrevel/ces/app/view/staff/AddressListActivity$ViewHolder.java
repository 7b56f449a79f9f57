package com.obrevel.ces.app.view.staff;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one row, and also the row's numbers so the long-press handler can read them.
 */
class AddressListActivity$ViewHolder
{
	ImageView iconView;
    TextView nameText;
    TextView subcompanyText;
    TextView departmentText;
    TextView jobText;
    TextView telephoneText;
    TextView mobileText;    
    View infoRow;
    View telephoneRow;
    View mobileRow;
    /**
     * This is null when the row has no number, and otherwise holds the telephone first and then
     * the mobile.
     */
    String[] phoneNumbers;
}
