/*
 * Robolectric tests of the membership-card screen against a stub backend that is started fresh for
 * each test. Most tests store a signed-in user for provider "7" in Realm and open the activity
 * with a parcelled card module. They then call the private loadDataFromServer by reflection, which
 * skips the licence check, and poll until the screen or the stored user shows the result. The
 * licence test instead lets the check run from opening alone. tearDown destroys any activity still
 * held, removes the provider's user and stops the server, so Realm and the server start each test
 * clean.
 */
package com.albelix.membership;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelix.StubBackend;
import com.albelix.modal.AppUser;
import com.albelix.module.MembershipCardModule;
import com.albelix.point.R;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MFMembershipActivityTest {
    /**
     * Started in setUp; some tests edit its seed JSON before opening the screen, or stop it early
     * to cut the connection.
     */
    private StubServer server;
    /**
     * Set by open so tearDown can end the activity's lifecycle; a test that destroys the activity
     * itself sets it back to null.
     */
    private ActivityController<MFMembershipActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
    }

    @After
    public void tearDown() {
        // Skipped when the test already destroyed the activity and cleared the field, so nothing
        // is destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppUser.removeUserByProvider("7");
        server.stop();
    }

    /**
     * Writes the user in one Realm transaction; provider "7" matches the module's providerId in
     * open and the removal in tearDown.
     */
    private static void storeUser(String userName, String password, String metaData) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            AppUser user = realm.createObject(AppUser.class);
            user.setProviderId("7");
            user.setUserName(userName);
            user.setPassword(password);
            user.setMetaData(metaData);
        });
    }

    /**
     * A null codeDisplayType leaves the card's own code type in force; any other value is the
     * module's choice, which the override test relies on.
     */
    private MFMembershipActivity open(String codeDisplayType) {
        MembershipCardModule module = new MembershipCardModule();
        module.id = 12;
        module.name = "Membership card";
        module.providerId = 7;
        module.codeDisplayType = codeDisplayType;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MFMembershipActivity.class)
                .putExtra(BaseActivity.MODULE_PARCEL_KEY, Parcels.wrap(MembershipCardModule.class, module));
        // setup() takes the activity through create, start and resume, so the licence check begins
        // here.
        controller = Robolectric.buildActivity(MFMembershipActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts where the licence check lets the screen go on, as a granted check would. */
    private static void afterLicenceGrant(MFMembershipActivity activity) throws Exception {
        // getDeclaredMethod finds private methods declared on this class only, and setAccessible
        // allows the reflective call.
        Method load = MFMembershipActivity.class.getDeclaredMethod("loadDataFromServer");
        load.setAccessible(true);
        load.invoke(activity);
    }

    /** The screen with the card of this member, once it shows. */
    private MFMembershipActivity cardOf(String userName, String password, String metaData, String codeDisplayType) throws Exception {
        storeUser(userName, password, metaData);
        MFMembershipActivity activity = open(codeDisplayType);
        afterLicenceGrant(activity);
        // Polls until the username legend shows text, which marks the card as loaded.
        StubBackend.waitFor(() -> !text(activity, R.id.legend_membership_username).isEmpty());
        return activity;
    }

    private static String text(MFMembershipActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null for a hidden view, so assertNull tells a hidden legend apart from a visible
        // empty one ("" in the QR test).
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTheMembersCardFromTheServerAndStoresTheProfile() throws Exception {
        MFMembershipActivity activity = cardOf("anna", "anna-pass", null, null);

        assertEquals("Anna Berg", text(activity, R.id.legend_membership_username));
        assertEquals("M-1001", text(activity, R.id.legend_membership_number));
        assertEquals("Gold", text(activity, R.id.legend_membership_type));
        assertEquals("Active", text(activity, R.id.legend_membership_status));
        assertEquals("M1001", text(activity, R.id.legend_barcode_number));
        ImageView barcode = activity.findViewById(R.id.legend_barcode);
        assertTrue(barcode.getDrawable() instanceof BitmapDrawable);
        // The profile from the server is saved into the stored user's metadata as JSON, with
        // memberNo "M-1001".
        assertEquals("M-1001", new JSONObject(AppUser.getUserByProviderId("7").getMetaData()).getString("memberNo"));
        // Polled rather than asserted, because the success event may reach the server's log after
        // the card is already shown.
        StubBackend.waitFor(() -> server.eventLog().contains("MF_MEMBER_CARD_SUCCESS"));
    }

    @Test
    public void aCardWithoutANameShowsNoName() throws Exception {
        // Blanks the first member's cardName in the seed before the screen loads; the type legend
        // then hides while the status still shows.
        server.seed().getJSONArray("providers").getJSONObject(0).getJSONArray("members").getJSONObject(0).put("cardName", "");
        MFMembershipActivity activity = cardOf("anna", "anna-pass", null, null);

        assertNull(text(activity, R.id.legend_membership_type));
        assertEquals("Active", text(activity, R.id.legend_membership_status));
    }

    @Test
    public void aScreenLeftWhileTheCardLoadsPollsNoMore() throws Exception {
        storeUser("anna", "anna-pass", null);
        MFMembershipActivity activity = open(null);
        afterLicenceGrant(activity);
        // The activity is destroyed right after the load starts; the field is cleared so tearDown
        // does not destroy it again.
        controller.pause().stop().destroy();
        controller = null;
        // Stored metadata shows that the load finished after the screen was gone.
        StubBackend.waitFor(() -> AppUser.getUserByProviderId("7").getMetaData() != null);
        // Gives any background work time to post to the main looper; idleFor then runs every task
        // due within two seconds.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // nothing is left to load the card again a minute later
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aQrCardShowsNoNumberUnderTheCode() throws Exception {
        // Carl's card is drawn as a QR code, for which the number legend stays visible but empty.
        MFMembershipActivity activity = cardOf("carl", "carl-pass", null, null);

        assertEquals("", text(activity, R.id.legend_barcode_number));
    }

    @Test
    public void theModulesCodeTypeOverridesTheCards() throws Exception {
        // A type the code does not know replaces the card's own type.
        MFMembershipActivity activity = cardOf("carl", "carl-pass", null, "NO_SUCH_TYPE");

        // an unknown type falls back to a linear barcode, which prints its number
        assertEquals("M1002", text(activity, R.id.legend_barcode_number));
    }

    @Test
    public void aLaterProfileIsMergedIntoTheStoredOne() throws Exception {
        // The stored profile has an old memberNo and a homeClub; after the load, memberNo comes
        // from the server and homeClub is kept.
        cardOf("anna", "anna-pass", "{\"memberNo\":\"OLD\",\"homeClub\":\"North\"}", null);

        JSONObject metaData = new JSONObject(AppUser.getUserByProviderId("7").getMetaData());
        assertEquals("M-1001", metaData.getString("memberNo"));
        assertEquals("North", metaData.getString("homeClub"));
    }

    @Test
    public void aServerErrorShowsTheFlashMessageWithRetry() throws Exception {
        // For this member the server answers with an error whose text, "Account suspended",
        // becomes the flash title.
        storeUser("eva", "eva-pass", null);
        MFMembershipActivity activity = open(null);
        afterLicenceGrant(activity);
        FlashMessage flash = activity.findViewById(R.id.flash_message);
        StubBackend.waitFor(() -> flash.getVisibility() == View.VISIBLE);

        assertEquals("Account suspended", texts(flash, 0));
        assertEquals(activity.getString(R.string.mf_profile_error_message), texts(flash, 1));
        // Child 2 of the flash message is its retry button, while texts reads children 0 and 1.
        Button retry = (Button) ((ViewGroup) flash).getChildAt(2);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(activity.getString(R.string.re_try), retry.getText().toString());
    }

    @Test
    public void aServerOutOfReachShowsTheFlashMessage() throws Exception {
        storeUser("anna", "anna-pass", null);
        MFMembershipActivity activity = open(null);
        // Stopped after open but before the load, so the request cannot connect and the generic
        // unknown-error title shows.
        server.stop();
        afterLicenceGrant(activity);
        FlashMessage flash = activity.findViewById(R.id.flash_message);
        StubBackend.waitFor(() -> flash.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.default_unknown_error_title), texts(flash, 0));
    }

    @Test
    public void rejectedCredentialsSignTheMemberOut() throws Exception {
        // A wrong password; the screen's answer is to delete the stored user, which the wait
        // detects.
        storeUser("anna", "wrong", null);
        MFMembershipActivity activity = open(null);
        afterLicenceGrant(activity);
        StubBackend.waitFor(() -> AppUser.getUserByProviderId("7") == null);

        assertNull(AppUser.getUserByProviderId("7"));
    }

    @Test
    public void theLicenceRefusalReachesTheUser() throws Exception {
        // No user and no reflective call: the licence check run by open shows the seed's refusal
        // message in a dialog.
        String refusal = server.seed().getJSONObject("licence").getString("message");
        open(null);
        StubBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && refusal.equals(message(ShadowDialog.getLatestDialog())));
    }

    private static String texts(FlashMessage flash, int child) {
        return ((TextView) flash.getChildAt(child)).getText().toString();
    }

    /**
     * Null when the dialog has no standard message view, which keeps the waitFor condition false.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
