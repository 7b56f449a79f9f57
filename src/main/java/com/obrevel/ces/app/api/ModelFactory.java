/*
 * Turns XML replies, read through an XmlPullParser, into model objects for task forms, workflow
 * status and documents. The three entry methods each expect a root "data" element and throw
 * ApiException when it holds an "error" child. Each then routes the child elements by tag name to
 * the private helpers below. The helpers are called with the parser on an element's start tag and
 * leave it on that element's end tag, so the caller's nextTag loop can go on to the next sibling.
 * Unknown tags are passed over with XmlUtils.skipTagContent, and the fullData flag lets callers
 * leave out the heavier sections.
 */
package com.obrevel.ces.app.api;

import com.obrevel.ces.app.formula.Formula;
import com.obrevel.ces.app.model.AbstractTaskDetail;
import com.obrevel.ces.app.model.Attachment;
import com.obrevel.ces.app.model.Detail;
import com.obrevel.ces.app.model.DetailLabel;
import com.obrevel.ces.app.model.DocumentDetail;
import com.obrevel.ces.app.model.FieldInfo;
import com.obrevel.ces.app.model.ModeProperty;
import com.obrevel.ces.app.model.ModeTaskDetail;
import com.obrevel.ces.app.model.TaskDetail;
import com.obrevel.ces.app.model.WfStatus;
import com.obrevel.ces.app.model.WfStatusNode;
import com.obrevel.ces.app.model.WorkflowStatus;
import com.obrevel.common.FileUtils;
import com.obrevel.common.NumberUtils;
import com.obrevel.common.Split;
import com.obrevel.common.StringUtils;
import com.obrevel.common.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *这个类用来创建Model对象
 */
class ModelFactory {

	/**
	 * Builds a task detail from the reply. The "type" attribute on "data" picks the result class:
	 * "mode" gives a ModeTaskDetail, and any other value, or no attribute at all, gives a
	 * TaskDetail.
	 */
	protected static AbstractTaskDetail parseTaskDetail(XmlPullParser pullParser, boolean fullData) throws IOException, XmlPullParserException {
		if (pullParser.nextTag() != XmlPullParser.START_TAG || !pullParser.getName().equals("data")) {
			throw new ApiException("expectd an data document at"+pullParser.getPositionDescription());
		}
		
		// The attribute must be read here, while the parser still sits on the "data" start tag;
		// after the next nextTag it is no longer reachable.
		String type = pullParser.getAttributeValue(null, "type");
		// A "data" element with no children puts the parser straight on its end tag, and that case
		// is reported as a parse error.
		if (pullParser.nextTag() == XmlPullParser.END_TAG) {
			XmlUtils.skipTagContent(pullParser);
			pullParser.require(XmlPullParser.END_TAG, null, "data");
			throw new ApiException("数据解析错误");
		}
		
		// The error element's text becomes the exception message, so the server's own wording
		// reaches the caller.
		if ("error".equals(pullParser.getName())) {
			throw new ApiException(pullParser.nextText());
		}
		
		if ("mode".equals(type)) {
			ModeTaskDetail modeTaskDetail = new ModeTaskDetail();
			
			// A do-while is used because the parser already sits on the first child's start tag
			// from the check above. Every branch must leave the parser on that child's end tag, or
			// the nextTag at the bottom of the loop would go astray.
			do {
				String tag = pullParser.getName();
				if ("menu".equals(tag)) {
					modeTaskDetail.menus = parseMenus(pullParser);
				}
				else if ("fields".equals(tag)) {
					List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();
					
					// In mode data every child of "fields" becomes a FieldInfo, with no special
					// "s" element as in the task branch below.
					while (pullParser.nextTag() != XmlPullParser.END_TAG) {
						fieldInfos.add(createFieldInfoFromXml(pullParser));
					}
					
					modeTaskDetail.fields = fieldInfos;
				}
				else if ("mode".equals(tag)) {
					// The structure walked here is mode, then props, then main and formula. Any
					// sibling of props is skipped whole.
					while (pullParser.nextTag() == XmlPullParser.START_TAG) {
						String childTag = pullParser.getName();
						if ("props".equals(childTag)) {
							while (pullParser.nextTag() == XmlPullParser.START_TAG) {
								childTag = pullParser.getName();
								if ("main".equals(childTag)) {
									List<ModeProperty> modeProperties = new ArrayList<ModeProperty>();
									// Only "prop" elements become ModeProperty entries. The new
									// list replaces modeTaskDetail.mode, so a second "main" would
									// win over the first.
									while (pullParser.nextTag() == XmlPullParser.START_TAG) {
										if ("prop".equals(pullParser.getName())) {
											modeProperties.add(createModePropertyFromXml(pullParser));
										}
										else {
											XmlUtils.skipTagContent(pullParser);
										}
									}
									modeTaskDetail.mode = modeProperties;
								} else if ("formula".equals(childTag)) {
									// Each ';'-separated item is trimmed and passed to
									// Formula.parse. A failing item is printed and handed back to
									// the splitter as Split.NULL, so one bad formula does not
									// abort the whole reply.
									Vector<?> formulaItems = StringUtils.split(pullParser.nextText(), ';', new Split() {
										@Override
										public Object run(String item, int pos, Vector items) {
											try {
												return Formula.parse(item.trim());
											} catch (Exception e) {
												e.printStackTrace();
												return Split.NULL;
											}
										}
									});
									
					                // The Vector's size sets the array length. When nothing comes
					                // back, a zero-length array is stored, so formulas is not left
					                // null once a formula tag was seen.
					                int size = formulaItems.size();
					                if (size > 0) {
					                	Formula[] formulas = new Formula[size];
					                    formulaItems.copyInto(formulas);
					                    modeTaskDetail.formulas = formulas;
					                }
					                else {
					                	modeTaskDetail.formulas = new Formula[0];
					                }
								} else {
									XmlUtils.skipTagContent(pullParser);
								}
							}
							// This checks that the inner loop stopped on props' own end tag and
							// not on some deeper one.
							pullParser.require(XmlPullParser.END_TAG, null, "props");
						}
						else {
							XmlUtils.skipTagContent(pullParser);
						}
						
					}
					pullParser.require(XmlPullParser.END_TAG, null, "mode");
				}
				else if ("hiddens".equals(tag)) {
					modeTaskDetail.hiddens = parseHiddens(pullParser);
				}
				else if ("wf".equals(tag)) {
					modeTaskDetail.workflowInfo = parseWorkflowInfo(pullParser);
				} else {
					XmlUtils.skipTagContent(pullParser);
				}
				
			}while (pullParser.nextTag() != XmlPullParser.END_TAG);
			
			return modeTaskDetail;
		} else {
			TaskDetail taskDetail = new TaskDetail();
			
			do {
				String tag = pullParser.getName();
				if ("menu".equals(tag)) {
					// Without fullData the menus are skipped, but an empty list is stored rather
					// than null, so readers can iterate it without a check.
					if (fullData) {
						taskDetail.menus = parseMenus(pullParser);
					} else {
						taskDetail.menus = new ArrayList<BasicNameValuePair>();
						XmlUtils.skipTagContent(pullParser);
					}
				} else if ("fields".equals(tag)) {
					List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();
					
					// Inside "fields" an "s" element carries the sign opinion and not a field. Its
					// "n" attribute is the label, and the text of its children is the opinion.
					while (pullParser.nextTag() == XmlPullParser.START_TAG) {
						if ("s".equals(pullParser.getName())) {
							taskDetail.signOpinionLabel = pullParser.getAttributeValue(null, "n");
							// Each child's text overwrites the last one, so only the final child's
							// text is kept. nextText leaves the parser on that child's end tag,
							// which the loop needs.
							while (pullParser.nextTag() != XmlPullParser.END_TAG) {
								taskDetail.signOpinion = pullParser.nextText();
							}
						}
						else {
							fieldInfos.add(createFieldInfoFromXml(pullParser));
						}
					}
					taskDetail.fields = fieldInfos;
					
					pullParser.require(XmlPullParser.END_TAG, null, "fields");
				}
				else if ("hiddens".equals(tag)) {
					taskDetail.hiddens = parseHiddens(pullParser);
				}
				else if ("wf".equals(tag)) {
					taskDetail.workflowInfo = parseWorkflowInfo(pullParser);
				}
				else if (fullData && "labels".equals(tag)) {
					// The sum row is shown only for the exact value "1"; a missing attribute means
					// false.
					taskDetail.showDetailSumRow = "1".equals(pullParser.getAttributeValue(null, "showsum"));
					
					List<List<DetailLabel>> multiDetailLabels = new ArrayList<List<DetailLabel>>();
					
					List<DetailLabel> detailLabels = new ArrayList<DetailLabel>();
					boolean isChangeLine = false;
					// Labels come in one of two layouts: groups wrapped in "r", each group one
					// sub-table, or bare labels forming a single table. For example, <r>a
					// b</r><r>c</r> gives [[a,b],[c]], and bare a b gives [[a,b]]. If any "r"
					// appears, bare labels mixed in among the groups are dropped.
					while (pullParser.nextTag() != XmlPullParser.END_TAG) {
						if (pullParser.getName().equals("r")) {
							isChangeLine = true;
							
							List<DetailLabel> subTable = new ArrayList<DetailLabel>();
							while (pullParser.nextTag() != XmlPullParser.END_TAG) {
								subTable.add(createDetailLabelFromXml(pullParser));
							}
							multiDetailLabels.add(subTable);
						} else {
							detailLabels.add(createDetailLabelFromXml(pullParser));
						}
					}
					
					// Either way multiDetailLabels ends up as a list of tables, so later code
					// handles both layouts alike.
					if (isChangeLine) {
						taskDetail.multiDetailLabels = multiDetailLabels;
					} else {
						taskDetail.multiDetailLabels = new ArrayList<List<DetailLabel>>();
						taskDetail.multiDetailLabels.add(detailLabels);
					}
				}
				else if (fullData && "details".equals(tag)) {
					List<List<List<Detail>>> multiDetails = new ArrayList<List<List<Detail>>>();
					
					List<List<Detail>> details = new ArrayList<List<Detail>>();
					boolean isChangeLine = false;
					
					// Details follow the same two layouts one level deeper. A "dr" element is a
					// sub-table whose children are rows of Detail cells; any other child is itself
					// one row of the single default table.
					while (pullParser.nextTag() != XmlPullParser.END_TAG) {
						if (pullParser.getName().equals("dr")) {
							isChangeLine = true;
							
							List<List<Detail>> subTable = new ArrayList<List<Detail>>();
							while (pullParser.nextTag() != XmlPullParser.END_TAG) {
								List<Detail> subDetails = new ArrayList<Detail>();
								while (pullParser.nextTag() != XmlPullParser.END_TAG) {
									subDetails.add(createDetailFromXml(pullParser));
								}
								subTable.add(subDetails);
							}
							multiDetails.add(subTable);
						}
						else {
							List<Detail> subDetails = new ArrayList<Detail>();
							while (pullParser.nextTag() != XmlPullParser.END_TAG) {
								subDetails.add(createDetailFromXml(pullParser));
							}
							details.add(subDetails);
						}
					}
					
					// As with labels, the presence of any "dr" discards the bare rows. Otherwise
					// those rows are wrapped as the only table.
					if (isChangeLine) {
						taskDetail.multiDetails = multiDetails;
					}
					else {
						taskDetail.multiDetails = new ArrayList<List<List<Detail>>>();
						taskDetail.multiDetails.add(details);
					}
				}
				else if (fullData && "detailsDef".equals(tag)) {
					List<List<Detail>> detailsDef = new ArrayList<List<Detail>>();
					
					// detailsDef has two levels: each child is a row, and each grandchild is a
					// Detail.
					while (pullParser.nextTag() != XmlPullParser.END_TAG) {
						List<Detail> subRow = new ArrayList<Detail>();
						while (pullParser.nextTag() != XmlPullParser.END_TAG) {
							subRow.add(createDetailFromXml(pullParser));
						}
						detailsDef.add(subRow);
					}
					
					taskDetail.detailsDef = detailsDef;
				}
				else if ("formula".equals(tag)) {
					while (pullParser.nextTag() != XmlPullParser.END_TAG) {
						String childTag = pullParser.getName();
						if ("r".equals(childTag)) {
							// "r" holds row formulas, parsed item by item in the same way as the
							// mode formulas above.
							Vector<?> formulaItems = StringUtils.split(pullParser.nextText(), ';', new Split() {
								@Override
								public Object run(String item, int pos, Vector items) {
									try {
										return Formula.parse(item.trim());
									} catch (Exception e) {
										e.printStackTrace();
										return Split.NULL;
									}
								}
							});

							int size = formulaItems.size();
							if (size > 0) {
								Formula[] formulas = new Formula[size];
								formulaItems.copyInto(formulas);
								taskDetail.rowFormulas = formulas;
							} else {
								taskDetail.rowFormulas = new Formula[0];
							}
						} else if ("c".equals(childTag)) {
							// Column and replace rules are kept as raw strings; empty items
							// are dropped.
							Vector<?> formulaItems = StringUtils.split(pullParser.nextText(), ';', true);
							// The split already produced strings, so copyInto fills the String
							// array directly; no result means a zero-length array, not null.
							int size = formulaItems.size();
							if (size > 0) {
								String[] columnRules = new String[size];
								formulaItems.copyInto(columnRules);
								taskDetail.columnRules = columnRules;
							} else {
								taskDetail.columnRules = new String[0];
							}
						}
						else if ("m".equals(childTag)) {
							// Replace rules use the same ';' split and empty-array fallback as the
							// column rules.
							Vector<?> formulaItems = StringUtils.split(pullParser.nextText(), ';', true);
							int size = formulaItems.size();
							if (size > 0) {
								String[] replaceRules = new String[size];
								formulaItems.copyInto(replaceRules);
								taskDetail.replaceRules = replaceRules;
							} else {
								taskDetail.replaceRules = new String[0];
							}
						}
						else {
							XmlUtils.skipTagContent(pullParser);
						}
					}
					
				} else {
					XmlUtils.skipTagContent(pullParser);
				}
				
			}while (pullParser.nextTag() != XmlPullParser.END_TAG);
			
			return taskDetail;
			
		}
	}
	
	/**
	 * Reads workflow progress into two lists: "status" entries and "node" entries. Both sections
	 * must be present.
	 */
	protected static WorkflowStatus parseWorkflowStatus(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		if (pullParser.nextTag() != XmlPullParser.START_TAG || !pullParser.getName().equals("data")) {
			throw new ApiException("expectd an data document at"+pullParser.getPositionDescription());
		}
		WorkflowStatus workflowStatus = new WorkflowStatus();
		
		// Unlike parseTaskDetail, this loop first advances with nextTag, because the parser is
		// still on the "data" start tag.
		while (pullParser.nextTag() != XmlPullParser.END_TAG) {
			String tag = pullParser.getName();
			
			if ("error".equals(tag)) {
				throw new ApiException(pullParser.nextText());
			}
			else if ("status".equals(tag)) {
				List<WfStatus> statusList = new ArrayList<WfStatus>();
				
				// Each child of "status" is one WfStatus, and its child tags fill the fields. Tags
				// it does not know are skipped, so fields missing from the reply stay at their
				// defaults.
				while (pullParser.nextTag() != XmlPullParser.END_TAG) {
					WfStatus wfStatus = new WfStatus();
					while (pullParser.nextTag() != XmlPullParser.END_TAG) {
						String itemTag = pullParser.getName();
						if ("n".equals(itemTag)) {
							wfStatus.node = pullParser.nextText();
						} else if ("u".equals(itemTag)) {
							wfStatus.operator = pullParser.nextText();
						} else if ("s".equals(itemTag)) {
							// The "t" attribute must be read before nextText, which moves the
							// parser onto the end tag where attributes can no longer be read.
							wfStatus.type = NumberUtils.parseInt(pullParser.getAttributeValue(null, "t"));
							wfStatus.status = pullParser.nextText();
						}
						else if ("rt".equals(itemTag)) {
							wfStatus.receiveTime = pullParser.nextText();
						}
						else if ("ot".equals(itemTag)) {
							wfStatus.operateTime = pullParser.nextText();
						}
						else if ("lt".equals(itemTag)) {
							wfStatus.elapsedTime = pullParser.nextText();
						}
						else {
							XmlUtils.skipTagContent(pullParser);
						}
					}
					statusList.add(wfStatus);
				}
				workflowStatus.statusList = statusList;
				
			} else if ("node".equals(tag)) {
				List<WfStatusNode> wfStatusNodes = new ArrayList<WfStatusNode>();
				
				// Each child of "node" becomes one WfStatusNode, filled from its child tags in the
				// same way as the status entries.
				while (pullParser.nextTag() != XmlPullParser.END_TAG) {
					WfStatusNode wfStatusNode = new WfStatusNode();
					while (pullParser.nextTag() != XmlPullParser.END_TAG) {
						String itemTag = pullParser.getName();
						if ("n".equals(itemTag)) {
							wfStatusNode.node = pullParser.nextText();
						}
						else if ("rmk".equals(itemTag)) {
							wfStatusNode.remark = pullParser.nextText();
						}
						else if ("d".equals(itemTag)) {
							wfStatusNode.department = pullParser.nextText();
						}
						else if ("u".equals(itemTag)) {
							wfStatusNode.user = pullParser.nextText();
						}
						else if ("d2".equals(itemTag)) {
							wfStatusNode.department2 = pullParser.nextText();
						}
						else if ("u2".equals(itemTag)) {
							wfStatusNode.user2 = pullParser.nextText();
						}
						else if ("dt".equals(itemTag)) {
							wfStatusNode.time = pullParser.nextText();
						}
						else if ("t".equals(itemTag)) {
							wfStatusNode.operation = pullParser.nextText();
						}
						else if ("ru".equals(itemTag)) {
							wfStatusNode.receiveUser = pullParser.nextText();
						}
						else {
							XmlUtils.skipTagContent(pullParser);
						}
					}
					wfStatusNodes.add(wfStatusNode);
				}
				workflowStatus.statusNodeList = wfStatusNodes;
				
			} else {
				XmlUtils.skipTagContent(pullParser);
			}
		}
		// Both sections must have been seen. An empty <status/> still gives an empty, non-null
		// list and passes, but a reply missing either tag fails.
		if (workflowStatus.statusList == null || workflowStatus.statusNodeList == null) {
			throw new ApiException("数据解析错误");
		}
		
		return workflowStatus;
	}
	
	
	/**
	 * Returns the first "doc" child of "data". With fullData false, readCount and attachments are
	 * left unset.
	 */
	protected static DocumentDetail parseDocumentDetail(XmlPullParser pullParser, boolean fullData) throws IOException, XmlPullParserException {
		if (pullParser.nextTag() != XmlPullParser.START_TAG || !pullParser.getName().equals("data")) {
			throw new ApiException("expectd an data document at"+pullParser.getPositionDescription());
		}
		
		while (pullParser.nextTag() != XmlPullParser.END_TAG) {
			String tag = pullParser.getName();
			if ("error".equals(tag)) {
				throw new ApiException(pullParser.nextText());
			}
			else if ("doc".equals(tag)) {
				DocumentDetail docDetail = new DocumentDetail();
				
				while (pullParser.nextTag() != XmlPullParser.END_TAG) {
					tag = pullParser.getName();
					// readCount and attachs are read only with fullData. Otherwise they fall
					// through to the final else and are skipped.
					if (fullData && "readCount".equals(tag)) {
						docDetail.readCount = pullParser.nextText();
					} else if ("replyable".equals(tag)) {
						docDetail.replyable = pullParser.nextText();
					} else if ("markable".equals(tag)) {
						docDetail.markable = pullParser.nextText();
					} else if ("doctitle".equals(tag)) {
						docDetail.doctitle = pullParser.nextText();
					} else if ("content".equals(tag)) {
						docDetail.content = pullParser.nextText();
					} else if (fullData && "attachs".equals(tag)) {
						List<Attachment> attachments = new ArrayList<Attachment>();
						while (pullParser.nextTag() != XmlPullParser.END_TAG) {
							attachments.add(createAttachmentFromXml(pullParser));
						}
						docDetail.attachments = attachments;
					} else {
						XmlUtils.skipTagContent(pullParser);
					}
				}
				// The method returns as soon as "doc" closes, so any later siblings and the "data"
				// end tag stay unread in the parser.
				return docDetail;
			} else {
				XmlUtils.skipTagContent(pullParser);
			}
		}
		
		// Reached only when "data" closes without holding any "doc" element.
		throw new ApiException("数据解析错误");
	}
	
	/**
	 * Fills an Attachment from the element's attributes. The file name is the element's text,
	 * which also moves the parser onto the end tag.
	 */
	private static Attachment createAttachmentFromXml(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		Attachment attch = new Attachment();
		attch.fid = pullParser.getAttributeValue(null, "fid");		
		attch.id = pullParser.getAttributeValue(null, "id");
		attch.ext = pullParser.getAttributeValue(null, "ext");
		
		// The "size" attribute is kept as a raw byte count, and a display string is made from it.
		attch.bytes = NumberUtils.parseInt(pullParser.getAttributeValue(null, "size"));
		attch.size = FileUtils.getPrettyFileSize(attch.bytes);
		
		attch.mime = pullParser.getAttributeValue(null, "mime");
		attch.url = pullParser.getAttributeValue(null, "url");
		
		attch.name = pullParser.nextText();
		
		return attch;
	}
	
	/**
	 * Reads one detail cell from its child tags. options stays null unless at least one "o"
	 * appears, so callers must allow for null.
	 */
	private static Detail createDetailFromXml(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		Detail detail = new Detail();
		while (pullParser.nextTag() != XmlPullParser.END_TAG) {
			String tag = pullParser.getName();
			if ("v".equals(tag)) {
				detail.value = pullParser.nextText();
			} else if ("sv".equals(tag)) {
				detail.showValue = pullParser.nextText();
			} else if ("o".equals(tag)) {
				if (detail.options == null) {
					detail.options = new ArrayList<BasicNameValuePair>();
				}
				// Java evaluates arguments left to right, so the "v" attribute is read before
				// nextText moves the parser off the start tag. Swapping the two arguments would
				// lose the attribute.
				detail.options.add(new BasicNameValuePair(pullParser.getAttributeValue(null, "v"), pullParser.nextText()));
			} else {
				XmlUtils.skipTagContent(pullParser);
			}
		}
		return detail;
	}
	
	/**
	 * Reads a column label. Every value except the label text comes from an attribute, and
	 * nextText leaves the parser on the end tag.
	 */
	private static DetailLabel createDetailLabelFromXml(XmlPullParser pullParser) throws IOException, XmlPullParserException{
		DetailLabel detailLabel = new DetailLabel();		
		detailLabel.id = pullParser.getAttributeValue(null, "i");
		detailLabel.name = pullParser.getAttributeValue(null, "n");
		detailLabel.type = pullParser.getAttributeValue(null, "t");
		detailLabel.fieldLength = pullParser.getAttributeValue(null, "fl");
		detailLabel.htmltype = pullParser.getAttributeValue(null, "ht");
		detailLabel.dbtype = pullParser.getAttributeValue(null, "dt");
		// The flags have opposite defaults: visible is true unless iv is exactly "0", while
		// editable and mandatory are true only when ie and im are exactly "1". A label with no
		// attributes is therefore visible, read-only and optional.
		detailLabel.visible = !("0".equals(pullParser.getAttributeValue(null, "iv")));
		detailLabel.editable = "1".equals(pullParser.getAttributeValue(null, "ie"));
		detailLabel.mandatory ="1".equals(pullParser.getAttributeValue(null, "im"));
		detailLabel.label = pullParser.nextText();// 这个属性值写在标签中而不是作为xml的属性。
		return detailLabel;
	}
	
	/**
	 * Builds a FieldInfo from its attributes, then from its child tags v, sv, o, r and attachs.
	 * Any other child is skipped.
	 */
	private static FieldInfo createFieldInfoFromXml(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		FieldInfo fieldInfo = new FieldInfo();
		fieldInfo.id = pullParser.getAttributeValue(null, "i");
		fieldInfo.name = pullParser.getAttributeValue(null, "n");
		fieldInfo.type = pullParser.getAttributeValue(null, "t");
		fieldInfo.htmltype = pullParser.getAttributeValue(null, "ht");
		fieldInfo.dbtype = pullParser.getAttributeValue(null, "dt");
		fieldInfo.label = pullParser.getAttributeValue(null, "l");
		fieldInfo.fieldLength = pullParser.getAttributeValue(null, "fl");
		
		// iv属性缺省时字段默认可见，只有明确为"0"时才不可见。
		fieldInfo.visible = !("0".equals(pullParser.getAttributeValue(null, "iv")));
		// As with visibility, these flags are set only by an exact "1"; a missing attribute gives
		// false.
		fieldInfo.editable = "1".equals(pullParser.getAttributeValue(null, "ie"));
		fieldInfo.mandatory = "1".equals(pullParser.getAttributeValue(null, "im"));
		fieldInfo.candel = "1".equals(pullParser.getAttributeValue(null, "ad"));
		fieldInfo.creater = pullParser.getAttributeValue(null, "cr");
		
		while (pullParser.nextTag() != XmlPullParser.END_TAG) {
			String tag = pullParser.getName();
			if ("v".equals(tag)) {
				fieldInfo.value = pullParser.nextText();
			} else if ("sv".equals(tag)) {
				fieldInfo.showValue = pullParser.nextText();
			} else if ("o".equals(tag)) {
				if (fieldInfo.options == null) {
					fieldInfo.options = new ArrayList<BasicNameValuePair>();
				}
				fieldInfo.options.add(new BasicNameValuePair(pullParser.getAttributeValue(null, "v"), pullParser.nextText()));
			} else if ("r".equals(tag)) {
				fieldInfo.relation = pullParser.nextText();
			} else if ("attachs".equals(tag)) {
				// Each attachment is given its position in the list and a back-reference to its
				// field. For example, the third attachment gets index 2.
				List<Attachment> attachments = new ArrayList<Attachment>();
				while (pullParser.nextTag() != XmlPullParser.END_TAG) {
					Attachment attch = createAttachmentFromXml(pullParser);
					attch.index = attachments.size();
					attch.field = fieldInfo;
					attachments.add(attch);
				}
				fieldInfo.attachments = attachments;
			} 
			else {
				XmlUtils.skipTagContent(pullParser);
			}
		}
		
		return fieldInfo;
	}
	
	/**
	 * Reads a layout property whose position and size are whole numbers from x, y, w and h. This
	 * relies on "prop" having no child elements, since a single nextTag must land on its end tag.
	 */
	private static ModeProperty createModePropertyFromXml(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		ModeProperty modeProperty = new ModeProperty();
		modeProperty.id = pullParser.getAttributeValue(null, "id");
		modeProperty.value = pullParser.getAttributeValue(null, "value");
		modeProperty.x = NumberUtils.parseInt(pullParser.getAttributeValue(null, "x"));
		modeProperty.y = NumberUtils.parseInt(pullParser.getAttributeValue(null, "y"));
		modeProperty.w = NumberUtils.parseInt(pullParser.getAttributeValue(null, "w"));
		modeProperty.h = NumberUtils.parseInt(pullParser.getAttributeValue(null, "h"));
		modeProperty.virtual = "1".equals(pullParser.getAttributeValue(null, "virtual"));
		pullParser.nextTag(); //移动到prop的结束标签
		return modeProperty;
	}
	
	/**
	 * Each child becomes a pair of its "n" attribute and its text, in document order. An empty
	 * "menu" gives an empty list.
	 */
	private static List<BasicNameValuePair> parseMenus(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		List<BasicNameValuePair> menus = new ArrayList<BasicNameValuePair>();
		while (pullParser.nextTag() != XmlPullParser.END_TAG) {
			menus.add(new BasicNameValuePair(pullParser.getAttributeValue(null, "n"), pullParser.nextText()));
		}
		return menus;
	}
	
	/**
	 * Each child becomes a pair of its "i" attribute and its text. Order is kept and duplicate
	 * names are allowed.
	 */
	private static List<BasicNameValuePair> parseHiddens(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		List<BasicNameValuePair> hiddens = new ArrayList<BasicNameValuePair>();
		while (pullParser.nextTag() != XmlPullParser.END_TAG) {
			hiddens.add(new BasicNameValuePair(pullParser.getAttributeValue(null, "i"), pullParser.nextText()));
		}
		return hiddens;
	}
	
	/**
	 * Maps each child's tag name to its text. A repeated tag keeps only its last value, because
	 * HashMap.put replaces. Children must hold text only, as nextText requires.
	 */
	private static Map<String, String> parseWorkflowInfo(XmlPullParser pullParser) throws IOException, XmlPullParserException {
		Map<String, String> workflowInfo = new HashMap<String, String>();
		while (pullParser.nextTag() != XmlPullParser.END_TAG) {
			workflowInfo.put(pullParser.getName(), pullParser.nextText());
		}
		return workflowInfo;
	}
}
