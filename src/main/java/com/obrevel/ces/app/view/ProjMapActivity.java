/*
 * Shows a user's construction projects as markers on a Baidu map and lets them filter by unit,
 * category, name and status. onCreate sends users without stored info to the login screen;
 * otherwise it sets the default filters, asks the controller for the project list and builds the
 * map, spinners, status radios and search panel. Results come back through advance, which stores
 * the list and total and calls initMarker to draw one marker per project and toast the count. The
 * filter fields ssdw, xmlb, pname and rtype are written by the widgets and read together by
 * doSearch, which clears the map and requests a fresh list.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.entity.CItem;
import com.obrevel.ces.app.model.ProjResult;
import com.obrevel.common.Toasts;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProjMapActivity extends BaseActivity implements View.OnKeyListener {
	protected MapView mapView; 
	protected BaiduMap baiduMap;
	protected LatLng popPosition;
	protected LatLng center = new LatLng(31.846313, 117.243610);
	private List projList;
	/**
	 * rtype is the index of the selected status radio, 0 or 1, which doSearch turns into xmzt;
	 * limit and page together give the request offset.
	 */
	private int count,limit,page,rtype;
	/**
	 * qxbz is "ssdw" for a user limited to their own unit and "jtzb" for headquarters users, and
	 * onCreate fills the unit spinner from it.
	 */
	private String label,qxbz,nuserid,pname;
	private View ly_search;
	Spinner dwmc,pjlb;
	private static String[] projectCategories = { "全部","房建", "公路工程", "市政工程", "安装", "房产开发",
			"装饰装修","水利建设","水电投运","港口航道","投资类","科研设计","工业生产","其他"};
	private static String[] companyNames = { "全部","示例单位一", "示例单位二", "示例单位三", "示例单位四",
			"示例单位五", "示例单位六","示例单位七","示例单位八"};
	String svalue,ssdw,xmlb;
	TextView tv_title;
	private EditText editText;
	private String xmzt;
	/**
	 * One popup view is shared by all markers; it is inflated on the first marker click and after
	 * that only moved or hidden.
	 */
	View pop;
	private ImageView[] radio = new ImageView[2];

	//点击标注时显示项目详细信息弹窗
	BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(final Marker marker) {
			// On the first click the popup is built, attached to the map view at the marker, and
			// its position is remembered.
			if (pop == null) {
				pop = View.inflate(ProjMapActivity.this, R.layout.activity_marker_pop, null);
				tv_title = (TextView) pop.findViewById(R.id.tv_title);
				mapView.addView(pop, createLayoutParams(marker.getPosition()));
				popPosition = marker.getPosition();
			} else {
				// A click on the marker the popup already belongs to hides it instead of moving
				// it.
				if (marker.getPosition().equals(popPosition)) {
					pop.setVisibility(View.GONE);
				} else {
					pop.setVisibility(View.VISIBLE);
					mapView.updateViewLayout(pop, createLayoutParams(marker.getPosition()));
					popPosition = marker.getPosition();
				}
			}
			// The marker title is the label built in initMarker. Returning true marks the click as
			// handled.
			tv_title.setText("项目详细信息\n" + marker.getTitle());
			return true;
		}
	};

	final MapViewLayoutParams createLayoutParams(LatLng position) {
		MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
		// mapMode ties the popup to a geographic point, so it follows the marker when the map pans
		// or zooms; the y offset of -25 shifts it from that point.
		builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
		builder.position(position);
		builder.yOffset(-25);
		return builder.build();
	}

	private void doReset() {
		// Only hides the panel; the spinner, name and status choices stay as they were for the
		// next search.
		ly_search.setVisibility(View.GONE);
	}
	
	private void doSearch() {
		// Maps the radio index to a status code: index 0 gives "3", in construction, and index 1
		// gives "4", the completed status that initMarker draws with a different icon and extra
		// fields.
		xmzt=String.valueOf(rtype+3);
		pname = editText.getText().toString().trim();
		// The unit spinner writes ssdw on every selection, including the one Android reports after
		// the adapter is set, so the override from onCreate has to be applied again before each
		// search.
		if ("41".equals(nuserid)) ssdw="39";//该用户按39单位查询
		projList.clear();
		baiduMap.clear();
		// Units "38" and "20593" get a wide view at zoom 4 around a fixed point; every other unit
		// is centered on center at zoom 13.
		if(("38".equals(ssdw))||("20593").equals(ssdw)){
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newLatLng(new LatLng(33.237198, 104.836968));//设置地图中心
			baiduMap.setMapStatus(mapStatusUpdate);
			mapStatusUpdate = MapStatusUpdateFactory.zoomTo(4); //设置地图缩放
			baiduMap.setMapStatus(mapStatusUpdate);
		}else{
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
			.newLatLng(center);//设置地图中心
			baiduMap.setMapStatus(mapStatusUpdate);
			mapStatusUpdate = MapStatusUpdateFactory.zoomTo(13); //设置地图缩放
			baiduMap.setMapStatus(mapStatusUpdate);
		}
		getList(ssdw, xmlb, pname, xmzt, page);
		ly_search.setVisibility(View.GONE);
	}
	
	/**
	 * The controller gets this activity as its callback target, and the reply reaches advance with
	 * the tag "getProjectList". The offset is (page - 1) * limit, so page 1 with limit 100000
	 * gives 0 and page 2 gives 100000.
	 */
	private void getList(String ssdw, String xmlb, String xmmc,String xmzt, int page) {
		getContext().getController().getProjectList(this,
				ssdw, xmlb, xmmc, xmzt, limit, (page-1) * limit);
		this.page = page;

	}
	
	private void initMarker() {		
		  // 构建Marker图标
		  MarkerOptions options = new MarkerOptions();
		  // Status "4" projects get the icon_mard icon; all others, status "3" included, keep
		  // icon_markb.
		  BitmapDescriptor bitmap=BitmapDescriptorFactory.fromResource(R.drawable.icon_markb);
		  if (xmzt.equals("4")) {
			bitmap=BitmapDescriptorFactory.fromResource(R.drawable.icon_mard);
		  }
		  for (int i = 0; i < projList.size(); i++) {
			  Map map = (Map) projList.get(i);
			  // Overwritten for every project, so after the loop center holds the last project's
			  // position. The name search below uses it, and so does the default view in doSearch on
			  // the next search. lat and lng must be numeric strings; a null or non-numeric value
			  // throws.
			  center = new LatLng(
					  Float.parseFloat(((String) map.get("lat")).trim()),
					  Float.parseFloat(((String) map.get("lng")).trim()));
			  // Fields are appended in display order, and a missing key shows as "null" through
			  // string concatenation. Status "4" adds contract, handover, settlement and payment
			  // fields at three points.
			  label = "所属单位：" + map.get("ssdw") + "\n项目名称："
		                    + map.get("xmmc") + "\n项目类别："+ map.get("xmlb")
		                    +"\n中标日期："+ map.get("zbrq")
		                    + "\n中标价格(万元)："+ map.get("zbjg");
		      if (xmzt.equals("4")) {
		    	  label =label + "\n合同金额(万元)："+ map.get("htjey");
		      }
	        label =label + "\n实际开工日期："+ map.get("jhkgrq");
		      if (xmzt.equals("4")) {
		    	  label =label + "\n交工时间："+ map.get("jgsj") + 
		    	        "\n预计决算完成时间："+ map.get("yjjswcsj") ;
		      }
			label =label +	"\n施工实体："+ map.get("sgst")
		    	  + "\n建设单位："+ map.get("jsdw")
		    	  + "\n设计单位："+ map.get("sjdw")
		    	  + "\n监理单位："+ map.get("jldw")
		    	  + "\n总监理工程师："+ map.get("zjlgcs")
		    	  + "\n项目部："+ map.get("xmb")
		    	  + "\n项目经理："+ map.get("xmjl")
		    	  + "\n联系电话："+ map.get("lxdh")
		    	  + "\n项目地址："+ map.get("gcwz");
		      if (xmzt.equals("4")) {
		    	  label = label + "\n业主已支付金额(万元)："+ map.get("yzyfjey")
		    			  +"\n预计决算金额(万元)："+ map.get("yjjsjey")
		    	  + "\n决算负责人："+ map.get("jsfzr") ;	
		      }
			  // Each marker gets a copy of the position and carries the full label as its title
			  // for the click popup.
			  options = new MarkerOptions().icon(bitmap).position(
						new LatLng(center.latitude, center.longitude)).title(label);
			  baiduMap.addOverlay(options);
			  // When the list is non-empty, count ends as its size, replacing the total set in
			  // advance; with an empty list the total stays.
			  count=projList.size();
			  }
		  // A name search moves the map to the last matched project without changing the zoom.
		  if (!"".equals(pname)) {
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newLatLng(center);//设置地图中心
				baiduMap.setMapStatus(mapStatusUpdate);
		  }  
		  // Status "3" gets the in-construction wording; any other status gets the completed
		  // wording.
		  Toasts.showShort(this, (xmzt.equals("3")==true ?"在建项目总数：" + count : "竣工项目总数：" + count));
	  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		final Map userInfo = getContext().getUserInfo();
		if (userInfo == null) {
			// super.onCreate must run even on the early exit, since Android throws if an
			// activity's onCreate never calls it.
			super.onCreate(savedInstanceState);
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		projList = new ArrayList();
		qxbz="ssdw";
		count = 1;
		limit = 100000;
		page = 1;
		rtype=0;
		xmlb="0";//项目类别为全部
		xmzt="3";//项目状态为在建
		pname="";//项目名称为空
	    // The user's unit id is the default unit filter; user "41" always searches as unit "39".
	    ssdw= (String) userInfo.get("subcompanyid1");
	    nuserid=(String) userInfo.get("userid");
	    if ("41".equals(nuserid)) ssdw="39";
		// Units "22" and "14194" are treated as group headquarters and may pick any unit.
		if ("22".equals(ssdw)||"14194".equals(ssdw)) qxbz="jtzb";//此单位为集团总部
		if (projList.size() == 0) {
			getList(ssdw, xmlb, pname,xmzt, page);
		}     
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proj_map);
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newLatLng(center);//设置地图中心
		baiduMap.setMapStatus(mapStatusUpdate);
		mapStatusUpdate = MapStatusUpdateFactory.zoomTo(13); //设置地图缩放
		baiduMap.setMapStatus(mapStatusUpdate);
		baiduMap.setOnMarkerClickListener(markerClickListener);
		ly_search =findViewById(R.id.ly_search);
		findViewById(R.id.bt_search).setOnClickListener(this);
		findViewById(R.id.reset).setOnClickListener(this);
		findViewById(R.id.project_on).setOnClickListener(this);
		findViewById(R.id.project_pause).setOnClickListener(this);
		dwmc = (Spinner) findViewById(R.id.dwmc);
		// 绑定下拉列表数据
		List<CItem> cs = new ArrayList<CItem>();
		if (qxbz.equals("jtzb")) {
			// Ids "22" to "30" take companyNames[0] to [8], so "22" pairs with 全部, "23" with the
			// first unit, and so on.
			for (int i = 22; i < 31; i++) {
				cs.add(new CItem(String.valueOf(i), companyNames[i - 22]));
			}
			cs.add(new CItem("32", "示例单位九"));
			cs.add(new CItem("36", "示例单位十"));
			cs.add(new CItem("38", "示例单位十一"));
			cs.add(new CItem("39", "总承包公司"));
			cs.add(new CItem("20593", "海外事业部"));
		}
		if (qxbz.equals("ssdw")) {
			cs.add(new CItem((String) userInfo.get("subcompanyid1"), "本单位"));
			dwmc.setClickable(false);
		}
		ArrayAdapter<CItem> citemAdapter = new ArrayAdapter<CItem>(this,
					android.R.layout.simple_spinner_item, cs);
		citemAdapter
					.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		dwmc.setAdapter(citemAdapter);
		dwmc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {	
					svalue = ((CItem) dwmc.getSelectedItem()).getId();
					ssdw=svalue;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
		});
		pjlb = (Spinner) findViewById(R.id.pjlb);
		// 绑定下拉列表数据
		List<CItem> cs2 = new ArrayList<CItem>();
		// Category ids are the array indexes, from "0" for 全部 up to "13" for 其他.
		for (int i = 0; i < projectCategories.length; i++) {
				cs2.add(new CItem(String.valueOf(i), projectCategories[i]));
		}
		ArrayAdapter<CItem> citemAdapter2 = new ArrayAdapter<CItem>(this,
					android.R.layout.simple_spinner_item, cs2);
			citemAdapter2
					.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
			pjlb.setAdapter(citemAdapter2);
			pjlb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {	
				    svalue = ((CItem) pjlb.getSelectedItem()).getId();
					xmlb=svalue;
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		
		editText = (EditText) findViewById(R.id.pname);
		editText.setOnKeyListener(this);
		
		radio[0] = (ImageView) findViewById(R.id.project_icon_on);
		radio[1] = (ImageView) findViewById(R.id.project_icon_pause);
		
		// The radio images are made focusable so they can be reached and chosen with a key press,
		// which onKey handles.
		radio[0].setFocusable(true);
		radio[1].setFocusable(true);
		
		radio[0].setOnKeyListener(this);
		radio[1].setOnKeyListener(this);
		
		Button button_title = (Button) findViewById(R.id.title_right_button);
		button_title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	showSearch();
              return;
            }
          });
	}

	@Override
	public void advance(Object result, String tag) {
		if ("getProjectList".equals(tag)) {
			ProjResult presult = (ProjResult) result;
			projList = presult.projs;
			count = presult.total;
		}
		// initMarker runs after every result, whatever the tag, and reads projList and xmzt.
		initMarker();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No map exists when onCreate finished early for want of a user.
		if (mapView != null)
			mapView.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The Baidu map view needs the activity's pause and resume passed on to it.
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	private void radioAction(int index) {
		// Picking the radio that is already selected does nothing; otherwise the images swap and
		// rtype records the choice for the next search.
		if (index != rtype) {
			radio[index].performClick();
			radio[rtype].setImageResource(R.drawable.radio_off);
			radio[index].setImageResource(R.drawable.radio_on);
			rtype = index;
		}
	}	


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset:
			doReset();
			return;
		case R.id.bt_search:
			doSearch();
			return;
		case R.id.project_on:
			radioAction(0);
			return;
		case R.id.project_pause:
			radioAction(1);
			return;
		}
	}
	
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter on key release is handled and consumed; other keys return false so typing in
		// the name field still works.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
			if (v.equals(radio[0])) {
				radioAction(0);
			} else if (v.equals(radio[1])) {
				radioAction(1);
			} else {
				// Enter on any other view, such as the name field, acts as a click on it.
				v.performClick();
			}
			return true;
		}  
		return false;
	}

    public void showSearch()
    {
      // Toggles the search panel.
      this.ly_search.setVisibility(this.ly_search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }


}
