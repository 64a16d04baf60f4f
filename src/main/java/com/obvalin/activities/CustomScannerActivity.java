package com.obvalin.activities;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obvalin.R;

/**
 * Barcode capture screen opened through IntentIntegrator. Unlike the library's own screen it is
 * not locked to landscape, and it shows the app's own layout; the scanned text goes back to the
 * caller as the IntentIntegrator result.
 */
public class CustomScannerActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_custom_scanner);
        return (DecoratedBarcodeView) findViewById(R.id.dbvScanner);
    }
}
