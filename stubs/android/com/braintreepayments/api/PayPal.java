// Stand-in for Braintree's PayPal (braintree). No PayPal is reached and nothing is paid: every request
// answers cancelled (the fragment's cancel listener, request code 13591 as the real PayPal request code),
// on the main looper. Only a test's own call approveNextPaymentForTest() makes the next request answer
// with a nonce "paypal-nonce-<uuid>" to the nonce listener instead.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import java.util.UUID;

public class PayPal {
    public static final int PAYPAL_REQUEST_CODE = 13591;
    private static boolean approveNext;

    /** Test hook: the next PayPal request is approved and answers with a nonce. */
    public static void approveNextPaymentForTest() { approveNext = true; }

    /**
     * A one-time request with no amount is not refused here; the real PayPal reports that case to
     * the error listener instead.
     */
    public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) { answer(fragment); }

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) { answer(fragment); }

    private static void answer(final BraintreeFragment fragment) {
        final boolean approved = approveNext;
        approveNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (approved && fragment.nonceListener != null) {
                fragment.nonceListener.onPaymentMethodNonceCreated(new PaymentMethodNonce("paypal-nonce-" + UUID.randomUUID()));
            } else if (fragment.cancelListener != null) {
                fragment.cancelListener.onCancel(PAYPAL_REQUEST_CODE);
            }
        });
    }
}
