/*
 * Stores the sink that a Flutter event channel passes in on listen, so other code can fetch it and
 * send events through it.
 */
package com.caldetia.python_code_pad;

import io.flutter.plugin.common.EventChannel;

public final class EventHandler implements EventChannel.StreamHandler {

    private EventChannel.EventSink eventSink;

    public EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        eventSink = sink;
    }

    /**
     * Cancelling leaves the stored sink unchanged, so the getter still returns it afterwards.
     */
    @Override
    public void onCancel(Object arguments) {
    }

    public void setEventSink(EventChannel.EventSink sink) {
        eventSink = sink;
    }

}
