/*
 * Robolectric tests of the Amazon purchase path through InAppBillingHelper. The setup registers a
 * fake Amazon appstore package so PuppyDoctor picks the Amazon store, runs billing setup with one
 * product id, and takes the PurchasingListener registered with the SDK, so tests can feed it
 * answers directly. Outcomes are read from the calls recorded by NativeGame and from the SDK's log
 * lines, which sdk() counts.
 */
package ie.fenravio.puppydoctor;

import static com.amazon.device.iap.model.PurchaseResponse.RequestStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;

import org.cocos2dx.lib.InAppBillingHelper;
import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

import stubs.NativeGame;

// The SDK answers its requests one at a time, so the test that waits for it runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private static final UserData USER = new UserDataBuilder().setUserId("user1").setMarketplace("US").build();
    private ActivityController<PuppyDoctor> mController;
    private List<String> mStartCalls;
    private PurchasingListener mListener;

    @Before
    public void startOnAmazon() {
        PackageInfo venezia = new PackageInfo();
        venezia.packageName = "com.amazon.venezia";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(venezia);
        mController = Robolectric.buildActivity(PuppyDoctor.class).setup();
        idle();
        // Copied before the reset below clears the list, so a test can still check what the
        // activity told the game at start.
        mStartCalls = new ArrayList<>(NativeGame.calls);
        ShadowLog.clear();
        InAppBillingHelper.addProductId("pack1");
        InAppBillingHelper.startSetup("key");
        idle();
        NativeGame.reset();
        mListener = com.amazon.device.iap.internal.d.e().a(); // the listener startSetup registered with the SDK
    }

    @Test
    public void askingTheStoreAtSetupEndsInItsUnpaidAnswer() {
        assertTrue(mStartCalls.contains("nativeIsAmazonAppStore(1)"));
        assertTrue(InAppBillingHelper.SKUS.contains("pack1"));
        // Three counts joined together: each of the three setup requests reached the SDK exactly
        // once.
        assertEquals("111", sdk("sendGetUserData") + sdk("sendGetPurchaseUpdates") + sdk("sendGetProductDataRequest"));
        InAppBillingHelper.buyProduct("pack1");
        // Waits up to 60000 ms for the SDK's own answer, which reaches the game as a failed
        // purchase.
        assertTrue(NativeGame.await("nativePurchaseFailed(pack1)", 60000));
    }

    @Test
    public void buyAndConsumeEndInTheStoresAnswer() {
        InAppBillingHelper.buyProduct("pack1");
        answerPurchase(SUCCESSFUL, receipt("pack1", false));
        // The expected calls show that this also logs a purchase request, which the
        // ALREADY_PURCHASED answer then completes as pack2 owned.
        InAppBillingHelper.consumePurchase("pack2");
        answerPurchase(ALREADY_PURCHASED, null);
        InAppBillingHelper.buyProduct("pack3");
        answerPurchase(INVALID_SKU, null);
        // The last logged request was already removed by the INVALID_SKU answer, so this answer is
        // dropped.
        answerPurchase(FAILED, null); // answered already: nothing more
        idle();
        assertEquals(asList("nativeProductPurchased(pack1)", "nativeProductPurchased(pack2)", "nativePurchaseFailed(pack3)"), NativeGame.calls);
        // Only the SUCCESSFUL answer carried a receipt, so exactly one fulfillment is sent.
        assertEquals("1", sdk("sendNotifyFulfillment"));
    }

    @Test
    public void pricesAndOwnedItemsReachTheGame() {
        Product pack1 = new ProductBuilder().setSku("pack1").setProductType(ProductType.CONSUMABLE).setPrice("0.99 EUR")
                .setTitle("t").setDescription("d").setSmallIconUrl("i").build();
        mListener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(Collections.singletonMap("pack1", pack1)).build());
        answerUpdates(PurchaseUpdatesResponse.RequestStatus.FAILED, null, false);
        // pack2's receipt is cancelled, so it is neither reported nor collected. hasMore asks for
        // the next page, which makes the count below 2.
        answerUpdates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, asList(receipt("pack1", false), receipt("pack2", true)), true);
        answerUpdates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, asList(receipt("pack3", false)), false);
        idle();
        assertEquals(asList("nativeGotPriceForIdentifier(0.99 EUR, pack1)", "nativeProductPurchased(pack1)",
                "nativeProductPurchased(pack3)", "nativeCheckPurchasedIds([pack1, pack3])"), NativeGame.calls);
        assertEquals("2", sdk("sendGetPurchaseUpdates")); // setup's and the next page's
    }

    @Test
    public void resumeAsksAgainAndStopLetsTheUserGo() {
        mListener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(USER).build());
        ShadowLog.clear();
        mController.pause().resume();
        // The user id is known after the answer above, so resume skips getUserData but still asks
        // for updates and product data.
        assertEquals("011", sdk("sendGetUserData") + sdk("sendGetPurchaseUpdates") + sdk("sendGetProductDataRequest"));
        mController.pause().stop().restart().start().resume();
        // Stopping cleared the user, so the next resume asks for user data again.
        assertEquals("1", sdk("sendGetUserData"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // How many requests of this kind reached the SDK (it logs each under Kiwi).
    private static String sdk(String request) {
        // Returned as a string, so counts can be joined and compared in one assertion, such as
        // "011".
        return "" + ShadowLog.getLogsForTag("Kiwi").stream().filter(item -> item.msg.endsWith(": " + request)).count();
    }

    // Answers the last purchase request AmazonIAPHelper logged.
    private void answerPurchase(PurchaseResponse.RequestStatus status, Receipt receipt) {
        // reduce keeps the last matching log line; its final space-separated token is the request
        // id that AmazonIAPHelper logged.
        String log = ShadowLog.getLogsForTag("AmazonIAPHelper").stream().map(i -> i.msg).filter(m -> m.startsWith("purchase ")).reduce((a, b) -> b).get();
        mListener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(RequestId.fromString(log.substring(log.lastIndexOf(' ') + 1)))
                .setRequestStatus(status).setUserData(USER).setReceipt(receipt).build());
    }

    private void answerUpdates(PurchaseUpdatesResponse.RequestStatus status, List<Receipt> receipts, boolean more) {
        mListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(status).setUserData(USER).setReceipts(receipts).setHasMore(more).build());
    }

    private static Receipt receipt(String sku, boolean cancelled) {
        // The receipt id is derived from the sku, such as "r-pack1"; a non-null cancel date is
        // what marks a receipt as cancelled.
        return new ReceiptBuilder().setReceiptId("r-" + sku).setSku(sku).setProductType(ProductType.ENTITLED)
                .setPurchaseDate(new Date()).setCancelDate(cancelled ? new Date() : null).build();
    }
}
