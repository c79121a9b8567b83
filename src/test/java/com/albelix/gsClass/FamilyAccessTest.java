/*
 * Robolectric tests of family access check-in, run end to end against the stub server. Each test
 * signs in member M-1001 in Realm and opens the scan screen from the home screen's menu. It waits
 * for the family access sheet, then feeds codes straight into the scanner's barcode callback in
 * place of a camera. Outcomes are read from the server's seed, whose bookings gain a checkedIn
 * flag, and from the scanner's status line, dialogs and toasts. openSheet sets the scanner field
 * that scan and status then use.
 */
package com.albelix.gsClass;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.StubBackend;
import com.albelix.gsClass.familyAccess.FamilyAccessBottomSheet;
import com.albelix.gsClass.familyAccess.FamilyAccessDataService;
import com.albelix.gsClass.familyAccess.LinkedMemberBooking;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.point.R;
import com.albelix.qrcodescanner.QRCodeScannActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyAccessTest {
    private StubServer server;
    private QRCodeScannActivity scanner;
    /**
     * Both activities openSheet builds go here, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        Realm.getDefaultInstance().executeTransaction(realm -> realm.createObject(AppUser.class).setMemberId("M-1001"));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Clears the signed-in member and the stored linked-member bookings, so no test sees
        // another's state.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(AppUser.class).findAll().deleteAllFromRealm());
        FamilyAccessDataService.deleteLinkedMembersBooking();
        server.stop();
    }

    /** The scan screen as the home screen's menu opens it, once it shows the family access sheet. */
    private FamilyAccessBottomSheet openSheet() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(main);
        shadowOf(main.get()).clickMenuItem(R.id.qr_scan_action_button);
        // Starting the scanner from the intent the menu produced checks that the menu really leads
        // there.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(QRCodeScannActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<QRCodeScannActivity> controller = Robolectric.buildActivity(QRCodeScannActivity.class, intent).setup();
        controllers.add(controller);
        scanner = controller.get();
        // The sheet is added asynchronously, so it is polled for by its tag rather than read at
        // once.
        StubBackend.waitFor(() -> scanner.getSupportFragmentManager().findFragmentByTag("familyAccess") != null);
        return (FamilyAccessBottomSheet) scanner.getSupportFragmentManager().findFragmentByTag("familyAccess");
    }

    /** The camera reads this code; then the check-in's answer is awaited. */
    private void scan(String code) throws Exception {
        // The prompt before the scan is kept, so any change to it counts as an answer.
        String prompt = status();
        Dialog before = ShadowDialog.getLatestDialog();
        scanner.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        // && binds tighter than ||, so the third test means a dialog newer than the earlier one
        // that is also an AlertDialog; the next prompt, the screen closing or an error dialog each
        // end the wait.
        StubBackend.waitFor(() -> !prompt.equals(status()) || scanner.isFinishing()
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private String status() {
        return ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getStatusView().getText().toString();
    }

    private List<String> checkedIn() throws Exception {
        // Ids come in the seed's order, not in check-in order, so the expected lists below follow
        // the seed; a booking without checkedIn counts as not checked in.
        JSONArray bookings = server.seed().getJSONObject("gs").getJSONArray("bookings");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.optBoolean("checkedIn")) {
                ids.add(booking.getString("bookingId"));
            }
        }
        return ids;
    }

    @Test
    public void theSheetListsTheLinkedMembersWithABookingToday() throws Exception {
        FamilyAccessBottomSheet sheet = openSheet();
        RecyclerView list = sheet.getView().findViewById(R.id.linkedMembersRecyclerView);
        // Three linked bookings today; row 0 is the Family swim booking, and row 1 shows no
        // tap-or-scan control.
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder lena = list.findViewHolderForAdapterPosition(0);
        assertEquals("Family swim", ((TextView) lena.itemView.findViewById(R.id.family_access_title)).getText().toString());
        assertEquals("Lena Berg", ((TextView) lena.itemView.findViewById(R.id.family_access_member)).getText().toString());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tap_or_scan_view).getVisibility());
    }

    @Test
    public void scanAllChecksInEachMemberInTurn() throws Exception {
        FamilyAccessBottomSheet sheet = openSheet();
        sheet.getView().findViewById(R.id.main_action_button).performClick();
        // Scan all first prompts for the first listed member, then moves to the next after each
        // accepted scan.
        assertEquals(scanner.getString(R.string.family_access_scan_member, "Lena Berg"), status());
        scan("GS-DOOR-1");
        assertEquals(scanner.getString(R.string.family_access_scan_member, "Guest of Anna"), status());
        scan("GS-DOOR-1");
        scan("GS-DOOR-1");
        // Three scans check in all three bookings, after which the screen closes, a toast confirms
        // and the stored list is empty.
        assertEquals(List.of("B-501", "B-502", "B-503"), checkedIn());
        assertTrue(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.family_access_all_checked_in), ShadowToast.getTextOfLatestToast());
        assertTrue(FamilyAccessDataService.getAllMembers().isEmpty());
        // The event reaches the server's log asynchronously, so it is polled for.
        StubBackend.waitFor(() -> server.eventLog().contains("FAMILY_ACCESS_SCAN_CLICKED"));
    }

    @Test
    public void aRotatedScreenKeepsItsOneSheet() throws Exception {
        openSheet();
        // Kept by reference: the wait below ends only when getAllMembers returns a different list
        // object, which shows the recreated screen has reloaded.
        List<LinkedMemberBooking> loaded = FamilyAccessDataService.getAllMembers();
        ActivityController<?> controller = controllers.get(controllers.size() - 1);
        controller.recreate();
        scanner = (QRCodeScannActivity) controller.get();
        // the new screen's look-up of today's bookings has come back
        StubBackend.waitFor(() -> FamilyAccessDataService.getAllMembers() != loaded);
        // A short real pause and an idle main looper let work still pending after the reload run
        // before the sheets are counted.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> sheets = scanner.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FamilyAccessBottomSheet).collect(Collectors.toList());
        // Recreation must leave exactly one sheet, and that sheet must still start the scan.
        assertEquals(1, sheets.size());
        sheets.get(0).getView().findViewById(R.id.main_action_button).performClick();
        assertEquals(scanner.getString(R.string.family_access_scan_member, "Lena Berg"), status());
    }

    @Test
    public void aRowChecksInThatMemberAndThenTheMemberSignedIn() throws Exception {
        FamilyAccessBottomSheet sheet = openSheet();
        RecyclerView list = sheet.getView().findViewById(R.id.linkedMembersRecyclerView);
        // Tapping row 0 checks in that member alone; the prompt then moves to the signed-in
        // member, not to the next row.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tap_or_scan_view).performClick();
        scan("GS-DOOR-1");
        assertEquals(scanner.getString(R.string.family_access_scan_member, "Anna Berg"), status());
        scan("GS-DOOR-1");
        // B-502, the middle row's booking, stays unchecked.
        assertEquals(List.of("B-501", "B-503"), checkedIn());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cancelClearsTheListAndAScanThenChecksInTheMemberSignedIn() throws Exception {
        FamilyAccessBottomSheet sheet = openSheet();
        sheet.getView().findViewById(R.id.cancel_action_button).performClick();
        assertTrue(FamilyAccessDataService.getAllMembers().isEmpty());
        assertFalse(FamilyAccessDataService.isScanning());
        // The dismissal takes effect only once the main looper runs, so it is idled before the
        // check that the sheet is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isAdded());
        scan("GS-DOOR-1");
        // With the list cleared, the scan checks in only B-503 and shows the plain check-in toast.
        assertEquals(List.of("B-503"), checkedIn());
        assertEquals(scanner.getString(R.string.qr_checked_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCodeTheServerRefusesShowsItsErrorAndTheSameMemberIsScannedAgain() throws Exception {
        openSheet().getView().findViewById(R.id.main_action_button).performClick();
        // The server's refusal text is shown in a dialog, and the prompt stays on the first
        // member.
        scan("NOT-A-DOOR");
        assertEquals("This code does not open a door of the club.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(scanner.getString(R.string.family_access_scan_member, "Lena Berg"), status());
        // scan() takes the newest dialog as its baseline, so this refusal dialog does not by
        // itself end the next wait.
        ShadowDialog.getLatestDialog().dismiss();
        scan("GS-DOOR-1");
        // After the retry only the first member's booking is checked in.
        assertEquals(List.of("B-501"), checkedIn());
    }
}
