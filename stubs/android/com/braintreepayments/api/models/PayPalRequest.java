// Stand-in for Braintree's PayPalRequest (braintree): amount (none for a billing agreement), currency,
// intent and agreement description, as the app sets them.
package com.braintreepayments.api.models;

public class PayPalRequest {
    private final String amount;
    private String currencyCode;
    private String intent = "authorize";
    private String billingAgreementDescription;

    public PayPalRequest() { this(null); }

    public PayPalRequest(String amount) { this.amount = amount; }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public PayPalRequest intent(String intent) {
        this.intent = intent;
        return this;
    }

    public PayPalRequest billingAgreementDescription(String description) {
        billingAgreementDescription = description;
        return this;
    }
}
