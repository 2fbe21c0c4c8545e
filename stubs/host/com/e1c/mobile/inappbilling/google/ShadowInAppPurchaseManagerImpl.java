// Stand-in for the host app's native side: a Robolectric shadow of InAppPurchaseManagerImpl that implements its
// native static callbacks and records each call with its arguments, in order, for the example and the tests.
package com.e1c.mobile.inappbilling.google;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(InAppPurchaseManagerImpl.class)
public class ShadowInAppPurchaseManagerImpl {
    /** One callback: its name and all its arguments, nativeContext first. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String args = Arrays.deepToString(this.args);
            return name + "(" + args.substring(1, args.length() - 1) + ")";
        }
    }

    /**
     * Every shadowed native method only appends a Call here and reaches no native code; the list
     * is static and keeps growing until a caller clears it.
     */
    public static final List<Call> calls = new ArrayList<>();

    @Implementation
    protected static void NativeOnBillingSetupFinished(long nativeContext) {
        calls.add(new Call("NativeOnBillingSetupFinished", nativeContext));
    }

    @Implementation
    protected static void NativeOnSyncPurchasesFinished(long nativeContext, String[] productIds) {
        calls.add(new Call("NativeOnSyncPurchasesFinished", nativeContext, productIds));
    }

    @Implementation
    protected static void NativeQueryPurchases(long nativeContext, Object[] purchaseList) {
        calls.add(new Call("NativeQueryPurchases", nativeContext, purchaseList));
    }

    @Implementation
    protected static void NativeFinishPurchase(long nativeContext, boolean payment, String id, String receipt, String[] data, String message) {
        calls.add(new Call("NativeFinishPurchase", nativeContext, payment, id, receipt, data, message));
    }

    @Implementation
    protected static void NativeFinishConsume(long nativeContext, boolean result) {
        calls.add(new Call("NativeFinishConsume", nativeContext, result));
    }

    @Implementation
    protected static void NativeReceiptValidationFinish(long nativeContext, boolean result) {
        calls.add(new Call("NativeReceiptValidationFinish", nativeContext, result));
    }

    @Implementation
    protected static void NativeFinishAcknowledge(long nativeContext, boolean result) {
        calls.add(new Call("NativeFinishAcknowledge", nativeContext, result));
    }
}
