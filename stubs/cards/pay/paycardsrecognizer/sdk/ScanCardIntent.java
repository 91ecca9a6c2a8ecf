// Stand-in for the card-scanner SDK's ScanCardIntent (a camera scanner that no registry here
// serves). It only names the scanner; nothing scans. Under Robolectric a test plays the scanner
// and answers the request with RESULT_OK and a Card under "RESULT_PAYCARDS_CARD", or another code.
package cards.pay.paycardsrecognizer.sdk;

import android.content.Context;
import android.content.Intent;

public class ScanCardIntent {
    public static final String ACTION_SCAN_CARD = "cards.pay.paycardsrecognizer.sdk.SCAN_CARD";

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Intent build() {
            return new Intent(ACTION_SCAN_CARD).setPackage(context.getPackageName());
        }
    }
}
