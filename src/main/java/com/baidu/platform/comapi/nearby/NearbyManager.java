package com.baidu.platform.comapi.nearby;

import android.os.Bundle;
import android.os.Handler;

import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comjni.engine.MessageCenter;
import com.baidu.platform.comjni.map.radar.NativeRadar;

/**
 * Process-wide singleton that owns one native radar module and routes its callbacks, registered
 * under message id 30000, to a listener through the shared dispatcher.
 */
public class NearbyManager {

    static ResultDispatcher dispatcher;
    private static volatile NearbyManager instance;
    private static Handler handler;

    private NativeRadar radarModule = null;

    private NearbyManager() {
        dispatcher = new ResultDispatcher();
        handler = new NearbyHandler(this);
        MessageCenter.registerHandler(30000, handler);
        dispatcher.setManager(this);
    }

    /**
     * Double-checked creation under the class lock; the instance is published only once its radar
     * is created. The radar is created only when the instance is first built, so a failed create
     * leaves radarModule null for that instance's lifetime, and the radar calls then return false.
     */
    public static NearbyManager getInstance() {

        if (instance == null) {

            synchronized (NearbyManager.class) {

                if (instance == null) {
                    NearbyManager created = new NearbyManager();
                    // Runs after the handler is registered, so the handler is already in place
                    // when radar calls begin.
                    created.initRadar();
                    instance = created;
                }
            }
        }
        return instance;
    }

    private boolean initRadar() {

        if (radarModule == null) {
            radarModule = new NativeRadar();
            // a native handle of 0 means the radar module could not be created
            if (radarModule.create() == 0L) {
                radarModule = null;
                return false;
            }
        }

        return true;
    }

    public void setListener(NearbyListener l) {
        dispatcher.setListener(l);
    }

    public boolean clearInfo(String userid) {

        if ((userid == null) || userid.equals(""))
            return false;

        Bundle para = new Bundle();
        para.putString("user_id", userid);

        // A failed create or destroy leaves no radar module, and the call returns false.
        return radarModule != null && radarModule.clear(para);
    }

    public boolean searchNearby(String userid, LatLng loc, int radius, int pageNum,
                                int pageCapacity, int sortType, int sortRule, String timeInterval) {

        if ((userid == null) || userid.equals("") || (loc == null)) {
            return false;
        }

        // A zero or negative radius is rejected before any native call. Paging and sort values are
        // passed through unchecked.
        if (radius <= 0) {
            return false;
        }

        Bundle para = new Bundle();
        para.putString("user_id", userid);
        // locx carries longitude and locy carries latitude, for example (116.4, 39.9) for lng
        // 116.4, lat 39.9.
        para.putDouble("locx", loc.longitude);
        para.putDouble("locy", loc.latitude);
        para.putInt("radius", radius);
        para.putInt("pagenum", pageNum);
        para.putInt("count", pageCapacity);
        para.putInt("sortby", sortType);
        para.putInt("sortrule", sortRule);
        para.putString("time_interval", timeInterval);

        return radarModule != null && radarModule.search(para);
    }

    public boolean uploadInfo(String userid, LatLng loc, String extInfo) {

        if ((userid == null) || userid.equals("") || (loc == null)) {
            return false;
        }
        Bundle para = new Bundle();
        para.putString("user_id", userid);
        para.putDouble("locx", loc.longitude);
        para.putDouble("locy", loc.latitude);
        para.putString("comments", extInfo);

        return radarModule != null && radarModule.upload(para);
    }


    public void clearListener() {
        dispatcher.clearListener();
    }

    /**
     * Fetches the result text stored under result type 30002, the same code the dispatcher
     * receives for a finished search; null when there is no radar module.
     */
    public String getNearbyInfo() {
        return radarModule == null ? null : radarModule.getResult(30002);
    }

    /**
     * The handler is unregistered first so no more callbacks reach the dispatcher while it is
     * being torn down.
     */
    public void destroy() {

        if (instance != null) {
            MessageCenter.unregisterHandler(30000, handler);
            NearbyManager tempInstance = instance;
            if (tempInstance.radarModule != null) {
                tempInstance.radarModule.release();
                tempInstance.radarModule = null;
                dispatcher.clearManager();
                dispatcher = null;
            }
            instance = null;
        }
    }
}
