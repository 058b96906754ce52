/*
 * Holds one event's raw fields and turns them into an EventRecord for reporting. fromType picks a
 * subclass and a subtype code from two static tables keyed by EventType. The chosen subclass
 * decides which of the name and value become the record's category and action. Callers fill the
 * fields through the chaining setters and then call buildReport, which parses the stored JSON
 * strings with EventModelUtils.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.EventRecord;
import com.yandex.metrica.LocationStats;
import com.yandex.metrica.RequestEvents;
import com.yandex.metrica.SessionStrings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReportEvent {
	
	/**
	 * Both tables are read-only after the static block. In fromType, a type missing from
	 * eventClasses falls back to a plain ReportEvent, and a type missing from eventSubtypes gets a
	 * null subtype.
	 */
	private final static Map<EventType, Class<?>> eventClasses;
	private final static Map<EventType, Integer> eventSubtypes;
	
	protected String eventName;
	protected String value;
	protected int eventType;
	protected long eventTime;
	protected String locationJson;
	protected String cellJson;
	protected String wifiJson;
	protected Integer subtype;
	protected String environment;
	protected String appInfoJson;
	protected boolean firstEvent;
	
	static {
		final Map<EventType, Class<?>> eventTypeClass =
				new HashMap<EventType, Class<?>>();
		final Map<EventType, Integer> eventSubtype =
				new HashMap<EventType, Integer>();
		eventTypeClass.put(
				EventType.EVENT_TYPE_INIT,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_REGULAR,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_REFERRER_DEPRECATED,
				ErrorReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_ACTIVITY_START_DEPRECATED,
				ReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_ALIVE,
				ReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_EXCEPTION_UNHANDLED_DEPRECATED,
				ErrorReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_NATIVE_CRASH,
				NativeCrashEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_EXCEPTION_USER,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_IDENTITY,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_STATBOX,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_SET_USER_INFO,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_REPORT_USER_INFO,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_EXCEPTION_UNHANDLED,
				ValueReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_ACTIVITY_START,
				ReportEvent.class);
		eventTypeClass.put(
				EventType.EVENT_TYPE_FIRST_ACTIVATION,
				ValueReportEvent.class);
		eventClasses = Collections.unmodifiableMap(eventTypeClass);
		// Several types share a code: the three exception and crash types all use 3, both
		// user-info types use 12, and both activity-start types use 2.
		eventSubtype.put(
				EventType.EVENT_TYPE_INIT,
				1);
		eventSubtype.put(
				EventType.EVENT_TYPE_REGULAR,
				4);
		eventSubtype.put(
				EventType.EVENT_TYPE_REFERRER_DEPRECATED,
				5);
		eventSubtype.put(
				EventType.EVENT_TYPE_ACTIVITY_START_DEPRECATED,
				2);
		eventSubtype.put(
				EventType.EVENT_TYPE_ALIVE,
				7);
		eventSubtype.put(
				EventType.EVENT_TYPE_EXCEPTION_UNHANDLED_DEPRECATED,
				3);
		eventSubtype.put(
				EventType.EVENT_TYPE_EXCEPTION_UNHANDLED,
				3);
		eventSubtype.put(
				EventType.EVENT_TYPE_NATIVE_CRASH,
				3);
		eventSubtype.put(
				EventType.EVENT_TYPE_EXCEPTION_USER,
				6);
		
		eventSubtype.put(
				EventType.EVENT_TYPE_IDENTITY,
				8);
		
		eventSubtype.put(
				EventType.EVENT_TYPE_STATBOX,
				11);
		
		eventSubtype.put(
				EventType.EVENT_TYPE_SET_USER_INFO,
				12);
		eventSubtype.put(
				EventType.EVENT_TYPE_REPORT_USER_INFO,
				12);
		
		eventSubtype.put(
				EventType.EVENT_TYPE_FIRST_ACTIVATION,
				13);
		
		eventSubtype.put(
				EventType.EVENT_TYPE_ACTIVITY_START,
				2);
		eventSubtypes = Collections.unmodifiableMap(eventSubtype);
	}

	/**
	 * Creates the subclass reflectively, so each mapped class needs a no-argument constructor
	 * reachable from this package. Any failure is caught and yields a plain ReportEvent, including
	 * the null class of an unmapped type. For example, EVENT_TYPE_NATIVE_CRASH gives a
	 * NativeCrashEvent with subtype 3.
	 */
	static ReportEvent fromType(final int typeValue) {
		final EventType type = EventType.fromValue(typeValue);
		final Class<?> eventClass = eventClasses.get(type);
		final Integer subtype = eventSubtypes.get(type);
		ReportEvent event = null;
		try {
			event = (ReportEvent) eventClass.newInstance();
		} catch (Exception ex) {
			event = new ReportEvent();
		}
		return event.setSubtype(subtype);
	}
	
	public ReportEvent() { }

	ReportEvent setName(final String name) {
		this.eventName = name;
		return this;
	}
	
	ReportEvent setValue(final String value) {
		this.value = value;
		return this;
	}
	
	ReportEvent setType(final int type) {
		this.eventType = type;
		return this;
	}
	
	ReportEvent setTime(final long time) {
		this.eventTime = time;
		return this;
	}
	
	ReportEvent setLocationJson(final String locationJson) {
		this.locationJson = locationJson;
		return this;
	}
	
	ReportEvent setCellJson(final String cellJson) {
		this.cellJson = cellJson;
		return this;
	}
	
	ReportEvent setWifiJson(final String wifiJson) {
		this.wifiJson = wifiJson;
		return this;
	}
	
	ReportEvent setSubtype(final Integer subtype) {
		this.subtype = subtype;
		return this;
	}
	
	ReportEvent setEnvironment(final String environment) {
		this.environment = environment;
		return this;
	}
	
	ReportEvent setAppInfoJson(final String appInfoJson) {
		this.appInfoJson = appInfoJson;
		return this;
	}
	
	ReportEvent setFirstEvent(final boolean firstEvent) {
		this.firstEvent = firstEvent;
		return this;
	}
	
	/**
	 * The base class reports empty strings for name and value, so a plain ReportEvent gets an
	 * empty category and action. Subclasses override these getters.
	 */
	protected String getNameForReport() {
		return "";
	}
	
	protected String getValueForReport() {
		return "";
	}
	
	protected Integer getSubtype() {
		return subtype;
	}
	
	protected String getEnvironment() {
		return environment;
	}

	/**
	 * Parsing failures do not stop the build: a null result just leaves that record field unset. A
	 * null name, value or environment from the getters is handled the same way. The name and value
	 * getters are each called twice, so overrides must return the same result on both calls.
	 */
	EventRecord buildReport() {
		final EventRecord report =
				new EventRecord();
		final RequestEvents network =
				EventModelUtils.createCellWifiInfo(wifiJson, cellJson);
		final LocationStats locationStats =
				EventModelUtils.parseLocation(locationJson);
		final SessionStrings appInfo =
				EventModelUtils.parseAppInfo(appInfoJson);

		if (network != null) {
			report.details = network;
		}
		if (locationStats != null) {
			report.location = locationStats;
		}
		if (getNameForReport() != null) {
			report.category = getNameForReport();
		}
		if (getValueForReport() != null) {
			report.action = getValueForReport();
		}
		if (getEnvironment() != null) {
			report.label = getEnvironment();
		}
		if (appInfo != null) {
			report.info = appInfo;
		}
		// eventType, eventTime, subtype and firstEvent are copied into startTime, endTime, kind
		// and enabled in that order.
		report.startTime = eventType;
		report.endTime = eventTime;
		report.kind = subtype;
		report.enabled = firstEvent;
		
		return report;
	}
}
