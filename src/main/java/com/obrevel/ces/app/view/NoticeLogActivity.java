/*
 * Shows a paged, sortable table of log records for one document id taken from the launching
 * intent. The activity asks the controller for a page using the current sort column, direction,
 * limit and start. The controller's reply reaches advance as a JSON object holding a data array
 * and a totalCount. advance stores both and calls onResume, which repaints the sort header,
 * rebuilds the rows and recomputes the pager. Sort and pager clicks change order, asc, pageIndex
 * or start and then request again, so the table only changes when a reply arrives.
 */
package com.obrevel.ces.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.ui.ModeTextImg;
import com.obrevel.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeLogActivity extends BaseActivity {
	private String docid = "";
	/**
	 * Page size; start is the zero-based record offset sent to the controller, kept equal to
	 * (pageIndex - 1) * limit by page.
	 */
	private int limit = 25;
	private int start = 0;
	private int pageIndex = 1;
	private int pageCount = 1;
	/**
	 * Starting at 1 makes pageView compute one page before the first reply arrives.
	 */
	private int totalCount = 1;
	private String order = "operatedate";// 默认以时间排序
	private boolean asc = false;// 默认降序排列
	/**
	 * Stays null until the first reply; drawableView then adds no rows.
	 */
	private JSONArray logArr;

	private ModeTextImg flagMTI = null;// 上次排序的列
	private ModeTextImg indexMTI = null;// 准备排序的列

	private ModeTextImg logTime;
	private ModeTextImg logOperator;
	private ModeTextImg logType;
	private ModeTextImg logTitle;
	private ModeTextImg logIp;
	private LinearLayout logLL;
	private TextView logButtom;

	private ImageButton pageFirst;
	private ImageButton pagePrev;
	private ImageButton pageNext;
	private ImageButton pageLast;

	private TextView rangeText;
	private TextView totalText;

	private String label;
	private TextView tvTitle;

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 35 dp at density 1.5 gives
	 * 52.5 + 0.5 = 53.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	@Override
	public void advance(Object result, String type) {
		JSONObject js = (JSONObject) result;
		// If a key is missing, the exception is only printed and the field keeps its previous
		// value; a reply with data but no totalCount updates the rows but leaves the old total.
		try {
			logArr = js.getJSONArray("data");
			totalCount = js.getInt("totalCount");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// These labels are shown only once a reply has arrived.
		rangeText.setVisibility(View.VISIBLE);
		totalText.setVisibility(View.VISIBLE);
		
		// Calls onResume directly to reuse its redraw order; this also runs the superclass
		// onResume.
		onResume();
	}

	/**
	 * Rebuilds the table from scratch: one horizontal row per record, each followed by a one-pixel
	 * black divider.
	 */
	public void drawableView() {
		// 日志显示区域
		logLL.removeAllViews();
		if (logArr != null) {
			int length = logArr.length();
			for (int i = 0; i < length; i++) {
				LinearLayout llItem = new LinearLayout(this);
				llItem.setOrientation(LinearLayout.HORIZONTAL);

				TextView tvIndex = new TextView(this);
				TextView tvTime = new TextView(this);
				TextView tvOperator = new TextView(this);
				TextView tvType = new TextView(this);
				TextView tvTtile = new TextView(this);
				TextView tvIp = new TextView(this);

				tvIndex.setTypeface(Typeface.DEFAULT_BOLD);

				setType(tvIndex);
				setType(tvTime);
				setType(tvOperator);
				setType(tvType);
				setType(tvTtile);
				setType(tvIp);

				// Fixed cell widths keep the columns aligned with the header, since every row is a
				// separate layout.
				tvIndex.setWidth(dip2px(this, 35));
				tvTime.setWidth(dip2px(this, 170));
				tvOperator.setWidth(dip2px(this, 90));
				tvType.setWidth(dip2px(this, 90));
				tvTtile.setWidth(dip2px(this, 300));
				tvIp.setWidth(dip2px(this, 130));

				// A missing field skips the remaining texts of that row, but the row is still
				// added.
				try {
					JSONObject jo = logArr.getJSONObject(i);
					// The row number counts within the current page, so it restarts at 1 on each
					// page.
					tvIndex.setText(""+(i + 1));
					tvIndex.setBackgroundColor(Color.rgb(255, 231, 198));
					tvTime.setText(jo.getString("operatedate"));
					tvOperator.setText(jo.getString("operateuserid"));
					tvType.setText(jo.getString("operatetype"));
					tvTtile.setText(jo.getString("docid"));
					tvIp.setText(jo.getString("clientaddress"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				llItem.addView(tvIndex, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				llItem.addView(tvTime, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				llItem.addView(tvOperator, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				llItem.addView(tvType, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				llItem.addView(tvTtile, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				llItem.addView(tvIp, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				View view = new View(this);
				view.setBackgroundColor(Color.BLACK);

				logLL.addView(llItem, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				logLL.addView(view, LayoutParams.FILL_PARENT, 1);
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		// Marks the time column as the active header, matching the default order of operatedate,
		// descending, before the first request at offset 0.
		indexMTI = logTime;
		getContext().getController().getNoticeLog(this, docid, order, asc,
				limit, start);
	}

	@Override
	public void onClick(View v) {
		// Header ids map to server field names, and pager ids map to the keys that page
		// understands.
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.noticelog_title:
			order("docid");
			break;
		case R.id.noticelog_time:
			order("operatedate");
			break;
		case R.id.noticelog_type:
			order("operatetype");
			break;
		case R.id.noticelog_operator:
			order("operateuserid");
			break;
		case R.id.noticelog_ip:
			order("clientaddress");
			break;
		case R.id.pageLast:
			page("pageLast");
			break;
		case R.id.pagePrev:
			page("pagePrev");
			break;
		case R.id.pageFirst:
			page("pageFirst");
			break;
		case R.id.pageNext:
			page("pageNext");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noticelog);
		Bundle bundle = this.getIntent().getExtras();
		// docid is sent with every request this screen makes.
		docid = bundle.getString("docid");
		tvTitle = (TextView)findViewById(R.id.titlebar_title);
		label = getIntent().getStringExtra("label");
		// Without a label, the title set by the layout is kept.
		if(StringUtils.isNotEmpty(label)){
			tvTitle.setText(label + "日志");
		}
		View returnV = findViewById(R.id.titlebar_return);
		returnV.setOnClickListener(this);
		returnV.setFocusable(true);

		logTime = (ModeTextImg) findViewById(R.id.noticelog_time);
		logOperator = (ModeTextImg) findViewById(R.id.noticelog_operator);
		logType = (ModeTextImg) findViewById(R.id.noticelog_type);
		logTitle = (ModeTextImg) findViewById(R.id.noticelog_title);
		logIp = (ModeTextImg) findViewById(R.id.noticelog_ip);

		logTime.setOnClickListener(this);
		logOperator.setOnClickListener(this);
		logType.setOnClickListener(this);
		logTitle.setOnClickListener(this);
		logIp.setOnClickListener(this);

		// 日志显示区域
		logLL = (LinearLayout) findViewById(R.id.noticelog_ll);

		// 分页
		pageFirst = (ImageButton) findViewById(R.id.pageFirst);
		pagePrev = (ImageButton) findViewById(R.id.pagePrev);
		pageNext = (ImageButton) findViewById(R.id.pageNext);
		pageLast = (ImageButton) findViewById(R.id.pageLast);
		logButtom = (TextView) findViewById(R.id.noticelog_pager_showtip);

		pageFirst.setOnClickListener(this);
		pagePrev.setOnClickListener(this);
		pageNext.setOnClickListener(this);
		pageLast.setOnClickListener(this);

		rangeText = (TextView)findViewById(R.id.responsibly_personal_btn_cancel);
		totalText = (TextView)findViewById(R.id.responsibly_personal_tv_cancel);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Header, rows, then pager; pageView also recomputes pageCount from the latest totalCount.
		orderView();
		drawableView();
		pageView();
	}

	/**
	 * Tapping the active column flips asc, while a different column keeps the current direction.
	 * For example, the default time descending becomes ascending on a tap of time, and a following
	 * tap on type sorts type ascending. The header is repainted before the request.
	 */
	public void order(String key) {
		if (key.equals("operatedate")) {
			if (order.equals(key)) {
				asc = !asc;
			}
			indexMTI = logTime;
			order = "operatedate";
		} else if (key.equals("operateuserid")) {
			if (order.equals(key)) {
				asc = !asc;
			}
			indexMTI = logOperator;
			order = "operateuserid";
		} else if (key.equals("operatetype")) {
			if (order.equals(key)) {
				asc = !asc;
			}
			indexMTI = logType;
			order = "operatetype";
		} else if (key.equals("docid")) {
			if (order.equals(key)) {
				asc = !asc;
			}
			indexMTI = logTitle;
			order = "docid";
		} else if (key.equals("clientaddress")) {
			if (order.equals(key)) {
				asc = !asc;
			}
			indexMTI = logIp;
			order = "clientaddress";
		}
		orderView();

		getContext().getController().getNoticeLog(this, docid, order, asc,
				limit, start);
	}

	/**
	 * Clears the previous header and highlights the new one. Recording it in flagMTI lets the next
	 * call clear it, and when the same column is chosen again it is cleared and then set again
	 * with the new direction.
	 */
	public void orderView() {
		if (flagMTI != null) {
			flagMTI.setBackgroundResource(R.drawable.im_shape);
			flagMTI.changeFlag(false);
		}
		if (indexMTI != null) {
			indexMTI.setBackgroundResource(R.drawable.img_shape_down);
			indexMTI.changeFlag(true, asc);
			flagMTI = indexMTI;
		}
	}

	/**
	 * pageIndex is not bounded here; pageView disables first and previous on page 1 and next and
	 * last on the final page. Page 3 with limit 25 gives start 50. pageLast uses the pageCount
	 * from the last pageView.
	 */
	public void page(String key) {
		if (key.equals("pageFirst")) {
			pageIndex = 1;
		} else if (key.equals("pagePrev")) {
			pageIndex--;
		} else if (key.equals("pageNext")) {
			pageIndex++;
		} else if (key.equals("pageLast")) {
			pageIndex = pageCount;
		}
		start = (pageIndex - 1) * this.limit;
		getContext().getController().getNoticeLog(this, docid, order, asc,
				limit, start);
	}

	/**
	 * pageCount is the ceiling of totalCount / limit: 60 records give 60 / 25 + 1 = 3 pages. With
	 * 0 records, pageCount is 0, so next and last are disabled.
	 */
	public void pageView() {
		// 设置最大页码
		pageCount = totalCount % limit == 0 ? totalCount / limit : totalCount
				/ limit + 1;
		// 设置首页，上一页图标 状态
		if (pageIndex > 1) {
			pageFirst.setImageResource(R.drawable.pager_button1_selector);
			pagePrev.setImageResource(R.drawable.pager_button2_selector);
			pageFirst.setEnabled(true);
			pagePrev.setEnabled(true);
		} else {
			pageFirst.setImageResource(R.drawable.pager_button1_disable);
			pagePrev.setImageResource(R.drawable.pager_button2_disable);
			pageFirst.setEnabled(false);
			pagePrev.setEnabled(false);
		}
		// 设置下一页，尾页图标 状态
		if (pageIndex < pageCount) {
			pageNext.setImageResource(R.drawable.pager_button4_selector);
			pageLast.setImageResource(R.drawable.pager_button3_selector);
			pageNext.setEnabled(true);
			pageLast.setEnabled(true);
		} else {
			pageNext.setImageResource(R.drawable.pager_button4_disable);
			pageLast.setImageResource(R.drawable.pager_button3_disable);
			pageNext.setEnabled(false);
			pageLast.setEnabled(false);
		}
		// 设置显示的文本
		logButtom.setText("第 " + pageIndex + "页" + " 共 " + pageCount + " 页");

		// 显示第 x - x条 共 x 条
		int p1 = 0;
		// p1 stays 0 when there are no records.
		if (totalCount > 0) {
			p1 = (pageIndex - 1) * limit + 1;
		}
		int p2 = pageIndex * limit;
		// On the last page the range end is capped at the total: page 3 of 60 records shows 51 -
		// 60 rather than 51 - 75.
		if (pageIndex >= pageCount) {
			p2 = totalCount;
		}
		// A last page holding a single record, e.g. 51 records on page 3, gives p1 = p2 = 51 and
		// uses the single-number text.
		if (p2 == p1) {
			rangeText.setText("当前显示第 " + p1 + " 条");
		} else {
			rangeText.setText("当前显示第 " + p1 + " - " + p2 + " 条");
		}
		totalText.setText("共 " + totalCount + " 条");
	}

	/**
	 * Black, centred 16 dp text limited to one line and ellipsized at the end, so long values do
	 * not wrap inside the fixed-width cells.
	 */
	public void setType(TextView tv) {
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv.setGravity(Gravity.CENTER);
		tv.setLines(1);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
	}
}
