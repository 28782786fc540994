package com.zalririx.iposlite

/**
 * Argument bundle keys for the fragment; the names must stay the same for both writer and reader.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
