/*
 * Shows party organisations as pins on a Baidu map and lets the user filter them through a search
 * panel that can be shown and hidden. onCreate sets default filters, asks the controller for the
 * list, then builds the map, the two spinners and the key and click handlers. advance stores the
 * returned list and calls initMarker, which draws one titled pin per item. The spinners and radio
 * images only update ssdw, xmlb and rtype; nothing is fetched again until the confirm button runs
 * doSearch, which clears the list and map, repositions the view and requests again. A marker click
 * shows that marker's title in a single popup view that is reused.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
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
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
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

public class PartyMapActivity extends BaseActivity implements
		OnKeyListener {
	protected MapView mapView;
	protected BaiduMap baiduMap;
	/**
	 * Starting centre; initMarker overwrites it with the last pin's position, so later searches
	 * for ordinary units recentre there.
	 */
	protected LatLng center = new LatLng(31.846313, 117.24361 );
	
	protected LatLng selectedPosition;
	/**
	 * Status filter sent to the controller: "3" selects 设立 and "4" selects 撤销, derived from rtype
	 * in doSearch.
	 */
	private String xmzt;
	/**
	 * Items are Maps of string fields such as lat, lng, ssdw and dzzmc, read in initMarker.
	 */
	private List  projList ;
	private ImageView[] radio = new ImageView[2];
	// 当前选中的状态，0：设立，1：撤销
	private int rtype;
	Spinner pjlb,dwmc;
	/**
	 * With limit set to 100000 and page to 1, a request asks for everything from offset 0; count
	 * is the number shown in the toast.
	 */
	private int limit, page,count;
	private View ly_search;
	private EditText editText;
	private String pname;
	private String nuserid;
	private static String [] partyTypes={"全部","党委","总支","党支部"}; 
	private static String [] companyNames={"全部","示例单位01","示例单位02",
		"示例单位03","示例单位04","示例单位05","示例单位06","示例单位07",
		"示例单位08","示例单位09","示例单位10","示例单位11","示例单位12",
		"示例单位13","示例单位14","示例单位15","示例单位16","示例单位17",
		"示例单位18","示例单位19","示例单位20"}; 
	/**
	 * Unit filter; "21" is the id of the 全部 entry in the unit spinner.
	 */
	String ssdw;
	String xmlb;
	String svalue;
	View pop;
	TextView tv_title;
	private String label;
	private void doSearch() {
		// rtype 0 gives "3" and rtype 1 gives "4".
		xmzt = String.valueOf(rtype+3);
		pname = editText.getText().toString().trim();
		// This repeats the onCreate override, so for this user id a spinner choice cannot replace
		// it.
		if ("41".equals(this.nuserid)){
			this.ssdw="39";
		}
		// Both are emptied before the request so pins from the last search are gone before the new
		// ones are drawn.
		projList.clear();
		baiduMap.clear();
		float zoom=13;
		
		// Units "38" and "20593" get a wide view at zoom 4 around a fixed point; all others centre
		// on center at zoom 13.
		if ("38".equals(this.ssdw)||"20593".equals(this.ssdw)){
			MapStatusUpdate cu1 = MapStatusUpdateFactory
					.newLatLng(new LatLng(33.237198,104.836968));
			this.baiduMap.setMapStatus(cu1);
			zoom =4;
		}else {
			MapStatusUpdate cu1 = MapStatusUpdateFactory
					.newLatLng(center);
			this.baiduMap.setMapStatus(cu1);
			
		}
		
		/* 设定地图的放大比例 */
		MapStatusUpdate cu2 = MapStatusUpdateFactory.zoomTo(zoom);
		this.baiduMap.setMapStatus(cu2);
		
		getList(ssdw,xmlb, pname, xmzt,page);
		ly_search.setVisibility(View.GONE);
	}

	private void doReset() {
		ly_search.setVisibility(View.GONE);
	}

	protected void onPause() {
		super.onPause();
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mapView.onResume();
	}

	
	private void getList(String ssdw,String xmlb,String xmmc,String xmzt,
			int page) {
		// The offset is (page - 1) * limit; with page 1 and limit 100000 that is 0. advance takes
		// a result only under the method name getPartyList.
		this.getContext().getController().getPartyList(this,ssdw,xmlb,xmmc,xmzt, this.limit,(page - 1)* this.limit);
		this.page = page;
	}

	
	private void initMarker() {

		/*
		 * MarkerOptions 用于定义一个Marker坐标点 1. 位置 2. 图标
		 */
		MarkerOptions markerOptions = new MarkerOptions();
		BitmapDescriptor bitmap1 = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_green_pin);
		// Pins are red for status "4" and green otherwise.
		if(this.xmzt.equals("4")){
			bitmap1 = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_red_pin);
		}
		for (int i = 0; i < projList.size(); i++) {
			Map proj = (Map)projList.get(i);
			// Coordinates are parsed from the lat and lng strings, so a missing or non-numeric
			// value throws and stops drawing. center is left at the last item's position.
			center = new LatLng(Float.parseFloat(((String
					)proj.get("lat"))
					.trim()), Float.parseFloat(
							((String
							)proj.get("lng"))
							.trim()));

			// The text becomes the marker title, which markerClickListener shows in the popup.
			label ="所属单位："+proj.get("ssdw")+"\n党组织名称："+proj.get("dzzmc")+"\n党组织类型："+proj.get("zzlx")+"\n届别："+proj.get("jb")
					+"\n党组织所在地："+(String)proj.get("dzzszd");
			label+="\n书记："+proj.get("sj")+"\n副书记："+proj.get("fsj")+"\n成立时间："+proj.get("clsj")+"\n党员人数："+proj.get("dyrs");
			// 定义Marker坐标点
			markerOptions = new MarkerOptions().icon(bitmap1).position(
					new LatLng(center.latitude, center.longitude))
					.title(label);
			// 在地图上添加Marker，并显示
			baiduMap.addOverlay(markerOptions);
			// count is the list size only when there is at least one item; for an empty list it
			// keeps result.total set in advance.
			count = projList.size();
		}
		// The map moves to the last pin only for a name search, which brings a single match into
		// view.
		if (!"".equals(pname)) {
			// 生成地图状态将要变化的信息
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(center);
			// 改变地图状态
			this.baiduMap.setMapStatus(u);
		}
		String tip=this.xmzt.equals("3")?"设立党组织总数："+count:"撤销党组织总数："+count;
		Toasts.showShort(this, tip);
	}

	@Override
	public void advance(Object data, String method) {
		 
			// initMarker runs for any method name and redraws from the current projList.
			if("getPartyList".equals(method)){
				ProjResult result = (ProjResult) data;

				this.projList = result.projs;
				count = result.total;
			}
			initMarker();
		 
		
	}

	private void radioAction(int index) {
		// Choosing the option that is already selected does nothing. Only the images and rtype
		// change here; the status takes effect when doSearch runs.
		if (index != rtype) {
			// 调用节点方法
			radio[index].performClick();
			// 恢复原来的选择
			radio[rtype].setImageResource(R.drawable.radio_normal);
			// 设定新的选择
			radio[index].setImageResource(R.drawable.radio_selected);
			// 保存目前选择的值
			rtype = index;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.myRadio1Layout:
			radioAction(0);
			break;
		case R.id.myRadio2Layout:
			radioAction(1);
			break;
		case R.id.btn_sure:	
			doSearch();
			break;
		case R.id.btn_reset:
			doReset();
			break;

			
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without user info the activity still calls super.onCreate, which Android requires, then
		// opens the login screen and finishes.
		Map  user = this.getContext().getUserInfo();
		if (user==null){
			super.onCreate(savedInstanceState);
			this.startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		this.projList = new ArrayList();
		this.count=1;
		this.limit=100000;
		this.page=1;
		this.rtype =0;
		this.xmlb = "0";
		this.xmzt = "3";
		this.pname = "";
		this.ssdw="21";
		this.nuserid= (String)user.get("userid");
		if ("41".equals(this.nuserid)){
			this.ssdw="39";
		}
		// 取得项目的列表
		if (this.projList.size() == 0)
			getList(ssdw,this.xmlb, this.pname, this.xmzt,this.page);

		// The list request above is sent before the layout and map exist. initMarker uses
		// baiduMap, so pins can be drawn only once the map has been set up below.
		super.onCreate(savedInstanceState);
		
		// 设定布局
		setContentView(R.layout.activity_partymap);
		// 初始化地图控件
		this.mapView = (MapView) findViewById(R.id.bmapView);
		this.baiduMap = this.mapView.getMap();
		// 初始化地图的中心点信息
		
		/* 生成地图状态将要变化的信息 */
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(center);
		
		// 改变地图状态
		this.baiduMap.setMapStatus(u);

		/* 设定地图的放大比例 */
		MapStatusUpdate cu = MapStatusUpdateFactory.zoomTo(13);
		this.baiduMap.setMapStatus(cu);
 
		// 设定标记的点击事件
		this.baiduMap
				.setOnMarkerClickListener(markerClickListener);

		
		// 查询界面
		this.ly_search = this.findViewById(R.id.ly_search);
		this.findViewById(R.id.btn_sure).setOnClickListener(this);
		this.findViewById(R.id.btn_reset).setOnClickListener(this);
		this.findViewById(R.id.myRadio1Layout).setOnClickListener(this);
		this.findViewById(R.id.myRadio2Layout).setOnClickListener(this);
		this.dwmc=(Spinner)this.findViewById(R.id.DwmcSpinner);
		 
		List<CItem> slist1 = new ArrayList<CItem>();
		// i runs from 21 to 41 while j runs from 0 to 20, pairing ids "21" to "41" with the 21
		// entries of companyNames, so id "21" is 全部.
		for (int i=21,j=0;i<42;i++,j++)
		{
			
			slist1.add(new CItem(String.valueOf(i), companyNames[j]));
		}
		// These extra units use ids outside that range; "20593" gets the wide view in doSearch.
		slist1.add(new CItem("3053", "示例单位21"));
		slist1.add(new CItem("14194", "示例单位22"));
		slist1.add(new CItem("20593", "海外事业部"));
		

		ArrayAdapter<CItem> spinneradapter = new ArrayAdapter<CItem>(
				this, android.R.layout.simple_spinner_item, slist1);
		spinneradapter
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

		dwmc.setAdapter(spinneradapter);
		dwmc
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// A selection only stores the id; it is sent with the next doSearch.
						svalue = ((CItem)dwmc.getSelectedItem()).getId();
						ssdw = svalue;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		this.pjlb=(Spinner)this.findViewById(R.id.PjlbSpinner);
		List<CItem> slist = new ArrayList<CItem>();
		// Type ids run from "0" to "3", with "0" labelled 全部, which matches the default xmlb.
		for (int i=0;i<4;i++)
			slist.add(new CItem(String.valueOf(i), partyTypes[i]));
		ArrayAdapter<CItem> spinneradapter1 = new ArrayAdapter<CItem>(
				this, android.R.layout.simple_spinner_item, slist);
		spinneradapter1
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		pjlb.setAdapter(spinneradapter1);
		pjlb
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				svalue = ((CItem)pjlb.getSelectedItem()).getId();
				xmlb = svalue;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		this.editText = (EditText) this
				.findViewById(R.id.ettProjName);
		this.editText.setOnKeyListener(this);
		this.radio[0] = (ImageView) this.findViewById(R.id.myRadio1Ibtn);
		this.radio[1] = (ImageView) this.findViewById(R.id.myRadio2Ibtn);
		this.radio[0].setFocusable(true);
		this.radio[1].setFocusable(true);
		this.radio[0].setOnKeyListener(this);
		this.radio[1].setOnKeyListener(this);
		Button btnQuery = (Button) this.findViewById(R.id.btnSearch);
		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch();
			}
		});

		
		
	}

	

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter on key up is handled. The focusable radio images go through radioAction; any
		// other view, such as editText, gets performClick. Returning true consumes the event.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			if (v.equals(this.radio[0]))
				radioAction(0);
			else if (v.equals(this.radio[1]))
			    radioAction(1);
			else v.performClick();
			return true;
		}
		return false;
	}

	
	/**
	 * The button toggles the panel; btn_sure and btn_reset also hide it.
	 */
	public void showSearch() {
		if (ly_search.getVisibility() == View.VISIBLE) {
			ly_search.setVisibility(View.GONE);
		} else {
			ly_search.setVisibility(View.VISIBLE);
		}
	}
	
	// 创建覆盖物位置对象
	final MapViewLayoutParams createLayoutParams(LatLng position) {

		MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
		builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
		builder.position(position);
		// mapMode ties the view to a geographic position so it moves with the map; the y offset of
		// -25 moves it away from the pin point.
		builder.yOffset(-25);
		return builder.build();
	}
	
	OnMarkerClickListener markerClickListener = new OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
 
			// One popup view is inflated on the first click and reused for every later marker.
			if (pop == null) {
				pop = View.inflate(PartyMapActivity.this,
						R.layout.project_popup, null);
				tv_title = (TextView)pop.findViewById(R.id.tv_title);
				
				mapView.addView(pop, createLayoutParams(marker.getPosition()));
				selectedPosition = marker.getPosition();
			} else {
				// Clicking the marker the popup already belongs to hides it. Because
				// selectedPosition stays the same, further clicks on that marker keep it hidden
				// until another marker is clicked.
				if (marker.getPosition().equals(selectedPosition)) {
					pop.setVisibility(View.GONE);
				} else {
					pop.setVisibility(View.VISIBLE);
					mapView.updateViewLayout(pop,
							createLayoutParams(marker.getPosition()));
					selectedPosition = marker.getPosition();
				}
			}
			// The text is set in every branch, including when the popup has just been hidden.
			tv_title.setText("党组织详细信息\n"+marker.getTitle()); 
			return true;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		// No map exists when onCreate finished early for want of a user.
		if (mapView != null)
			mapView.onDestroy();
	}
}
