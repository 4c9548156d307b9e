/*
 * Behaves the same as UpdateCheckCloseAction, as a separate class: a zero-argument function that
 * calls close on the bound UpdateCheck and returns Unit.
 */
package com.prirator.mirage.ui.shell;

import com.prirator.mirage.data.UpdateCheck;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** A second bound reference to {@link UpdateCheck#close()}. */
final class UpdateCheckCloseSecondAction extends FunctionReferenceImpl implements Function0 {
    UpdateCheckCloseSecondAction(Object updateCheck) {
        super(0, updateCheck, UpdateCheck.class, "close", "close()V", 0);
    }

    /**
     * The cast happens on every call, not at construction, so a wrong receiver type surfaces only
     * when the function is invoked.
     */
    @Override
    public Object invoke() {
        ((UpdateCheck) receiver).close();
        return Unit.INSTANCE;
    }
}
