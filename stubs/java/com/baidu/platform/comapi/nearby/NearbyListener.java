// Stand-in for the Baidu radar SDK's NearbyListener.
package com.baidu.platform.comapi.nearby;

public interface NearbyListener {
	void onGetUploadResult(int error);

	void onGetClearInfoResult(int error);

	void onGetNearByResult(String data, int error);
}
