/*
 * Declares two file-private argument keys, "param1" and "param2", and the blank Logout fragment.
 */
package com.zalririx.iposlite

import android.support.v4.app.Fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Blank screen put in the content frame while MainActivity asks to confirm the logout.
 */
class Logout : Fragment()
