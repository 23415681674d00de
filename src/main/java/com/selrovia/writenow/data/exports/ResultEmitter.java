/*
 * Wraps an emitter as a one-argument function that sends an outcome and then completes the flow,
 * ending the export's event stream.
 */
package com.selrovia.writenow.data.exports;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import tasks.Emitter;

/**
 * Emits the final result of the zip export and completes the flow.
 */
final class ResultEmitter extends Lambda implements Function1 {
    final Emitter emitter;

    ResultEmitter(Emitter emitter) {
        super(1);
        this.emitter = emitter;
    }

    public final void emitResult(Exporter.ExportOutcome result) {
        emitter.onNext(result);
        // Completing right after onNext makes this outcome the last event the result callback
        // receives.
        emitter.onComplete();
    }

    @Override
    public Object invoke(Object o) {
        emitResult((Exporter.ExportOutcome) o);
        return Unit.INSTANCE;
    }
}
