/*
 * Hosts a Compose college picker screen inside an AppCompat activity. onCreate wraps the screen in
 * ElretorTheme and runs GetCollegeActivityOnCreateContent, built from the activity itself.
 * ItemList holds the full list and a filtered list in remembered state. It shows a LazyColumn of
 * rows only while the shared visibility flag is true. ItemListItem draws one row and reports taps
 * through its callback. isNetworkConnectionAvailable gives callers a quick connectivity check.
 */
package com.elretor.admin

import android.net.ConnectivityManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elretor.admin.ui.theme.ElretorTheme

class GetCollegeActivity : AppCompatActivity() {
    val dataStoreManager = DataStoreManager(this)

    /**
     * Returns false when there is no active network, and true only when the active network reports
     * itself connected.
     */
    internal fun isNetworkConnectionAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContent {
            ElretorTheme {
                // The object is built with the activity and invoked at once, so its content
                // composes inside the theme.
                GetCollegeActivityOnCreateContent(this)()
            }
        }
    }

    /**
     * All fields are nullable and mutable. logo is a drawable resource id, and a null logo means
     * the row shows text only.
     */
    data class CollegeNameAndLogo(var collegeName: String?, var logo: Int?, var logoChange: Boolean?, var subDomain: String?)
    @Composable
    fun ItemList(state: MutableState<String>, listVisibility: MutableState<Boolean>,
                         collegeListAndLogos: List<CollegeNameAndLogo>
    ) {
        /**
         * Not keyed on the parameter, so only the list passed on first composition is kept, even
         * if the caller later passes a different one.
         */
        val collegeListState = remember { mutableStateOf(collegeListAndLogos) }
        /**
         * Starts empty and is filled by ItemListColumnContent with the matching colleges; click
         * listeners read it when clicked, not when created.
         */
        val filteredItems = remember { mutableStateOf<List<CollegeNameAndLogo>>(arrayListOf()) }
        /**
         * When the flag is false nothing is emitted. A tap handled by CollegeItemClickListener
         * sets it false, which removes the list on the next recomposition.
         */
        if (listVisibility.value) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                reverseLayout = false,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = ItemListColumnContent(state, collegeListState, filteredItems, this, listVisibility)
            )
        }
    }
    @Composable
    fun ItemListItem(itemText: String, itemImage: Int?,onItemClick: (String) -> Unit) {
        // Memoize the click callback to prevent unnecessary re-creation
        val clickCallback = remember(onItemClick, itemText) { { onItemClick(itemText) } }
        // Padding comes after the fixed 57 by 300 dp size, so it eats into that box. Vertically,
        // 57 minus 2 × 16 leaves 25 dp for the text and logo.
        Row(
            modifier = Modifier
                .clickable(onClick = clickCallback )
                .background(
                    color = Color(android.graphics.Color.parseColor("#ECECEC"))
                )
                .height(57.dp)
                .width(300.dp)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,  // Align items to the start
            verticalAlignment = Alignment.CenterVertically  // Center items vertically
        ) {
            Text(
                text = itemText,
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.width(20.dp))
            // The image is drawn only when a resource id is given, since painterResource needs a
            // valid id.
            if (itemImage != null) {
                Image(
                    painter = painterResource(id = itemImage),
                    contentDescription = "",
                    modifier = Modifier
                        .height(50.dp)
                        .width(50.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }

}
