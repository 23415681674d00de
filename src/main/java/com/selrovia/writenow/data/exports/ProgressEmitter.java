/*
 * Wraps an emitter as a one-argument function that turns each progress string into a PROGRESS
 * outcome, leaving the flow open for further events.
 */
package com.selrovia.writenow.data.exports;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import tasks.Emitter;

/**
 * Emits intermediate progress of the zip export.
 */
final class ProgressEmitter extends Lambda implements Function1 {
    final Emitter emitter;

    ProgressEmitter(Emitter emitter) {
        super(1);
        this.emitter = emitter;
    }

    public final void emitProgress(String progress) {
        emitter.onNext(Exporter.ExportOutcome.of(Exporter.Result.PROGRESS, progress, null));
    }

    @Override
    public Object invoke(Object o) {
        // The argument must be a String; anything else fails the cast.
        emitProgress((String) o);
        return Unit.INSTANCE;
    }
}
