/*
 * One chart line: source and destination node ids, bend points, direction codes and a passed flag.
 */
package com.obrevel.ces.app.model;

import android.graphics.Point;

/**
 * 流程图连线。
 */
public class WfLine {
	public String srcNodeid;
	public String destNodeid;
	public Point[] points;
	public int srcDirection;
	public int destDirection;
	public boolean passed;
}
