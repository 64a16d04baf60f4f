/*
 * Reads each part of an incoming SMS broadcast into an SmsMessage and logs its body.
 */
package com.obvalin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.obvalin.utility.Log;

public class IncomingSms extends BroadcastReceiver {

    // Get the object of SmsManager
    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
        Log.e("Recieve", "====" + bundle);
        Log.e("myBundle", "====" + (bundle != null));

        // A broadcast without extras is ignored.
        if (bundle != null) {

            // Each element of the pdus array is one raw protocol data unit; a long SMS arrives
            // split across several, so the loop runs once per element and the array length sizes
            // the message array.
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            SmsMessage[] currentMessages = new SmsMessage[pdusObj.length];
            Log.e("pdus.length", "====" + pdusObj.length);
            for (int i = 0; i < pdusObj.length; i++) {
                SmsMessage currentMessage;
                // On API 23 and later the platform helper parses every PDU from the intent and the
                // i-th result is taken; older releases decode the i-th byte array directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    currentMessage = Telephony.Sms.Intents.getMessagesFromIntent(intent)[i];
                } else {
                    byte[] pdu = (byte[]) pdusObj[i];
                    currentMessage = SmsMessage.createFromPdu(pdu);
                }
                Log.e("currentMessage", "==" + currentMessage.getMessageBody());

                String message = currentMessage.getMessageBody();
            }
        }
    }
}
