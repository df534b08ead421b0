// Stand-in for Braintree's BraintreeFragment (braintree). It is not added to any screen: it keeps the
// cancel and nonce listeners (the stand-in PayPal never fails, so an error listener is not kept), and,
// like the real one, takes the activity as a listener for every Braintree listener interface it
// implements. An empty client token is refused (InvalidArgumentException).
package com.braintreepayments.api;

import android.app.Activity;
import android.text.TextUtils;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

public class BraintreeFragment {
    BraintreeCancelListener cancelListener;
    PaymentMethodNonceCreatedListener nonceListener;

    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        // Only an empty token is refused here; the real BraintreeFragment also refuses a string it
        // cannot parse as a client token or tokenization key.
        if (TextUtils.isEmpty(authorization)) throw new InvalidArgumentException("Authorization provided is invalid: " + authorization);
        BraintreeFragment fragment = new BraintreeFragment();
        if (activity instanceof BraintreeListener) fragment.addListener((BraintreeListener) activity);
        return fragment;
    }

    public void addListener(BraintreeListener listener) {
        if (listener instanceof BraintreeCancelListener) cancelListener = (BraintreeCancelListener) listener;
        if (listener instanceof PaymentMethodNonceCreatedListener) nonceListener = (PaymentMethodNonceCreatedListener) listener;
    }
}
