/*
 * Shows the email input while its switch is checked. While the switch is unchecked, the input is
 * removed from layout so it takes no space.
 */
package com.zalririx.iposlite

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText

class EmailToggleListener(private val inputEmail: EditText) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            inputEmail.visibility = View.VISIBLE
        } else {
            inputEmail.visibility = View.GONE
        }
    }
}
