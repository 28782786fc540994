/*
 * Shows a home screen of four buttons, each of which swaps R.id.content_frame for another fragment
 * and checks the matching item in the nav_view drawer menu. When the fragment stops, it empties the
 * temporary transaction and payment-method tables through TransaksiDBHelper. It also removes the
 * stored payment method and discount keys from shared preferences.
 */
package com.zalririx.iposlite

import android.content.Context
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class HomeFragment : Fragment() {
    var transaksiDBHelper: TransaksiDBHelper = TransaksiDBHelper(context)
    var isTabDataLoaded = false;

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val menuItem = view.findViewById<Button>(R.id.menuItem)
        val menuPegawai = view.findViewById<Button>(R.id.menuPegawai)
        val menuTransaksi = view.findViewById<Button>(R.id.menuTransaksi)
        val menuRiwayat = view.findViewById<Button>(R.id.menuRiwayat)

        menuItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = ItemFragment()
                // fragmentManager!! and activity!! throw if a click arrives while the fragment is
                // detached.
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                // replace is committed without addToBackStack, so Back does not return to this
                // home screen.
                fragmentTransaction.replace(R.id.content_frame, fragment).commit()
                val mNavigationView = activity!!.findViewById<NavigationView>(R.id.nav_view)
                // The menu indices are fixed positions: 1 for ItemFragment, 3 for PegawaiFragment,
                // 4 for TransaksiFragment and 5 for RiwayatFragment. They must follow the item
                // order in nav_view's menu.
                val menuActive = mNavigationView.getMenu().getItem(1);
                menuActive.setChecked(true);
            }
        })

        menuPegawai.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = PegawaiFragment()
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                fragmentTransaction.replace(R.id.content_frame, fragment).commit()
                val mNavigationView = activity!!.findViewById<NavigationView>(R.id.nav_view)
                val menuActive = mNavigationView.getMenu().getItem(3);
                menuActive.setChecked(true);
            }
        })

        menuTransaksi.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = TransaksiFragment()
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                fragmentTransaction.replace(R.id.content_frame, fragment).commit()
                val mNavigationView = activity!!.findViewById<NavigationView>(R.id.nav_view)
                val menuActive = mNavigationView.getMenu().getItem(4);
                menuActive.setChecked(true);
            }
        })

        menuRiwayat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = RiwayatFragment()
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                fragmentTransaction.replace(R.id.content_frame, fragment).commit()
                val mNavigationView = activity!!.findViewById<NavigationView>(R.id.nav_view)
                val menuActive = mNavigationView.getMenu().getItem(5);
                menuActive.setChecked(true);
            }
        })
        return view
    }
    /**
     * This runs whenever the fragment stops, including after one of the buttons above replaces it.
     * Leaving home therefore wipes any in-progress transaction, its payment methods and the stored
     * discount.
     */
    override fun onStop() {
        super.onStop()
        TransaksiDBHelper(context).truncateTransaksiTemp()
        TransaksiDBHelper(context).truncateMetodePembayaranTemp()
        val prefs = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Each remove is committed on its own, so each key is written synchronously before the
        // next step.
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
        editor.remove(AppURLs.JUMLAH_DISKON).commit()
        editor.apply()
    }

}
