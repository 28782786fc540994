package com.zalririx.iposlite.printer

/**
 * One row of ItemStarListAdapter: the layout to inflate and what to put into its views. A null
 * imgList leaves the row's images as the layout has them.
 */
class ItemList(val layoutResourceID: Int, val textList: List<TextInfo>, var imgList: List<ImgInfo>?)
