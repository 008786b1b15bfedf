/*
 * Builds a native CEvent, through the JNI constructor, from a Java Event, copying its times, data,
 * detector id, type, start and end coordinates and severity.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.Event;

public class EventToCEventConverter extends CEvent {
    public EventToCEventConverter(Event event) {
        super(cdetectorlibJNI.new_s92b243f__SWIG_0(), true);

        setTimestamp(event.timestamp);
        setTimestampEnd(event.timestampEnd);
        // Null data is left unset instead of being passed to setData.
        if (event.data != null) {
            setData(event.data);
        }

        setEventDetectorId(event.eventDetectorId);

        // An event type that has no detector mapping becomes EventType.Unknown, so setEventType
        // never gets null.
        EventType type = EventManagerUtil.toDetectorType(event.eventType);
        if (type == null) {
            type = EventType.Unknown;
        }
        setEventType(type);

        setLatitudeStart(event.latitudeStart);
        setLongitudeStart(event.longitudeStart);
        setLatitudeEnd(event.latitudeEnd);
        setLongitudeEnd(event.longitudeEnd);
        // The numeric severity is converted through SignalQuality.fromValue.
        setSeverity(SignalQuality.fromValue(event.severity));
    }
}
