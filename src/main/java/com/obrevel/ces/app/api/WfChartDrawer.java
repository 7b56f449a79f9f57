/*
 * Renders a workflow chart onto an Android Canvas. Each node becomes a framed box with a gradient
 * title band and a light body, which may hold an icon and wrapped operator text; each line becomes
 * a polyline with an arrow head. drawChart paints all nodes first and records each node's anchor
 * geometry in a map keyed by node id. drawLines then reads that map, through getXOfDirect and
 * getYOfDirect, to find where each line leaves its source and enters its target. Every chart
 * coordinate gets the same _left0/_top0 shift, so nodes, bend points and anchors stay aligned.
 */
package com.obrevel.ces.app.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.WfLine;
import com.obrevel.ces.app.model.WfNode;
import com.obrevel.ces.app.model.WorkflowChart;
import com.obrevel.common.TextUtils;
import com.obrevel.graphics.Dimension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WfChartDrawer{
	
	/**
	 * Half the box width and the base half-height. Boxes are drawn at twice these sizes: 120 by 80
	 * pixels before any extra title lines.
	 */
	private static int _nodeWidth = 60;
	private static int _nodeHeight = 40;
	/**
	 * ARGB colors. Each node state has a title color and a lighter body color, and drawChart picks
	 * the pair from node.color.
	 */
	private static int _frameColor = 0xFF000000;
	private static int _titleLabelColor = 0xFFFFFFFF;
	private static int _curNodeColor = 0xFFFF0000;
	private static int _curNodeBColor = 0xFFFFAFAF;
	
	private static int _passedNodeColor = 0xFF9ACD32;
	private static int _passedNodeBColor = 0xFFF5F5F5;
	private static int _unpassedNodeColor = 0xFF00BDFF;
	private static int _unpassedNodeBColor = 0xFFF5F5F5;
	/**
	 * Offset added to every chart coordinate (nodes, bend points and anchors), so the whole
	 * drawing shifts as one.
	 */
	private static int _left0 = 12;
	private static int _top0 = 17;

	
	public static void drawChart(Context context, Canvas gc, WorkflowChart chart){
		List<WfNode> nodes = chart.nodes;
		// An empty node list draws nothing at all, lines included, because drawLines is only
		// called at the end.
		if(nodes.isEmpty())return;

		gc.scale(1, 1);
		
		TextPaint fontPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG); 
		fontPaint.setTextSize(13.0f);
		Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.FILL);
		Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setStyle(Paint.Style.FILL);
		// Maps nodeid to a RectF whose fields are not edges. left and top hold the node's center x
		// and mid y, right holds half the width, and bottom holds the full height; getXOfDirect
		// and getYOfDirect rely on this layout.
		Map nodeMap = new HashMap();
		
		int nodeSize = nodes.size();
		WfNode node;
		for(int i = 0;i < nodeSize;i++){
			node = nodes.get(i);
			// node.x and node.y give the box center. For example, x=100 and y=50 give left
			// 100-60+12=52 and top 50-40+17=27.
			float left = node.x - _nodeWidth + _left0;
			float top = node.y - _nodeHeight + _top0;
			int nodeWidth2 = (_nodeWidth << 1);
			int nodeHeight2 = (_nodeHeight << 1);
			int nodeColor,nodeBColor;
			// 0 means passed, 1 means current, and any other value means not yet reached.
			if(node.color == 0){
				nodeColor = _passedNodeColor;
				nodeBColor = _passedNodeBColor;
			}
			else if(node.color == 1){
				nodeColor = _curNodeColor;
				nodeBColor = _curNodeBColor;
			}
			else{
				nodeColor = _unpassedNodeColor;
				nodeBColor = _unpassedNodeBColor;
			}
			int titleWidth = (_nodeWidth << 1) - 2;
			Dimension dimension = new Dimension();
			// wrap splits the name to fit 118 pixels and fills dimension, whose height becomes the
			// title band height.
			String[] titleLines = TextUtils.wrap(node.name,
					fontPaint,titleWidth,dimension);
			// Each title line beyond the first adds one font height to the 80-pixel base, so a
			// two-line title makes the node 80 plus one font height tall.
			int titleHeight = dimension.height,nodeHeight = (int)(nodeHeight2 + (titleHeight - TextUtils.getFontHeight(fontPaint)));

			// The black frame is one pixel larger on every side. The title band and body are
			// painted over it, which leaves a one-pixel border.
			framePaint.setColor(_frameColor);
			gc.drawRect(left - 1,top - 1,
					left + nodeWidth2 + 1,
					top + nodeHeight + 1,
					framePaint);
			float center = left + 1 + (titleWidth >> 1);
			float baseLine = top + 1 + (TextUtils.getFontHeight(fontPaint));
			
			// Halving each channel gives a darker shade, and the masks drop the bit shifted into
			// the next channel. For example, 0xFFFF0000 becomes 0xFF7F0000.
			int blue = ((nodeColor & 0x0ff) >> 1) & 0x000000FF;
			int green = ((nodeColor & 0x00ff00) >> 1) & 0x0000FF00;
			int red = ((nodeColor & 0xff0000) >> 1) & 0x00FF0000;
			int shade = 0xFF000000 | red | green | blue;
				
			// The gradient runs from half a title height above the band to half a title height
			// below it, so nodeColor peaks at the band's middle and darkens toward both edges.
			titlePaint.setShader(new LinearGradient(left, //X1  
					top - titleHeight / 2, //Y1  
					left,//X2  
					top + titleHeight * 3 / 2,//Y2  
					new int[] { shade, nodeColor, shade },//渐变颜色  
					null, Shader.TileMode.REPEAT));
			gc.drawRect(left,
					top, left + nodeWidth2,
					top + titleHeight,
					titlePaint);

			fontPaint.setColor(_titleLabelColor);
			fontPaint.setTextAlign(Paint.Align.CENTER);
			for(String titleLine : titleLines){
				// Baselines start one font height below the top and are raised by the font's
				// bottom metric plus one, which keeps descenders inside the band.
				gc.drawText(titleLine, center,
						baseLine - fontPaint.getFontMetrics().bottom - 1,fontPaint);
				baseLine += TextUtils.getFontHeight(fontPaint);
			}
			framePaint.setColor(nodeBColor);
			// The body height under the title keeps the 1 pixel gap so the frame color shows as a
			// divider.
			int bodyHeight = nodeHeight - titleHeight - 1;
			gc.drawRect(left,top + titleHeight + 1,
					left + nodeWidth2,
					top + titleHeight + 1 + bodyHeight,
					framePaint);
			
			// The icon and operator text are drawn only when operators is set. nodetype 0 selects
			// the group icon; any other value selects the person icon.
			if(node.operators != null){
				Drawable icon;
				if(node.nodetype == 0){
					icon = context.getResources().getDrawable(R.drawable.ic_group);
				}
				else{
					icon = context.getResources().getDrawable(R.drawable.ic_person);
				}
				icon.setBounds((int)left, (int)top + titleHeight + 1 + 1,
						(int)left + 16,(int)top + titleHeight + 1 + 1 + 16);
				icon.draw(gc);
				
				// nodeWidth2 - 16 is the room to the right of the 16-pixel icon, and nodeWidth2 -
				// 1 is the room from left + 1, where later lines start.
				String[] operatorLines = TextUtils.wrap(node.operators,
						fontPaint,
						nodeWidth2 - 16,
						nodeWidth2 - 1
						);
				float y = top + titleHeight + 1 + 1 + TextUtils.getFontHeight(fontPaint) - fontPaint.getFontMetrics().bottom + 1;

				fontPaint.setColor(0xFF000000);
				fontPaint.setTextAlign(Paint.Align.LEFT);
				
				// first line starts right of the icon, following lines at the left edge
				float x = left + 16;
				for(String operatorLine : operatorLines){
					gc.drawText(operatorLine,x,y,fontPaint);
					y +=  TextUtils.getFontHeight(fontPaint);
					x = left + 1;
				}
			}
			// The anchor is the center x and the mid y of the base box, with the same offset as
			// the drawn box.
			nodeMap.put(node.nodeid, new RectF(node.x + _left0, node.y + _top0, nodeWidth2 >> 1, nodeHeight));
		}
		drawLines(gc,chart,nodeMap);
	}
	
	/**
	 * Every srcNodeid and destNodeid must name a node stored in nodeMap by drawChart.
	 */
	private static void drawLines(Canvas gc,
			WorkflowChart chart,Map nodeMap){
		List<WfLine> lines = chart.lines;
		if(lines.isEmpty())return;

		Paint shaftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint arrowPaint = new Paint();
		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		RectF srcRectF,destRectF;
		WfLine line;
		Point[] points;
		float[] fs;
		float startX,startY,x,y,midX,midY;
		int lineSize = lines.size();
		for(int j = 0;j < lineSize;j++){
			line = lines.get(j);
			srcRectF = (RectF)nodeMap.get(line.srcNodeid);
			destRectF = (RectF)nodeMap.get(line.destNodeid);
			
			points = line.points;
			// Two floats per point: the source anchor, then each bend point, then the target
			// anchor. One bend point gives six floats.
			fs = new float[(points.length + 2) << 1];
			fs[0] = getXOfDirect(srcRectF.left,
					line.srcDirection,srcRectF.right);
			fs[1] = getYOfDirect(srcRectF.top,
					line.srcDirection,srcRectF.bottom);
			int i = 2;
			for(Point point : points){
				fs[i++] = point.x + _left0;
				fs[i++] = point.y + _top0;
			}
			fs[i++] = getXOfDirect(destRectF.left,
					line.destDirection,destRectF.right);
			fs[i++] = getYOfDirect(destRectF.top,
					line.destDirection,destRectF.bottom);
			int color;
			// Passed lines are red throughout; other lines get a black shaft and a dark gray arrow
			// head.
			if(line.passed){
				color = 0xFFFF0000;
				shaftPaint.setColor(0xFFFF0000);
			}
			else{
				shaftPaint.setColor(0xFF000000);
				color = 0xFF333333;
			}
			
			arrowPaint.setColor(color);
			midX = x = fs[0];
			midY = y = fs[1];
			startX = 0;
			startY = 0;
			int fsLength = fs.length;
			// Draws one segment per point pair. After the loop, startX/startY and midX/midY hold
			// the last segment, which sets the arrow's direction at the target anchor.
			for(i = 2;i < fsLength;){
				startX = x;
				startY = y;
				midX = fs[i++];
				midY = fs[i++];
				
				gc.drawLine(x,y,
						x = midX,y = midY, shaftPaint);
			}
			drawArrow(gc, arrowPaint, startX, startY, midX, midY);
		}
	}
	
	// arrow head 10 long and 10 wide, tip at (endX, endY), pointing away from (startX, startY)
	private static void drawArrow(Canvas gc, Paint paint,
			float startX, float startY, float endX, float endY){
		// For a rightward segment, the angle is 0 (cos 1, sin 0), so the base corners are
		// (endX-10, endY+5) and (endX-10, endY-5); Math.floor snaps each offset to whole pixels.
		double angle = Math.atan2(endY - startY, endX - startX);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		double sin10 = sin * 10.0;
		double cos10 = 10.0 * cos;
		double sin5 = sin * 5.0;
		double cos5 = cos * 5.0;
		Path path = new Path();
		path.moveTo(endX - (int)Math.floor(cos10 + sin5), endY - (int)Math.floor(sin10 - cos5));
		path.lineTo(endX, endY);
		path.lineTo(endX - (int)Math.floor(cos10 - sin5), endY - (int)Math.floor(cos5 + sin10));
		path.close();
		gc.drawPath(path, paint);
	}
	
	/**
	 * Gets the anchor x from the center x in left and the half width in right. Codes -1, 0, 1, 2,
	 * 14 and 15 give the right edge; 6 to 10 give the left edge; 3 and 13 give the point halfway
	 * to the right edge; 5 and 11 give the point halfway to the left edge. Codes 4 and 12, and any
	 * unlisted code, keep the center. For example, center 112 with half width 60 and code 2 gives
	 * 172.
	 */
	private static float getXOfDirect(float left,int direction,
			float right) {
		float x = left;
		//0上，1上出右，2右，3右下出右，4右下出下，5下，6下出左， 7左下出左，8左
		//9左上出左，10左上出上，11上，12上出右，13右上出右，14右上出上，15始终上出下
		switch(direction){
		case -1://手动 默认直边
		case 2://直边
		case 1:
		case 0:
			x = left + right;
			break;
		case 4://向下斜出
		case 12:
			x = left;
			break;
		case 3://向右斜出
		case 13:
			x = left + right / 2.0f;
			break;
		case 11://向上斜出
		case 5:
			x = left - right / 2.0f;
			break;
		case 15://自动算法 始终上出下底
		case 14:
			x = left + right;
			break;
		case 6://直边
		case 10:
		case 9:
		case 8:
		case 7:
			x = left - right;
			break;
		}
		
		return x;
	}
	
	/**
	 * Gets the anchor y from the mid y in top and the node height in bottom. Codes 10 to 14 give
	 * the box top; 2 to 6 give the frame's bottom edge; 1 and 7 give 20 below mid; 9 and 15 give
	 * 20 above mid. Codes 0 and 8, and any unlisted code, keep the mid. For example, mid 67 with
	 * height 80 and code 2 gives 67-40+80+1=108.
	 */
	private static float getYOfDirect(float top,int direction,
			float bottom) {
		float y = top;
		//0上，1上出右，2右，3右下出右，4右下出下，5下，6下出左， 7左下出左，8左
		//9左上出左，10左上出上，11上，12上出右，13右上出右，14右上出上，15始终上出下
		switch(direction){
		case 1://由边中心
		case 7:
			y = top + (_nodeHeight >> 1);
			break;
		case 9://由边中心
		case 15:
			y = top - (_nodeHeight >> 1);
			break;
		case 0:
		case 8:
			y = top;
			break;
		case 2://直边
		case 3:
		case 4:
		case 5:
		case 6:
			y = top - _nodeHeight + bottom
					+ 1;
			break;
		case 14:
		case 13:
		case 12:
		case 11:
		case 10:
			y = top - _nodeHeight;
			break;
		}
		
		return y;
	}
}
