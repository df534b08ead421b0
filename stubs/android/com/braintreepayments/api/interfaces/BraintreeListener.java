// Stand-in for Braintree's BraintreeListener (braintree): the common type of the listeners below.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
