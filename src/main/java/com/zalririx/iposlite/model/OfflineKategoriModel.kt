/*
 * Holds a category id and name with no store id.
 */
package com.zalririx.iposlite.model

class OfflineKategoriModel(var id_kategori: String, var nama_kategori: String)
