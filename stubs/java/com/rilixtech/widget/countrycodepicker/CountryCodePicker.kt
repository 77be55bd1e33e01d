// Stand-in for the country code picker (com.github.joielechong:countrycodepicker, served on JitPack
// only): shows the chosen country's calling code, picks another from a list, and joins it with the
// number typed in the registered field. Codes and number parsing come from libphonenumber.
package com.rilixtech.widget.countrycodepicker

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

class CountryCodePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private val util = PhoneNumberUtil.getInstance()
    private var region = "US"
    private var defaultRegion = "US"
    private var numberView: TextView? = null

    init {
        setOnClickListener {
            val regions = util.supportedRegions.sortedBy { Locale("", it).displayCountry }
            AlertDialog.Builder(context)
                .setItems(regions.map { "${Locale("", it).displayCountry} (+${util.getCountryCodeForRegion(it)})" }.toTypedArray()) { _, which ->
                    setRegion(regions[which])
                }.show()
        }
    }

    private fun setRegion(code: String) {
        region = code
        text = "+${util.getCountryCodeForRegion(code)}"
    }

    /** Formatting as typed is not done. */
    fun enablePhoneAutoFormatter(enable: Boolean) = Unit

    fun registerPhoneNumberTextView(view: TextView) {
        numberView = view
    }

    /** A country by its ISO code (e.g. "PE"); an unknown one keeps the current country. */
    fun setDefaultCountryUsingNameCodeAndApply(nameCode: String) {
        val code = nameCode.uppercase(Locale.ROOT)
        if (code in util.supportedRegions) {
            defaultRegion = code
            setRegion(code)
        }
    }

    /** Splits a number with its calling code ("+51987654321") into country and number; throws if it can't. */
    fun setFullNumber(fullNumber: String) {
        val number = util.parse(fullNumber, null)
        setRegion(util.getRegionCodeForCountryCode(number.countryCode))
        numberView?.text = number.nationalNumber.toString()
    }

    val fullNumberWithPlus: String get() = text.toString() + (numberView?.text ?: "")

    val defaultCountryCodeWithPlus: String get() = "+${util.getCountryCodeForRegion(defaultRegion)}"
}
