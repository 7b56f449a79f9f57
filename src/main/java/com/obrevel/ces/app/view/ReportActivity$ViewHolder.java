package com.obrevel.ces.app.view;

/**
 * Has no members and is referenced nowhere here.
 */
class ReportActivity$ViewHolder {
}
