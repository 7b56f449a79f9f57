package com.obrevel.ces.app.view;

/**
 * Has no members.
 */
class TaskNewTypeActivity$ViewHolder {
}
