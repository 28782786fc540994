/*
 * Shows the items of the transaction being built, their subtotal and an optional discount, and
 * passes the payable total on to the payment screen. onCreate clears the temporary payment method
 * data, reads the subtotal from TransaksiDBHelper, reapplies any discount still kept in shared
 * preferences and lists the items. The discount dialog checks the input and passes it to
 * hitungDiskon, which rewrites the total and discount labels and saves the discount amount in
 * preferences. Paying stores the shown total text in preferences before opening
 * PembayaranActivity, while going back resets the saved discount to "0" and returns to
 * MainActivity's Transaksi menu.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.zalririx.iposlite.adapter.DetailTransaksiAdapter
import com.zalririx.iposlite.model.RiwayatDetailModel

class DetailTransaksiActivity : AppCompatActivity() {
    private var listView: ListView? = null
    /**
     * Built from the activity when the field is initialised and reused by every method here; each
     * query is followed by close(), and the same helper is queried again later in the discount
     * methods.
     */
    var TransaksiDBHelper = TransaksiDBHelper(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_transaksi)
        supportActionBar!!.setTitle("Detail Transaksi")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);

        listView=findViewById<View>(R.id.listviewItemTransaksi) as ListView
        var btnTambahDiskon =findViewById<View>(R.id.buttonTambahDiskon) as Button
        val txtSubtotal = findViewById<View>(R.id.subtotal) as TextView

        // Opening this screen drops any payment method picked earlier: the temporary table is
        // emptied and the preference holds the literal string "null", not a Kotlin null.
        TransaksiDBHelper.truncateMetodePembayaranTemp()
        val perferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val perfEditor = perferences.edit()
        perfEditor.putString(AppURLs.METODE_PEMBAYARAN,"null")
        perfEditor.apply()

        val incoming =TransaksiDBHelper.TotalHargaTransaksi()
        // Formats with a comma grouping separator and then swaps commas for dots, so 1250000
        // becomes "1.250.000". Both labels start at the undiscounted subtotal.
        val subTotal = String.format("%,d", incoming).replace(',', '.')

        txtSubtotal.text =subTotal
        val txtTotalHarga = findViewById<View>(R.id.totalHarga) as TextView
        txtTotalHarga.text =subTotal

        TransaksiDBHelper.close()

        //tampilkan diskon yang tersimpan dan total setelah diskon

        val nominalDiskon =perferences.getString(AppURLs.JUMLAH_DISKON,"0")
        // A discount saved by hitungDiskon is shown again when this screen is recreated, unless
        // onBackPressed has reset it. It is stored as a plain integer string, so with subtotal
        // 50000 and saved "5000" the labels show 5.000 and 45.000.
        if (nominalDiskon!="0"){
            val jumlahDiskon= String.format("%,d", nominalDiskon!!.toInt()).replace(',', '.')
            val txtJumlahDiskon = findViewById<View>(R.id.besardiskon) as TextView
            txtJumlahDiskon.text =jumlahDiskon
            val txtTotalDiskon = findViewById<View>(R.id.totalHarga) as TextView
            val totalDiskon =incoming.toInt()-nominalDiskon!!.toInt()
            txtTotalDiskon.text = String.format("%,d", totalDiskon).replace(',', '.')
        }


        //show item transaksi dari database
        showTransaksi()
        //menambahkan diskon transaksi
        btnTambahDiskon.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                tambahDiskonDialog()
            }

        })

        //Klik Bayar
        var btnTombolBayar =  findViewById<Button>(R.id.tombolBayar)
        btnTombolBayar .setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val txtTotalHarga = findViewById<View>(R.id.totalHarga) as TextView
                // The total is read from the label, so the value stored under TOTAL_HARGA is
                // already formatted with dot separators and includes any discount, for example
                // "45.000".
                val totalHarga = txtTotalHarga.text.toString()

                val db = TransaksiDBHelper(this@DetailTransaksiActivity)
                val jumlahItem = db.totalJumlahTransaksi()
                db.close()
                //cek jumlah item transaksi > 0
                if (jumlahItem > 0){
                    val perferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
                    val perfEditor = perferences.edit()
                    perfEditor.putString(AppURLs.TOTAL_HARGA, totalHarga)
                    perfEditor.apply()

                    val intent = Intent(this@DetailTransaksiActivity, PembayaranActivity::class.java)
                    startActivity(intent)
                }else{
                    var builder = AlertDialog.Builder(this@DetailTransaksiActivity)
                    builder.setCancelable(false).setMessage("Silahkan pilih item terlebih dahulu?")
                        .setPositiveButton("Lanjutkan", object : DialogInterface.OnClickListener{
                            override fun onClick(arg0: DialogInterface, arg1: Int) {
                                val intent = Intent(this@DetailTransaksiActivity, MainActivity::class.java)
                                intent.putExtra("menuFragment","Transaksi")
                                startActivity(intent)
                            }
                        }).show()

                }
            }

        })
        //end klik bayar

    }

    /**
     * Builds a dialog with no title whose spinner offers a fixed amount "Rp" or a percentage "%".
     * The entered value is compared with the subtotal before hitungDiskon runs: a smaller value is
     * applied, a larger one gets the over-total error, and empty input or a value exactly equal to
     * the subtotal gets the generic error. In percent mode the raw percentage is what gets
     * compared here, so the real amount check happens in hitungDiskon.
     */
    private fun tambahDiskonDialog() {
        var dialogList = ArrayList<String>()
        val builder = Dialog(this)
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.setContentView(R.layout.dialog_tambah_diskon)

        var inputjenisDiskon = builder.findViewById<Spinner>(R.id.jenisDiskon) as Spinner
        var inputDiskon = builder.findViewById<EditText>(R.id.inputTambahDiskon) as EditText
        var btnsimpanDiskon = builder.findViewById<Button>(R.id.simpanDiskon) as Button

        dialogList.add("Rp")
        dialogList.add("%")
        var adapterdialog = ArrayAdapter(this@DetailTransaksiActivity, android.R.layout.simple_spinner_dropdown_item,dialogList)
        inputjenisDiskon.adapter = adapterdialog
        btnsimpanDiskon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val diskon = inputDiskon.text.toString()
                val jenisDiskon =  inputjenisDiskon.selectedItem.toString()
                if (diskon.length > 0 && diskon.toDouble() < TransaksiDBHelper.TotalHargaTransaksi()){
                    hitungDiskon(diskon,jenisDiskon, builder, inputDiskon)
                }else if (diskon.length > 0 && diskon.toDouble() > TransaksiDBHelper.TotalHargaTransaksi()){
                    inputDiskon.error = ("Jumlah diskon melebihi total transaksi")
                    inputDiskon.requestFocus()
                }else{
                    inputDiskon.error = ("Masukan jumlah diskon dengan benar")
                    inputDiskon.requestFocus()
                }
            }

        }
        )
        builder.show()
        // The layout is set after show() so the dialog spans the full screen width.
        builder.getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    /**
     * Applies the discount to the subtotal read fresh from the database, not to the label, so a
     * new discount replaces the previous one instead of stacking on it.
     */
    fun hitungDiskon(jumlahDiskon : String, jenisDiskon: String, dialog : Dialog, inputDiskon: EditText){
        // For "Rp" the amount is subtracted as given: 50000 minus 5000 shows 45.000 and stores
        // "5000".
        if (jenisDiskon=="Rp"){
            val nilaiDiskon = jumlahDiskon.toDouble().toInt()
            val totalHarga =  TransaksiDBHelper.TotalHargaTransaksi() - nilaiDiskon
            val subTotal = String.format("%,d", totalHarga).replace(',', '.')
            val finalJumlahDiskon =String.format("%,d", nilaiDiskon).replace(',', '.')
            val txtTotalHarga = findViewById<View>(R.id.totalHarga) as TextView
            txtTotalHarga.text =subTotal
            val txtJumlahDiskon = findViewById<View>(R.id.besardiskon) as TextView
            txtJumlahDiskon.text =finalJumlahDiskon

            val perferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
            val perfEditor = perferences.edit()
           perfEditor.putString(AppURLs.JUMLAH_DISKON, nilaiDiskon.toString())
           perfEditor.apply()
            TransaksiDBHelper!!.close()
           dialog.hide()
        }else{
            val totalHarga =TransaksiDBHelper.TotalHargaTransaksi()
            // The percentage is turned into an amount and cut down to a whole number: 15% of 33333
            // is 4999.95, which is stored and shown as 4999, with a total of 28.334. Only an
            // amount below the subtotal is accepted, so 100% is rejected with the over-total
            // error.
            val hitDiskon = (jumlahDiskon.toDouble()/100) * totalHarga.toDouble()
            if (hitDiskon < totalHarga ){
                val setDiskon = hitDiskon.toInt()
                val finalJumlahDiskon =String.format("%,d", setDiskon).replace(',', '.')
                val hasilDiskon =String.format("%,d", totalHarga-setDiskon).replace(',', '.')
                val txtTotalHarga = findViewById<View>(R.id.totalHarga) as TextView
                txtTotalHarga.text =hasilDiskon
                val txtJumlahDiskon = findViewById<View>(R.id.besardiskon) as TextView
                txtJumlahDiskon.text =finalJumlahDiskon

                val perferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
                val perfEditor = perferences.edit()
                perfEditor.putString(AppURLs.JUMLAH_DISKON, setDiskon.toString())
                perfEditor.apply()
                TransaksiDBHelper!!.close()
                dialog.hide()
            }else{
                inputDiskon.error = ("Jumlah diskon melebihi total transaksi")
                inputDiskon.requestFocus()
            }
        }
    }

    /**
     * Loads all items of the current transaction into the list. The adapter is set inside the
     * loop, so when the list is empty no adapter is attached.
     */
    fun showTransaksi() {
        val TransaksiList: ArrayList<RiwayatDetailModel> = TransaksiDBHelper.allTransaksi()

        for (transaksi in TransaksiList) {
            val transaksiListAdapter = DetailTransaksiAdapter(this, TransaksiList)
            listView!!.adapter = transaksiListAdapter
        }
        TransaksiDBHelper!!.close()
    }



    //supaya preference terupdate
    override fun onBackPressed() {
        // Clears the saved discount so the next visit starts without one, then opens MainActivity
        // on the Transaksi menu with CLEAR_TOP, NEW_TASK and NO_HISTORY, and finishes this screen.
        super.onBackPressed()
        val perferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val perfEditor = perferences.edit()
        perfEditor.putString(AppURLs.JUMLAH_DISKON, "0")
        perfEditor.apply()

        var intent = Intent(this, MainActivity::class.java)
        intent.putExtra("menuFragment","Transaksi")
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent)
        this.finish()
    }


    /**
     * The action bar's up arrow takes the same path as the back key, so it also resets the
     * discount and returns to MainActivity.
     */
    override fun  onSupportNavigateUp():Boolean {
        onBackPressed();
        return true;
    }
}
