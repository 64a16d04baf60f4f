// Stand-in for the country picker library's CountryPickerListener (com.mukesh.countrypicker, not served): told which country was picked.
package com.mukesh.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
