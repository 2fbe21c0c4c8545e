/*
 * Walks through the host's call order once: it checks services, creates the manager, syncs each
 * product, lists details, buys and disposes. After each step it drains the main looper and prints
 * the callbacks that arrived. Product details are printed one line per product through the static
 * getters, while any other callback uses its own string form. Because the store is never set to
 * paying, the purchase ends cancelled.
 */
package com.e1c.mobile.inappbilling.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part: creates the manager, calls it as the host's native code does, and prints each native
 * callback. Started by {@code mvn -q test -Dtest=PurchaseExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {
    /**
     * Index into the shared calls list of the next callback to print. It lets step() print each
     * call only once.
     */
    private int printed;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Store store = Store.of(activity);
        store.addProduct("gold", BillingClient.ProductType.INAPP, "Gold", "A bag of gold", 990000, "USD", "$0.99");
        store.addProduct("vip", BillingClient.ProductType.SUBS, "VIP", "Monthly VIP pass", 4990000, "USD", "$4.99");

        // Robolectric installs no Play services package by default, so this prints false.
        System.out.println("checkServices: " + InAppPurchaseManagerImpl.checkServices(activity));
        InAppPurchaseManagerImpl manager = new InAppPurchaseManagerImpl(42, activity);
        // Each step drains the looper first; without this, the setup and query answers would not
        // have arrived yet.
        step();
        manager.syncPurchases(new String[]{"gold"}, false, true, false);
        step();
        manager.syncPurchases(new String[]{"vip"}, true, true, false);
        step();
        manager.getPurchasesList(false, new String[]{"gold", "vip"});
        step();
        // Paying is off, so the stub cancels the purchase and the next line prints false.
        manager.queryPurchaseProcess("gold");
        step();
        System.out.println("purchaseIsPurchased(gold): " + manager.purchaseIsPurchased("gold"));
        manager.dispose();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (; printed < ShadowInAppPurchaseManagerImpl.calls.size(); printed++) {
            ShadowInAppPurchaseManagerImpl.Call call = ShadowInAppPurchaseManagerImpl.calls.get(printed);
            // The details array is the second argument and is printed field by field, because the
            // objects have no readable string form.
            if (call.name.equals("NativeQueryPurchases")) {
                Object[] products = (Object[]) call.args[1];
                System.out.println(call.name + "(" + call.args[0] + ", " + products.length + " products)");
                for (Object product : products) {
                    System.out.println("  " + InAppPurchaseManagerImpl.getProductDetailsId(product)
                            + " | " + InAppPurchaseManagerImpl.getProductDetailsTitle(product)
                            + " | " + InAppPurchaseManagerImpl.getProductDetailsDescription(product)
                            + " | " + InAppPurchaseManagerImpl.getProductDetailsPriceAmountMicros(product)
                            + " " + InAppPurchaseManagerImpl.getProductDetailsPriceCurrencyCode(product));
                }
            } else {
                System.out.println(call);
            }
        }
    }
}
