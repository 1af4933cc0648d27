/*
 * Runs a pick-one search screen over a list of strings. A caller builds the launch intent with
 * createIntent and reads the choice back with getSearchResult. onCreate draws the whole list in an
 * Epoxy recycler, then redraws a case-insensitive filtered copy each time the search box changes.
 * Tapping a row writes the chosen string into the launching intent, returns it with RESULT_OK and
 * closes the screen.
 */
package com.ixmemex.coinbit.features.exchangesearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.airbnb.epoxy.EpoxyRecyclerView
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dashboard.SearchItemModel

class ExchangeSearchActivity : AppCompatActivity() {

    companion object {
        /**
         * The extra keys written here, "search_list" and "title", must match the keys onCreate
         * reads.
         */
        fun createIntent(context: Context, searchList: ArrayList<String>, title: String): Intent {
            val intent = Intent(context, ExchangeSearchActivity::class.java)
            intent.putStringArrayListExtra("search_list", searchList)
            intent.putExtra("title", title)
            return intent
        }

        /**
         * Returns an empty string when the result intent has no "search_result" extra.
         */
        fun getSearchResult(data: Intent): String {
            return data.getStringExtra("search_result") ?: ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange_pair_search)

        // checkNotNull throws IllegalStateException if the activity was started without a
        // "search_list" extra, for example when the intent was not built with createIntent.
        val searchList = checkNotNull(intent.getStringArrayListExtra("search_list"))

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(intent.getStringExtra("title"))

        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The thin divider drawable replaces the decoration's default only if the resource
        // resolves; otherwise the default divider stays.
        ContextCompat.getDrawable(this, R.drawable.divider_thin_horizontal)
            ?.also {
                itemDecoration.setDrawable(it)
            }

        findViewById<EpoxyRecyclerView>(R.id.view_list).addItemDecoration(itemDecoration)

        showSearchList(searchList)

        findViewById<EditText>(R.id.view_search_box).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Filtering always starts from the full original list, not the rows on screen, so
                // deleting characters widens the results again. contains with ignoreCase true
                // makes "abc" match "xABCy", and empty text matches every item.
                val searchText = s.toString()
                showSearchList(searchList.filter { it.contains(searchText, true) })
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        FirebaseCrashlytics.getInstance().log("ExchangeSearchActivity")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED and no "search_result" extra.
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showSearchList(searchList: List<String>) {
        // withModels rebuilds the whole model set on each call, so this list replaces whatever was
        // shown before.
        findViewById<EpoxyRecyclerView>(R.id.view_list).withModels {
            searchList.forEachIndexed { i, searchItem ->
                val model = SearchItemModel()
                // Adding the index keeps ids distinct for duplicate strings: "A" at 0 and at 2
                // gives "A0" and "A2". The index is the position in the filtered list, so an
                // item's id changes as the filter changes.
                model.id("$searchItem$i")
                model.title(searchItem)
                model.onClick(View.OnClickListener {
                    selectItem(searchItem, it)
                })
                add(model)
            }
        }
    }

    private fun selectItem(exchangeName: String, view: View) {
        // The launching intent is reused as the result data, so "search_list" and "title" go back
        // to the caller along with "search_result".
        intent.putExtra("search_result", exchangeName)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
