/*
 * Maps each string resource name to the int ID that Android code passes to calls such as
 * Resources.getString or TextView.setText. The class only holds static final int constants, with
 * no state or methods to call. Each ID packs three parts: 0x7f is the app package, 0x0b is the
 * resource type that every constant here shares, and the last four hex digits are the entry index.
 * So cancel is entry 0x001f, which is 31.
 */
package com.obrevel.ces.app;

/**
 * The entry indices follow the ASCII order of the names, so uppercase letters sort before
 * underscores. For example, markLog is 0x35 and comes before mark_fsz at 0x36, while mark is 0x34.
 * Across all 97 constants, each index from 0x0000 to 0x0060 is used exactly once, with no gaps.
 */
public final class R$string {
	/**
	 * These are compile-time constants, so the compiler copies the value into every class that
	 * reads them. Changing a value here means recompiling those callers. A value that no longer
	 * matches the packaged resource table will look up a different string or throw
	 * Resources.NotFoundException.
	 */
	public static final int cancel = 0x7f0b001f;
	public static final int over = 0x7f0b0048;
	public static final int delAllNotice = 0x7f0b0023;
	public static final int query = 0x7f0b004c;
	public static final int infoCancel = 0x7f0b002a;
	public static final int pwd_remind = 0x7f0b004b;
	public static final int oldpwd = 0x7f0b0047;
	public static final int newpwd = 0x7f0b0044;
	public static final int confpwd = 0x7f0b0022;
	public static final int modify_passwd = 0x7f0b0040;
	public static final int modify_userindo = 0x7f0b0042;  
	public static final int modify_mobile = 0x7f0b003e;
	public static final int modify_locationid = 0x7f0b003d;
	public static final int modify_workroom = 0x7f0b0043;
	public static final int modify_fax = 0x7f0b003c;
	public static final int modify_telephone = 0x7f0b0041;
	public static final int modify_mobilecall = 0x7f0b003f;
	public static final int modify_email = 0x7f0b003b;
	public static final int hint_password = 0x7f0b0028;
	public static final int hint_username = 0x7f0b0029;
	public static final int app_name = 0x7f0b0013;
	public static final int lbl_password = 0x7f0b002d;
	public static final int lbl_username = 0x7f0b002e;
	public static final int ssdw = 0x7f0b0057;
	public static final int mark_operator = 0x7f0b0037;
	public static final int mark_fsz = 0x7f0b0036;
	public static final int btn_revertdef = 0x7f0b001c;
	public static final int btn_return = 0x7f0b001b;
	public static final int mark_title = 0x7f0b0038;
	public static final int xmlb = 0x7f0b005f;
	public static final int proj = 0x7f0b004a;
	public static final int djname = 0x7f0b0025;
	public static final int djlb = 0x7f0b0024;
	public static final int djzt = 0x7f0b0026;
	public static final int xmzt = 0x7f0b0060;
	public static final int pname = 0x7f0b0049;
	public static final int check_doc = 0x7f0b0021;
	public static final int btn_cancel = 0x7f0b0015;
	public static final int check_audit = 0x7f0b0020;
	public static final int btn_ok = 0x7f0b0019;
	public static final int btn_login = 0x7f0b0016;
	public static final int btn_submit = 0x7f0b001e;
	public static final int btn_next = 0x7f0b0017;
	public static final int btn_prev = 0x7f0b001a;
	public static final int dtg_prompt = 0x7f0b0027;
	public static final int tag_prompt = 0x7f0b005b;
	public static final int tag_prompt1 = 0x7f0b005c;
	
	/**
	 * In alphabetical order the log_ group sits between lbl_username at 0x2e and mark at 0x34.
	 * That is why these indices run from 0x2f to 0x33.
	 */
	public static final int log_title = 0x7f0b0032;
	public static final int log_time = 0x7f0b0031;
	public static final int log_operator = 0x7f0b0030;
	public static final int log_ip = 0x7f0b002f;
	public static final int log_type = 0x7f0b0033;
	public static final int btn_save = 0x7f0b001d;
	public static final int btn_not_agree = 0x7f0b0018;
	public static final int btn_agree = 0x7f0b0014;
	public static final int marktips = 0x7f0b003a;;
	public static final int markreason = 0x7f0b0039;
	
	/**
	 * The entry index of notice_title is one above that of noticeLog, at 0x46 against 0x45,
	 * because 'L' sorts before '_'.
	 */
	public static final int notice_title = 0x7f0b0046;
	public static final int mark = 0x7f0b0034;
	public static final int reply = 0x7f0b004e;
	
	public static final int markLog = 0x7f0b0035;
	public static final int replyLog = 0x7f0b004f;
	public static final int noticeLog = 0x7f0b0045;
	public static final int rename = 0x7f0b004d;;
	public static final int toLog = 0x7f0b005e;
	public static final int software = 0x7f0b0056;
	public static final int reply_title = 0x7f0b0053;
	public static final int replytxt = 0x7f0b0054;
	public static final int reply_operator = 0x7f0b0051;
	public static final int reply_time = 0x7f0b0052;
	public static final int reply_del = 0x7f0b0050;
	public static final int system_set = 0x7f0b005a;
	
	public static final int service_ip = 0x7f0b0055;
	public static final int ip_prompt = 0x7f0b002c;
	public static final int ip_hint = 0x7f0b002b;
	public static final int tag_title = 0x7f0b005d;
	
	/**
	 * The abc_ names take the lowest indices, 0x0000 through 0x0012, because they sort before
	 * app_name at 0x0013.
	 */
	public static final int abc_action_bar_home_description = 0x7f0b0000;
	public static final int abc_action_bar_home_description_format = 0x7f0b0001;
	public static final int abc_action_bar_home_subtitle_description_format = 0x7f0b0002;
	public static final int abc_action_bar_up_description = 0x7f0b0003;
	public static final int abc_action_menu_overflow_description = 0x7f0b0004;
	public static final int abc_action_mode_done = 0x7f0b0005;
	public static final int abc_activity_chooser_view_see_all = 0x7f0b0006;
	public static final int abc_activitychooserview_choose_application = 0x7f0b0007;
	public static final int abc_capital_off = 0x7f0b0008;
	public static final int abc_capital_on = 0x7f0b0009;
	public static final int abc_search_hint = 0x7f0b000a;
	public static final int abc_searchview_description_clear = 0x7f0b000b;
	public static final int abc_searchview_description_query = 0x7f0b000c;
	public static final int abc_searchview_description_search = 0x7f0b000d;
	public static final int abc_searchview_description_submit = 0x7f0b000e;
	public static final int abc_searchview_description_voice = 0x7f0b000f;
	public static final int abc_shareactionprovider_share_with = 0x7f0b0010;
	public static final int abc_shareactionprovider_share_with_application = 0x7f0b0011;
	public static final int abc_toolbar_collapse_description = 0x7f0b0012;
	/**
	 * This entry and synNotice fall at 0x58 and 0x59, between ssdw and system_set, because their
	 * names sort there rather than with the abc_ group or with the app's own notice strings.
	 */
	public static final int status_bar_notification_info_overflow = 0x7f0b0058;
	/**
	 * synNotice sorts before system_set because 'N' sorts before 't'. This makes it 0x59, one
	 * below system_set at 0x5a.
	 */
	public static final int synNotice = 0x7f0b0059;
}
