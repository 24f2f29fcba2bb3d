package com.welmerex.gaea.client.html.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.model.Element;

/**
 * Code scanning control (tag decode): a button that starts the scanner program (the package of
 * wrapper/CaptureActivity.apk) and shows the code it read.
 */
public class DecodeView extends ButtonControlView<DecodeView.MyDecodeView> {

    /** Package of the scanner program; only its intent is sent. */
    public static final String SCANNER_PACKAGE = "com.welmerex.capture";
    public static final String SCAN_ACTION = SCANNER_PACKAGE + ".SCAN";

    public DecodeView(Element pElem) {
        super(pElem);
    }

    /**
     * Sends the scan intent for requestCode. The scanner answers with the extra "styled" (the
     * code on its last line) and gives back "ScannerctrlId".
     */
    public static void startScanner(Activity act, int requestCode) {
        Intent intent = new Intent(SCAN_ACTION);
        intent.setPackage(SCANNER_PACKAGE);
        intent.putExtra("ScannerctrlId", requestCode);
        try {
            act.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, R.string.res_msg_decodenotfind, Toast.LENGTH_SHORT).show();
        }
    }

    protected MyDecodeView newButton(Context context) {
        return new MyDecodeView(context);
    }

    public class MyDecodeView extends Button {
        public MyDecodeView(Context context) {
            super(context);
            dress(this, "decode", R.string.res_msg_barscanf, R.drawable.decode_button_click, new OnClickListener() {
                public void onClick(android.view.View v) {
                    startScanner((Activity) getContext(), getId());
                }
            });
        }

        /** number is the scanner's last line, still led by its line break. */
        public void setDecodeNumber(String number) {
            DecodeView.this.setValue(number.startsWith("\n") ? number.substring(1) : number);
        }
    }
}
