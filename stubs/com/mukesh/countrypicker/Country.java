// Stand-in for the country picker library's Country (com.mukesh.countrypicker, not served): names from the JDK's Locale, calling codes from libphonenumber.
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Country {

    final String name;
    final String code;
    final String dialCode;

    private Country(String name, String code, String dialCode) {
        this.name = name;
        this.code = code;
        this.dialCode = dialCode;
    }

    public String getDialCode() {
        return dialCode;
    }

    /** The country of the SIM card, or null when there is no SIM or its country has no calling code. */
    public static Country getCountryFromSIM(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        return iso == null || iso.isEmpty() ? null : forCode(iso.toUpperCase(Locale.US));
    }

    /** The country with this ISO 3166 code, or null when libphonenumber knows no calling code for it. */
    static Country forCode(String code) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        if (!phoneNumberUtil.getSupportedRegions().contains(code)) {
            return null;
        }
        return new Country(new Locale("", code).getDisplayCountry(), code, "+" + phoneNumberUtil.getCountryCodeForRegion(code));
    }

    /** Every country that has a calling code, sorted by name. */
    static List<Country> all() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            Country country = forCode(code);
            if (country != null) {
                countries.add(country);
            }
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country first, Country second) {
                return first.name.compareToIgnoreCase(second.name);
            }
        });
        return countries;
    }

    /** The text a row of the picker shows, which its search also matches. */
    @Override
    public String toString() {
        return name + " (" + dialCode + ")";
    }
}
