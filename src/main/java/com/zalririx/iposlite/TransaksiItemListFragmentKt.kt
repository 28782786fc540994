package com.zalririx.iposlite

// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * File-private keys, visible only to code inside this file.
 */
private const val ARG_PARAM2 = "param2"
