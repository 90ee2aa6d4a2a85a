package com.caldetia.python_code_pad;

import f5.d_2;

public final class EventHandler implements d_2.d_3 {

    /**
     * Stays null until onListen or setEventSink runs, so getEventSink callers must handle null.
     */
    private d_2.b_2 eventSink;

    public final d_2.b_2 getEventSink() {
        return this.eventSink;
    }

    @Override
    public void onListen(Object arguments, d_2.b_2 sink) {
        // Each new listener replaces any earlier sink.
        eventSink = sink;
    }

    @Override
    public void onCancel(Object arguments) {
    }

    public final void setEventSink(d_2.b_2 sink) {
        eventSink = sink;
    }

}
