/*
 * Checks InAppPurchaseManagerImpl under Robolectric. The billing library is replaced by a stub
 * client that serves a Store catalogue and posts every answer to the main looper. setUp seeds the
 * store with one INAPP and one SUBS product and builds the manager. The host callbacks land in the
 * shadow's static calls list, which tests read through last() or by index. Nothing asynchronous
 * reaches that list until idle() drains the main looper, so tests call idle() after setup and
 * after each query whose answer they check.
 */
package com.e1c.mobile.inappbilling.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerImplTest {
    /**
     * Passed to the constructor and echoed as the first argument of every recorded callback, which
     * is why expected strings start with "(7".
     */
    private static final long NATIVE = 7;
    /**
     * A static list shared by all tests, so setUp must clear it; otherwise calls from an earlier
     * test would show up in last() and in size-based checks.
     */
    private final List<ShadowInAppPurchaseManagerImpl.Call> calls = ShadowInAppPurchaseManagerImpl.calls;
    private Activity activity;
    private Store store;
    private InAppPurchaseManagerImpl manager;

    @Before
    public void setUp() {
        calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stub BillingClient.Builder also gets its catalogue from Store.of on a context.
        // Products added here are what the manager's client later reports.
        store = Store.of(activity);
        // Prices are in micros: 990000 is 0.99 USD and 4990000 is 4.99 EUR. The formatted string
        // is what receipt data shows as ProductPrice.
        store.addProduct("gold", BillingClient.ProductType.INAPP, "Gold", "A bag of gold", 990000, "USD", "$0.99");
        store.addProduct("vip", BillingClient.ProductType.SUBS, "VIP", "Monthly pass", 4990000, "EUR", "4,99 €");
        manager = new InAppPurchaseManagerImpl(NATIVE, activity);
    }

    /**
     * Runs every callback posted to the main looper. The stub client delivers setup, queries,
     * purchases, consumes and acknowledges only this way.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        // A recorded call prints as Name(arg, ...), and tests compare against that form.
        return calls.get(calls.size() - 1).toString();
    }

    /** Sets the manager up and syncs both products, as the host does before it lists or buys. */
    private void ready() {
        // The first idle delivers setup-finished; sync calls made before it return false (see
        // setupFinishes). The second argument is false for the INAPP product and true for the SUBS
        // one.
        idle();
        manager.syncPurchases(new String[]{"gold"}, false, false, false);
        manager.syncPurchases(new String[]{"vip"}, true, false, false);
        idle();
    }

    /** Buys a product paid and returns the receipt that the host got. */
    private String buy(String productId) {
        // With paying on, the stub's launchBillingFlow answers with a bought purchase instead of
        // USER_CANCELED.
        store.setPaying(true);
        assertTrue(manager.queryPurchaseProcess(productId));
        idle();
        // In a NativeFinishPurchase call, argument 3 is the receipt string (see
        // paidPurchaseIsReportedAndStored).
        return (String) calls.get(calls.size() - 1).args[3];
    }

    @Test
    public void setupFinishes() {
        // Setup has not been delivered yet because the looper has not run, so both answers are
        // false until idle().
        assertFalse(manager.purchasesSupported());
        assertFalse(manager.syncPurchases(new String[]{"gold"}, false, true, true));
        idle();
        assertEquals("[NativeOnBillingSetupFinished(7)]", calls.toString());
        assertTrue(manager.purchasesSupported());
    }

    @Test
    public void disposedBeforeSetupGetsNoCallback() {
        // The setup callback is already posted. The test expects dispose to keep it from ever
        // reaching the host, so nothing is recorded.
        manager.dispose();
        idle();
        assertTrue(calls.isEmpty());
        assertFalse(manager.purchasesSupported());
    }

    @Test
    public void checkServicesNeedsPlayServices() {
        // Robolectric's package manager starts without the package named below. Installing a
        // PackageInfo with that name is enough to make the check pass.
        assertFalse(InAppPurchaseManagerImpl.checkServices(activity));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(InAppPurchaseManagerImpl.checkServices(activity));
    }

    @Test
    public void connectedToInternetReadsTheActiveNetwork() {
        // Robolectric starts with a connected active network; clearing it makes the check false.
        assertTrue(manager.connectedToInternet());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(manager.connectedToInternet());
    }

    @Test
    public void syncListsUnacknowledgedPurchasesWhenEmulated() {
        ready();
        String receipt = buy("gold");
        // The gold purchase was just made and is not acknowledged. With both trailing flags true,
        // it is listed and its receipt is kept unchanged.
        assertTrue(manager.syncPurchases(new String[]{"gold"}, false, true, true));
        idle();
        assertEquals("NativeOnSyncPurchasesFinished(7, [gold])", last());
        assertEquals(receipt, manager.getPurchaseReceipt("gold"));
    }

    @Test
    public void syncDropsPurchasesThatTheAppKeyDoesNotVerify() {
        ready();
        buy("gold");
        // The last flag is false here. The test app has no key (see appWithoutKeyHasNoPublicKey),
        // so the purchase fails verification: sync reports null and gold no longer counts as
        // purchased.
        manager.syncPurchases(new String[]{"gold"}, false, true, false);
        idle();
        assertEquals("NativeOnSyncPurchasesFinished(7, null)", last());
        assertFalse(manager.purchaseIsPurchased("gold"));
    }

    @Test
    public void getPurchasesListGivesDetailsOfTheIdsAsked() {
        ready();
        // "none" is not in the catalogue, so only two details come back, in the order asked.
        manager.getPurchasesList(false, new String[]{"gold", "vip", "none"});
        // Argument 1 of NativeQueryPurchases is an Object[] of product details, read back through
        // the static getters.
        Object[] products = (Object[]) calls.get(calls.size() - 1).args[1];
        assertEquals(2, products.length);
        assertEquals("gold", InAppPurchaseManagerImpl.getProductDetailsId(products[0]));
        assertEquals("Gold", InAppPurchaseManagerImpl.getProductDetailsTitle(products[0]));
        assertEquals("A bag of gold", InAppPurchaseManagerImpl.getProductDetailsDescription(products[0]));
        assertEquals(990000, InAppPurchaseManagerImpl.getProductDetailsPriceAmountMicros(products[0]));
        assertEquals("USD", InAppPurchaseManagerImpl.getProductDetailsPriceCurrencyCode(products[0]));
        assertEquals("vip", InAppPurchaseManagerImpl.getProductDetailsId(products[1]));
        assertEquals(4990000, InAppPurchaseManagerImpl.getProductDetailsPriceAmountMicros(products[1]));
        assertEquals("EUR", InAppPurchaseManagerImpl.getProductDetailsPriceCurrencyCode(products[1]));
    }

    @Test
    public void getPurchasesListLeavesOutOwnedWhenOnlyUnpurchased() {
        ready();
        buy("gold");
        // With the first flag true, the owned gold is filtered out, leaving an empty list.
        manager.getPurchasesList(true, new String[]{"gold"});
        assertEquals("NativeQueryPurchases(7, [])", last());
    }

    @Test
    public void purchaseOfUnknownProductFails() {
        ready();
        // An unknown id fails at once, with no idle: it returns false and immediately reports an
        // empty receipt and the "Unknown product id" message.
        assertFalse(manager.queryPurchaseProcess("none"));
        assertEquals("NativeFinishPurchase(7, false, none, null, [], Unknown product id)", last());
    }

    @Test
    public void unpaidPurchaseFinishesWithoutPayment() {
        ready();
        // Paying was not switched on, so the launch is accepted (true) but the stub later answers
        // USER_CANCELED. The host then gets a failed finish with an empty product id.
        assertTrue(manager.queryPurchaseProcess("gold"));
        idle();
        assertEquals("NativeFinishPurchase(7, false, , null, [], null)", last());
        assertFalse(manager.purchaseIsPurchased("gold"));
    }

    @Test
    public void paidPurchaseIsReportedAndStored() {
        ready();
        String receipt = buy("gold");
        // Receipt data is a flat key/value array. PaymentQuantity is empty, and the price is the
        // store's formatted string.
        assertEquals("NativeFinishPurchase(7, true, gold, " + receipt + ", [TransactionId, order-1, ProductId, gold, "
                + "LocalizedTitle, Gold, CurrencyCode, USD, ProductPrice, $0.99, PaymentQuantity, ], null)", last());
        assertTrue(manager.purchaseIsPurchased("gold"));
        assertEquals(receipt, manager.getPurchaseReceipt("gold"));
    }

    @Test
    public void receiptDataReadsBackASubscription() {
        ready();
        String receipt = buy("vip");
        // Same layout for a subscription; the price string comes out exactly as given to
        // addProduct.
        assertArrayEquals(new String[]{"TransactionId", "order-1", "ProductId", "vip", "LocalizedTitle", "VIP",
                "CurrencyCode", "EUR", "ProductPrice", "4,99 €", "PaymentQuantity", ""}, (String[]) calls.get(calls.size() - 1).args[4]);
        // Parses the receipt back into a purchase object, whose fields the static getters expose.
        Object purchase = manager.getReceiptData(receipt);
        assertEquals("order-1", InAppPurchaseManagerImpl.getPurchaseOrderId(purchase));
        assertEquals(activity.getPackageName(), InAppPurchaseManagerImpl.getPurchasePackageName(purchase));
        assertArrayEquals(new String[]{"vip"}, InAppPurchaseManagerImpl.getPurchaseProductIds(purchase));
        assertTrue(InAppPurchaseManagerImpl.getPurchaseTime(purchase) > 0);
        assertEquals(Purchase.PurchaseState.PURCHASED, InAppPurchaseManagerImpl.getPurchaseState(purchase));
        // The token is checked against the raw receipt JSON, since its value is generated by the
        // store.
        assertTrue(receipt.contains("\"purchaseToken\":\"" + InAppPurchaseManagerImpl.getPurchaseToken(purchase) + "\""));
        assertTrue(InAppPurchaseManagerImpl.isPurchaseAutoRenewing(purchase));
    }

    @Test
    public void consumeRemovesTheOwnedPurchase() {
        ready();
        buy("gold");
        // Consuming takes gold out of the owned set, so a second consume is refused at once.
        assertTrue(manager.queryConsumeProcess("gold"));
        idle();
        assertEquals("NativeFinishConsume(7, true)", last());
        assertFalse(manager.purchaseIsPurchased("gold"));
        // Returns false synchronously, since gold is neither owned nor stored any more.
        assertFalse(manager.queryConsumeProcess("gold"));
    }

    @Test
    public void acknowledgeMarksTheStoredReceipt() {
        ready();
        buy("gold");
        // A fresh purchase is unacknowledged until the acknowledge callback arrives.
        assertFalse(manager.checkAcknowledged("gold"));
        assertTrue(manager.queryAcknowledgeProcess("gold", true));
        idle();
        assertEquals("NativeFinishAcknowledge(7, true)", last());
        assertTrue(manager.checkAcknowledged("gold"));
        // vip was never bought, so the request is refused without posting anything.
        assertFalse(manager.queryAcknowledgeProcess("vip", false));
    }

    @Test
    public void failedAcknowledgeIsReportedAsAcknowledge() {
        ready();
        String receipt = buy("gold");
        String token = InAppPurchaseManagerImpl.getPurchaseToken(manager.getReceiptData(receipt));
        // Consumes the token directly on the client, bypassing the manager. The manager still
        // holds the receipt, but the store no longer owns the purchase, so acknowledge gets
        // ITEM_NOT_OWNED.
        manager.billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, t) -> { });
        idle();
        // Only calls recorded after this point are compared, so exactly one failed acknowledge
        // must appear.
        int before = calls.size();
        assertTrue(manager.queryAcknowledgeProcess("gold", false));
        idle();
        assertEquals("[NativeFinishAcknowledge(7, false)]", calls.subList(before, calls.size()).toString());
    }

    @Test
    public void oldReceiptIsValidWhenTheStoreMadeIt() {
        ready();
        String receipt = buy("gold");
        // The old check asks the store whether it issued the receipt. Swapping the token for
        // "forged" must make it fail.
        manager.validatePurchaseReceiptOld(receipt);
        idle();
        assertEquals("NativeReceiptValidationFinish(7, true)", last());
        String token = InAppPurchaseManagerImpl.getPurchaseToken(manager.getReceiptData(receipt));
        manager.validatePurchaseReceiptOld(receipt.replace(token, "forged"));
        idle();
        assertEquals("NativeReceiptValidationFinish(7, false)", last());
    }

    @Test
    public void receiptSignatureIsVerifiedAgainstTheKey() throws Exception {
        // A fresh 2048-bit RSA pair per run: the private key signs, and the public key and a
        // second unrelated key are passed as Base64 strings.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String json = "{\"orderId\":\"order-1\",\"productIds\":[\"gold\"]}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        // NO_WRAP keeps the Base64 on one line, so the receipt is the JSON text followed directly
        // by the signature.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        // Changing a single field breaks the signature, and so does verifying with the other key.
        assertTrue(manager.validatePurchaseReceipt(json + signature, key));
        assertFalse(manager.validatePurchaseReceipt(json.replace("order-1", "order-2") + signature, key));
        assertFalse(manager.validatePurchaseReceipt(json + signature, otherKey));
    }

    @Test
    public void appWithoutKeyHasNoPublicKey() {
        // The test app has no key resource, so the lookup yields null.
        assertNull(manager.getPubKeyFromRes());
    }
}
