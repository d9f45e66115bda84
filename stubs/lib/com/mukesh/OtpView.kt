// Stand-in for the OtpView library (com.mukesh), which no registry here serves, written from the app's calls: an
// EditText whose cells are the characters up to its android:maxLength; once all are filled it hands the code to its
// OnOtpCompletionListener.
package com.mukesh

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

interface OnOtpCompletionListener {
    fun onOtpCompleted(otp: String)
}

class OtpView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var listener: OnOtpCompletionListener? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // The library counts cells from its itemCount attribute, default 4, while this
                // stub reads android:maxLength instead.
                val cells = filters.filterIsInstance<InputFilter.LengthFilter>().firstOrNull()?.max ?: DEFAULT_CELLS
                if (s.length == cells) listener?.onOtpCompleted(s.toString())
            }
        })
    }

    fun setOtpCompletionListener(listener: OnOtpCompletionListener) {
        this.listener = listener
    }

    private companion object {
        const val DEFAULT_CELLS = 4
    }
}
