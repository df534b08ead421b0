// Stand-in for Braintree's InvalidArgumentException (braintree): a bad client token.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) { super(message); }
}
