package com.zalririx.iposlite.printer

/**
 * A drawable for the image view with id imgViewResourceID in an ItemList row.
 */
class ImgInfo(val imgResourceID: Int, val imgViewResourceID: Int)
