// Stand-in for Stripe's Card (stripe-android): number, expiry and CVC as typed; the brand comes from the
// number's prefix, validateCard checks the Luhn sum, length, expiry (not past) and the CVC (3 digits,
// 3-4 for American Express).
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public Integer getExpMonth() { return expMonth; }

    public Integer getExpYear() { return expYear; }

    public String getLast4() { return number.length() < 4 ? number : number.substring(number.length() - 4); }

    public String getBrand() {
        String n = number;
        if (n.startsWith("34") || n.startsWith("37")) return "American Express";
        if (n.startsWith("60") || n.startsWith("64") || n.startsWith("65")) return "Discover";
        if (n.startsWith("35")) return "JCB";
        if (n.matches("(30[0-5]|309|36|38|39).*")) return "Diners Club";
        if (n.startsWith("4")) return "Visa";
        if (n.matches("(5[0-5]|67|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720).*")) return "MasterCard";
        return "Unknown";
    }

    public boolean validateCard() {
        // Any length from 12 to 19 digits passes here, while the real check wants the brand's own
        // length, for example 15 digits for American Express.
        if (!number.matches("\\d{12,19}") || !luhn(number)) return false;
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        if (expYear < year || (expYear == year && expMonth < month)) return false;
        return cvc != null && cvc.matches(getBrand().equals("American Express") ? "\\d{3,4}" : "\\d{3}");
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
