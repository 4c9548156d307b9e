/*
 * Adapts one UpdateCheck instance to a zero-argument function that closes it.
 */
package com.prirator.mirage.ui.shell;

import com.prirator.mirage.data.UpdateCheck;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound reference to {@link UpdateCheck#close()}. */
final class UpdateCheckCloseAction extends FunctionReferenceImpl implements Function0 {
    UpdateCheckCloseAction(Object updateCheck) {
        // The object is stored as the bound receiver and invoke casts it back. A non-UpdateCheck
        // argument therefore fails with ClassCastException only on the first call.
        super(0, updateCheck, UpdateCheck.class, "close", "close()V", 0);
    }

    @Override
    public Object invoke() {
        ((UpdateCheck) receiver).close();
        return Unit.INSTANCE;
    }
}
