/*
 * Groups the workflows that can be started under one type string; requests starts as an empty
 * ArrayList, so callers can add entries without a null check.
 */
package com.obrevel.ces.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一类可新建的流程。
 */
public class NewRequests {
	public String type;
	public List<Request> requests = new ArrayList<Request>();

	public static class Request {
		public String id;
		public String name;
		public String agentName;
		public boolean agent;
	}
}
