/*
 * Parses a workflow chart XML document into node and line lists plus the canvas size.
 * createFromXml walks a pull parser with nextTag. Each node element becomes a WfNode, and each
 * line element, with its child points, becomes a WfLine. Other elements are skipped, and an error
 * element stops the parse with ApiException. The parser must stand before the root element when
 * the method is called.
 */
package com.obrevel.ces.app.model;

import android.graphics.Point;

import com.obrevel.ces.app.api.ApiException;
import com.obrevel.common.NumberUtils;
import com.obrevel.common.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 流程图: 节点和连线。
 */
public class WorkflowChart {
	public List<WfNode> nodes = new ArrayList<WfNode>();
	public List<WfLine> lines = new ArrayList<WfLine>();
	public int width;
	public int height;

	/**
	 * Reads the chart from /sofocus/flowchart.jsp:
	 * <pre>
	 * &lt;data width="400" height="300"&gt;
	 *   &lt;node id="1" name="创建" operators="张三" x="80" y="60" color="0" type="1"/&gt;
	 *   &lt;line src="1" dest="2" srcDir="5" destDir="0" passed="1"&gt;&lt;p x="80" y="150"/&gt;&lt;/line&gt;
	 * &lt;/data&gt;
	 * </pre>
	 * color: 0 passed, 1 current, other not reached; type 0 is a group node; passed="1" draws the
	 * line red; each &lt;p&gt; is a bend point. An &lt;error&gt; child becomes an ApiException.
	 */
	public static WorkflowChart createFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The first tag must be a data start tag, and any other root ends in ApiException; nextTag
		// itself throws XmlPullParserException if text other than whitespace comes first.
		if (parser.nextTag() != XmlPullParser.START_TAG || !parser.getName().equals("data")) {
			throw new ApiException("expectd an data document at" + parser.getPositionDescription());
		}
		WorkflowChart chart = new WorkflowChart();
		// Width and height are read while the parser still sits on the root start tag, because the
		// later nextTag calls move it off the root.
		chart.width = NumberUtils.parseInt(parser.getAttributeValue(null, "width"));
		chart.height = NumberUtils.parseInt(parser.getAttributeValue(null, "height"));

		// Loops over the data element's children; nextTag returning END_TAG means the closing data
		// tag was reached, and any text between children must be whitespace.
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String tag = parser.getName();
			if ("error".equals(tag)) {
				// nextText reads the error element's text; throwing aborts the whole parse, and
				// nodes and lines already read are dropped with the unreturned chart.
				throw new ApiException(parser.nextText());
			} else if ("node".equals(tag)) {
				WfNode node = new WfNode();
				node.nodeid = parser.getAttributeValue(null, "id");
				node.name = parser.getAttributeValue(null, "name");
				node.operators = parser.getAttributeValue(null, "operators");
				node.x = NumberUtils.parseInt(parser.getAttributeValue(null, "x"));
				node.y = NumberUtils.parseInt(parser.getAttributeValue(null, "y"));
				node.color = NumberUtils.parseInt(parser.getAttributeValue(null, "color"));
				node.nodetype = NumberUtils.parseInt(parser.getAttributeValue(null, "type"));
				// Every attribute is read while the parser still sits on the node start tag,
				// before skipTagContent is called.
				XmlUtils.skipTagContent(parser);
				chart.nodes.add(node);
			} else if ("line".equals(tag)) {
				WfLine line = new WfLine();
				line.srcNodeid = parser.getAttributeValue(null, "src");
				line.destNodeid = parser.getAttributeValue(null, "dest");
				line.srcDirection = NumberUtils.parseInt(parser.getAttributeValue(null, "srcDir"));
				line.destDirection = NumberUtils.parseInt(parser.getAttributeValue(null, "destDir"));
				// Only the exact string "1" marks the line passed; a missing attribute or any
				// other value gives false.
				line.passed = "1".equals(parser.getAttributeValue(null, "passed"));
				List<Point> points = new ArrayList<Point>();
				// Each child of a line is read as a bend point from its x and y attributes,
				// whatever its tag name; the loop ends at the line's own end tag, so a line with
				// no children gets no points.
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					points.add(new Point(NumberUtils.parseInt(parser.getAttributeValue(null, "x")),
							NumberUtils.parseInt(parser.getAttributeValue(null, "y"))));
					XmlUtils.skipTagContent(parser);
				}
				// The array is sized exactly to the points read, and is zero-length for a line
				// with no children.
				line.points = points.toArray(new Point[points.size()]);
				chart.lines.add(line);
			} else {
				// Any other child element is handed to skipTagContent and otherwise ignored.
				XmlUtils.skipTagContent(parser);
			}
		}
		return chart;
	}
}
