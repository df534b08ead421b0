// Stand-in for Braintree's BraintreeFragment (braintree). It is not added to any screen: it keeps the
// client token and the listeners, and, like the real one, takes the activity as a listener for every
// Braintree listener interface it implements. An empty token is refused (InvalidArgumentException).
package com.braintreepayments.api;

import android.app.Activity;
import android.text.TextUtils;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

public class BraintreeFragment {
    final Activity activity;
    final String authorization;
    BraintreeCancelListener cancelListener;
    BraintreeErrorListener errorListener;
    PaymentMethodNonceCreatedListener nonceListener;

    private BraintreeFragment(Activity activity, String authorization) {
        this.activity = activity;
        this.authorization = authorization;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (TextUtils.isEmpty(authorization)) throw new InvalidArgumentException("Authorization provided is invalid: " + authorization);
        BraintreeFragment fragment = new BraintreeFragment(activity, authorization);
        if (activity instanceof BraintreeListener) fragment.addListener((BraintreeListener) activity);
        return fragment;
    }

    public void addListener(BraintreeListener listener) {
        if (listener instanceof BraintreeCancelListener) cancelListener = (BraintreeCancelListener) listener;
        if (listener instanceof BraintreeErrorListener) errorListener = (BraintreeErrorListener) listener;
        if (listener instanceof PaymentMethodNonceCreatedListener) nonceListener = (PaymentMethodNonceCreatedListener) listener;
    }
}
