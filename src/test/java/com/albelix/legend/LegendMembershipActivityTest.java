/*
 * Tests the membership card screen under Robolectric against the stub backend in three cases:
 * opened from the fifth home tile while signed in, opened directly while signed out, and opened
 * while the server is down and then retried. The signed-in cases store the user through
 * LegendActivityScheduleDetailsTest.signIn. tearDown removes the stored users, the app's
 * legendModule and its contact members, then stops whichever server instance is current, so no
 * sign-in or module carries over to the next test.
 */
package com.albelix.legend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.StubBackend;
import com.albelix.home.MainActivity;
import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegendMembershipActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
    }

    @After
    public void tearDown() {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(AppUser.class).findAll().deleteAllFromRealm());
        // Resets the app-wide module so one test's state cannot reach the next.
        App.instance().legendModule = null;
        App.instance().clearLegendContactMembers();
        server.stop();
    }

    /**
     * Builds the card directly with a provider-9 module, skipping the home screen.
     */
    private static LegendMembershipActivity open() {
        LegendModule module = new LegendModule();
        module.providerId = 9;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegendMembershipActivity.class)
                .putExtra(BaseActivity.MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, module));
        return Robolectric.buildActivity(LegendMembershipActivity.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The flash message's button is its third child and its text is the first, as the tests index
     * them.
     */
    private static View button(FlashMessage flash) {
        return flash.getChildAt(2);
    }

    @Test
    public void theHomeTileOpensTheCardFromTheServer() throws Exception {
        LegendActivityScheduleDetailsTest.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // The package's launch intent starts MainActivity as the launcher would; the wait below
        // makes sure the fifth tile exists before it is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        LinearLayout tiles = main.findViewById(R.id.home_tiles);
        StubBackend.waitFor(() -> tiles.getChildCount() > 4);
        tiles.getChildAt(4).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LegendMembershipActivity card = Robolectric.buildActivity(LegendMembershipActivity.class, intent).setup().get();
        // The user name shows only after the server's answer has been applied, so waiting for it
        // orders the assertions after the load.
        StubBackend.waitFor(() -> "Anna Berg".equals(text(card, R.id.legend_membership_username)));
        assertEquals("Gold", text(card, R.id.legend_membership_type));
        assertEquals("No: L-100", text(card, R.id.legend_membership_number));
        assertEquals("L100", text(card, R.id.legend_barcode_number));
        assertNotNull(((ImageView) card.findViewById(R.id.legend_barcode)).getDrawable());
        // the contact is stored where "book for others" reads the member
        LegendLinkedMember member = new LegendLinkedMember(AppUser.getUserByProviderId("9"));
        assertEquals("Anna", member.getFirstName());
        assertEquals("C-100", member.getIdentifier());
    }

    @Test
    public void signedOutItOffersTheLogin() {
        // Without signIn, the card shows the login text and its button starts
        // LegendAzureLoginActivity.
        LegendMembershipActivity card = open();
        FlashMessage flash = card.findViewById(R.id.flash_message);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(card.getString(R.string.legend_membership_card_login_info), ((TextView) flash.getChildAt(0)).getText().toString());
        button(flash).performClick();
        assertEquals(LegendAzureLoginActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServerErrorOffersRetry() throws Exception {
        LegendActivityScheduleDetailsTest.signIn();
        // Stopping the server before the card opens makes its load fail, which brings up the retry
        // button.
        server.stop();
        LegendMembershipActivity card = open();
        FlashMessage flash = card.findViewById(R.id.flash_message);
        StubBackend.waitFor(() -> flash.getVisibility() == View.VISIBLE && button(flash).getVisibility() == View.VISIBLE);
        assertEquals(card.getString(R.string.re_try), ((Button) button(flash)).getText().toString());

        // A new server is started because the old instance is stopped; assigning it to the field
        // lets tearDown stop this one.
        server = StubBackend.start();
        button(flash).performClick();
        StubBackend.waitFor(() -> "Anna Berg".equals(text(card, R.id.legend_membership_username)) && flash.getVisibility() == View.GONE);
    }
}
