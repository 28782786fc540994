/*
 * Holds one category record with its name and the id of the store that owns it.
 */
package com.zalririx.iposlite.model

class KategoriModel(var id:String, var nama_kategori: String, var id_toko:String)
