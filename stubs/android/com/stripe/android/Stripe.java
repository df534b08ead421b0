// Stand-in for Stripe (stripe-android): the card number never leaves the device. createToken answers on
// the main looper with a token that carries no more than brand, last four digits and expiry:
// "tok_<brand>_<last4>_<MM>_<YYYY>" (e.g. "tok_Visa_4242_04_2030"), which the backend stand-in reads; an
// invalid card answers onError.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.util.Locale;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Only these local checks can fail the call; real tokenization can also fail at
            // Stripe's server, for example on a network error.
            if (!card.validateCard()) {
                callback.onError(new IllegalArgumentException("Your card's details are invalid"));
                return;
            }
            callback.onSuccess(new Token(String.format(Locale.US, "tok_%s_%s_%02d_%04d",
                    card.getBrand(), card.getLast4(), card.getExpMonth(), card.getExpYear())));
        });
    }
}
