/*
 * Holds one employee record: id, username, name and the prev field.
 */
package com.zalririx.iposlite.model

class PegawaiModel(var id:String, var username: String, var nama: String, var prev:String)
