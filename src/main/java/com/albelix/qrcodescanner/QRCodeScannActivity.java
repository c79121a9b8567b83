package com.albelix.qrcodescanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.gsClass.api.GSCheckInRequest;
import com.albelix.gsClass.api.LinkedMembersBookingsRequest;
import com.albelix.gsClass.familyAccess.FamilyAccessBottomSheet;
import com.albelix.gsClass.familyAccess.FamilyAccessDataService;
import com.albelix.gsClass.familyAccess.LinkedMemberBooking;
import com.albelix.point.R;
import com.albelix.utils.BaseActivity;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The scan screen: the camera reads the code at the club's door, and the server checks a member in
 * with it. Opened from the home screen's menu ("isFromDrawer"), it first offers the family access
 * sheet when linked members have a booking today; while family access scans ("isFamilyAccess", or
 * the sheet's scan buttons), each code checks in the next of those members, otherwise the member
 * signed in.
 */
public class QRCodeScannActivity extends BaseActivity implements BarcodeCallback {
    private DecoratedBarcodeView barcodeView;
    private LinkedMemberBooking scanningUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_scann_activity);
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.qr_scan_prompt));
        barcodeView.decodeSingle(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
        if (getIntent().getBooleanExtra("isFamilyAccess", false)) {
            triggerFamilyAccessPersonForScanning();
        } else if (getIntent().getBooleanExtra("isFromDrawer", false)) {
            new LinkedMembersBookingsRequest(new BaseApiClient.Listener<ArrayList<LinkedMemberBooking>>() {
                @Override
                public void onSuccessResponse(BaseApiClient client, ArrayList<LinkedMemberBooking> members) {
                    runOnUiThread(() -> {
                        // a recreated screen keeps the sheet that it already shows
                        if (!members.isEmpty() && !isFinishing() && getSupportFragmentManager().findFragmentByTag("familyAccess") == null) {
                            new FamilyAccessBottomSheet(QRCodeScannActivity.this).show(getSupportFragmentManager(), "familyAccess");
                        }
                    });
                }

                @Override
                public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                    runOnUiThread(() -> showDialog(error.getTitle(), error.getDescription()));
                }
            }).fire();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /** Asks for the code of the next family member not yet checked in; with none left, the screen closes. */
    public void triggerFamilyAccessPersonForScanning() {
        scanningUser = FamilyAccessDataService.getScanningUser();
        if (scanningUser == null) {
            FamilyAccessDataService.deleteLinkedMembersBooking();
            Toast.makeText(this, R.string.family_access_all_checked_in, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        barcodeView.setStatusText(getString(R.string.family_access_scan_member, scanningUser.getName()));
        barcodeView.decodeSingle(this);
    }

    /** A code read: the member being scanned, or the member signed in, is checked in with it. */
    @Override
    public void barcodeResult(BarcodeResult result) {
        final LinkedMemberBooking member = scanningUser;
        new GSCheckInRequest(result.getText(), member, new BaseApiClient.Listener<JSONObject>() {
            @Override
            public void onSuccessResponse(BaseApiClient client, JSONObject response) {
                runOnUiThread(() -> {
                    if (member == null) {
                        Toast.makeText(QRCodeScannActivity.this, R.string.qr_checked_in, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    FamilyAccessDataService.setLinkedMemberScannedResponse(true);
                    Toast.makeText(QRCodeScannActivity.this, getString(R.string.family_access_checked_in, member.getName()), Toast.LENGTH_SHORT).show();
                    triggerFamilyAccessPersonForScanning();
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                runOnUiThread(() -> {
                    showDialog(error.getTitle(), error.getDescription());
                    barcodeView.decodeSingle(QRCodeScannActivity.this);
                });
            }
        }).fire();
    }
}
