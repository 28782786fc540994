package com.zalririx.iposlite.printer

/**
 * A text for the view with id textResourceID in an ItemList row.
 */
class TextInfo(val text: String, val textResourceID: Int)
