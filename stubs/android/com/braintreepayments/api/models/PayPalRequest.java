// Stand-in for Braintree's PayPalRequest (braintree): takes the amount (none for a billing agreement),
// currency, intent and agreement description as the app sets them; the stand-in PayPal reads none of them.
package com.braintreepayments.api.models;

public class PayPalRequest {
    public PayPalRequest() {
    }

    public PayPalRequest(String amount) {
    }

    public PayPalRequest currencyCode(String currencyCode) { return this; }

    public PayPalRequest intent(String intent) { return this; }

    public PayPalRequest billingAgreementDescription(String description) { return this; }
}
