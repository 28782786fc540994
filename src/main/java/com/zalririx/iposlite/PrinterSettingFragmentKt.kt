/*
 * Declares two file-private string key constants, visible only inside this file.
 */
package com.zalririx.iposlite

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
