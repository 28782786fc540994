/*
 * Holds one sale item with its category, price, image and favourite status, all as strings.
 */
package com.zalririx.iposlite.model

class ItemModel(var id:String, var namaitem: String, var kategori:String, var harga:String, var image:String, var status_fav:String)
